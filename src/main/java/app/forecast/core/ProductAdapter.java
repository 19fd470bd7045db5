/*
 * Feeds a list of Product objects to an Android list widget, showing each as a ProductView whose
 * title is rebound on every call.
 */
package app.forecast.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ProductAdapter extends BaseAdapter {
   Context context;
   ArrayList products;

   public ProductAdapter(Context context, ArrayList products) {
      this.context = context;
      this.products = products;
   }

   public int getCount() {
      return this.products.size();
   }

   public Object getItem(int position) {
      return this.products.get(position);
   }

   public long getItemId(int position) {
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      ProductView view;
      // A recycled row is reused by casting it to ProductView, so this adapter must only be given
      // rows it created itself.
      if (convertView == null) {
         view = new ProductView(this.context, (Product)this.products.get(position));
      } else {
         view = (ProductView)convertView;
      }

      view.bind((Product)this.products.get(position));
      return view;
   }

   /**
    * Compares by identity, not by id; returns -1 when the product is not in the list.
    */
   public int indexOfProduct(Product product) {
      for(int i = 0; i < this.products.size(); ++i) {
         if (this.products.get(i) == product) {
            return i;
         }
      }

      return -1;
   }
}
