/*
 * Checks how UpdateManager applies config from the server. A successful download rebuilds regions
 * and the screen, and shows news messages until the user declines them. Downloads that fail, or
 * that are not config, leave the done flag unset and the regions as they were. A malformed stored
 * config changes nothing. updateFrom points MainActivity.jsonUrl at another server path for one
 * startUpdate and then restores it.
 */
package eu.dordevex.topmetsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import app.forecast.core.Product;
import app.forecast.core.Region;

@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {

	/**
	 * True if any current message has exactly that header.
	 */
	private static boolean hasMessage(String header) {
		for (MessageDialogItem m : MessageDialogItem.getMessages()) {
			if (m.getHeader().equals(header)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void updateFromServerRebuildsScreenAndShowsNewsUntilNotAgain() throws Exception {
		AppHost.server();
		try (AppHost host = new AppHost()) {
			Spinner regions = host.activity.findViewById(R.id.spinner_region);
			// The server's config raises the region count from two to three.
			assertTrue(host.runUntil(() -> regions.getAdapter().getCount() == 3, 20000));
			assertTrue(MyGlobalState.isConfigUpdateDone());
			assertTrue(UpdateManager.configFile.exists());

			AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("New region: Iberia", shadowOf(news).getTitle());
			news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.idle();
			Intent link;
			do {
				link = shadowOf(host.activity).getNextStartedActivity();
			} while (!Intent.ACTION_VIEW.equals(link.getAction()));
			assertTrue(link.getDataString().startsWith("https://questions.example"));
			assertTrue((link.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);	// a device refuses it from the app's context without

			host.activity.onFinished();
			// The neutral button of the dialog that follows onFinished. After the next update,
			// only the Iberia news is gone and Welcome remains.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			host.idle();
			UpdateManager.getInstance().startUpdate();
			host.idle();
			assertEquals(3, Region.regions.size());
			assertFalse(hasMessage("New region: Iberia"));
			assertTrue(hasMessage("Welcome"));
		}
	}

	/* the config from another path of the stand-in: one that isn't there, or an answer that is no config */
	static void updateFrom(String path) {
		// Restored in finally, so a throwing update cannot leave the URL changed for later tests.
		String url = MainActivity.jsonUrl;
		MainActivity.jsonUrl = "https://" + MainActivity.serverHost + ":9797/iap/" + path;
		try {
			UpdateManager.getInstance().startUpdate();
		} finally {
			MainActivity.jsonUrl = url;
		}
	}

	@Test
	public void failedOrUnloadableDownloadKeepsConfigDoneFlagAndPurchases() throws Exception {
		AppHost.server();
		// One path is absent on the server, and tmauth answers with something that is not a
		// config.
		updateFrom("NoSuchConfig");
		updateFrom("tmauth");
		assertFalse(MyGlobalState.isConfigUpdateDone());
		assertFalse(UpdateManager.configFile.exists());
		assertEquals(2, Region.regions.size());

		ShadowChoreographer.setPaused(true);
		try (AppHost host = MainScreenTest.started()) {
			MainActivity a = host.activity;
			updateFrom("tmauth");
			// With the host started, the same failing download still gives three regions, taken
			// from the stored config.
			assertEquals(3, Region.regions.size());	// the stored config, its subscriptions purchased again
			// the screen follows the rebuild (through ImageAdmin's thread) before the user picks
			assertTrue(host.runUntil(() -> MainActivity.getSelectedProduct() == Product.products.get(0), 20000));
			((Spinner) a.findViewById(R.id.spinner_product)).setSelection(1);
			ImageSelectionView timeline = a.findViewById(R.id.image_slide_layout);
			// Waits until the timeline has buttons and its newest is a vis006 image that is also
			// the one shown.
			MainScreenTest.settle(host, () -> timeline.getChildCount() > 0
					&& MainScreenTest.newest(a).getChannel().id.equals("vis006") && MainScreenTest.shown(a) == MainScreenTest.newest(a));
		}
	}

	@Test
	public void malformedStoredConfigIsNotHalfApplied() throws Exception {
		try (FileOutputStream out = new FileOutputStream(UpdateManager.configFile)) {
			// Empty regions and one product with only an id. The rebuild must reject the whole
			// file.
			out.write("{\"regions\":[],\"products\":[{\"id\":\"p\"}]}".getBytes("UTF-8"));
		}
		UpdateManager.getInstance().rebuildAll();
		// The product was not added, and the existing region and product lists were not emptied.
		assertNull(Product.findById("p"));
		assertEquals(2, Region.regions.size());
		assertEquals(2, Product.products.size());
	}
}
