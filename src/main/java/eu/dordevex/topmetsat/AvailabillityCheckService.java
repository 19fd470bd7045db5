/*
 * Foreground service that repeatedly asks a server which images are available for a chosen region
 * and product, and hands the answer to the ImageAdmin service. onCreate posts the ongoing
 * notification, starts a background HandlerThread with one reusable SyncTask, and takes a partial
 * wake lock that onDestroy releases. A start_with_product intent sets the queries, the number of
 * time points and the URL, then schedules the task at once. Each run posts a form query, reads a
 * serialized boolean[][][] answer and forwards it, then reschedules itself after checkPeriod on
 * success or retryPeriod on failure. The stopMe action from the notification's Stop button ends
 * the work through OsManager.
 */
package eu.dordevex.topmetsat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.forecast.core.NotificationChannels;

public class AvailabillityCheckService extends Service {

	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	PowerManager.WakeLock wakeLock;

	/**
	 * 60000 ms between checks after a successful run; retryPeriod is 5000 ms, used after a failure
	 * or while no network is connected.
	 */
	int checkPeriod = 1 * 60 * 1000;
	int retryPeriod = 5 * 1000;

	HandlerThread handlerThread;
	SyncTask checkTask;
	Handler handler;

	NotificationCompat.Builder notificationBuilder;
	NotificationManager notificationManager;

	/**
	 * Time of the last accepted start_with_product request; onStartCommand compares new requests
	 * against it to drop repeats within 10000 ms.
	 */
	private long lastStartTime;
	int readTimeout = 20000;
	private String productQueryString;
	private String regionQueryString;
	int numTimes;
	String urlString;
	/**
	 * Cleared in onDestroy; scheduleCheck and SyncTask.run both test it, so nothing is posted or
	 * executed once the service is destroyed.
	 */
	private boolean running = true;

	private int notificationId = 101;


	private void startForegroundNotification(){
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "";

		// Notification channels exist only from API 26; on older versions the builder receives the
		// empty channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = createChannel(notificationManager);
		}

		notificationBuilder = new NotificationCompat.Builder(this,channelId);
		notificationBuilder.setContentTitle("Check for new images");
		notificationBuilder.setContentText("Synchronization is being initialized..");
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
		notificationBuilder.setOngoing(true);

		//add stop button to notification
		Intent stopIntent = new Intent(this, AvailabillityCheckService.class);
		stopIntent.setAction("stopMe");
		// The PendingIntent sends the Stop action back into this service's onStartCommand with the
		// stopMe action.
		PendingIntent pendingStopIntent = PendingIntent.getService(this, 0,stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notificationBuilder.addAction(R.drawable.ic_stop, "Stop", pendingStopIntent);

		Notification notification = notificationBuilder.build();
		// From API 29 the foreground service type is passed explicitly, as special use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			this.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			this.startForeground(notificationId, notification);
		}
	}




	@RequiresApi(Build.VERSION_CODES.O)
	private String createChannel(NotificationManager notificationManager){
		String channelId = "my_service_channelid";
		String channelName = getString(R.string.channel_id);
		NotificationChannel channel = NotificationChannels.create(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
		channel.setImportance(NotificationManager.IMPORTANCE_NONE);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		notificationManager.createNotificationChannel(channel);
		return channelId;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void onStopPressed() {
		MainActivity.log(this,0,10,"stop button pressed");
		OsManager.finishTask();
	}





	/**
	 * Removes any pending run first, so the single SyncTask is queued at most once. Nothing is
	 * posted once running is false or the handler thread has quit, which leaves the service idle.
	 */
	private void scheduleCheck(long delay) {
		handler.removeCallbacks(checkTask);
		if (running && handlerThread.isAlive()) {
			handler.postDelayed(checkTask, delay);
			MainActivity.log(this,0,5,"avCheckTask: " + checkTask
					+ " scheduled with regionQueryString = " + regionQueryString + " and productQueryString = "
					+ productQueryString);
		}
	}

	/**
	 * Reuses the builder, so the title, icon and Stop action stay. Notifying with the same id as
	 * startForeground updates the foreground notification in place.
	 */
	public void updateNotificationText(String text) {
		MainActivity.log(this,0,3,"text");
		notificationBuilder.setContentText(text);
		Notification notification = notificationBuilder.build();
		// notifikation aktualisieren
		notificationManager.notify(notificationId, notification);
	}

	@Override
	public void onCreate() {
		startForegroundNotification();




		// Start up the thread running the service.  Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, as well as the activity.
		handlerThread = new HandlerThread("MyHandlerThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		// scheduleCheck removes callbacks by this reference, so it must remain the only task
		// object; onStartCommand only changes its queries.
		checkTask = new SyncTask(null, null);// will be changed onStartCommand

		MainActivity.log(this,0,8,"avChecker init, checkPeriod = " + checkPeriod);

		//wakelock for deepsleep: CPU on, Screen off, Keyboard off
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"AvailabillityCheckService::MyWakelockTag");
		// Acquired without a timeout and held for the service's whole lifetime until onDestroy.
		wakeLock.acquire();
	}

	@Override
	public void onDestroy() {

		// lock release
		wakeLock.release();
		MainActivity.log(this,0,8,"executed");
		// Pending checks are dropped and the looper quit; because running is also cleared, a run
		// finishing afterwards posts nothing through scheduleCheck.
		handler.removeCallbacks(checkTask);
		handlerThread.quit();

		running=false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {


		MainActivity.log(this,0,8,"received intent = " + intent + " flags = " + flags + " satrtId = " + startId);
		//Pressed stop from notification
		if ("stopMe".equals(intent.getAction())) {
			onStopPressed();
			return Service.START_NOT_STICKY; // Don't restart
		} else if("start_with_product".equals(intent.getAction())){
			long currentTime = System.currentTimeMillis();
			String requestedProductQueryString = intent.getStringExtra("productQueryString");
			String requestedRegionQueryString = intent.getStringExtra("regionQueryString");

			// Example: a second request with the same product and region 4000 ms after the last
			// accepted one is ignored and nothing is rescheduled. After 10000 ms, or with a
			// different product or region, the request replaces the queries and triggers an
			// immediate check.
			if (currentTime - lastStartTime < 10000
					&& requestedProductQueryString.equals(productQueryString)
					&& requestedRegionQueryString.equals(regionQueryString))
			{
				// request repeated with same product and region in 10 seconds -> don't start now
				MainActivity.log(this,0,10,"start command deferred - to frequent with same produkt and region");
				return START_REDELIVER_INTENT;
			}
			//start regularly
			lastStartTime = currentTime;
			productQueryString = requestedProductQueryString;
			regionQueryString = requestedRegionQueryString;
			// Defaults to 0 when the extra is missing; checkAvailability uses it to size the time
			// window.
			numTimes = intent.getIntExtra("numTimes", 0);
			MainActivity.log(this,0,10,"numTimes:" + numTimes);
			urlString = intent.getStringExtra("UrlString");
			checkTask.setQueries(regionQueryString, productQueryString);
			// Delay 0 runs the check as soon as the handler thread is free, replacing any pending
			// periodic run.
			scheduleCheck(0);
		} else { //started with alarm
			// Any other action only logs; the cycle already scheduled continues unchanged.
			MainActivity.log(this,0,10,"Alarm received");
		}
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		MainActivity.log(this,0,10,"App removed from taskmanager");
		stopSelf();
	}

	private class SyncTask implements Runnable {

		String regionQuery;
		String productQuery;
		/**
		 * Answer from the last check, or null after a failed one; passed to ImageAdmin unchanged.
		 */
		boolean[][][] availableData;
		long startTime;
		long endTime;

		int runCount = 0;

		public SyncTask(String regionQuery, String productQuery) {
			this.regionQuery = regionQuery;
			this.productQuery = productQuery;
		}


		private boolean checkAvailability() {
			boolean success = true;
			HttpURLConnection urlConnection = null;
			String urlParameters;
			OutputStream wr = null;

			// Example: at 1,000,450,000 ms the division truncates to 3334, so endTime becomes
			// 1,000,200,000. With numTimes = 4, startTime is 900000 ms earlier, covering four
			// 5-minute points. With numTimes = 0, startTime falls 300000 ms after endTime.
			endTime = (new Date().getTime() / 300000L) * 300000L;// auf Beginn des aktuellen 5-Minuten-Intervalls
			startTime = endTime - 300000 * (numTimes - 1);// auf die letzten .. Zeitpunkte

			try {
				urlParameters = String.format("p0=%s&p1=%s&p2=%s&p3=%s&p4=%s",
						URLEncoder.encode("ACCESS_CODE_PLACEHOLDER", "ISO-8859-1"),
						URLEncoder.encode(regionQuery, "ISO-8859-1"), URLEncoder.encode(productQuery, "ISO-8859-1"),
						URLEncoder.encode(startTime + "", "ISO-8859-1"),
						URLEncoder.encode(endTime + "", "ISO-8859-1"));
			} catch (UnsupportedEncodingException e1) {
				// With an unsupported charset the body is sent empty and the request still goes
				// out.
				urlParameters = "";
				e1.printStackTrace();
			}

			InputStream is = null;
			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(readTimeout);// millis
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setRequestProperty("Accept-Charset", "ISO-8859-1");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=ISO-8859-1");

				wr = urlConnection.getOutputStream();
				wr.write(urlParameters.getBytes("ISO-8859-1"));
				// the access code (p0) is masked in the log
				MainActivity.log(this,5,10,"query written to OS: " + urlParameters.replaceFirst("p0=[^&]*", "p0=***"));

				// The status code is only logged. An error status surfaces when getInputStream
				// throws, and the catch turns that into a failed check.
				int httpStatusCode = urlConnection.getResponseCode();// wartet tatsächlich auf Antwort nachdem
				// Body mittels .write übertragen wurde
				MainActivity.log(this,5,10,"httpStatusCode = " + httpStatusCode);

				String contentLength = urlConnection.getHeaderField("content-length");
				// A missing or non-numeric bb_state header makes Integer.valueOf throw, so the
				// whole check counts as failed.
				int bb_state = Integer.valueOf(urlConnection.getHeaderField("bb_state"));
				MainActivity.log(this,5,5,"contentLength = " + contentLength + " bb_state = " + bb_state);

				is = urlConnection.getInputStream();
				// Deserialization is limited to boolean arrays of one, two or three dimensions
				// (JVM names [Z, [[Z and [[[Z). Any other class, or any proxy, aborts the read
				// with InvalidClassException, which also fails the check.
				ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(is)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!"[[[Z".equals(name) && !"[[Z".equals(name) && !"[Z".equals(name)) {
							throw new InvalidClassException(name, "unexpected class in availability data");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy classes are not expected in availability data");
					}
				};
				availableData = (boolean[][][]) ois.readObject();
				MainActivity.log(this,5,5,"read stream successful");
			} catch (Exception e) {
				e.printStackTrace();
				// On failure availableData keeps its previous value; run sets it to null when this
				// method returns false.
				success = false;
			} finally {
				try {
					wr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return success;
		}

		/**
		 * Packs the region, product, window bounds and the availability answer into one bundle
		 * under availableBundle and starts ImageAdmin with it. run calls this after every check
		 * once the configuration is verified, so a failed check sends null as available.
		 */
		private void startImageAdmin() {
			Bundle availableBundle = new Bundle();
			availableBundle.putSerializable("available", availableData);// entweder direkt available Values, oder eben null
			availableBundle.putString("regionQueryString", regionQuery);
			availableBundle.putString("productQueryString", productQuery);
			availableBundle.putLong("start", startTime);
			availableBundle.putLong("ende", endTime);

			Intent i = new Intent(AvailabillityCheckService.this, ImageAdmin.class);
			i.putExtra("availableBundle", availableBundle);
			startService(i);
		}

		private void setQueries(String region, String product) {
			regionQuery = region;
			productQuery = product;
		}

		@Override
		public void run() {
			// runCount is logged before the increment, so the first run reports 0.
			MainActivity.log(this,5,5,"run called zum " + runCount + ". mal");
			runCount++;
			if (!running) {
				return;
			}
			// Without a network nothing is sent, and the task retries after retryPeriod without
			// changing the notification.
			if(!OsManager.isNetworkConnected()){
				scheduleCheck(retryPeriod);
				return;
			}

			boolean successfulCheck = true;
			boolean isUpdateDone = MyGlobalState.isConfigUpdateDone();
			MainActivity.log(this,5,5,"is Config Update done? " + isUpdateDone);
			// If the configuration is not yet verified, an update is started on this thread and
			// the flag is read again after startUpdate returns. The check runs only if the flag
			// then reports done.
			if (!isUpdateDone) {
				UpdateManager.getInstance().startUpdate();
				isUpdateDone = MyGlobalState.isConfigUpdateDone();
				MainActivity.log(this,5,5,"was Config Update succesful? " + isUpdateDone);
			}

			if (isUpdateDone) {// getestet wird immer erst, nachdem die passende ConfigConnection erfolgreich war.
				updateNotificationText("Synchronization running...");
				successfulCheck = checkAvailability();
				MainActivity.log(this,5,5,"check successful? " + successfulCheck);
				if (!successfulCheck) {
					availableData = null;
				}
				// Startet den ImageAdmin-Service
				startImageAdmin();
			}
			else {
				updateNotificationText(timeFormat.format(new Date()) + " - Synchronization unsuccessful (config not verified)");
				successfulCheck = false;
			}

			// successfulCheck is false here either after a failed request or when the
			// configuration stayed unverified. The second case has already set its own
			// notification text, which is why the failure branch tests isUpdateDone before
			// overwriting it.
			if (successfulCheck) {
				updateNotificationText(
						timeFormat.format(new Date()) + " - Last successful synchronisation");
				// weiterhin zyklisch checken
				SharedPreferences sharedPref =
						AvailabillityCheckService.this.getSharedPreferences(AvailabillityCheckService.this.getString(R.string.appNameString), Context.MODE_PRIVATE);

				// request an update if it is enabled and not suppressed
				if(!sharedPref.getBoolean(MainActivity.PREF_UPDATE_SUPPRESSED, false) && sharedPref.getBoolean(MainActivity.autoLoadEnabledKey, false) )
				{
					// An app update is requested only when auto-load is enabled and updates are
					// not suppressed in the app's private preferences.
					TmUpdateTask updateTask = new TmUpdateTask(AvailabillityCheckService.this, MainActivity.class.getName());
					updateTask.requestUpdate();
				}
				scheduleCheck(checkPeriod);
			} else {
				if (isUpdateDone) {
					updateNotificationText(
							timeFormat.format(new Date()) + " - Synchronization unsuccessful");
				}
				// Abfragefrequenz erhöhen
				scheduleCheck(retryPeriod);
			}
		}
	}
}
