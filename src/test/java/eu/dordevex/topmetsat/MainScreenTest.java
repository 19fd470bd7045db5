/*
 * Drives the main activity and checks what it shows, with frame timing held by the test.
 * pauseFrames stops the Choreographer before each test; frames() then advances the main looper 16
 * ms per frame with a 10 ms real sleep, and settle() repeats frames until a condition holds.
 * started() applies the fetched config, opens the app, and waits for availability and for the
 * newest image in the frame. field() reads private state by reflection, touch() builds touch
 * events with several pointers, and shown() and newest() compare the frame's image with the
 * timeline's last button.
 */
package eu.dordevex.topmetsat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import app.forecast.core.Region;

/** The main screen's spinners, timeline and bottom bar, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static Object field(Object o, String name) {
		// Walks from the runtime class up the superclass chain until a class declares the name.
		// Once the walk passes Object, c is null and the call throws a NullPointerException, which
		// the catch does not take.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (ReflectiveOperationException e) {
			}
		}
	}

	/** Animation frames: the timeline's filters step by real time (at most 50 ms a step). */
	static void frames(AppHost host, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// The real sleep lets the timeline's real-time filters move; idleFor advances app time
			// by one 60 Hz frame. For example, 20 frames take about 200 ms real time and 320 ms
			// app time.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			host.idle();
		}
	}

	/** Frames until the condition holds (at most 800 frames). */
	static void settle(AppHost host, BooleanSupplier condition) throws InterruptedException {
		// 800 frames are about 8 s of real sleep. The final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
			frames(host, 1);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void touch(View v, int action, float... xs) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0..n-1 follow the order of xs. Every pointer sits at half the view's
			// height (integer division).
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xs[i];
			c[i].y = v.getHeight() / 2;
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal; the pointer count is xs.length, so a pointer-down
		// action must carry its index shifted into the action.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	static float centre(View v) {
		// Left and right are in the parent's coordinates; touch() uses the result as x on the
		// timeline.
		return (v.getLeft() + v.getRight()) / 2f;
	}

	static ProductImage shown(MainActivity a) {
		return (ProductImage) field(a.findViewById(R.id.singleImageFrame), "image");
	}

	static int colour(View v) {
		// Throws ClassCastException unless the background is a plain ColorDrawable.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/** The newest image of the timeline (the unpaid account's images are 15 minutes apart). */
	static ProductImage newest(MainActivity a) {
		ImageSelectionView t = a.findViewById(R.id.image_slide_layout);
		// The last child is taken as the newest image.
		return t.getImageButton(t.getChildCount() - 1).getImage();
	}

	/**
	 * The app started with the config an earlier run fetched (so no config update rebuilds the
	 * registries and empties the availability grid mid-test), its first availability check done.
	 */
	static AppHost started() throws Exception {
		AppHost.server();
		// Idling the main looper after startUpdate applies the update before the activity is
		// created.
		UpdateManager.getInstance().startUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		AppHost host = new AppHost();
		// Waits for availability of the selected region and product; settle then waits until the
		// frame shows the newest image.
		assertTrue(host.runUntil(() -> ImageAdmin.instance.getLatestAvailableTime(MainActivity.getSelectedRegion(),
				MainActivity.getSelectedProduct()) != -1, 20000));
		settle(host, () -> shown(host.activity) == newest(host.activity));
		return host;
	}

	@Before
	public void pauseFrames() {
		// frames come as the test advances the clock (see frames); by default each idle runs a whole
		// animation in app time at once, while the timeline's filters move by real time
		ShadowChoreographer.setPaused(true);
	}

	@Test
	public void spinnersRebuildTimelineAndShowLatest() throws Exception {
		try (AppHost host = started()) {
			MainActivity a = host.activity;
			Spinner regions = a.findViewById(R.id.spinner_region);
			// Index 1 of the region spinner; the settle below waits until the frame shows alps,
			// its availability is known, and the newest image is the one shown.
			regions.setSelection(1);
			Region alps = Region.findById("alps");
			settle(host, () -> shown(a).getRegion() == alps && AvailabilityTest.latest() != -1 && shown(a) == newest(a));
			// once the region's images are known, the latest one (which the app downloads) is the one shown
			assertSame(newest(a), ImageAdmin.instance.getLatestAvailableImage(alps, MainActivity.getSelectedProduct()));
			ImageSelectionView timeline = a.findViewById(R.id.image_slide_layout);
			// After the rebuild, every timeline button holds an alps image.
			for (SingleImageButton b : timeline.getImageButtons()) {
				assertSame(alps, b.getImage().getRegion());
			}
		}
	}

	@Test
	public void timelineGestures() throws Exception {
		try (AppHost host = started()) {
			MainActivity a = host.activity;
			ImageSelectionView t = a.findViewById(R.id.image_slide_layout);
			host.idle();
			SingleImageButton[] b = t.getImageButtons();
			// tap on an earlier image: the selection moves there and the frame shows it
			touch(t, MotionEvent.ACTION_DOWN, centre(b[2]));
			touch(t, MotionEvent.ACTION_UP, centre(b[2]));
			settle(host, () -> shown(a) == b[2].getImage());
			// double tap: the image under it is clicked, which starts its download
			touch(t, MotionEvent.ACTION_DOWN, centre(b[5]));
			touch(t, MotionEvent.ACTION_UP, centre(b[5]));
			// The second tap follows 100 ms later on the main looper's clock, which makes the pair
			// a double tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			touch(t, MotionEvent.ACTION_DOWN, centre(b[5]));
			touch(t, MotionEvent.ACTION_UP, centre(b[5]));
			host.idle();
			// A state other than 0 means the clicked image's download has started.
			assertNotEquals(0, b[5].getImage().getImageState());
			// long press on the selection: confirm hiding, then a second one shows them again
			frames(host, 20);
			touch(t, MotionEvent.ACTION_DOWN, centre(b[2]));
			// Holding 1000 ms on the looper clock between down and up makes a long press; the
			// positive button confirms hiding.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			touch(t, MotionEvent.ACTION_UP, centre(b[2]));
			android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			frames(host, 2);
			assertEquals(false, field(t, "imagesVisible"));
			touch(t, MotionEvent.ACTION_DOWN, centre(b[2]));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			touch(t, MotionEvent.ACTION_UP, centre(b[2]));
			assertEquals(true, field(t, "imagesVisible"));
			// one finger pans to later times
			long before = t.getViewPointerTime();
			float x = centre(b[2]);
			touch(t, MotionEvent.ACTION_DOWN, x);
			for (int i = 1; i <= 10; i++) {
				Thread.sleep(10);
				touch(t, MotionEvent.ACTION_MOVE, x - 6 * i);
			}
			touch(t, MotionEvent.ACTION_UP, x - 60);
			settle(host, () -> t.getViewPointerTime() > before);
			// two fingers pinched together widen the selection (the content follows the fingers)
			x = centre(t.getImageButton(5));
			touch(t, MotionEvent.ACTION_DOWN, x - 60);
			// A second pointer (index 1) goes down 120 px from the first. Both move 5 px inward
			// per step until they are 20 px apart, then lift, index 1 first.
			touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 60, x + 60);
			for (int i = 1; i <= 10; i++) {
				Thread.sleep(10);
				touch(t, MotionEvent.ACTION_MOVE, x - 60 + 5 * i, x + 60 - 5 * i);
			}
			touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10, x + 10);
			touch(t, MotionEvent.ACTION_UP, x - 10);
			settle(host, () -> t.isWideSelection());
		}
	}

	static int image(ImageView v) {
		// Resource id the drawable's bitmap was decoded from, as Robolectric's shadow records it.
		return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void loopPlaybackFromRunButton() throws Exception {
		try (AppHost host = started()) {
			MainActivity a = host.activity;
			ImageSelectionView t = a.findViewById(R.id.image_slide_layout);
			SingleImageButton[] b = t.getImageButtons();
			// Starts the downloads of the two images before the newest; playback waits until each
			// is past 3 %.
			b[b.length - 2].performClick();
			b[b.length - 3].performClick();
			assertTrue(host.runUntil(() -> b[b.length - 3].getImage().getDownloadPercent() > 3 && b[b.length - 2].getImage().getDownloadPercent() > 3, 20000));
			FloatingActionButton fab = a.findViewById(R.id.fab_run_pause_loop);
			fab.performClick();
			java.util.Set<ProductImage> seen = new java.util.HashSet<>();
			// Settles once the frame has shown three distinct images: the two loaded above and the
			// newest.
			settle(host, () -> {
				seen.add(shown(a));
				return seen.size() == 3; // the three loaded images in turn
			});
			assertTrue(t.isWideSelection());
			assertEquals(R.drawable.stop_de, image(fab));
			fab.performClick();
			// Stopping narrows the selection again, returns to the newest image and restores the
			// start icon.
			settle(host, () -> !t.isWideSelection() && shown(a) == newest(a));
			assertEquals(R.drawable.start_de, image(fab));
		}
	}

	@Test
	public void autoNavigation() throws Exception {
		try (AppHost host = started()) {
			MainActivity a = host.activity;
			ImageSelectionView t = a.findViewById(R.id.image_slide_layout);
			Button nav = a.findViewById(R.id.btn_autonav);
			SingleImageButton[] b = t.getImageButtons();
			touch(t, MotionEvent.ACTION_DOWN, centre(b[2]));
			touch(t, MotionEvent.ACTION_UP, centre(b[2]));
			settle(host, () -> shown(a) == b[2].getImage());
			// A click on the nav button jumps back to the newest image.
			nav.performClick();
			settle(host, () -> shown(a) == newest(a));
			// A long click switches following off: inactive colour and the preference false; a tap
			// on b[2] then stays there. A second long click turns it back on and returns to the
			// newest.
			nav.performLongClick();
			assertEquals(ContextCompat.getColor(a, R.color.button_inactive), colour(nav));
			assertFalse(MainActivity.appPrefs.getBoolean(MainActivity.autoNavEnabledKey, true));
			touch(t, MotionEvent.ACTION_DOWN, centre(b[2]));
			touch(t, MotionEvent.ACTION_UP, centre(b[2]));
			settle(host, () -> shown(a) == b[2].getImage());
			nav.performLongClick();
			assertEquals(ContextCompat.getColor(a, R.color.button_active), colour(nav));
			assertTrue(MainActivity.appPrefs.getBoolean(MainActivity.autoNavEnabledKey, false));
			settle(host, () -> shown(a) == newest(a));
		}
	}

	@Test
	public void backgroundLoadingToggle() throws Exception {
		try (AppHost host = started()) {
			MainActivity a = host.activity;
			View button = a.findViewById(R.id.btn_auto_loading);
			ImageView icon = a.findViewById(R.id.img_auto_loading);
			// Switches background loading off: flag, preference and icon all read off.
			button.performClick();
			assertFalse(MainActivity.isBackgroundLoadEnabled());
			assertFalse(MainActivity.appPrefs.getBoolean(MainActivity.autoStateKey, true));
			assertEquals(R.drawable.ic_auto_loading_off, shadowOf(icon.getBackground()).getCreatedFromResId());
			// away from the newest image, without following: another product's newest stays unloaded
			ImageSelectionView t = a.findViewById(R.id.image_slide_layout);
			touch(t, MotionEvent.ACTION_DOWN, centre(t.getImageButton(2)));
			touch(t, MotionEvent.ACTION_UP, centre(t.getImageButton(2)));
			settle(host, () -> shown(a) == t.getImageButton(2).getImage());
			// Following is switched off so the product change below cannot select and load the
			// newest image.
			a.findViewById(R.id.btn_autonav).performLongClick();
			((Spinner) a.findViewById(R.id.spinner_product)).setSelection(1);
			frames(host, 10);
			ProductImage newest = ImageAdmin.instance.getLatestAvailableImage(MainActivity.getSelectedRegion(), MainActivity.getSelectedProduct());
			assertEquals("vis006", newest.getChannel().id);
			assertSame(newest(a), newest);
			// State 0: the new product's newest image has not started loading. Turning background
			// loading back on starts it.
			assertEquals(0, newest.getImageState());
			button.performClick();
			assertTrue(MainActivity.isBackgroundLoadEnabled());
			assertEquals(ContextCompat.getColor(a, R.color.button_active), colour(icon));
			assertNotEquals(0, newest.getImageState());
		}
	}

	@Test
	public void slowFastModeToggle() throws Exception {
		try (AppHost host = started()) {
			MainActivity a = host.activity;
			TextView mode = a.findViewById(R.id.tv_mode);
			assertEquals(a.getString(R.string.mode_fast), mode.getText().toString());
			a.findViewById(R.id.btn_slow_fast_load).performClick();
			assertEquals(a.getString(R.string.mode_slow), mode.getText().toString());
			ImageSelectionView t = a.findViewById(R.id.image_slide_layout);
			ProductImage img = t.getImageButton(3).getImage();
			// Sets a partial download status before the click, so the task resumes rather than
			// starts empty.
			img.downloadStatus = 4000; // as if paused part-way
			t.getImageButton(3).performClick();
			Object task = field(img, "downloadTask");	// the image drops it when it sleeps, once complete
			assertTrue(host.runUntil(() -> img.getDownloadPercent() > 3, 20000));
			// In slow mode the task carries downloadMode 500000 and "0" as its second argument.
			// Switching back to fast stores "8000" under downloadModeKey.
			assertEquals(500000, field(task, "downloadMode"));
			assertEquals("0", ((String[]) field(task, "args"))[1]);
			a.findViewById(R.id.btn_slow_fast_load).performClick();
			assertEquals(a.getString(R.string.mode_fast), mode.getText().toString());
			assertEquals("8000", MainActivity.defaultPrefs.getString(MainActivity.downloadModeKey, ""));
		}
	}

	/** A picture of a page, as the web view asks for it. */
	static final WebResourceRequest subresource = new WebResourceRequest() {
		public Uri getUrl() { return Uri.parse("file:///missing.png"); }
		public boolean isForMainFrame() { return false; }
		public boolean isRedirect() { return false; }
		public boolean hasGesture() { return false; }
		public String getMethod() { return "GET"; }
		public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
	};

	@Test
	public void infoPanelSlidesInAndOut() throws Exception {
		try (AppHost host = started()) {
			MainActivity a = host.activity;
			View info = a.findViewById(R.id.btn_info);
			View panel = a.findViewById(R.id.slideInfoScrollLayout);
			info.performClick();
			settle(host, () -> panel.getVisibility() == View.VISIBLE && panel.getTranslationY() == 0);
			// The description URL is the product's label followed by languageCode.
			assertEquals(MainActivity.getSelectedProduct().getLabel() + MainActivity.languageCode,
					shadowOf((WebView) a.findViewById(R.id.webView_product_description)).getLastLoadedUrl());
			assertEquals(R.drawable.ic_info_close, image(a.findViewById(R.id.img_slide_info)));
			CachedWebView page = a.findViewById(R.id.webView_product_description);
			WebViewClient client = shadowOf(page).getWebViewClient();
			// An error on a picture, then the page finishing, leaves the page hidden. A load
			// opened afresh with no error shows it.
			client.onReceivedError(page, subresource, null);	// the page came without one of its pictures
			client.onPageFinished(page, "");
			assertEquals(View.GONE, page.getVisibility());
			info.performClick();
			settle(host, () -> panel.getVisibility() == View.GONE);
			info.performClick();	// the next page loads whole: it shows
			settle(host, () -> panel.getVisibility() == View.VISIBLE && panel.getTranslationY() == 0);
			client.onPageFinished(page, "");
			assertEquals(View.VISIBLE, page.getVisibility());
		}
	}
}
