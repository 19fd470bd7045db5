/*
 * Checkbox that can tint its button with a color list built from the theme's control colors
 * instead of a fixed tint. The constructor reads styled attributes against a theme-overlaid
 * context. It applies any explicit buttonTint at once, but only records the useMaterialThemeColors
 * flag. The derived tint is applied later, either when the view attaches with no tint set or when
 * setUseMaterialThemeColors(true) is called, and it is built once and then cached.
 */
package checkbox;

import eu.dordevex.topmetsat.R.attr;
import eu.dordevex.topmetsat.R.style;
import eu.dordevex.topmetsat.R.styleable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {

  private static final int DEF_STYLE_RES = style.Widget_CheckBox;
  /**
   * Rows pair by index with the colors built in getMaterialThemeColorsTintList. A negative
   * attribute means the state must be absent, so the four rows cover every enabled/checked
   * combination, enabled and checked first.
   */
  private static final int[][] ENABLED_CHECKED_STATES =
      new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
      };

  /**
   * Built lazily on first use and then reused, so the theme colors read at that moment stay in
   * effect for the life of the view.
   */
  @Nullable private ColorStateList materialThemeColorsTintList;
  private boolean useMaterialThemeColors;

  public MaterialCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, attr.checkboxStyle);
  }

  @NonNull
  private ColorStateList getMaterialThemeColorsTintList() {
    if (materialThemeColorsTintList != null) {
      return materialThemeColorsTintList;
    }

    int controlActivatedColor = MaterialColors.getColor(this, attr.colorControlActivated);
    int controlHighlightColor = MaterialColors.getColor(this, attr.colorControlHighlight);
    int controlNormalColor = MaterialColors.getColor(this, attr.colorControlNormal);

    int[][] states = ENABLED_CHECKED_STATES;
    int[] colors = new int[states.length];

    // Each layer call blends the second color over controlNormalColor at the given alpha. A
    // checked enabled box gets the activated color fully opaque, an unchecked enabled box gets the
    // highlight at 0.54, and both disabled states get the highlight at 0.38.
    colors[0] = MaterialColors.layer(controlNormalColor, controlActivatedColor, 1f);
    colors[1] = MaterialColors.layer(controlNormalColor, controlHighlightColor, 0.54f);
    colors[2] = MaterialColors.layer(controlNormalColor, controlHighlightColor, 0.38f);
    colors[3] = MaterialColors.layer(controlNormalColor, controlHighlightColor, 0.38f);

    materialThemeColorsTintList = new ColorStateList(states, colors);
    return materialThemeColorsTintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // An explicit tint, such as one set from buttonTint in XML, stays in place; the derived list
    // is applied only when no tint list is present.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

  public MaterialCheckBox(
      @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
    // Reads the context back from the view, so the attribute lookup below sees the theme overlay
    // rather than the caller's context.
    context = getContext();

    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context,
            attrs,
            styleable.MaterialCheckBox,
            defStyleAttr,
            DEF_STYLE_RES);
    if (a.hasValue(styleable.MaterialCheckBox_buttonTint)) {
      CompoundButtonCompat.setButtonTintList(
          this,
          MaterialResources.getColorStateList(context, a, styleable.MaterialCheckBox_buttonTint));
    }
    // Only stored here; the tint itself is applied in onAttachedToWindow.
    useMaterialThemeColors = a.getBoolean(styleable.MaterialCheckBox_useMaterialThemeColors, false);
    a.recycle();
  }
}
