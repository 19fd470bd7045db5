package eu.dordevex.topmetsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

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

	@Test
	public void aScreenMadeAgainLeavesNoListenerOfTheFirstBehind() throws Exception {
		SingleImageView first;
		try (AppHost host = new AppHost()) {
			first = host.activity.findViewById(R.id.imageView);
		}
		try (AppHost host = new AppHost()) {
			ImageSelectionView timeline = host.activity.findViewById(R.id.image_slide_layout);
			assertEquals(Arrays.asList(host.activity), MainScreenTest.field(timeline, "selectionListeners"));
			for (String name : new String[] {"gpsListeners", "locationListeners"}) {
				Field list = OsManager.class.getDeclaredField(name);
				list.setAccessible(true);
				assertFalse(name, ((List<?>) list.get(null)).contains(first));
			}
		}
	}

	@Test
	public void timelineLaysOutBeforeItsFirstSelection() {
		ImageSelectionView timeline = new ImageSelectionView(RuntimeEnvironment.getApplication(), null);
		timeline.layout(0, 0, 720, 240);
		assertEquals(720, timeline.getWidth());
	}
}
