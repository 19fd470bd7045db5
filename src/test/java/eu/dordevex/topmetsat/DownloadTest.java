/*
 * Follows one image's download through a running app. start() brings up the server through
 * AppHost, waits for the first availability answer, then waits for the newest timeline image to
 * finish. Each test then taps timeline buttons and watches a ProductImage, reaching private fields
 * through MainScreenTest.field and helpers in AvailabilityTest. Recorder listens to an image as
 * both DownloadCallback and ProgressCallback: it collects attached levels and percents, and it
 * keeps one copy of the pixels from the first moment the image reports itself complete. Every test
 * closes its AppHost through try-with-resources.
 */
package eu.dordevex.topmetsat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.forecast.core.ProgressCallback;

/* Download and display, pause and resume, sleep and wake, "not available" and a lost server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * A complete image's downloadStatus: 336 * 256 * 3 = 258048 bytes. ImageRulesTest expects the
	 * same figure from getBufferSize for eu/ir108.
	 */
	static final int SIZE = 336 * 256 * 3;	// eu/ir108: 768 * 21 * 16 = uncompressedcontlen

	/* what an image tells its listeners */
	static class Recorder implements DownloadCallback, ProgressCallback {
		/**
		 * levels holds every level onDownloadAttached reports, in call order; percents holds every
		 * onProgress value, so the tests can check count, order and last value.
		 */
		final List<Integer> levels = new ArrayList<Integer>(), percents = new ArrayList<Integer>();
		ProductImage image;
		/**
		 * Hook run when level 1 is attached, letting a test act mid-download, for example read the
		 * status line or tap to pause.
		 */
		Runnable atLevel1;
		/**
		 * Snapshot of the pixels at completion, compared later with what the image holds after
		 * sleeping and waking from its file.
		 */
		int[] completePixels;

		public void onDownloadAttached(int level, ProductImage image) {
			levels.add(level);
			if (level == 1 && atLevel1 != null)
				atLevel1.run();
		}

		public void onDownloadStatus(int state) {
			// Copies only once, on the first status in which the image is complete. The clone
			// keeps the snapshot apart from the image's own array.
			if (image.isComplete() && completePixels == null)
				completePixels = image.getPixelData().getPixels().clone();
		}

		public void onStarted() {
		}

		public void onProgress(int percent) {
			percents.add(percent);
		}
	}

	/**
	 * image is set before addListener so onDownloadStatus can read it from the first call. Only
	 * the download listener is added; tests call addStateListener separately when the image should
	 * be shown and kept awake.
	 */
	static Recorder record(ProductImage image) {
		Recorder recorder = new Recorder();
		recorder.image = image;
		image.addListener(recorder);
		return recorder;
	}

	static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// Reads the whole bitmap row by row with stride = width, giving the same layout as
		// getPixelData().getPixels() for assertArrayEquals.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/* started, with the newest image (selected on the timeline) downloaded */
	static AppHost start() throws Exception {
		AppHost.server();
		AppHost host = new AppHost();
		// -1 means no image is known yet; the first availability check has up to 20 s.
		assertTrue(host.runUntil(() -> AvailabilityTest.latest() != -1, 20000));
		// Button 0 holds the image the app downloads on its own at start; 30 s allows for the
		// whole picture.
		assertTrue(host.runUntil(() -> AvailabilityTest.button(host, 0).getImage().isComplete(), 30000));
		return host;
	}

	@Test
	public void shownImageGrowsInTheFrameUntilComplete() throws Exception {
		try (AppHost host = start()) {
			SingleImageButton button = AvailabilityTest.button(host, 1);
			ProductImage image = button.getImage();
			Recorder recorder = record(image);
			TextView status = host.activity.findViewById(R.id.statusText);
			List<Object> loading = new ArrayList<Object>();
			recorder.atLevel1 = () -> loading.addAll(Arrays.asList(status.getText().toString(), MainScreenTest.colour(button)));
			image.addStateListener(recorder);

			// With following switched off, a newer image cannot replace the one shown by the time
			// the download ends.
			host.activity.findViewById(R.id.btn_autonav).performLongClick();	// stop following new images
			host.activity.showImage(image);	// as the timeline does for its selected image
			// The click starts the download of the shown image; runUntil then waits up to 20 s for
			// completion.
			button.performClick();
			assertTrue(host.runUntil(image::isComplete, 20000));
			host.idle();
			// Each level is attached exactly once, from 1 to 3.
			assertEquals(Arrays.asList(1, 2, 3), recorder.levels);
			// the frame is redrawn for every 8000 bytes
			assertTrue(recorder.percents.size() > 30);
			// Percents must rise strictly: a repeated or falling value fails.
			for (int i = 1; i < recorder.percents.size(); i++)
				assertTrue(recorder.percents.get(i - 1) < recorder.percents.get(i));
			assertEquals(100, (int) recorder.percents.get(recorder.percents.size() - 1));
			assertEquals(Arrays.asList("Processing data", host.activity.getColor(R.color.selected_button)), loading);

			assertEquals(SIZE, image.downloadStatus);
			assertEquals("COMPLETE", status.getText().toString());
			assertEquals(TextView.VISIBLE, status.getVisibility());
			// The frame's first child ImageView must draw the very Bitmap object the image holds,
			// not a copy.
			ImageView view = (ImageView) ((SingleImageView) host.activity.findViewById(R.id.imageView)).getChildAt(0);
			assertSame(image.getBitmap(), ((BitmapDrawable) view.getDrawable()).getBitmap());
			assertArrayEquals(image.getPixelData().getPixels(), pixels(image.getBitmap()));
			assertEquals(host.activity.getColor(R.color.DownloadInsetColor), MainScreenTest.colour(button));
			assertEquals(host.activity.getColor(R.color.DownloadText), button.getCurrentTextColor());
		}
	}

	@Test
	public void pausedImageSleepsAndResumesFromItsStatusToTheUnbrokenPicture() throws Exception {
		try (AppHost host = start()) {
			SingleImageButton button = AvailabilityTest.button(host, 2);	// outside the selection: nothing holds it awake
			ProductImage image = button.getImage();
			Recorder recorder = record(image);
			// The hook clears itself before tapping, so the pausing tap happens only once even if
			// level 1 were attached again.
			recorder.atLevel1 = () -> {	// a tap while it loads pauses it
				recorder.atLevel1 = null;
				button.performClick();
			};
			button.performClick();
			// The test expects state 2 after the pause tap, and the name PAUSED once the image
			// sleeps.
			assertTrue(host.idleUntil(() -> image.getImageState() == 2));
			assertTrue(host.runUntil(image::isSleeping, 20000));
			assertEquals("PAUSED", image.getImageStateName());
			// Saved file name: "0_0_", the capture date formatted by MainActivity.fileNameFormat,
			// then ".bin", in imageDirectory.
			File file = new File(MainActivity.imageDirectory, "0_0_" + MainActivity.fileNameFormat.format(image.getCaptureDate()) + ".bin");
			assertTrue(file.exists());

			button.performClick();	// wakes it from its file and asks for the rest
			assertTrue(host.runUntil(() -> image.isComplete() && image.isSleeping(), 20000));
			assertEquals(Arrays.asList(1, 2, 3), recorder.levels);	// no second level 1: not started over
			assertNull(image.getPixelData());	// asleep: the file holds it

			image.addStateListener(recorder);	// shown again: wakes from its file
			assertTrue(host.runUntil(image::isAwake, 20000));
			// After waking from its file, the pixels and the bitmap must equal the snapshot taken
			// at completion.
			assertArrayEquals(recorder.completePixels, image.getPixelData().getPixels());
			assertArrayEquals(recorder.completePixels, pixels(image.getBitmap()));

			// With the saved file gone, a second image of the same region, channel and date
			// downloads in one go, with no pause, as the reference.
			assertTrue(file.delete());
			ProductImage unbroken = new ProductImage(image.getRegion(), image.getChannel(), image.getCaptureDate());
			Recorder reference = record(unbroken);
			unbroken.addStateListener(reference);
			unbroken.setVisible(true);
			unbroken.startDownload();
			assertTrue(host.runUntil(unbroken::isComplete, 20000));
			// Coefficients must match exactly. Pixels may differ by at most 1 in each of the four
			// 8-bit channels: for example 200 against 201 passes, 200 against 202 fails.
			assertArrayEquals(unbroken.getPixelData().getCoefs(), image.getPixelData().getCoefs());
			int[] a = unbroken.getPixelData().getPixels(), b = image.getPixelData().getPixels();
			for (int i = 0; i < a.length; i++)
				for (int shift = 0; shift < 32; shift += 8)
					assertTrue(Math.abs((a[i] >> shift & 0xff) - (b[i] >> shift & 0xff)) <= 1);

			image.removeStateListener(recorder);	// to its file again; then the file is cut short
			assertTrue(host.runUntil(image::isSleeping, 20000));
			try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
				cut.setLength(cut.length() / 2);
			}
			image.addStateListener(recorder);	// wakes empty, to be downloaded again
			assertTrue(host.runUntil(image::isAwake, 20000));
			assertEquals("EMPTY", image.getImageStateName());
		}
	}

	@Test
	public void cancelledTaskLeavesItsPendingProgressUnapplied() throws Exception {
		try (AppHost host = start()) {
			SingleImageButton button = AvailabilityTest.button(host, 2);	// outside the selection: nothing holds it awake
			ProductImage image = button.getImage();
			button.performClick();
			DownloadTask task = (DownloadTask) MainScreenTest.field(image, "downloadTask");
			// the main looper stands still: the task's progress past the first level waits there
			for (long end = System.nanoTime() + 20000000000L; task.intDownloadStatus < image.getBufferSize() / 25 && System.nanoTime() < end; )
				Thread.sleep(10);
			// A further 100 ms lets the background read move on before the tap.
			Thread.sleep(100);
			button.performClick();	// a tap while it loads ends its task before that progress runs
			// Runs the queued main-thread work only after the task was cancelled; downloadStatus
			// must stay 0, with no saved file.
			host.idle();
			assertEquals(0, image.downloadStatus);
			assertEquals("EMPTY", image.getImageStateName());
			assertFalse(new File(MainActivity.imageDirectory, "0_0_" + MainActivity.fileNameFormat.format(image.getCaptureDate()) + ".bin").exists());

			image.addStateListener(record(image));	// the same while it is shown (awake)
			assertTrue(host.idleUntil(image::isAwake));
			button.performClick();
			DownloadTask shown = (DownloadTask) MainScreenTest.field(image, "downloadTask");
			for (long end = System.nanoTime() + 20000000000L; shown.intDownloadStatus < image.getBufferSize() / 25 && System.nanoTime() < end; )
				Thread.sleep(10);
			button.performClick();
			// Waits until the request queue holds no current task, meaning the cancelled task has
			// ended.
			assertTrue(host.idleUntil(() -> MainScreenTest.field(ImageAdmin.instance.requestQueue, "currentTask") == null));
			int unread = 0;	// its task ends and closes its connection: the rest of the picture is not read
			// A read on a closed stream may throw; the empty catch ends the count there.
			try {
				while (shown.inputStream.read() != -1)
					unread++;
			} catch (IOException closed) {
			}
			assertTrue(unread + " bytes", unread <= 8192);	// at most what the task had buffered
		}
	}

	@Test
	public void notAvailableAndLostServerInterruptAndMarkTheServerUnreachable() throws Exception {
		try (AppHost host = start()) {
			ProductImage newest = AvailabilityTest.button(host, 0).getImage();
			// Capture time one hour (3600000 ms) past the newest, which the server reports as not
			// available.
			ProductImage future = new ProductImage(newest.getRegion(), newest.getChannel(), new Date(newest.getCaptureDate().getTime() + 3600000));
			future.setVisible(true);
			future.startDownload();	// the stand-in answers bb_state 40
			// The test expects state 4, named INTERRUPTED. The availability grid is then cleared
			// (latest -1) and the newest image hidden.
			assertTrue(host.idleUntil(() -> future.getImageState() == 4));
			assertEquals("INTERRUPTED", future.getImageStateName());
			assertEquals(-1, AvailabilityTest.latest());
			assertFalse(newest.isVisible());
			// The next availability check finds the server and fills the grid again.
			AvailabilityTest.nextMinute();
			assertTrue(host.runUntil(() -> AvailabilityTest.latest() != -1, 20000));

			SingleImageButton button = AvailabilityTest.button(host, 1);
			ProductImage image = button.getImage();
			// Stops the server and clears the static, so the click below cannot reach it. The
			// finally block calls AppHost.server() again, so the rest of this test and later tests
			// have a server even if an assertion fails.
			AppHost.server.stop();
			AppHost.server = null;
			try {
				button.performClick();
				assertTrue(host.idleUntil(() -> image.getImageState() == 4));
				assertEquals(-1, AvailabilityTest.latest());
				assertFalse(image.isVisible());
				// A failed download marks the button with invalid_button.
				assertEquals(host.activity.getColor(R.color.invalid_button), MainScreenTest.colour(button));
			} finally {
				AppHost.server();
			}
			AvailabilityTest.nextMinute();	// the next check finds the server and restarts the download
			assertTrue(host.runUntil(image::isComplete, 20000));
		}
	}
}
