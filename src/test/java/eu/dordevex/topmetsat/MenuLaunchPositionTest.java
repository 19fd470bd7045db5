package eu.dordevex.topmetsat;

import static eu.dordevex.topmetsat.MainScreenTest.field;
import static eu.dordevex.topmetsat.MainScreenTest.frames;
import static eu.dordevex.topmetsat.MainScreenTest.settle;
import static eu.dordevex.topmetsat.MainScreenTest.shown;
import static eu.dordevex.topmetsat.MainScreenTest.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import app.forecast.core.SettingsFragment;

/** The menu, the aircraft position, the first launch and low memory. */
@RunWith(RobolectricTestRunner.class)
public class MenuLaunchPositionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);

	@Before
	public void pauseFrames() {
		ShadowChoreographer.setPaused(true);
	}

	static AlertDialog dialogSaying(int message) {
		for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& shadowOf((AlertDialog) d).getMessage().toString().equals(RuntimeEnvironment.getApplication().getString(message))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private Intent menu(MainActivity a, int item, Class<?> opens) {
		while (shadowOf(a).getNextStartedActivity() != null) {
		}
		shadowOf(a).clickMenuItem(item);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(opens.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void menuOpensPagesSettingsAccountAndExits() throws Exception {
		try (AppHost host = new AppHost()) {
			MainActivity a = host.activity;
			Object[][] pages = { { R.id.action_help, HelpActivity.class, "help" }, { R.id.action_about, AboutActivity.class, "about" },
					{ R.id.action_whats_new, WhatNewActivity.class, "whatsnew" } };
			for (Object[] page : pages) {
				Class<? extends HelpActivity> type = (Class<? extends HelpActivity>) page[1];
				HelpActivity shown = Robolectric.buildActivity(type, menu(a, (Integer) page[0], type)).setup().get();
				WebView web = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
				assertEquals("https://questions.example:9797/iap/static?p0=" + page[2] + "&p1=" + MainActivity.languageCode,
						shadowOf(web).getLastLoadedUrl());
			}
			DisplayPrefsActivity prefs = Robolectric.buildActivity(DisplayPrefsActivity.class,
					menu(a, R.id.action_display_prefs, DisplayPrefsActivity.class)).setup().get();
			frames(host, 2);
			SettingsFragment settings = (SettingsFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
			for (String key : new String[] { "pref_loop_images_amount", "pref_slider_delta_amount", "max_stored_images",
					"pref_sound_key", "pref_loop_speed_amount", "pref_aircraft_symbol", MainActivity.downloadModeKey }) {
				assertNotNull(key, settings.findPreference(key));
			}
			menu(a, R.id.action_tm_main, TMMainActivity.class);
			assertThrows(SecurityException.class, () -> shadowOf(a).clickMenuItem(R.id.action_exit));
			assertEquals(AvailabillityCheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		}
	}

	@Test
	public void firstLaunchAsksToLinkForBatteryAndForGps() throws Exception {
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		try (AppHost host = new AppHost()) {
			MainActivity a = host.activity;
			Intent battery;
			do {
				battery = shadowOf(a).getNextStartedActivity();
			} while (!Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(battery.getAction()));
			assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
			assertEquals(Uri.parse("package:" + a.getPackageName()), battery.getData());
			assertNotNull(dialogSaying(R.string.gps_disabled));
			DialogFragment link = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
			assertEquals(1, link.getArguments().getInt("type"));
			((AlertDialog) link.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			frames(host, 2);
			assertEquals(TMMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			assertFalse(MainActivity.defaultPrefs.getBoolean(MainActivity.firstAppLaunchKey, true));
		}
	}

	@Test
	public void batteryRequestFallsBackToDialog() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // no permission screen either
		shadowOf(app).checkActivities(true); // no settings screen for the request on this device
		try (AppHost host = new AppHost()) {
			DialogFragment fallback = (DialogFragment) host.activity.getFragmentManager().findFragmentByTag("dialog");
			assertEquals(3, fallback.getArguments().getInt("type"));
		}
	}

	@Test
	public void lowMemoryDialogCleansAndExits() throws Exception {
		try (AppHost host = new AppHost()) {
			File old = new File(MainActivity.imageDirectory, "0_0_201001010000.bin");
			old.getParentFile().mkdirs();
			assertTrue(old.createNewFile());
			OsManager.showLowMemoryDialog();
			AlertDialog d = dialogSaying(R.string.memory_error_explain);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertThrows(SecurityException.class, () -> frames(host, 2));
			assertFalse(old.exists());
			assertEquals(AvailabillityCheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		}
	}

	/** A GPS fix, 10 s after the last one (the app asks GPS for one every 10 s). */
	private void fix(AppHost host, double lat, double lon, float bearing) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setBearing(bearing);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
		shadowOf(locations).simulateLocation(fix);
		frames(host, 3);
	}

	/** The symbol's centre and turn against the point (left, top) + relative * region size on the image. */
	private void assertSymbol(SingleImageView view, double x, double y, float bearing) {
		ImageView plane = (ImageView) view.getChildAt(1);
		assertEquals(View.VISIBLE, plane.getVisibility());
		assertEquals(R.drawable.symbol, shadowOf(((BitmapDrawable) plane.getDrawable()).getBitmap()).getCreatedFromResId());
		assertEquals(x * view.scale + view.offsetX, plane.getX() + plane.getWidth() / 2, 1);
		assertEquals(y * view.scale + view.offsetY, plane.getY() + plane.getHeight() / 2, 1);
		float[] m = new float[9];
		plane.getImageMatrix().getValues(m);
		assertEquals(bearing, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.1);
	}

	@Test
	public void aircraftSymbolAtProjectedPositionAndDownloadFocus() throws Exception {
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity.defaultPrefs.edit().putString("pref_aircraft_symbol", "1").commit();
		try (AppHost host = started()) {
			MainActivity a = host.activity;
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			a.onRequestPermissionsResult(0, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					new int[] { PackageManager.PERMISSION_GRANTED });
			SingleImageView view = a.findViewById(R.id.imageView);
			// eu is linear over 72..30 N, 15 W..45 E (320 x 240, border 8): 62.5 N 0 E is at 1/4, 9.5/42
			fix(host, 62.5, 0, 90);
			assertEquals("62.5", MainActivity.latitudeText);
			assertSymbol(view, 8 + 320 * 0.25, 8 + 240 * 9.5 / 42, 90);
			SingleImageButton button = ((ImageSelectionView) a.findViewById(R.id.image_slide_layout)).getImageButton(4);
			ProductImage next = button.getImage();
			button.performClick();
			assertTrue(host.runUntil(() -> field(next, "downloadTask") != null, 20000));
			String[] args = (String[]) field(field(next, "downloadTask"), "args");
			assertEquals((8 + 320 * 0.25) / 336, Double.parseDouble(args[5]), 1e-6);
			assertEquals((8 + 240 * 9.5 / 42) / 256, Double.parseDouble(args[6]), 1e-6);
			// alps is Lambert (256 x 192) centred on 46.5 N 10.5 E
			((Spinner) a.findViewById(R.id.spinner_region)).setSelection(1);
			settle(host, () -> shown(a).getRegion().id.equals("alps"));
			fix(host, 46.5, 10.5, 45);
			assertSymbol(view, 8 + 256 * 0.5, 8 + 192 * 0.5, 45);
		}
	}
}
