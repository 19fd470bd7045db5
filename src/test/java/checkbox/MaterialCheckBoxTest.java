package checkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.widget.CompoundButtonCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.dordevex.topmetsat.HelpActivity;
import eu.dordevex.topmetsat.R;

@RunWith(RobolectricTestRunner.class)
public class MaterialCheckBoxTest {

	private final Activity activity = Robolectric.setupActivity(HelpActivity.class);

	private ColorStateList attachedTint(AttributeSet layoutAttributes) {
		MaterialCheckBox box = new MaterialCheckBox(activity, layoutAttributes);
		activity.setContentView(box);
		return CompoundButtonCompat.getButtonTintList(box);
	}

	private int themeColor(int attr) {
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	@Test
	public void takesThemeColoursWhenAskedOrTheGivenTint() {
		ColorStateList theme = attachedTint(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.useMaterialThemeColors, "true").build());
		int checked = theme.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
		int unchecked = theme.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
		assertEquals(themeColor(R.attr.colorControlActivated), checked);
		assertNotEquals(checked, unchecked);

		ColorStateList given = attachedTint(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.buttonTint, "#ff00ff00").build());
		assertEquals(0xff00ff00, given.getDefaultColor());

		assertNull(attachedTint(Robolectric.buildAttributeSet().build()));
	}
}
