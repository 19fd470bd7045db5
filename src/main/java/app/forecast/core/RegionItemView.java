/*
 * Shows one region as a row inflated from a layout. A check icon appears when a purchased
 * subscription covers the region, and the name takes one of two colors depending on whether a
 * purchased subscription has intervals for this region and the selected product. The constructor
 * only inflates the layout, so setRegion must be called to fill it.
 */
package app.forecast.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.dordevex.topmetsat.MainActivity;
import eu.dordevex.topmetsat.R;

public class RegionItemView extends FrameLayout {
  private Context context;
  private Region region;
  private View content;

  public RegionItemView(Context context, Region region) {
    super(context);

    this.context = context;
    this.region = region;
    // Inflated without a parent and then added as this frame's only child.
    content = inflate(getContext(), R.layout.region_item, null);
    addView(content);
  }

  public void setRegion(Region region) {
    this.region = region;
    ImageView sub = content.findViewById(R.id.subscription);
    TextView label = content.findViewById(R.id.name);

    if (Subscription.isSubscribedTo(region)) {
      sub.setImageResource(R.drawable.ic_checked);
    } else {
      // Resource 0 clears the icon of a recycled row for a region that is not covered.
      sub.setImageResource(0);
    }
    label.setText(region.displayName);
    if (Subscription.hasSubscriptionFor(region, MainActivity.getSelectedProduct())) {
      label.setTextColor(ContextCompat.getColor(context, R.color.textcolor1));
    } else {
      label.setTextColor(ContextCompat.getColor(context, R.color.textcolor2));
    }
  }

  public Region getRegion() {
    return region;
  }
}
