/*
 * Sets up process-wide state. The constructor installs a default uncaught-exception handler that
 * queues the stack trace as a report, pauses three seconds and exits the app. onCreate switches
 * MainActivity's formats to GMT, starts OsManager and UpdateManager, sets the image directory and
 * MainActivity's preference files, and resets per-start flags. The static prefs and app context
 * are only filled in onCreate, so the static accessors need it to have run.
 */
package eu.dordevex.topmetsat;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MyGlobalState extends Application {
	
	/**
	 * Set in onCreate; isConfigUpdateDone and setConfigUpdateDone use it.
	 */
	static SharedPreferences prefs;
	private static Context appContext;
	
	public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmm");

	public static Context getAppContext() {
		return appContext;
	}
	
	public static boolean isConfigUpdateDone() {
		return prefs.getBoolean(MainActivity.configDoneKey,false);
	}

	
	/**
	 * Queues the report as a POST request tagged "stackTraceSendRequest"; the request queue sends
	 * it.
	 */
	private void sendStackTrace(String stackTrace) 
	{
		MainActivity.log(this,5,10,"called");

		String url = "https://reports.example/stacktraces/report.php";
		
		TmPostRequest postRequest = new TmPostRequest(url, stackTrace);
		RequestQueueHolder.getInstance(this).add(postRequest, "stackTraceSendRequest");
	}

	public static void setConfigUpdateDone(boolean done) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(MainActivity.configDoneKey, done);
		editor.apply();
	}
	
	public static void setAppContext(Context mAppContext) {
		appContext = mAppContext;
	}
	
	public MyGlobalState() {
		System.out.println("App init");
        // Installed in the constructor, so it covers failures on any thread from the time the
        // Application object exists, including its own onCreate.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
            	handleUncaughtException(thread, ex);
            }
        });
		
	}
	
	/**
	 * After queuing the report it waits three seconds, leaving the request queue time to send it,
	 * then ends the app through OsManager; an interrupted wait is ignored and the exit still
	 * happens.
	 */
	public void handleUncaughtException (Thread thread, Throwable e)
    {
        e.printStackTrace();
        
        sendStackTrace(Log.getStackTraceString(e));

        try {
			Thread.sleep(3000);
		} catch (InterruptedException e1) {
			// do nothing
		}
        
        OsManager.exitApp();
    }
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		MainActivity.log(this,5,10,"executed");
		setAppContext(getApplicationContext());
		// Both formats print times in GMT.
		MainActivity.fileNameFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		MainActivity.clockFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		OsManager.initialize();
		new UpdateManager(this);
		MainActivity.imageDirectory = this.getExternalFilesDir(null).getPath()+"/";
		// initialize preferences
      MainActivity.displayPrefs = getSharedPreferences(getString(R.string.ServerPrefs), MODE_PRIVATE);
      MainActivity.appPrefs = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
    	MainActivity.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences settings = getSharedPreferences(getString(R.string.ServerPrefs), MODE_PRIVATE);
		prefs = this.getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
		// The config update counts as not done on every start.
		setConfigUpdateDone(false);
		  // Each start also clears the update-suppressed flag and turns auto loading on in the
		  // server settings file.
		  SharedPreferences.Editor editor = settings.edit();
		  editor.putBoolean(MainActivity.PREF_UPDATE_SUPPRESSED,false);
		  editor.putBoolean(MainActivity.autoLoadEnabledKey, true);
          editor.apply();
	}
}
