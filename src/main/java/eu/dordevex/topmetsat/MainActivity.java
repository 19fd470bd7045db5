/*
 * Main screen of an image viewer that shows time-stamped product images for a chosen product and
 * region, with a slider of image buttons, a single-image frame, an info panel and bottom-bar
 * toggles. In onStart it binds to the ImageAdmin service; once connected, onActiveChanged restores
 * the saved product and region, rebuilds both spinners and fills the slider from ImageAdmin.
 * Download callbacks (onDownloadAttached, onResult) then play a sound, shift the slider window
 * and, with auto-navigation on, seek to the newest image. Static preferences, the selection and
 * flags are shared with other classes through static getters. imageAdmin is null while unbound,
 * and onStop unbinds and detaches listeners again.
 */
package eu.dordevex.topmetsat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.forecast.core.RegionAdapter;
import app.forecast.core.ProductAdapter;
import app.forecast.core.ProductCallback;
import app.forecast.core.Product;
import app.forecast.core.Region;
import app.forecast.core.ResultListener;
import app.forecast.core.Lifecycle;
import app.forecast.core.StateListener;
import app.forecast.core.Subscription;
import app.forecast.core.SubscriptionDialog;
import app.forecast.core.TimeRange;

public class MainActivity extends AppCompatActivity implements ResultListener, LocationCallback, Lifecycle,
		ProgressListener, PermissionListener, AdapterView.OnItemSelectedListener, ProductCallback, StateListener,
		DownloadCallback {

	/**
	 * Threshold for log: a call prints only when logLevel is at most its level, so at
	 * Integer.MAX_VALUE none of the calls here, whose levels reach at most 10, print anything.
	 */
	public static int logLevel = Integer.MAX_VALUE;
	/**
	 * Directory that cleanOldImages lists and prunes; it is created there with mkdirs when it does
	 * not exist yet.
	 */
	public static String imageDirectory;

	static String languageCode;
	static String altitudeText;
	static String latitudeText;
	static String longitudeText;
	static String speedText;
	/**
	 * Static flag for background loading, persisted under autoStateKey and also carried through
	 * the instance-state bundle; isBackgroundLoadEnabled exposes it to other classes.
	 */
	static boolean backgroundLoadEnabled;
	/**
	 * Store for selection, view state, flags, install ID and app version of this activity;
	 * onCreate reads it before anything else, so it has to be set by then.
	 */
	static SharedPreferences appPrefs;

	// Preferences
	public static SharedPreferences defaultPrefs;
	/**
	 * Holds the download mode that the slow/fast bottom-bar button flips between the two values
	 * below.
	 */
	public static SharedPreferences displayPrefs;


	/**
	 * Per-installation ID, read from appPrefs in onCreate and generated once when absent;
	 * getInstallId returns it.
	 */
	public static String installId = "";


	/**
	 * The application object, cast to MyGlobalState in onCreate.
	 */
	static MyGlobalState globalState;

	// Values for LoadMode Button
	public static String downloadModeFastValue = "8000";
	/**
	 * Stored as strings under downloadModeKey; when the key is missing the fast value is assumed,
	 * both in onCreate and in the toggle.
	 */
	public static String downloadModeSlowValue = "500000";

	// Key characters
	private static char[] apiKeyChars = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };
	protected static String apiKey = String.valueOf(apiKeyChars);

	// Constants to save Shared Preferences values
	public static String appVersionKey = "app_version";
	/**
	 * Keys for appPrefs (selection, view state, flags, version, install ID); the subscription keys
	 * and firstAppLaunchKey are read from defaultPrefs, and downloadModeKey from displayPrefs.
	 */
	public static String productKey = "spinner_products_key";
	public static String regionKey = "spinner_regions_key";
	public static String configDoneKey = "config_update_done_key";
	public static String regionIdKey = "spinner_regions_id_key";
	public static String bottomBarItemKey = "selected_btm_bar_item";
	public static String lastImagePathKey = "last_image_path";
	public static String lastImageValidTimeKey = "last_image_valid_time";
	public static String lastImageValidTimeShortKey = "last_image_valid_time_short";
	public static String viewPointerTimeKey = "viewpointer_time";
	public static String selectionFrameSpanKey = "selection_frame_span";
	public static String autoNavEnabledKey = "auto_nav_enabled";
	public static String autoLoadEnabledKey = "auto_load_enabled";
	public static String autoStateKey = "prefs_auto_state";
	public static String downloadModeKey = "pref_download_mode";
	public static String jsonReloadPendingKey = "pref_json_reload_pending";
	/**
	 * Read from defaultPrefs with default true, so handleFirstAppLaunch runs until the first
	 * onCreate writes false.
	 */
	public static String firstAppLaunchKey = "isFirstAppLaunch";
	public static String subscriptionUpdateDoneKey = "isDordeVexUpdateDone_key";
	public static String subscriptionLinkedKey = "isDordeVexLinked_key";

	/**
	 * User name and auth code feed getUserName, getSecKey and buildRequestQuery; the valid-regions
	 * set feeds updateValidRegions.
	 */
	public static String subscriptionUserNameKey = "dordeVexUserName_key";
	public static String subscriptionAuthCodeKey = "dordeVexAuthCode_key";
	public static String subscriptionValidRegionsKey = "dordeVexValidRegions_key";
	public static String subscriptionErrorKey = "dordeVexErrorDescr_key";
	public static String PREF_UPDATE_SUPPRESSED = "accountUpdateSuppressed_key";
	public static String overruledMessagesKey = "overruledMessagesList_key";

	/**
	 * Install ID is written with commit, so it is on disk before onCreate continues.
	 */
	public static String installIdKey = "installID";

	// Information about Hard- and Software:
	protected static String deviceManufacturer = Build.MANUFACTURER;
	protected static String deviceModel = Build.MODEL;
	/**
	 * Device information from Build, used by getDeviceName and the request query.
	 */
	protected static String androidVersionString = "Android " + Build.VERSION.RELEASE;


	// URLs for fetching images and configuration
	public static String serverHost = "sat-images.example";
	/**
	 * Built from serverHost once at class initialisation; assigning serverHost later does not
	 * change these URLs.
	 */
	public static String allImagesUrl = "https://" + serverHost + ":9797/iap/AllImagesLookUp";

	public static String jsonUrl = "https://" + serverHost + ":9797/iap/Getj";

	// Version-Code of App
	static String appVersion = "";

	/**
	 * Unbounded queue for the executor below; latest() logs its contents.
	 */
	public static BlockingQueue imageDownloadQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Core and maximum size are both 1, so queued tasks run one at a time in submission order; the
	 * 50 ms keep-alive does not end a core thread unless core timeout is allowed.
	 */
	public static ThreadPoolExecutor imageDownloadExecutor = new ThreadPoolExecutor(1, 1, 50, TimeUnit.MILLISECONDS,
			imageDownloadQueue);

	/**
	 * Queue for the second single-thread executor; latest() logs it too.
	 */
	public static BlockingQueue imageSleepQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Same single-thread setup as the download executor, fed by imageSleepQueue.
	 */
	public static ThreadPoolExecutor imageSleepExecutor = new ThreadPoolExecutor(1, 1, 50, TimeUnit.MILLISECONDS,
			imageSleepQueue);

	/**
	 * Display density, used to turn the 150 and 200 dp panel offsets into pixels.
	 */
	float density;

	/**
	 * Location fields are filled by onLocationChanged on each fix.
	 */
	float speed, bearing, accuracy;
	long fixTime, lastActiveTime;
	double latitude, longitude, altitude;

	String dateText, timeText;
	String locationProvider;
	boolean isLooping;

	/**
	 * These four values and isLooping round-trip through onSaveInstanceState and
	 * onRestoreInstanceState.
	 */
	public int downloadState = 0;
	public int gpsState = 0;
	public int displayState = 0;
	public int connectionState = 0;

	/**
	 * Twelve-digit timestamp pattern; cleanOldImages parses file names with it starting 16
	 * characters from the end, so the four trailing characters are ignored by the parse.
	 */
	final public static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmm");
	final public static SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm");
	// GUI variables
	LinearLayout topLayout, middleLayout, bottomLayout;
	Spinner productSpinner, regionSpinner;

	Button autoNavButton;
	Context context;

	// Preference change listener
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;

	/**
	 * Tag used to cancel this activity's queued requests in onStop.
	 */
	public final String className = getClass().getName();

	/**
	 * Last dialog shown; the dialog callbacks dismiss it.
	 */
	DialogFragment currentDialog;
	private ImageView backgroundLoadButton;
	private ImageView infoImageView;
	private TextView modeTextView;
	/**
	 * Static so other classes can reach it; onResume resets its icon to play.
	 */
	public static FloatingActionButton floatingButton;

	private ScrollView infoScrollView;
	private WebView infoWebView;
	private ObjectAnimator slideInAnimator;
	private ObjectAnimator slideOutAnimator;

	private SingleImageFrame singleImageFrame;
	private ImageSelectionView imageSelectionView;
	/**
	 * Id of the last bottom-bar view clicked, persisted under bottomBarItemKey on every click.
	 */
	public int selectedBottomBarItemId;

	/**
	 * Comma-joined subscribed region names, or the not-linked text, set by updateValidRegions.
	 */
	private String validRegionsText;
	final Handler handler = new Handler();

	/**
	 * Each set gets one translation animator and a visibility listener in setupAnimators, which
	 * runs at the end of onCreate.
	 */
	private AnimatorSet slideInSet = new AnimatorSet();
	private AnimatorSet slideOutSet = new AnimatorSet();

	/**
	 * Starts true, so setAutoNavEnabled returns early in onCreate when the saved value is also
	 * true and no jump to the latest image happens there.
	 */
	private boolean autoNavEnabled = true;

	private final long bindTimeout = 5000;
	/**
	 * Static selection shared through getters; onActiveChanged and onItemSelected set it, and
	 * saveSelection persists it.
	 */
	private static Product selectedProduct;
	private static Region selectedRegion;

	/**
	 * One connection object is reused for bindService in onStart and unbindService in onStop.
	 */
	private ImageServiceConnection imageServiceConnection = new ImageServiceConnection();

	/**
	 * Bound service, null until onServiceConnected and again after disconnect or onStop;
	 * showImageAt and the download start check it, while other paths call ImageAdmin.instance
	 * directly.
	 */
	private ImageAdmin imageAdmin = null;

	@Override
	public void start () {

	}

	@Override
	public void stop () {

	}

	/**
	 * Walks the message list from last to first and shows only entries with a priority above zero.
	 */
	@Override
	public void onFinished () {
		MessageDialogItem[] messages = MessageDialogItem.getMessages();
		log(this, 5, 1, "messages.length = " + messages.length);
		for (int i = messages.length - 1; i >= 0; i--) {
			if (messages[i].getPriority() > 0) {
				log(this, 5, 9, "show MyMessage: " + messages[i]);
				messages[i].show(this);
			}
		}
	}

	@Override
	public void onError() {

	}

	/**
	 * Receives the bind result for ImageAdmin and keeps imageAdmin and the slider listeners in
	 * step with the binding.
	 */
	public class ImageServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			log(this, 5, 10, "bound to ImageAdminService");
			// The service is stored before onActiveChanged runs, because showImageAt and the
			// download start return early or are skipped while it is null.
			ImageAdmin.LocalBinder binder = (ImageAdmin.LocalBinder) service;
			imageAdmin = binder.getService();
			// The listener is registered on the static ImageAdmin.instance, not on the binder's
			// returned service object.
			ImageAdmin.instance.setListener(MainActivity.this);
			onActiveChanged(true);
			// Registered after onActiveChanged, so the slider and spinners already exist when
			// updates arrive.
			UpdateManager.getInstance().registerListener(MainActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			log(this, 5, 10, "unbound from ImageAdminService");
			// Removes button listeners but keeps this activity subscribed; the images go into
			// visibleImages so onDestroy can unsubscribe them.
			detachImages(false, false);
			imageAdmin = null;
		}

		@Override
		public void onBindingDied(ComponentName name) {
			log(this, 5, 10, "unbound from ImageAdminService");
			// Same cleanup as onServiceDisconnected.
			detachImages(false, false);
			imageAdmin = null;
		}
	}

	/**
	 * Only acts while the panel is visible; the slide-out listener sets it to GONE when the
	 * animation ends.
	 */
	private void hideInfoPanel() {
		if (infoScrollView.getVisibility() == View.VISIBLE) {
			slideOutSet.start();
			infoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_info_open));
		}
	}

	/**
	 * Rebuilds the slider: every button's image drops both the button and this activity as
	 * listener, all views are cleared, new buttons are created from ImageAdmin, and an
	 * availability check starts.
	 */
	private void refreshImageButtons() {
		detachImages(true, true);
		loadSliderImages();
		imageSelectionView.invalidate();
		log(this, 5, 5, "new Buttons added to imageSelectionView");

		ImageAdmin.instance.startAvailabilityCheck();


	}

	/**
	 * Must run after setContentView in onCreate, because every field here stays null until the
	 * layout is inflated.
	 */
	private void bindViews() {
		topLayout = findViewById(R.id.layout_top);
		middleLayout = findViewById(R.id.layout_middle);
		bottomLayout = findViewById(R.id.layout_bottom);

		productSpinner = findViewById(R.id.spinner_product);
		regionSpinner = findViewById(R.id.spinner_region);
		autoNavButton = findViewById(R.id.btn_autonav);
		singleImageFrame = findViewById(R.id.singleImageFrame);
		singleImageFrame.bindViews();
		imageSelectionView = findViewById(R.id.image_slide_layout);
		backgroundLoadButton = findViewById(R.id.img_auto_loading);
		infoImageView = findViewById(R.id.img_slide_info);
		modeTextView = findViewById(R.id.tv_mode);
		floatingButton = findViewById(R.id.fab_run_pause_loop);
		infoScrollView = findViewById(R.id.slideInfoScrollLayout);
		infoWebView = findViewById(R.id.webView_product_description);
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static String getInstallId() {
		return installId;
	}

	public static Product getSelectedProduct() {
		return selectedProduct;
	}

	public static Region getSelectedRegion() {
		return selectedRegion;
	}

	/**
	 * Query string of the current epoch millis, the stored user name (empty when none) and the
	 * device model, in the form "?request_time=<millis>&...=<name>&device_model=<model>".
	 */
	public static String buildRequestQuery() {
		return "?request_time=" + new Date().getTime() + "&dordevex_username="
				+ defaultPrefs.getString(subscriptionUserNameKey, "") + "&device_model=" + deviceModel;
	}

	/**
	 * Returns the placeholder text while defaultPrefs is null and an empty string when no user
	 * name is stored.
	 */
	public static String getUserName() {
		String userName = "userNameInfoYetNotAvailable";
		if (defaultPrefs != null) {
			userName = defaultPrefs.getString(subscriptionUserNameKey, "");
		}
		return userName;
	}

	/**
	 * Same pattern as getUserName, for the stored auth code.
	 */
	public static String getSecKey() {
		String secKey = "secKeyInfoYetNotAvailable";
		if (defaultPrefs != null) {
			secKey = defaultPrefs.getString(subscriptionAuthCodeKey, "");
		}
		return secKey;
	}

	public static String getDeviceName() {
		return deviceManufacturer + " " + deviceModel;
	}


	/**
	 * Builds 300 ms slides of the info panel between 150 dp below and its resting place; at
	 * density 2 the offset is 300 px. Slide-in makes the panel visible when it starts and
	 * slide-out hides it when it ends.
	 */
	private void setupAnimators() {
		slideInAnimator = ObjectAnimator.ofFloat(infoScrollView, "translationY", new float[] { 150 * density, 0f });
		slideInAnimator.setDuration(300);
		slideInSet.play(slideInAnimator);
		slideOutAnimator = ObjectAnimator.ofFloat(infoScrollView, "translationY", new float[] { 0f, 150 * density });
		slideOutAnimator.setDuration(300);
		slideOutSet.play(slideOutAnimator);
		slideInSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				infoScrollView.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		slideOutSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				infoScrollView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	/**
	 * Spinner uses a copy of Product.products; the selection is set before the listener, and any
	 * later onItemSelected with an unchanged pair is filtered out in onItemSelected.
	 */
	private void setupProductSpinner() {
		ArrayList<Product> products = new ArrayList<Product>(Product.products);

		ProductAdapter adapter = new ProductAdapter(this, products);

		productSpinner.setAdapter(adapter);
		productSpinner.setSelection(adapter.indexOfProduct(selectedProduct));
		productSpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Same setup as the product spinner, over a copy of Region.regions.
	 */
	private void setupRegionSpinner() {
		ArrayList<Region> regions = new ArrayList<Region>(Region.regions);

		RegionAdapter adapter = new RegionAdapter(this, regions);

		regionSpinner.setAdapter(adapter);
		regionSpinner.setSelection(adapter.indexOfRegion(selectedRegion));
		regionSpinner.setOnItemSelectedListener(this);
	}

	public static boolean isBackgroundLoadEnabled() {
		return backgroundLoadEnabled;
	}

	public static void log (Object logClassName, int tag, int level, String text) {
		// Output needs tag <= level and logLevel <= level. With logLevel at Integer.MAX_VALUE,
		// every call with a smaller level returns here. For example, log(x, 5, 10, ...)
		// prints only once logLevel is 10 or lower.
		if ((tag > level) || (logLevel > level) ) {
			return;
		}
		// Frame 0 is log itself and frame 1 its caller. The printed method name is therefore
		// the direct caller, and calling through a helper would print the helper's name instead.
		StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
		String methodName = stackTraceElement.getMethodName();
		System.out.println ("+++" + logClassName + "::" + methodName + "+++ :" + text);
	}

	/**
	 * ID is the hex of the current millis followed by the hex of a random int in [0,
	 * Integer.MAX_VALUE), with no separator; for example millis 255 and random 16 give "ff10".
	 */
	private void generateInstallId() {
		final long nowMillis = System.currentTimeMillis();
		final Random random = new Random();
		final int randomPart = random.nextInt(Integer.MAX_VALUE);
		installId = Long.toHexString(nowMillis) + Integer.toHexString(randomPart);
		log(this, 5, 10, "First Installation on Device detected. Generating new installation ID: " + installId );

		appPrefs.edit().putString(installIdKey, installId).commit();
	}

	/**
	 * For an unlinked subscription shows dialog type 1; on Android M and later asks to ignore
	 * battery optimizations, showing dialog type 3 if the settings screen cannot be started; then
	 * asks for GPS.
	 */
	private void handleFirstAppLaunch() {
		log(this, 5, 10, "executed");

		// Show Dialog asking for the Subscription Key if it is not already set before:
		boolean isSubscriptionLinked = defaultPrefs.getBoolean(subscriptionLinkedKey, false);
		if (!(isSubscriptionLinked)) {
			currentDialog = SubscriptionDialog.newInstance(1);
			currentDialog.show(getFragmentManager(), "dialog");

		}

		// Open System Settings Dialog asking for ignoring battery optimization for this app.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String packageName = this.getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			if (!pm.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				Uri uri = Uri.parse("package:" + packageName);
				intent.setData(uri);
				try {
					startActivity(intent);
				} catch (Exception e) {
					currentDialog = SubscriptionDialog.newInstance(3);
					currentDialog.show(getFragmentManager(), "dialog");
				}
			}
		}

		OsManager.ensureGpsEnabled();

	}

	/**
	 * Storing the current version stops onCreate from treating later launches as a new version
	 * until appVersion changes again.
	 */
	private void onNewVersionInstalled () {
		log(this, 5, 10, "New Version Installation detected.");
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putString(appVersionKey, appVersion);
		editor.putBoolean(jsonReloadPendingKey, true);
		editor.apply();
	}

	/**
	 * Dereferences both selections, so it may only run once product and region are non-null.
	 */
	private void saveSelection() {
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putString(productKey, selectedProduct.id);
		editor.putString(regionKey, selectedRegion.id);
		editor.apply();
	}

	/**
	 * Pointer time is saved as is; the frame span is saved only for a wide selection, otherwise
	 * the default spacing is stored so a single-frame view comes back as the default span.
	 */
	private void saveViewState() {
		log(this, 5, 9, "viewPointerTime = " + imageSelectionView.getViewPointerTime() + "selectionFrameSpan = " + imageSelectionView.getSelectionFrameSpan());
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putLong(viewPointerTimeKey, imageSelectionView.getViewPointerTime());
		if (imageSelectionView.isWideSelection()) {
			editor.putLong(selectionFrameSpanKey, imageSelectionView.getSelectionFrameSpan());
		}
		else {
			editor.putLong(selectionFrameSpanKey, Subscription.getDefaultSpacing());
		}
		editor.apply();
	}

	/**
	 * With stopNotifications the activity unsubscribes from each image as well; otherwise it stays
	 * subscribed and the image is queued in visibleImages. clearButtons picks removeAllViews over
	 * removeAllChildViews.
	 */
	private void detachImages(boolean clearButtons, boolean stopNotifications) {
		SingleImageButton[] imageButtons = imageSelectionView.getImageButtons();
		for (int i = 0; i < imageButtons.length; i++) {
			ProductImage image = imageButtons[i].getImage();
			image.removeListener(imageButtons[i]);
			if (stopNotifications) {
				log(this, 5, 6, "stopnotification = true");
				image.removeListener(this);
			} else {
				visibleImages.add(image);
			}
		}
		if (clearButtons) {
			imageSelectionView.removeAllViews();
		}
		else {
			imageSelectionView.removeAllChildViews();
		}
	}

	/**
	 * No-op when the state is unchanged; enabling persists the flag, marks the button active and
	 * jumps to the latest image.
	 */
	private void setAutoNavEnabled (boolean goalState) {
		if (autoNavEnabled == goalState) {
			return;
		}
		autoNavEnabled = goalState;
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putBoolean(autoNavEnabledKey, autoNavEnabled);
		editor.apply();

		if (autoNavEnabled) {
			autoNavButton.setBackgroundResource(R.color.button_active);
			showImageAt(-1);
			log(this, 5, 5, "autoNav startet");
		} else {
			autoNavButton.setBackgroundResource(R.color.button_inactive);
			log(this, 5, 5, "autoNav stopped");
		}

	}

	/**
	 * Unlike setAutoNavEnabled it always persists and repaints; the latest image is downloaded
	 * only when enabling while the service is bound.
	 */
	private void setBackgroundLoadEnabled (boolean goalState) {
		backgroundLoadEnabled = goalState;
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putBoolean(autoStateKey, backgroundLoadEnabled);
		editor.apply();

		if (backgroundLoadEnabled) {
			backgroundLoadButton.setBackgroundResource(R.color.button_active);

			if (imageAdmin != null) {
				ImageAdmin.instance.getLatestAvailableImage(selectedRegion, selectedProduct).startDownload();
			}
		} else {
			backgroundLoadButton.setBackgroundResource(R.drawable.ic_auto_loading_off);
		}
	}

	/**
	 * Resolves the string resource, keeps "unknown Error" if that fails, and stores the text in
	 * defaultPrefs; both failures are only printed.
	 */
	public static void storeErrorMessage (int errorId) {

		String error = "unknown Error";
		try {
			error = MyGlobalState.getAppContext().getString(errorId);
		}
		catch (Exception e) {
				e.printStackTrace();
		}
		try {
			SharedPreferences.Editor editor = defaultPrefs.edit();
			editor.putString(subscriptionErrorKey, error);
			editor.apply();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the application context, so it works without a reference to this activity.
	 */
	public static void showToast (String text) {

		Toast.makeText(MyGlobalState.getAppContext(), text, Toast.LENGTH_LONG).show();
		log(null, 5, 10, "text = " + text);

	}


	/**
	 * Loop size comes from pref_loop_images_amount and stays 3 if the value is not an integer. A
	 * wide selection collapses to one frame and goes to the latest image or back to the last loop
	 * image; otherwise the span is set to cover that many loaded images ending at the chosen time
	 * and playback starts.
	 */
	private void toggleLoopPlayback() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int amount = 3;
		try {
			amount = Integer.parseInt(sharedPref.getString("pref_loop_images_amount", "3"));
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}

		if (imageSelectionView.isWideSelection() == true) {
			long time = imageSelectionView.getLastLoopImageTime();
			imageSelectionView.setSelectionFrameSpan(1);
			if (autoNavEnabled) {
				showImageAt(-1);
			} else {
				imageSelectionView.seekTo(time, 0);
			}
		} else {
			long time;
			if (autoNavEnabled) {
				// With auto-navigation the loop ends at the newest image that reached progress 3,
				// otherwise at the current pointer.
				time = ImageAdmin.instance.getLatestTimeWithProgress(3, selectedRegion, selectedProduct);
			}
			else {
				time = imageSelectionView.getViewPointerTime();
			}

			imageSelectionView.setSelectionFrameSpan(imageSelectionView.framesForLoadedImages(amount, time));
			imageSelectionView.startLoopPlayback();
			imageSelectionView.seekTo(time, 1);
		}

	}

	/**
	 * Retrieves the list of regions user has subscribed for in shared preferences file and updates the region spinner variable
	 */
	private void updateValidRegions () {
		// Does nothing unless a subscription is linked; a linked account without a stored region
		// set shows the not-linked text.
		boolean isSubscriptionLinked = defaultPrefs.getBoolean(subscriptionLinkedKey, false);
		if (isSubscriptionLinked) {

			if (defaultPrefs.getStringSet(subscriptionValidRegionsKey, null) != null)  {
				// The set returned by getStringSet must not be modified, so it is copied; HashSet
				// order is unspecified, so the joined names have no fixed order.
				Set<String> regionSet = new HashSet<>(defaultPrefs.getStringSet(subscriptionValidRegionsKey, null));
				String[] regionNames = regionSet.toArray(new String[regionSet.size()]);
				validRegionsText = TextUtils.join(", ", regionNames);
			}
			else {
				validRegionsText = getString(R.string.subscription_not_linked);
			}
			regionSpinner.invalidate();
		}
	}


	/**
	 * Slider size comes from pref_slider_delta_amount (default 12); a value that is not an integer
	 * makes parseInt throw here. This activity subscribes to every image before buttons are
	 * created for them.
	 */
	private void loadSliderImages() {
		int delta =
				Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_slider_delta_amount", "12"));
		ProductImage[] images = ImageAdmin.instance.getImages(selectedRegion, selectedProduct,
				delta);
		for (int i = 0; i < images.length; i++) {
			images[i].addListener(this);
		}
		SingleImageButton[] sliderButtons = SingleImageButton.createButtons(this, images);
		imageSelectionView.addChildren(sliderButtons);
	}

	@Override
	public void onPermissionDenied(int requestCode) {

	}

	/**
	 * Runs only with permission 1. Files are sorted oldest first by modification time; a file is
	 * deleted when its name parses to a time older than now minus the refresh period, or while the
	 * count from its index to the end still exceeds max_stored_images.
	 */
	public void cleanOldImages() {

		if (OsManager.isPermissionGranted(1)) {

			File dir = new File(imageDirectory);

			if (dir.exists() == false) {
				dir.mkdirs();
			}

			File[] files = dir.listFiles();
			if ((files == null) || (files.length == 0)) {
				return;
			}

			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				}
			});

			long oldestTime = new Date().getTime() - Subscription.getRefreshMillis(selectedRegion, selectedProduct);
			int max_number_stored_images =
					Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("max_stored_images", "100"));

			// The count rule uses the original array length: with 105 files and a limit of 100,
			// indices 0 to 4 give 105 down to 101 and are deleted, index 5 gives 100 and is kept.
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				// Short names clamp the start to 0; when parse fails it returns null and that file
				// is subject only to the count rule.
				ParsePosition position = new ParsePosition(Math.max(0, name.length() - 16));
				Date time = fileNameFormat.parse(name, position);

				if (time != null && time.getTime() < oldestTime) {
					files[i].delete();
				}
				else if (files.length - i > max_number_stored_images) {
					files[i].delete();
				}
			}
		}

	}

	/**
	 * Resets the selection to the current pointer with default spacing and persists it.
	 */
	public void refreshViewPointer() {
		imageSelectionView.setSelection(imageSelectionView.getViewPointerTime(), Subscription.getDefaultSpacing());
		saveViewState();
	}

	/**
	 * -1 means latest: it tries the latest available time, then the latest time with progress 3,
	 * and seeks only when one of them is found; unbound, it does nothing.
	 */
	public void showImageAt (long time) {

		if (imageAdmin == null) {
			return;
		}

		if (time == -1) {
			time = ImageAdmin.instance.getLatestAvailableTime(selectedRegion, selectedProduct);
		}

		if (time == -1) {
			time = ImageAdmin.instance.getLatestTimeWithProgress(3, selectedRegion, selectedProduct);
		}

		if (time != -1) {
			imageSelectionView.seekTo(time, 1);
		}

	}

	/**
	 * Dismisses the dialog shown last; the request code is not used.
	 */
	public void onDialogNegativeClick (int requestCode) {
		currentDialog.dismiss();
	}

	/**
	 * Button 1 also opens TMMainActivity; any button dismisses the current dialog.
	 */
	public void onDialogButtonClicked (int button) {
		if (button == 1) {
			Intent intent = new Intent(this, TMMainActivity.class);
			startActivity(intent);
		}
		currentDialog.dismiss();
	}

	/**
	 * Logs both executor queues and prunes stored images.
	 */
	public void latest(View v) {

		log(this, 5, 10, "imageDownloadQueue: " + imageDownloadQueue.toString());
		log(this, 5, 10, "imageSleepAndWakeupQueue: " + imageSleepQueue.toString());
		cleanOldImages();
	}

	@Override
	public void onDownloadStatus(int status) {

	}

	@Override
	public void onDownloadAttached(int status, ProductImage image) {
		log(this, 5, 5, "image: " + image + " progressLevel: " + status + " progress: " + image.getDownloadPercent());
		// Sound and auto-navigation trigger only when an image reaches status 1 and the bound
		// service reports it as the latest.
		if ((status == 1) && imageAdmin != null
				&& imageAdmin.isLatestImage(3, image)) {
			log(this, 5, 5, "image: " + image + " is newest - play notifcation");
			playNotificationSound();
			if (autoNavEnabled) {
				showImageAt(image.getCaptureDate().getTime());
			}
		}

	}

	@Override
	public void onActiveChanged(boolean hasReallyChanged) {
		log(this, 5, 9, "Configuration has changed - hasReallyChanged = " + hasReallyChanged);

		// Check if mySelections in SharedPreferences are still valid for the new configuration

		selectedRegion = Region.findById(appPrefs.getString(regionKey, ""));

		selectedProduct = Product.findById(appPrefs.getString(productKey, ""));

		if (selectedProduct == null || selectedRegion == null) {
			// set some defaults:
			if (selectedProduct == null) {
				selectedProduct = (Product) Product.products.get(0);
			}
			if (selectedRegion == null) {
				selectedRegion = (Region) Region.regions.get(0);
			}
			// save settings in appPrefs
			saveSelection();
			// In this case trigger loading the new default image instead of the user's saved setting from appPrefs file:
			imageSelectionView.setSelection(imageSelectionView.getViewPointerTime(), Subscription.getDefaultSpacing());
		}
		setupProductSpinner();
		setupRegionSpinner();
		refreshImageButtons();

	}

	/**
	 * Honours pref_sound_key (default true); MediaPlayer.create returns null when it cannot play,
	 * and each player is released when playback completes.
	 */
	public void playNotificationSound() {
		boolean enableSound =
				PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_sound_key", true);

		if(enableSound) {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), notification);

			if (mediaPlayer != null) {
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mediaPlayer.start();
			}
		}
	}

	@Override
	public void onChildSelected(TimeRange selectedTimeRange) {
		if (selectedTimeRange == null) {
			return;
		}
		showImage(((SingleImageButton) selectedTimeRange).getImage());
	}

	/**
	 * The id is persisted before the switch, so clicks that fall through to default are stored
	 * too.
	 */
	public void bottomBarItemClicked(View v) {

		selectedBottomBarItemId = v.getId();
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putInt(bottomBarItemKey, selectedBottomBarItemId);
		editor.apply();

		switch (v.getId()) {
			case R.id.fab_run_pause_loop:
				toggleLoopPlayback();
				break;

			case R.id.btn_auto_loading:
				setBackgroundLoadEnabled(!backgroundLoadEnabled);
				break;

			case R.id.btn_info: {

				// The URL is the product label followed by the language code, loaded even when the
				// panel is about to close.
				infoWebView.loadUrl(selectedProduct.getLabel() + languageCode);

				if (infoScrollView.getVisibility() == View.GONE) {
					infoScrollView.scrollTo(0, 0);
					slideInSet.start();
					infoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_info_close));
				}
				else {
					slideOutSet.start();
					infoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_info_open));
				}
			}
			break;

			// Flips between the two mode values; a missing key counts as fast, so the first press
			// selects slow.
			case R.id.btn_slow_fast_load:
				SharedPreferences.Editor editor2 = displayPrefs.edit();
				if (displayPrefs.getString(downloadModeKey, downloadModeFastValue).equals(downloadModeFastValue)) {
					editor2.putString(downloadModeKey, downloadModeSlowValue);
					modeTextView.setText(R.string.mode_slow);
				} else {
					editor2.putString(downloadModeKey, downloadModeFastValue);
					modeTextView.setText(R.string.mode_fast);
				}
				editor2.apply();
				break;

			default:
				break;
		}
	}

	public void showImage(ProductImage newImage) {
		log(this, 5, 5, "newImage = " + newImage);
		singleImageFrame.setImage(newImage);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		log(this, 5, 1, "TouchEvent intercepted: " + event);
		return super.dispatchTouchEvent(event);
	}

	public void rewindButtonClicked(View v) {
		OsManager.showLowMemoryDialog();
	}

	public void forwardButtonClicked(View v) {

	}

	public void openAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	public void openHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	public void openDisplayPrefs() {
		Intent intent = new Intent(this, DisplayPrefsActivity.class);
		startActivity(intent);
	}

	public void lastAvail(View v) {

	}

	public void nextAvail(View v) {

	}

	@Override
	public void onResult(ArrayList results) {
		log(this, 5, 8, "############### newPicsAvailable");

		for (int i = 0; i < results.size(); i++) {
			ProductImage liveImage = (ProductImage) results.get(i);
			liveImage.addListener(this);
		}

		// Without visible buttons there is nothing to shift, and no navigation or pruning happens.
		if (imageSelectionView.getChildCount() == 0) { // No visible images
			return;
		}

		int lastIndex = imageSelectionView.getChildCount() - 1;
		SingleImageButton lastVisibleButton = (SingleImageButton) imageSelectionView.getChildAt(lastIndex);

		ProductImage curImage = lastVisibleButton.getImage();
		ProductImage nextImage = null;
		// Shift the visible buttons until the newest image is shown
		while ((nextImage = ImageAdmin.instance.getNextImage(curImage)) != curImage) {
			SingleImageButton firstButton = imageSelectionView.getImageButton(0);
			ProductImage firstImage = firstButton.getImage();
			firstImage.removeListener(firstButton);
			firstImage.removeListener(MainActivity.this);

			imageSelectionView.removeViewAt(0);
			SingleImageButton newButton = new SingleImageButton(nextImage, this);
			imageSelectionView.addChild(newButton);
			curImage = nextImage;
		}

		int indexOfLatestImage = results.size() - 1;
		ProductImage latestImage = (ProductImage) results.get(indexOfLatestImage);

		// Auto-navigation targets the last entry of results, taken as the newest.
		if (autoNavEnabled) {
			showImageAt(latestImage.getCaptureDate().getTime());
		}

		cleanOldImages();
	}

	public void openTmMain() {
		Intent intent = new Intent(this, TMMainActivity.class);
		startActivity(intent);
	}

	public void openWhatsNew() {
		Intent intent = new Intent(this, WhatNewActivity.class);
		startActivity(intent);
	}

	public void nextNonEmpt(View v) {

	}

	public void lastNonEmpt(View v) {

	}

	/**
	 * Order matters: version and install ID first, then views, listeners and first-launch
	 * handling, then saved view state and flags, and animators last. Binding to the service
	 * happens later in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log(this, 5, 10, "onCreate executed");
		appVersion= Integer.toString(115);
		String oldAppVersion = appPrefs.getString(appVersionKey, "invalid");
		installId = appPrefs.getString(installIdKey, null);
		log(this, 5, 9, "installID = " + installId + "oldAppVersion = " + oldAppVersion + ", APP_VERSION = " + appVersion);
		// Check if Installation ID is set in SharedPreferences file - if not we have a first installation and need to generate the ID now:
		if (installId == null) {
			generateInstallId();
		}
		// Any difference from the stored version, including the "invalid" default on first launch,
		// counts as a new version.
		if (!(oldAppVersion.equals(appVersion))) {
			onNewVersionInstalled();
		}

		lastActiveTime = System.currentTimeMillis();

		languageCode = Locale.getDefault().getLanguage();

		context = this;

		MyGlobalState.setAppContext(this);
		globalState = (MyGlobalState) getApplicationContext();

		density = getResources().getDisplayMetrics().density;


		// The layout has to be set before bindViews, which looks up every view.
		setContentView(R.layout.activity_main_navig);

		bindViews();

		autoNavButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onAutoNavBtnLongPressed(v);
				return true;
			}
		});

		// Set listener for preference changes:
		prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				log(this, 5, 8, key);
				updateValidRegions();
				// if the subscribed regions changed for this device rebuild image views and load images
				if (key == subscriptionValidRegionsKey) {
					onActiveChanged(true);
					ImageAdmin.instance.onActiveChanged(true);
				}
			}
		};
		// Registered on defaultPrefs, where subscription changes land; onDestroy unregisters it.
		defaultPrefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

		OsManager.attach(this);

		if (defaultPrefs.getBoolean(firstAppLaunchKey, true)) {
			handleFirstAppLaunch();
		}
		// Save flag as we no more are at the first installation and restored app:
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putBoolean(firstAppLaunchKey, false);
		editor.apply();


		imageSelectionView.addSelectionListener(this);
		long savedViewPointerTime = appPrefs.getLong(viewPointerTimeKey, new Date().getTime());
		long savedSelectionFrameSpan = appPrefs.getLong(selectionFrameSpanKey, Subscription.getDefaultSpacing());
		// A saved pointer older than the refresh period is replaced by now with default spacing;
		// with a one-hour period, a pointer two hours old is reset.
		if ((savedViewPointerTime) < (new Date().getTime() - Subscription.getRefreshMillis(selectedRegion, selectedProduct))) {
			// If last saved image is older than the refresh period set to default wide selection with latest image
			savedViewPointerTime = new Date().getTime();
			savedSelectionFrameSpan = Subscription.getDefaultSpacing();
		}

		imageSelectionView.setSelection(savedViewPointerTime, savedSelectionFrameSpan);
		// This runs before the service is bound, so imageAdmin is still null and no download
		// starts from here.
		setBackgroundLoadEnabled(appPrefs.getBoolean(autoStateKey, true));
		setAutoNavEnabled(appPrefs.getBoolean(autoNavEnabledKey, true));

		// Set view display dependent on Preference Setting
		if (displayPrefs.getString(downloadModeKey, downloadModeFastValue).equals(downloadModeFastValue)) {
			modeTextView.setText(R.string.mode_fast);
		} else {
			modeTextView.setText(R.string.mode_slow);
		}

		setupAnimators();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.navigation, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Images detached while this activity stays subscribed; onDestroy walks it to remove the
	 * activity as listener.
	 */
	private ArrayList visibleImages = new ArrayList();

	@Override
	protected void onDestroy () {

		log(this, 5, 10, "onDestroy executed");
		for (int i = 0; i < visibleImages.size(); i++) {
			ProductImage visibleImage = (ProductImage) visibleImages.get(i);
			visibleImage.removeListener(this);
		}
		defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		Product newSelectedProduct = (Product) productSpinner.getSelectedItem();
		Region newSelectedRegion = (Region) regionSpinner.getSelectedItem();

		//ignore Spinner events for no user caused changes
		if (selectedRegion == newSelectedRegion && selectedProduct == newSelectedProduct) {
			if (autoNavEnabled && ImageAdmin.instance.isInitialized()) {
				// Image Admin is initialized so we will not get a regular status change from it - therefore do this manually:
				showImageAt(-1);
			}
			return;
		}

		selectedProduct = newSelectedProduct;
		selectedRegion = newSelectedRegion;

		saveSelection();

		((BaseAdapter) productSpinner.getAdapter()).notifyDataSetChanged();
		((BaseAdapter) regionSpinner.getAdapter()).notifyDataSetChanged();

		hideInfoPanel();
		refreshImageButtons();

		if (backgroundLoadEnabled && imageAdmin != null) {
			imageAdmin.getLatestAvailableImage(selectedRegion, selectedProduct).startDownload();
		}
		if (autoNavEnabled) {
			showImageAt(-1);
		}
	}


	/**
	 * Callback method after LocationEvent has been received.
	 * @param location the new location
	 **/
	@Override
	public void onLocationChanged(Location location) {
		// Copies the fix; altitude and speed texts are truncated, so 123.9 m gives "123".
		locationProvider = location.getProvider();
		accuracy = location.getAccuracy();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		fixTime = location.getTime();
		altitude = location.getAltitude();
		speed = location.getSpeed();
		bearing = location.getBearing();

		altitudeText = String.valueOf((int) altitude);
		speedText = String.valueOf((int) speed);

		{
			// US format with at most four fraction digits, so 48.137154 becomes "48.1372" with a
			// dot separator in any locale.
			final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
			numberFormat.setMaximumFractionDigits(4);
			latitudeText = numberFormat.format(latitude);
			longitudeText = numberFormat.format(longitude);
		}

		// Both use the default locale and time zone of the device.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss");
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		dateText = dateFormat.format(fixTime);
		timeText = timeFormat.format(fixTime);
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		regionSpinner.setSelection(0);
		productSpinner.setSelection(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_help:

			openHelp();

			return true;
		case R.id.action_about:

			openAbout();

			return true;
		case R.id.action_display_prefs:

			openDisplayPrefs();

			return true;
		case R.id.action_whats_new:

			openWhatsNew();

			return true;
		case R.id.action_tm_main:

			openTmMain();

			return true;
		case R.id.action_exit:
			OsManager.exitApp();
			return true;
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onPause() {
		super.onPause();
		log(this, 5, 10, "onPause executed");
		saveViewState();
		if (infoScrollView.getVisibility() == View.VISIBLE) {
			slideOutSet.start();
			infoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_info_open));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		OsManager.handlePermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		displayState = savedInstanceState.getInt("displayState");
		downloadState = savedInstanceState.getInt("downloadState");
		isLooping = savedInstanceState.getBoolean("isLooping");
		backgroundLoadEnabled = savedInstanceState.getBoolean("backgroundLoadEnabled");
	}

	@Override
	protected void onResume() {
		super.onResume();

		log(this, 5, 10, "onResume executed");
		lastActiveTime = System.currentTimeMillis();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		floatingButton.setImageResource(R.drawable.ic_play_arrow_icon);

		updateValidRegions();

		if (backgroundLoadEnabled) {
			backgroundLoadButton.setBackgroundResource(R.color.button_active);
		} else {
			backgroundLoadButton.setBackgroundResource(R.drawable.ic_auto_loading_off);
		}

		if (autoNavEnabled) {
			autoNavButton.setBackgroundResource(R.color.button_active);
		} else {
			autoNavButton.setBackgroundResource(R.color.button_inactive);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("displayState", displayState);
		savedInstanceState.putInt("downloadState", downloadState);
		savedInstanceState.putBoolean("isLooping", isLooping);
		savedInstanceState.putBoolean("backgroundLoadEnabled", backgroundLoadEnabled);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {

		super.onStart();
		log(this, 5, 10, "onStart executed");
		bindService(new Intent(this, ImageAdmin.class), imageServiceConnection, Context.BIND_AUTO_CREATE);

		OsManager.registerConnectivityReceiver();
		OsManager.addLocationListener(this);
		OsManager.addGpsListener(this);
		OsManager.addConnectionListener(this);
		OsManager.addPermissionListener(this);

		boolean result = OsManager.ensurePermission(1);

		log(this, 5, 8, "writePermission granted? " + result);

		result = OsManager.startLocationUpdates();

		log(this, 5, 8, "LocationMonitoring started successful? " + result);

	}

	@Override
	protected void onStop() {
		super.onStop();
		log(this, 5, 10, "onStop executed");
		OsManager.stopLocationUpdates();

		OsManager.unregisterConnectivityReceiver();
		OsManager.removeLocationListener(this);
		OsManager.removeGpsListener(this);
		OsManager.removeConnectionListener(this);
		OsManager.removePermissionListener(this);

		RequestQueueHolder.getInstance(this).cancelAll(className);
		infoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_info_open));
		infoScrollView.setTranslationY(200 * density);
		infoScrollView.setVisibility(View.GONE);

		unbindService(imageServiceConnection);
		imageAdmin = null;
		detachImages(false, false);

	}


	@Override
	public void onDone () {

	}


	@Override
	public void onProgress(int status) {

	}

	@Override
	public void onPermissionGranted(int requestCode) {
		if (requestCode == 0) {
			OsManager.startLocationUpdates();
		}
	}

	/**
	 * A short press jumps to the latest image without changing the auto-navigation flag.
	 */
	public void onAutoNavBtnClicked (View v) {
		log(this, 5, 9, "clicked");
		showImageAt(-1);
	}

	/**
	 * A long press gives haptic feedback regardless of the global setting and toggles
	 * auto-navigation.
	 */
	public void onAutoNavBtnLongPressed (View v) {
		log(this, 5, 9, "longpressed");
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		setAutoNavEnabled(!autoNavEnabled);
	}

}
