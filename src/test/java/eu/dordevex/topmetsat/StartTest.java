package eu.dordevex.topmetsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.forecast.core.Product;
import app.forecast.core.Region;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensMainScreenFromShippedConfig() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyGlobalState);
		try (AppHost host = new AppHost()) {
			MainActivity a = host.activity;
			Spinner products = a.findViewById(R.id.spinner_product);
			Spinner regions = a.findViewById(R.id.spinner_region);
			assertEquals(2, products.getAdapter().getCount());
			assertEquals(2, regions.getAdapter().getCount());
			assertEquals("eu", ((Region) regions.getSelectedItem()).id);
			assertEquals("ir108", ((Product) products.getSelectedItem()).id);
			ImageSelectionView timeline = a.findViewById(R.id.image_slide_layout);
			assertTrue(timeline.getChildCount() > 0);
			assertNotNull(a.findViewById(R.id.singleImageFrame));
		}
	}
}
