/*
 * Checks where MaterialCheckBox takes its button tint, with each box built inside a HelpActivity
 * under Robolectric. useMaterialThemeColors yields a list from the theme's control colours, and
 * buttonTint yields that colour. With neither attribute, no tint list is left.
 */
package checkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.dordevex.topmetsat.HelpActivity;
import eu.dordevex.topmetsat.R;

@RunWith(RobolectricTestRunner.class)
public class MaterialCheckBoxTest {

	/**
	 * JUnit builds a new test instance per test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.setupActivity(HelpActivity.class);

	private ColorStateList attachedTint(AttributeSet layoutAttributes) {
		MaterialCheckBox box = new MaterialCheckBox(activity, layoutAttributes);
		activity.setContentView(box);
		return CompoundButtonCompat.getButtonTintList(box);
	}

	/* the theme's colour (a list's default colour) */
	private int themeColor(int attr) {
		// Resolves one attribute against the activity theme, giving 0 when unset, and recycles the
		// array.
		TypedArray values = activity.getTheme().obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	@Test
	public void takesThemeColoursWhenAskedOrTheGivenTint() {
		ColorStateList theme = attachedTint(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.useMaterialThemeColors, "true").build());
		int checked = theme.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
		int unchecked = theme.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
		assertEquals(themeColor(R.attr.colorControlActivated), checked);
		// The unchecked colour is colorControlHighlight laid over colorControlNormal at 0.54
		// alpha.
		assertEquals(MaterialColors.layer(themeColor(R.attr.colorControlNormal), themeColor(R.attr.colorControlHighlight), 0.54f), unchecked);

		ColorStateList given = attachedTint(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.buttonTint, "#ff00ff00").build());
		assertEquals(0xff00ff00, given.getDefaultColor());

		// Without either attribute no tint list is set.
		assertNull(attachedTint(Robolectric.buildAttributeSet().build()));
	}
}
