/*
 * Drives the account screens of the Robolectric-hosted app against StandInServer. Each test builds
 * an AppHost and reaches the account or connect screen through the menu. It then follows every
 * activity the app asks to start through started(), which records the controllers in opened so
 * that closeScreens tears them down newest first. Helpers find views by their visible text, click
 * them, type credentials and confirm the login dialog. Before a test logs in, it waits for the
 * first sync to write subscriptionUpdateDoneKey. Assertions read the app's shared preferences,
 * views, toasts and dialogs, and the crash reports the server received.
 */
package eu.dordevex.topmetsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The account screens against the stand-in, and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Controllers of the activities opened by started(), in start order. The host's own
	 * MainActivity is not among them; AppHost.close ends it.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void closeScreens() {
		// Newest first, so a screen started from another is destroyed before the one that started
		// it.
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.get(i).pause().stop().destroy();
		}
	}

	/** Starts the activity the given one asked for, as the system would. */
	<T extends Activity> T started(Class<T> type) {
		Intent intent;
		// Takes queued start intents off the application until one targets the requested class.
		// Intents with no component never match.
		do { // the app's other intents (e.g. permission requests) are passed over
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
		// A null here means the queue ran out without that class, and the test fails naming it.
		assertNotNull(type.getName(), intent);
		// setup() runs create, start, postCreate, resume and visible, so the returned activity's
		// views exist and can be clicked.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}

	/**
	 * Depth-first search that returns the first TextView (buttons included) whose text equals the
	 * given string exactly, or null if there is none.
	 */
	static View byText(View v, CharSequence text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = byText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void click(Activity a, int text) {
		// If no view shows the string, byText returns null and the click throws, failing the test
		// here.
		byText(a.getWindow().getDecorView(), a.getString(text)).performClick();
	}

	/** Menu "Account", then the account screen's connect button while disconnected. */
	TMConnectActivity connectScreen(AppHost host) {
		TMMainActivity account = accountScreen(host);
		// Fails early unless the account screen is in the state that shows its connect button.
		assertEquals(View.VISIBLE, account.connectButton.getVisibility());
		account.connectButton.performClick();
		return started(TMConnectActivity.class);
	}

	TMMainActivity accountScreen(AppHost host) {
		// The shadow's menu click reaches the activity's options handling, which is expected to
		// queue TMMainActivity.
		shadowOf(host.activity).clickMenuItem(R.id.action_tm_main);
		return started(TMMainActivity.class);
	}

	/** Types the credentials, presses connect and confirms in SubscriptionDialog type 2. */
	static void login(AppHost host, TMConnectActivity c, String user, String password) {
		c.usernameField.setText(user);
		c.passwordField.setText(password);
		click(c, R.string.connect);
		// Lets the connect click's work post the confirmation dialog before it is read.
		host.idle();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(c.getString(R.string.connect_confirm_title), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirmation posted, so the login request is under way when login returns.
		host.idle();
	}

	static String message(android.app.Dialog d) {
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	/** The start's own sync ends with an account update (no user yet); later ones come a minute apart. */
	static void settle(AppHost host) {
		// Waits up to 20 s of real time while moving app time. This way a test logs in only after
		// the start's own account update has finished.
		assertTrue(host.runUntil(() -> MainActivity.defaultPrefs.contains(MainActivity.subscriptionUpdateDoneKey), 20000));
	}


	@Test
	public void connectUnpaidAccountShowsItsResult() throws Exception {
		// Starts the server if this JVM has none yet. The result for the user unpaid15 comes from
		// the server.
		AppHost.server();
		try (AppHost host = new AppHost()) {
			settle(host);
			TMConnectActivity c = connectScreen(host);
			login(host, c, "unpaid15", "AB12");
			// idleUntil keeps app time still, so no periodic sync runs while the test waits for
			// the error dialog.
			assertTrue(host.idleUntil(() -> c.getFragmentManager().findFragmentByTag("dialog") instanceof DownloadErrorDialog));
			assertEquals(View.GONE, c.progressLayout.getVisibility());
			assertEquals(c.getString(R.string.download_error, android.os.Build.MODEL), message(ShadowAlertDialog.getLatestDialog()));
			// status 1 (not paid) saves only its message
			assertEquals(c.getString(R.string.TmNotPaid), MainActivity.defaultPrefs.getString(MainActivity.subscriptionErrorKey, null));
			// No linked flag was stored; status 1 keeps only its message.
			assertFalse(MainActivity.defaultPrefs.getBoolean(MainActivity.subscriptionLinkedKey, false));
		}
	}

	@Test
	public void paidAccountUnlocksItsRegions() throws Exception {
		// The account is marked paid before the host starts, so the first sync already sees it.
		AppHost.server().markPaid("paid18", "eu");
		try (AppHost host = new AppHost()) {
			// Before login, the first two timeline buttons are 900000 ms (a quarter hour) apart.
			// After login they are 300000 ms apart.
			assertEquals(900000, spacing(host));
			assertFalse(checked(host, 0));
			settle(host);
			TMConnectActivity c = connectScreen(host);
			// under the account screens, as on a device
			host.controller.pause().stop();
			login(host, c, "paid18", "CD34");
			assertTrue(host.idleUntil(() -> ShadowToast.showedToast(c.getString(R.string.update_connect_succesful))));
			// The success toast comes with a new TMMainActivity start, and that new instance shows
			// the linked account.
			TMMainActivity account = started(TMMainActivity.class);
			assertEquals(c.getString(R.string.status_ok), account.statusText.getText().toString());
			assertEquals("EU", account.regionText.getText().toString());
			assertEquals(View.GONE, account.connectButton.getVisibility());
			// back on the main screen: 5-minute images of the paid region, and its check mark
			host.controller.restart().resume();
			host.idle();
			assertEquals(300000, spacing(host));
			assertTrue(checked(host, 0));
		}
	}

	/**
	 * The difference between the reference times of the first two timeline buttons, which is the
	 * image step in ms.
	 */
	static long spacing(AppHost host) {
		SingleImageButton[] b = ((ImageSelectionView) host.activity.findViewById(R.id.image_slide_layout)).getImageButtons();
		return b[1].getRefTime() - b[0].getRefTime();
	}

	/**
	 * Builds the spinner's row view for the region index. Reports whether that row's subscription
	 * icon has a drawable.
	 */
	static boolean checked(AppHost host, int region) {
		Spinner s = host.activity.findViewById(R.id.spinner_region);
		View row = s.getAdapter().getView(region, null, s);
		return ((ImageView) row.findViewById(R.id.subscription)).getDrawable() != null;
	}

	@Test
	public void accountScreenUpdatesAndResets() throws Exception {
		StandInServer server = AppHost.server();
		server.markPaid("paid14", "alps");
		try (AppHost host = new AppHost()) {
			TMMainActivity account = accountScreen(host);
			assertEquals(account.getString(R.string.disconnected), account.statusText.getText().toString());
			assertEquals(account.getColor(R.color.mdtp_red), account.statusText.getCurrentTextColor());
			assertEquals("-", account.regionText.getText().toString());
			settle(host);
			// Logs in through TmConnectTask directly, without the connect screen and its dialog.
			new TmConnectTask(account, "login").requestLogin("paid14", "EF56");
			assertTrue(host.idleUntil(() -> MainActivity.defaultPrefs.getBoolean(MainActivity.subscriptionLinkedKey, false)));
			// Changes the account's region on the server, so only a fresh update can show "EU".
			server.markPaid("paid14", "eu");
			click(account, R.string.update);
			assertTrue(host.idleUntil(() -> "EU".equals(account.regionText.getText().toString())));
			assertEquals(account.getString(R.string.update_succesful), ShadowToast.getTextOfLatestToast());
			assertEquals(account.getString(R.string.status_ok), account.statusText.getText().toString());
			assertEquals(account.getColor(R.color.holo_green), account.statusText.getCurrentTextColor());

			assertTrue(UpdateManager.configFile.exists());
			// The long click opens a confirmation dialog, and its positive button resets the app.
			account.statusText.performLongClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The reset ends in OsManager's exit. AppHost's security manager turns that exit into
			// a SecurityException while the looper runs.
			assertThrows(SecurityException.class, host::idle);
			assertTrue(MainActivity.defaultPrefs.getAll().isEmpty());
			assertTrue(MainActivity.appPrefs.getAll().isEmpty());
			assertFalse(UpdateManager.configFile.exists());
		}
	}

	@Test
	public void questionsPageFromBothAccountScreens() {
		try (AppHost host = new AppHost()) {
			String url = "https://questions.example:9797/iap/static?p0=tmquestions&p1=" + MainActivity.languageCode;
			TMConnectActivity c = connectScreen(host);
			// opened.get(0) is the account screen that connectScreen started, and c is the connect
			// screen. Both offer the questions button.
			for (Activity a : new Activity[] {opened.get(0).get(), c}) {
				click(a, R.string.questions);
				Activity q = started(QuestionsActivity.class);
				// The WebView is expected to be the first child of the content frame.
				WebView web = (WebView) ((ViewGroup) q.findViewById(android.R.id.content)).getChildAt(0);
				assertEquals(url, shadowOf(web).getLastLoadedUrl());
			}
		}
	}

	@Test
	public void crashIsReportedThenTheAppExits() throws Exception {
		StandInServer server = AppHost.server();
		// Counts the reports left by earlier tests, so only a new one is read.
		int before = server.reports().size();
		try (AppHost host = new AppHost()) {
			AtomicReference<Throwable> exit = new AtomicReference<>();
			// An exception that escapes a thread of this group reaches uncaughtException. There,
			// super passes it to the default handler the app installed. That handler reports the
			// crash and exits, and the exit's SecurityException is caught and kept.
			ThreadGroup group = new ThreadGroup("crash") {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					try {
						super.uncaughtException(t, e);
					} catch (SecurityException x) {
						exit.set(x);
					}
				}
			};
			new Thread(group, () -> {
				throw new IllegalStateException("crash to report");
			}).start();
			assertTrue(host.runUntil(() -> exit.get() != null, 20000));
			// The status in the message comes from the security manager's checkExit.
			assertEquals("System.exit(0)", exit.get().getMessage());
			assertTrue(host.runUntil(() -> server.reports().size() > before, 20000));
			List<File> reports = server.reports();
			// Read as ISO-8859-1 so that every byte decodes. Only the exception line is searched.
			String report = new String(Files.readAllBytes(reports.get(before).toPath()), "ISO-8859-1");
			assertTrue(report, report.contains("IllegalStateException: crash to report"));
		}
	}
}
