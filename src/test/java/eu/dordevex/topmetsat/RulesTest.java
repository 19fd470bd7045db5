package eu.dordevex.topmetsat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.forecast.core.Interval;
import app.forecast.core.PredictiveFilter;
import app.forecast.core.Product;
import app.forecast.core.Region;
import app.forecast.core.Subscription;

/** The rules the main screen rests on: filter, projections, intervals, subscriptions, rows. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static double settle(PredictiveFilter f) throws InterruptedException {
		long end = System.nanoTime() + 20_000_000_000L;
		while (!f.isSettled() && System.nanoTime() < end) {
			Thread.sleep(5); // the filter steps by real time
			f.update();
		}
		assertTrue(f.isSettled());
		return f.getValue();
	}

	@Test
	public void filterSettlesOnTheFrameGridNearItsTarget() throws Exception {
		PredictiveFilter f = new PredictiveFilter();
		f.setPeriod(300000);
		f.setTarget(1000000);
		assertEquals(900000, settle(f), 1000); // on a frame
		f.setOffset(0.5);
		f.setTarget(1000000);
		assertEquals(1050000, settle(f), 1000); // between two frames
	}

	private static Region shipped(String id) throws Exception {
		byte[] raw = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.config).readAllBytes();
		JSONArray regions = new JSONObject(new String(raw, StandardCharsets.UTF_8)).getJSONArray("regions");
		for (int i = 0; ; i++) {
			if (regions.getJSONObject(i).getString("id").equals(id)) {
				return new Region(regions.getJSONObject(i));
			}
		}
	}

	@Test
	public void linearProjectionOfEurope() throws Exception {
		Region eu = shipped("eu");
		assertEquals(0, eu.projectX(72, -15), 1e-9);
		assertEquals(0, eu.projectY(72, -15), 1e-9);
		assertEquals(1, eu.projectX(30, 45), 1e-9);
		assertEquals(1, eu.projectY(30, 45), 1e-9);
		assertEquals(0.25, eu.projectX(62.5, 0), 1e-9);
		assertEquals(9.5 / 42, eu.projectY(62.5, 0), 1e-9);
		assertTrue(eu.containsPoint(62.5, 0));
		assertFalse(eu.containsPoint(72, 0)); // the bounds themselves are outside
		assertFalse(eu.containsPoint(50, 46));
	}

	@Test
	public void lambertProjectionOfTheAlps() throws Exception {
		Region alps = shipped("alps");
		assertEquals(0.5, alps.projectX(46.5, 10.5), 1e-9);
		assertEquals(0.5, alps.projectY(46.5, 10.5), 1e-9);
		// spherical Lambert conformal conic, standard parallels 45 and 48 N, 8 km cells
		assertEquals(0.0461, alps.projectX(50, 4), 1e-4);
		assertEquals(-0.0318, alps.projectY(50, 4), 1e-4);
		assertEquals(0.9539, alps.projectX(50, 17), 1e-4);
		assertEquals(-0.0318, alps.projectY(50, 17), 1e-4);
		assertEquals(-0.0164, alps.projectX(43, 4), 1e-4);
		assertEquals(0.9785, alps.projectY(43, 4), 1e-4);
		assertEquals(0.5, alps.projectX(50, 10.5), 1e-9);
		assertEquals(-0.0069, alps.projectY(50, 10.5), 1e-4);
	}

	@Test
	public void intervalsMatchTheirGridWithinBounds() {
		Interval i = new Interval("t", -3000, 0, 900, 300, 3000);
		assertTrue(i.matches(-2400));
		assertFalse(i.matches(-2500));
		assertTrue(i.matches(-600));
		assertFalse(i.matches(300)); // on the grid, past the end
		assertFalse(i.matches(-3300)); // on the grid, before the start
		Interval j = new Interval("u", -3000, 0, 1000, 0, 3000);
		assertTrue(Interval.containsTime(-3000, new Interval[] { i, j }));
		assertTrue(Interval.containsTime(0, new Interval[] { i, j }));
		assertFalse(Interval.containsTime(-2500, new Interval[] { i, j }));
		assertFalse(Interval.containsTime(0, new Interval[0]));
	}

	@Test
	public void subscriptionsCountOnlyWhenPurchased() {
		UpdateManager.getInstance().rebuildAll(); // the shipped config
		Region eu = Region.findById("eu"), alps = Region.findById("alps");
		Product ir = Product.findById("ir108");
		assertEquals(0, Subscription.collectIntervals(eu, ir).length);
		assertEquals(300000, Subscription.getSpacing(eu, ir));
		assertFalse(Subscription.hasSubscriptionFor(eu, ir));
		Subscription.markPurchased(new String[] { "base", "unknown" }, true);
		assertEquals(900000, Subscription.getSpacing(eu, ir));
		assertTrue(Subscription.hasSubscriptionFor(alps, ir));
		assertFalse(Subscription.isSubscribedTo(eu)); // base has no purchase region
		Subscription.markPurchased(new String[] { "alps_1h_tm" }, true);
		assertEquals(2, Subscription.collectIntervals(alps, ir).length);
		assertEquals(300000, Subscription.getSpacing(alps, ir));
		assertEquals(900000, Subscription.getSpacing(eu, ir));
		assertTrue(Subscription.isSubscribedTo(alps));
		assertFalse(Subscription.isSubscribedTo(eu));
		Subscription.clearPurchased();
		Subscription.markPurchased(new String[] { "eu_1h_tm" }, true);
		assertTrue(Subscription.isSubscribedTo(alps)); // alps lies within eu
		assertTrue(Subscription.isSubscribedTo(eu));
	}

	private static int colour(int id) {
		return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
	}

	private static Drawable mark(Spinner regions, int i) {
		return ((ImageView) regions.getAdapter().getView(i, null, regions).findViewById(R.id.subscription)).getDrawable();
	}

	@Test
	public void rowsColouredBySubscriptionWithRegionCheckMark() throws Exception {
		try (AppHost host = MainScreenTest.started()) {
			Spinner products = host.activity.findViewById(R.id.spinner_product);
			Spinner regions = host.activity.findViewById(R.id.spinner_region);
			View productRow = products.getAdapter().getView(1, null, products);
			assertEquals(colour(R.color.textcolor1), ((TextView) productRow.findViewById(R.id.product_title)).getCurrentTextColor());
			assertEquals("Visible 0.6", ((TextView) productRow.findViewById(R.id.product_title)).getText().toString());
			assertNull(mark(regions, 0));
			assertNull(mark(regions, 1));
			Subscription.markPurchased(new String[] { "alps_1h_tm" }, true);
			assertNull(mark(regions, 0));
			assertEquals(R.drawable.ic_checked, shadowOf(mark(regions, 1)).getCreatedFromResId());
			Subscription.clearPurchased();
			TextView alps = regions.getAdapter().getView(1, null, regions).findViewById(R.id.name);
			assertEquals("Alps", alps.getText().toString());
			assertEquals(colour(R.color.textcolor2), alps.getCurrentTextColor());
			productRow = products.getAdapter().getView(0, productRow, products);
			assertEquals(colour(R.color.textcolor2), ((TextView) productRow.findViewById(R.id.product_title)).getCurrentTextColor());
			assertEquals("Infrared 10.8", ((TextView) productRow.findViewById(R.id.product_title)).getText().toString());
		}
	}
}
