/*
 * Checks ImageAdmin's five-minute availability grid and DownloadTask's thresholds and ordering,
 * without the network. setUp switches background loading off, builds ImageAdmin as a Robolectric
 * service and floors the current time to a five-minute step as end. apply() hands ImageAdmin an
 * availability bundle through applyAvailableBundle directly, built from flags that slots() places
 * by time; the listener records the images each call publishes. tearDown destroys the service
 * after each test.
 */
package eu.dordevex.topmetsat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.forecast.core.Product;
import app.forecast.core.Region;
import app.forecast.core.Subscription;

/* ImageAdmin's slots (roll over, slot to time, the images of the subscribed intervals), DownloadTask's levels and order. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {
	/**
	 * STEP is five minutes and QUARTER fifteen minutes, both in milliseconds.
	 */
	static final long STEP = 300000, QUARTER = 900000;
	ImageAdmin admin;
	Region eu;
	Product ir108;
	long end;	// the newest slot

	@Before
	public void setUp() {
		MainActivity.backgroundLoadEnabled = false;	// published images start no downloads here
		admin = Robolectric.buildService(ImageAdmin.class).create().get();
		eu = Region.findById("eu");
		ir108 = Product.findById("ir108");
		// Floors to a multiple of STEP: for example 1000000 ms becomes 900000.
		end = new Date().getTime() / STEP * STEP;
	}

	@After
	public void tearDown() {
		admin.onDestroy();
	}

	/* the check's answer for eu/ir108, one flag every 5 minutes from start to end */
	void apply(long start, long end, boolean[] available) {
		Bundle bundle = new Bundle();
		// One region and one product, each with its own row of flags; key names, "ende" included,
		// are as ImageAdmin reads them.
		bundle.putSerializable("available", new boolean[][][] {{available}});
		bundle.putString("regionQueryString", "eu");
		bundle.putString("productQueryString", "ir108");
		bundle.putLong("start", start);
		bundle.putLong("ende", end);
		admin.applyAvailableBundle(bundle);
	}

	boolean[] slots(long... times) {
		boolean[] available = new boolean[72];
		for (long time : times)
			available[71 - (int) ((end - time) / STEP)] = true;
		return available;
	}

	static long time(ProductImage image) {
		return image.getCaptureDate().getTime();
	}

	@Test
	public void availabilityRollsOverWithTheGrid() {
		List<ProductImage> published = new ArrayList<ProductImage>();
		admin.setListener(published::addAll);
		// The window end - 71 * STEP .. end covers 72 slots, six hours; the two flagged images are
		// published oldest first.
		apply(end - 71 * STEP, end, slots(end - 30 * 60000, end - 10 * 60000));
		assertEquals(2, published.size());
		assertEquals(end - 30 * 60000, time(published.get(0)));
		ProductImage image = published.get(1);
		assertEquals(end - 10 * 60000, time(image));
		assertEquals(end - 10 * 60000, admin.getLatestAvailableTime(eu, ir108));
		// The same answer again publishes nothing, so the list stays at 2.
		apply(end - 71 * STEP, end, slots(end - 30 * 60000, end - 10 * 60000));
		assertEquals(2, published.size());	// only images that became available are published

		// a quarter of an hour later the slots move on three steps, with their images and flags
		apply(end + STEP, end + 3 * STEP, new boolean[3]);
		assertEquals(end - 10 * 60000, admin.getLatestAvailableTime(eu, ir108));
		assertTrue(admin.isImageAvailable(image));

		// after more than the six hours of the grid nothing is left
		apply(end + 7 * 3600000, end + 7 * 3600000, new boolean[1]);
		assertEquals(-1, admin.getLatestAvailableTime(eu, ir108));
	}

	@Test
	public void getImagesGivesTheNewestImagesOfTheSubscribedIntervals() {
		// A multiple of QUARTER is also a multiple of STEP, so quarter <= end and the flagged slot
		// lies inside the window.
		long quarter = new Date().getTime() / QUARTER * QUARTER;
		apply(end - 71 * STEP, end, slots(quarter - 2 * QUARTER));
		// 100 asks for more than exist. Three hours at 15 minutes gives 12 intervals plus the
		// current one, 13 images ending at quarter; only base[10], at quarter - 2 * QUARTER, is
		// available.
		ProductImage[] base = admin.getImages(eu, ir108, 100);	// Base: 3 hours, every 15 minutes
		assertEquals(13, base.length);
		for (int i = 0; i < base.length; i++)
			assertEquals(quarter - (12 - i) * QUARTER, time(base[i]));
		// A limit of 12 keeps the newest 12, base[1] through base[12].
		assertArrayEquals(Arrays.copyOfRange(base, 1, 13), admin.getImages(eu, ir108, 12));
		// getNextImage stops at the newest. getPreviousImage skips the unavailable base[11] and,
		// from base[10], finds nothing earlier, so it stays.
		assertSame(base[12], admin.getNextImage(base[11]));
		assertSame(base[12], admin.getNextImage(base[12]));
		assertSame(base[10], admin.getPreviousImage(base[12]));	// the newest available before it
		assertSame(base[10], admin.getPreviousImage(base[10]));
		assertSame(base[10], admin.getLatestAvailableImage(eu, ir108));

		// Once "alps_1h_tm" is purchased, alps gets all 72 five-minute slots up to end; eu's list
		// must not change.
		Subscription.markPurchased(new String[] {"alps_1h_tm"}, true);	// the Alps every 5 minutes, 6 hours
		ProductImage[] tm = admin.getImages(Region.findById("alps"), ir108, 100);
		assertEquals(72, tm.length);
		assertEquals(end, time(tm[71]));
		assertArrayEquals(base, admin.getImages(eu, ir108, 100));
	}

	static DownloadTask task(ProductImage image, int downloaded) {
		// The two other constructor arguments are null; only intDownloadStatus is set, by hand.
		DownloadTask task = new DownloadTask(image, null, null);
		task.intDownloadStatus = downloaded;
		return task;
	}

	@Test
	public void downloadLevelsThresholdsAndQueueOrder() {
		ProductImage image = new ProductImage(eu, ir108, new Date(end));
		assertEquals(336 * 256 * 3, image.getBufferSize());
		DownloadTask task = task(image, 0);
		// 5 % of 258048 is 12902.4 and 30 % is 77414.4; both round up, to 12903 and 77415. Level 3
		// needs 2 * 258048 = 516096.
		int[] thresholds = {0, 12903, 77415, 516096, 0};	// 0, 5 %, 30 %, twice the image (to the end)
		for (int level = 0; level < thresholds.length; level++)
			assertEquals(thresholds[level], task.getThreshold(level));
		// Each threshold belongs to the higher level: 12902 is still level 0, 12903 is level 1. A
		// full 258048 stays at level 2.
		int[][] levels = {{0, 0}, {12902, 0}, {12903, 1}, {77414, 1}, {77415, 2}, {258048, 2}};
		for (int[] level : levels)
			assertEquals(level[1], task(image, level[0]).getDownloadLevel());

		// the image's own levels (saves and notices) by percent: up to 3, 10, 50, above
		int[][] imageLevels = {{3, 0}, {4, 1}, {10, 1}, {11, 2}, {50, 2}, {51, 3}};
		for (int[] level : imageLevels) {
			// Integer arithmetic: 4 % gives 4 * 258048 / 100 = 10321 bytes (level 1), 3 % gives
			// 7741 (level 0).
			image.downloadStatus = level[0] * image.getBufferSize() / 100;
			assertEquals(level[1], image.getLevel());
		}

		// the queue serves the least downloaded first, the newest first among equals
		ProductImage older = new ProductImage(eu, ir108, new Date(end - QUARTER));
		// Downloaded bytes: newEmpty 0, oldEmpty 100, newStarted 20000, oldHalf 129024 (half of
		// 258048); older is one QUARTER before image.
		DownloadTask newEmpty = task(image, 0), oldEmpty = task(older, 100), newStarted = task(image, 20000), oldHalf = task(older, 129024);
		List<DownloadTask> queue = new ArrayList<DownloadTask>(Arrays.asList(oldHalf, newStarted, oldEmpty, newEmpty));
		Collections.sort(queue);
		assertEquals(Arrays.asList(newEmpty, oldEmpty, newStarted, oldHalf), queue);
	}
}
