/*
 * Keeps the forecast registries filled from a JSON config. load clears every registry and refills
 * it, loadStoredOrShipped tries the stored file before the raw resource, and startUpdate fetches a
 * new config over HTTP and stores it only once load has accepted it. The constructor sets the
 * static configFile and instance, so an UpdateManager must be built with a Context before
 * getInstance, rebuildAll or startUpdate is used. Listeners hear of each rebuild: rebuildAll tells
 * them on the calling thread, and startUpdate tells them through a main-thread Handler.
 */
package eu.dordevex.topmetsat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.forecast.core.Interval;
import app.forecast.core.Product;
import app.forecast.core.Region;
import app.forecast.core.StateListener;
import app.forecast.core.Subscription;

/**
 * Loads the configuration (regions, products, intervals, subscriptions and messages) into the
 * registries, from the stored config file or else the one shipped in the app, and downloads new
 * ones from the server.
 */
public class UpdateManager {

	/**
	 * Stored config in the app's files directory; static and set by each constructor, so it is
	 * null until one exists.
	 */
	static File configFile;
	/**
	 * The most recently constructed manager; getInstance returns null before the first.
	 */
	private static UpdateManager instance;

	private final Context context;
	private final ArrayList<StateListener> listeners = new ArrayList<>();
	/**
	 * Bound to the main looper so the outcome of the blocking startUpdate reaches listeners on the
	 * main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		this.context = context;
		configFile = new File(context.getFilesDir(), "config.json");
		instance = this;
	}

	public static UpdateManager getInstance() {
		return instance;
	}

	public void registerListener(StateListener listener) {
		// Removing first keeps each listener once; registering it again moves it to the end of the
		// notification order.
		listeners.remove(listener);
		listeners.add(listener);
	}

	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * Rebuilds the registries from the stored config file, or from the shipped one when there is
	 * none or it does not load, then tells the listeners.
	 */
	public void rebuildAll() {
		loadStoredOrShipped();
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onActiveChanged(true);
		}
	}

	/**
	 * Downloads the config, blocking the calling thread. Only a config that loads is stored and
	 * marks the update done; otherwise the registries are rebuilt from the previous one. The
	 * listeners hear of either on the main thread.
	 */
	public void startUpdate() {
		String json;
		try {
			// The URL is jsonUrl followed by the query MainActivity builds; the 20-second connect
			// and read timeouts bound how long the caller blocks.
			HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.jsonUrl + MainActivity.buildRequestQuery()).openConnection();
			connection.setReadTimeout(20000);
			connection.setConnectTimeout(20000);
			try {
				// A non-200 reply returns without touching the registries or telling the
				// listeners; the finally still disconnects.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					MainActivity.log(this, 5, 10, "config download failed: " + connection.getResponseCode());
					return;
				}
				json = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// load clears every registry before parsing, so a rejected config leaves them partly
		// filled and the previous config must be reloaded.
		final boolean loaded = load(json);
		if (!loaded) {
			loadStoredOrShipped();
		} else {
			try {
				// Writing only after load accepted the JSON means a download that does not parse
				// never replaces the stored config.
				FileOutputStream out = new FileOutputStream(configFile);
				out.write(json.getBytes("UTF-8"));
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			MyGlobalState.setConfigUpdateDone(true);
		}
		// The listeners hear of the rebuild either way; only a loaded config finishes the update.
		handler.post(new Runnable() {
			public void run() {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).onActiveChanged(true);
					// loaded is final so the posted Runnable can read it; each listener gets
					// onActiveChanged and then, when the config loaded, onFinished.
					if (loaded) {
						listeners.get(i).onFinished();
					}
				}
			}
		});
	}

	private void loadStoredOrShipped() {
		try {
			// A stored file that exists but does not load falls through to the shipped raw config,
			// whose load result is not checked.
			if (configFile.exists() && load(read(new FileInputStream(configFile)))) {
				return;
			}
			load(read(context.getResources().openRawResource(R.raw.config)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read may fill less than the buffer, so only the first n bytes are copied; -1 marks the
		// end.
		for (int n; (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// Decoding the collected bytes at once keeps multi-byte UTF-8 characters that span two
		// buffer reads intact.
		return bytes.toString("UTF-8");
	}

	/**
	 * Clears and refills the registries in the order their constructors need: regions (a parent
	 * listed before its children), products, intervals, subscriptions, then the messages that are
	 * not in the overruled list. Returns false when the config does not parse.
	 */
	private static synchronized boolean load(String json) {
		// Clearing comes first, so if an exception stops the parse the registries hold only what
		// was registered before it.
		Region.clearAll();
		Product.clearAll();
		Interval.clearAll();
		Subscription.clearAll();
		MessageDialogItem.messages.clear();
		try {
			JSONObject config = new JSONObject(json);
			JSONArray regions = config.getJSONArray("regions");
			for (int i = 0; i < regions.length(); i++) {
				Region.register(new Region(regions.getJSONObject(i)));
			}
			JSONArray products = config.getJSONArray("products");
			for (int i = 0; i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				Product product = new Product(p.getString("id"), p.getString("title"));
				product.channel = p.getInt("channel");
				product.setBounds(p.getInt("left"), p.getInt("top"), p.getInt("right"), p.getInt("bottom"));
				product.setLabel(p.getString("label"));
				Product.register(product);
			}
			JSONArray intervals = config.getJSONArray("intervals");
			for (int i = 0; i < intervals.length(); i++) {
				JSONObject t = intervals.getJSONObject(i);
				Interval.register(new Interval(t.getString("name"), t.getLong("start"), t.getLong("end"),
						t.getInt("spacing"), t.getInt("offset"), t.getInt("span")));
			}
			JSONArray subscriptions = config.getJSONArray("subscriptions");
			for (int i = 0; i < subscriptions.length(); i++) {
				JSONObject s = subscriptions.getJSONObject(i);
				Subscription subscription = new Subscription(s.getString("id"), s.getString("name"), Region.findById(s.getString("region")));
				JSONArray regionIds = s.getJSONArray("regions");
				JSONArray productIds = s.getJSONArray("products");
				JSONArray intervalNames = s.getJSONArray("intervals");
				// Every region, product and interval combination is added: 2 regions, 3 products
				// and 1 interval give 6 addInterval calls.
				for (int r = 0; r < regionIds.length(); r++) {
					for (int p = 0; p < productIds.length(); p++) {
						for (int t = 0; t < intervalNames.length(); t++) {
							subscription.addInterval(Region.findById(regionIds.getString(r)),
									Product.findById(productIds.getString(p)), Interval.findByName(intervalNames.getString(t)));
						}
					}
				}
				Subscription.register(subscription);
			}
			// Overruled message ids come from app preferences as a JSON array of strings, empty
			// when the key is unset.
			JSONArray overruled = new JSONArray(MainActivity.appPrefs.getString(MainActivity.overruledMessagesKey, "[]"));
			JSONArray messages = config.getJSONArray("messages");
			for (int i = 0; i < messages.length(); i++) {
				JSONObject m = messages.getJSONObject(i);
				boolean isOverruled = false;
				for (int o = 0; o < overruled.length(); o++) {
					// A message is dropped when any overruled id equals its id; the loop scans the
					// whole list rather than stopping at a match.
					isOverruled |= overruled.getString(o).equals(m.getString("id"));
				}
				if (!isOverruled) {
					MessageDialogItem.addMessage(new MessageDialogItem(m));
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
