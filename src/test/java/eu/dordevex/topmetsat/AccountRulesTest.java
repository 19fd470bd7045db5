/*
 * Drives TmConnectTask and TmUpdateTask without a network. request() swaps an idle Volley queue
 * into RequestQueueHolder to catch the request a task builds. reply() feeds that request a fake
 * response carrying bb_* headers through parseNetworkResponse. stored() flattens six account
 * preferences into one string to compare. The connect test then delivers each result as Volley
 * would and reads the dialog or toast shown, while the update test checks the store alone. The
 * last test types bad input into TMConnectActivity, reads the warnings dialog, then drops the
 * network.
 */
package eu.dordevex.topmetsat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules under the account screens: every bb_status branch of both account tasks, and the connect input checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	/**
	 * Six nulls: the store after a reply the task does not save at all.
	 */
	static final String NOTHING = "null|null|null|null|null|null|";
	/**
	 * Built as a HashSet's text, so the expected regions follow hash order rather than the
	 * header's eu,alps order.
	 */
	static final String REGIONS = new HashSet<>(Arrays.asList("eu", "alps")).toString();

	/** The task's own request, handed to a queue that never sends it. */
	static Request<?> request(Runnable send) throws Exception {
		// The private field is swapped by reflection and put back in finally, so the live queue
		// returns even if send throws.
		Field store = RequestQueueHolder.class.getDeclaredField("requestQueue");
		store.setAccessible(true);
		RequestQueueHolder holder = RequestQueueHolder.getInstance(RuntimeEnvironment.getApplication());
		Object live = store.get(holder);
		// The queue is never started and its network answers null, so added requests stay queued
		// and unsent.
		RequestQueue idle = new RequestQueue(new NoCache(), r -> null);
		store.set(holder, idle);
		try {
			send.run();
		} finally {
			store.set(holder, live);
		}
		List<Request<?>> sent = new ArrayList<>();
		idle.cancelAll(r -> { // visits each queued request; cancels none
			// Only requests tagged rules, the tag both tasks get here, are kept; get(0) throws if
			// the task queued none.
			if ("rules".equals(r.getTag())) {
				sent.add(r);
			}
			return false;
		});
		return sent.get(0);
	}

	/** Parses a reply as Volley's network thread would, on a cleared store. */
	static Response<?> reply(Request<?> r, int code, String status) throws Exception {
		MainActivity.defaultPrefs.edit().clear().commit();
		Map<String, String> h = new HashMap<>();
		// A null status leaves the header out, unlike "x", which sends an unknown value.
		if (status != null) {
			h.put("bb_status", status);
		}
		h.put("bb_username", "u");
		h.put("bb_seckey", "k");
		h.put("bb_regions", "eu,alps");
		h.put("bb_device", "dev");
		h.put("bb_descr", "d");
		// parseNetworkResponse is protected, so it is reached by reflection and runs on the test
		// thread.
		Method parse = r.getClass().getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
		parse.setAccessible(true);
		// The body is empty, so each outcome seen here comes from the code and headers alone.
		return (Response<?>) parse.invoke(r, new NetworkResponse(code, new byte[0], h, false));
	}

	/** User, seckey, linked, regions, message, change flag as the store holds them. */
	static String stored() {
		Map<String, ?> all = MainActivity.defaultPrefs.getAll();
		String s = "";
		for (String key : new String[] {MainActivity.subscriptionUserNameKey, MainActivity.subscriptionAuthCodeKey,
				MainActivity.subscriptionLinkedKey, MainActivity.subscriptionValidRegionsKey,
				MainActivity.subscriptionErrorKey, MainActivity.subscriptionUpdateDoneKey}) {
			// A missing key prints as null; each field ends with |.
			s += all.get(key) + "|";
		}
		return s;
	}

	/** The store after a reply that keeps the account as it is and saves only its message. */
	static String message(Context c, int id) {
		return "null|null|null|null|" + c.getString(id) + "|null|";
	}

	@Test
	public void connectStoresEachMessage_andAccountAndChangeOnlyForZeroTwoAndMinusOne_andShowsEachStatus() throws Exception {
		ActivityController<TMConnectActivity> screen = Robolectric.buildActivity(TMConnectActivity.class).setup();
		TMConnectActivity c = screen.get();
		try {
			// Statuses 0, 2 and -1 save user, key, linked and the change flag; 1 and 3 to 6, and a
			// 404, save only a message; no status or an unknown one saves nothing.
			Object[][] cases = { // HTTP code, bb_status, store afterwards, what the connect screen shows
				{200, "0", "u|k|true|" + REGIONS + "|-|true|", c.getString(R.string.update_connect_succesful)},
				{200, "1", message(c, R.string.TmNotPaid), c.getString(R.string.download_error, "dev")},
				{200, "2", "u|k|true|null|" + c.getString(R.string.TmNotConnect) + "|true|", c.getString(R.string.account_not_connected)},
				{200, "-1", "u|k|true|null|" + c.getString(R.string.TmNoConnect) + "|true|", c.getString(R.string.account_no_connect)},
				{200, "3", message(c, R.string.TmLatestVersion), c.getString(R.string.image_has_no_download_thread)},
				{200, "4", message(c, R.string.TmWrongCredentials), c.getString(R.string.image_not_in_storage)},
				{200, "5", message(c, R.string.TmServerError), c.getString(R.string.dialog_content_unknown_download_error)},
				{200, "6", message(c, R.string.TmConnectSubs), c.getString(R.string.max_number_of_downloads_exceeded)},
				{404, "0", message(c, R.string.TmServerError), c.getString(R.string.dialog_content_unknown_download_error)},
				{200, null, NOTHING, c.getString(R.string.update_error)},
				{200, "x", NOTHING, c.getString(R.string.update_error)},
			};
			for (Object[] k : cases) {
				Request<?> r = request(() -> new TmConnectTask(c, "rules").requestLogin("u", "AB12"));
				Response<?> res = reply(r, (Integer) k[0], (String) k[1]);
				// The store is checked right after parsing and before delivery.
				assertEquals(k[0] + " " + k[1], k[2], stored());
				// The previous latest dialog is kept so a toast-only outcome is not mistaken for
				// an older dialog.
				Dialog before = ShadowAlertDialog.getLatestDialog();
				if (res.isSuccess()) { // Volley's delivery on the main thread
					// deliverResponse is protected on StringRequest, so the parsed string is
					// handed over by reflection, as Volley's main-thread delivery would.
					Method deliver = StringRequest.class.getDeclaredMethod("deliverResponse", String.class);
					deliver.setAccessible(true);
					deliver.invoke(r, res.result);
				} else {
					// A failed parse, such as the 404, goes through deliverError instead.
					r.deliverError(res.error);
				}
				// Idling the main looper runs whatever the delivery posted before the screen is
				// read.
				shadowOf(Looper.getMainLooper()).idle();
				Dialog shown = ShadowAlertDialog.getLatestDialog();
				assertEquals(k[0] + " " + k[1], k[3], shown != before ? AccountTest.message(shown) : ShadowToast.getTextOfLatestToast());
			}
		} finally {
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void updateAppliesEveryStatus_andFlagsAllButThreeAndNon200() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Statuses 4 to 6 set user and key to - and linked to false rather than leaving them
		// unset.
		String inactive = "-|-|false|null|";
		// Unlike connect, status 0 leaves the message null and 1 saves TmServerError with the
		// change flag, while 3 and a 404 save it without the flag.
		Object[][] cases = { // HTTP code, bb_status, store afterwards
			{200, "0", "u|k|true|" + REGIONS + "|null|true|"},
			{200, "-1", "u|k|true|null|" + c.getString(R.string.TmNoConnect) + "|true|"},
			{200, "2", "u|k|true|null|" + c.getString(R.string.TmNotConnect) + "|true|"},
			{200, "4", inactive + c.getString(R.string.TmWrongCredentials) + "|true|"},
			{200, "5", inactive + c.getString(R.string.TmServerDown) + "|true|"},
			{200, "6", inactive + c.getString(R.string.TmConnectSubs) + "|true|"},
			{200, "1", "null|null|null|null|" + c.getString(R.string.TmServerError) + "|true|"},
			{200, "3", "null|null|null|null|" + c.getString(R.string.TmServerError) + "|null|"},
			{404, "0", "null|null|null|null|" + c.getString(R.string.TmServerError) + "|null|"},
			{200, null, NOTHING},
			{200, "x", NOTHING},
		};
		for (Object[] k : cases) {
			// Only the parse runs; no result is delivered.
			Request<?> r = request(() -> new TmUpdateTask(c, "rules").requestUpdate());
			reply(r, (Integer) k[0], (String) k[1]);
			assertEquals(k[0] + " " + k[1], k[2], stored());
		}
	}

	@Test
	public void connectInputChecksShowTheirMessages() {
		try (AppHost host = new AppHost()) {
			ActivityController<TMConnectActivity> screen = Robolectric.buildActivity(TMConnectActivity.class).setup();
			TMConnectActivity c = screen.get();
			Object[][] cases = { // user, password, messages
				{"", "AB12", new int[] {R.string.username_missing}},
				{"a<b", "AB12", new int[] {R.string.username_wrong}},
				{"pilot 1", "AB12", new int[] {R.string.username_wrong}},
				{"pilot", "", new int[] {R.string.password_missing, R.string.password_wrong, R.string.password_wrong_type}},
				{"pilot", "AB123", new int[] {R.string.password_wrong}},
				{"pilot", "ab12", new int[] {R.string.password_wrong_type}},
			};
			// Each case expects one warnings dialog whose message joins its strings by newline; an
			// empty password trips all three password checks.
			for (Object[] k : cases) {
				c.usernameField.setText((String) k[0]);
				c.passwordField.setText((String) k[1]);
				AccountTest.click(c, R.string.connect);
				host.idle();
				List<String> expected = new ArrayList<>();
				for (int id : (int[]) k[2]) {
					expected.add(c.getString(id));
				}
				Dialog d = ShadowAlertDialog.getLatestDialog();
				assertEquals(c.getString(R.string.warnings), shadowOf((android.app.AlertDialog) d).getTitle().toString());
				assertEquals(k[0] + "/" + k[1], TextUtils.join("\n", expected), AccountTest.message(d));
				d.dismiss();
			}
			// With no active network, connect answers with the connection_not_found toast.
			shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			AccountTest.click(c, R.string.connect);
			assertEquals(c.getString(R.string.connection_not_found), ShadowToast.getTextOfLatestToast());
			// The screen is torn down inside the try, before host closes.
			screen.pause().stop().destroy();
		}
	}
}
