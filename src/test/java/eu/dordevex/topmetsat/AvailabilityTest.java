/*
 * Checks how the periodic availability check and ImageAdmin keep the timeline in step with the
 * server. New images move the timeline on, while a failed check or a lost network hides the known
 * ones. A late result older than the grid is folded in where the two overlap, and publishing trims
 * stored image files by age and count. Tests reach private state through reflection and
 * MainScreenTest.field, and advance app time with nextMinute to bring on the next check.
 */
package eu.dordevex.topmetsat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Availability, old images and connectivity, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {
	static long latest() {
		// -1 means that no image is known to be available for the selected region and product.
		return ImageAdmin.instance.getLatestAvailableTime(MainActivity.getSelectedRegion(), MainActivity.getSelectedProduct());
	}

	static SingleImageButton button(AppHost host, int fromNewest) {
		ImageSelectionView timeline = host.activity.findViewById(R.id.image_slide_layout);
		// Children run from oldest to newest, so fromNewest 0 is the last child.
		return timeline.getImageButton(timeline.getChildCount() - 1 - fromNewest);
	}

	/* app time up to the next periodic check, a minute after the last one */
	static void nextMinute() {
		// 61 s, so the check due a minute after the previous one falls inside.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	static int colour(AppHost host, int id) {
		return host.activity.getColor(id);
	}

	@Test
	public void checkPublishesNewImagesToTheTimelineAndAFailedCheckHidesThem() throws Exception {
		AppHost.server();
		try (AppHost host = new AppHost()) {
			// The check service runs in the foreground. The Stop action on its notification is
			// used at the end of the test.
			Notification notification = shadowOf(host.checkService).getLastForegroundNotification();
			assertEquals("Check for new images", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("Stop", notification.actions[0].title);
			assertTrue(host.runUntil(() -> latest() != -1, 20000));

			// A timeline built a quarter of an hour ago (ImageAdmin's clock offset stands in for the time).
			Field offset = ImageAdmin.class.getDeclaredField("timeOffset");
			offset.setAccessible(true);
			// The field is static, so the target is null. -900000 moves ImageAdmin's clock back 15
			// minutes for the rebuild that follows.
			offset.setLong(null, -900000);
			UpdateManager.getInstance().rebuildAll();
			ImageSelectionView timeline = host.activity.findViewById(R.id.image_slide_layout);
			int count = timeline.getChildCount();
			long before = button(host, 0).getRefTime();
			assertEquals(colour(host, R.color.DownloadTextInactive), timeline.getImageButton(0).getCurrentTextColor());

			// The next check publishes the new images; onResult moves the timeline on to the newest.
			nextMinute();
			assertTrue(host.runUntil(() -> button(host, 0).getRefTime() > before, 20000));
			// The newest button sits at latest() rounded down to a quarter hour. For example,
			// 2000000 becomes 1800000.
			assertEquals(latest() / 900000 * 900000, button(host, 0).getRefTime());
			// The child count is unchanged, so the timeline shifted instead of growing.
			assertEquals(count, timeline.getChildCount());
			SingleImageButton oldest = timeline.getImageButton(0);
			assertTrue(oldest.getImage().isVisible());
			assertEquals(colour(host, R.color.NotDownloadedText), oldest.getCurrentTextColor());
			assertTrue(host.runUntil(() -> button(host, 0).getImage().isComplete(), 20000));

			// With no server, the next check fails. The finally block starts a new server for the
			// rest of this test and for later tests.
			AppHost.server.stop();
			AppHost.server = null;
			try {
				nextMinute();
				assertTrue(host.runUntil(() -> latest() == -1 && shadowOf(host.checkService.notificationManager).getNotification(101)
						.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Synchronization unsuccessful"), 20000));
				assertFalse(oldest.getImage().isVisible());
				assertEquals(colour(host, R.color.DownloadTextInactive), oldest.getCurrentTextColor());
			} finally {
				AppHost.server();
			}

			// Sends the Stop action's PendingIntent. idle then runs the resulting finish and task
			// removal.
			notification.actions[0].actionIntent.send();
			host.idle();
			assertTrue(host.activity.isFinishing());
			// the removed task ends the checks: the one under way finishes, no other starts
			assertTrue(shadowOf(host.checkService).isStoppedBySelf());
			host.checkService.handlerThread.join(20000);
			assertFalse(host.checkService.wakeLock.isHeld());
			// runCount is read before app time moves. The same value afterwards shows that no new
			// check ran.
			Object runs = MainScreenTest.field(host.checkService.checkTask, "runCount");
			nextMinute();
			host.run(1000);
			assertEquals(runs, MainScreenTest.field(host.checkService.checkTask, "runCount"));
		}
	}

	@Test
	public void aResultOlderThanTheGridIsAppliedWhereTheyMeet() throws Exception {
		AppHost.server();
		try (AppHost host = new AppHost()) {
			assertTrue(host.runUntil(() -> latest() != -1, 20000));
			long rollOver = (Long) MainScreenTest.field(host.imageAdmin, "rollOverTime");
			boolean[] grid = ((boolean[][][]) MainScreenTest.field(host.imageAdmin, "available"))
					[MainActivity.getSelectedRegion().index][MainActivity.getSelectedProduct().index];
			boolean[] before = grid.clone();
			// late[t] = before[t-1], so every image sits one slot later. Its start and end lie one
			// 300000 ms step before the current grid's. Where the two windows overlap they agree,
			// so the grid must come out unchanged.
			boolean[][][] late = new boolean[1][1][ImageAdmin.numSlots];	// the same images, asked for a step earlier
			for (int t = 1; t < late[0][0].length; t++) {
				late[0][0][t] = before[t - 1];
			}
			Bundle result = new Bundle();
			result.putSerializable("available", late);
			result.putString("regionQueryString", MainActivity.getSelectedRegion().id);
			result.putString("productQueryString", MainActivity.getSelectedProduct().id);
			result.putLong("start", rollOver - ImageAdmin.numSlots * 300000L);
			result.putLong("ende", rollOver - 300000);
			// Delivered the way the check service's result arrives. The start id 99 is outside the
			// host's own sequence.
			host.imageAdmin.onStartCommand(new Intent().putExtra("availableBundle", result), 0, 99);
			assertEquals(rollOver, MainScreenTest.field(host.imageAdmin, "rollOverTime"));
			// grid is ImageAdmin's live array, so equality with the copy shows that it was not
			// changed.
			assertArrayEquals(before, grid);
		}
	}

	void connectivity(AppHost host, NetworkInfo network) {
		// Sets the active network on the shadow and broadcasts the change the way the system
		// would. The idle runs the receivers.
		shadowOf(host.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* ImageAdmin asked the check service to start again (for the selected region and product) */
	void assertCheckStarted(AppHost host) {
		boolean started = false;
		for (Intent intent : shadowOf(host.activity.getApplication()).getAllStartedServices())
			started |= "start_with_product".equals(intent.getAction()) && "eu".equals(intent.getStringExtra("regionQueryString"));
		assertTrue(started);
		// Delivers those intents, so the restarted check actually runs.
		host.idle();
	}

	@Test
	public void reconnectingRestartsTheCheckAndLosingTheNetworkMarksTheServerUnreachable() throws Exception {
		AppHost.server();
		try (AppHost host = new AppHost()) {
			assertTrue(host.runUntil(() -> latest() != -1, 20000));
			NetworkInfo network = host.activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
			connectivity(host, network);	// OsManager starts disconnected: this connects it
			assertCheckStarted(host);
			connectivity(host, null);
			// Losing the network clears availability at once, without waiting for a check.
			assertEquals(-1, latest());
			assertFalse(button(host, 0).getImage().isVisible());
			connectivity(host, network);
			assertCheckStarted(host);
			assertTrue(host.runUntil(() -> button(host, 0).getImage().isVisible(), 20000));
		}
	}

	@Test
	public void publishedImagesCleanOldFilesByAgeAndCount() throws Exception {
		AppHost.server();
		// Set before the host starts, so the first publish already applies the limit of 3.
		PreferenceManager.getDefaultSharedPreferences(MyGlobalState.getAppContext()).edit().putString("max_stored_images", "3").commit();
		long now = new Date().getTime();
		File[] files = new File[5];
		for (int i = 0; i < 5; i++) {
			// four of the last 40 minutes, oldest written first; then one seven hours old, written last
			long capture = i < 4 ? now - (4 - i) * 600000 : now - 7 * 3600000;
			// The capture time is encoded in the name, and the age rule reads it from there.
			files[i] = new File(MainActivity.imageDirectory, "1_1_" + MainActivity.fileNameFormat.format(new Date(capture)) + ".bin");
			files[i].getParentFile().mkdirs();
			assertTrue(files[i].createNewFile());
			// Modification times run from 50 s ago for file 0 to 10 s ago for file 4, so the order
			// of writing differs from the order of capture.
			files[i].setLastModified(now - (5 - i) * 10000);
		}
		try (AppHost host = new AppHost()) {
			assertTrue(host.runUntil(() -> latest() != -1, 20000));
			boolean[] kept = new boolean[5];
			for (int i = 0; i < 5; i++) {
				kept[i] = files[i].exists();
			}
			// more than 3: the earliest written go; older than 6 hours by its name: goes, though written last
			assertArrayEquals(new boolean[] {false, false, true, true, false}, kept);
		}
	}
}
