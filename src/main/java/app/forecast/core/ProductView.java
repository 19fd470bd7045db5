/*
 * Shows one product as a row inflated from the product_item layout, with its title colored by
 * whether a subscription exists for that product in the currently selected region.
 */
package app.forecast.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.dordevex.topmetsat.MainActivity;
import eu.dordevex.topmetsat.R;

public class ProductView extends FrameLayout {
   private Context context;
   private Product product;
   private View root;

   public ProductView(Context context, Product product) {
      super(context);
      this.context = context;
      this.product = product;
      // Inflated once per view; bind only updates the title, so a reused view keeps this layout.
      this.root = View.inflate(this.getContext(), R.layout.product_item, null);
      this.addView(this.root);
   }

   public void bind(Product product) {
      this.product = product;
      TextView titleView = this.root.findViewById(R.id.product_title);
      titleView.setText(product.title);
      // Subscription state is checked on every bind, so colors follow the region selected at that
      // moment.
      if (Subscription.hasSubscriptionFor(MainActivity.getSelectedRegion(), product)) {
         titleView.setTextColor(ContextCompat.getColor(this.context, R.color.textcolor1));
      } else {
         titleView.setTextColor(ContextCompat.getColor(this.context, R.color.textcolor2));
      }

   }

   public Product getProduct() {
      return this.product;
   }
}
