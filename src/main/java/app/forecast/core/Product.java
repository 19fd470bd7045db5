/*
 * Keeps a process-wide registry of products in a static list: register appends a product and sets
 * its index to its position, findById searches that list, and getAll returns it as an array. Each
 * product also carries a label and screen bounds set from outside.
 */
package app.forecast.core;

import eu.dordevex.topmetsat.MainActivity;

import java.util.ArrayList;

public class Product {
   public static ArrayList products = new ArrayList();
   private int bottom;
   public int channel;
   public final String id;
   public int index;
   String label;
   private int left;
   private int right;
   private int top;
   public final String title;

   public Product(String id, String title) {
      this.id = id;
      this.title = title;
   }

   public static void register(Product product) {
      // Index is taken before the add, so it equals the product's position in the list.
      product.index = products.size();
      MainActivity.log("Product", 5, 2, "product = " + product);
      products.add(product);
   }

   public static Product createDefault() {
      return new Product("default", "Invalid");
   }

   /**
    * Linear search comparing ids exactly; returns the first match, or null when none matches.
    */
   public static Product findById(String idString) {
      MainActivity.log("Product", 5, 2, "idString = " + idString);

      for(int i = 0; i < products.size(); ++i) {
         Product product = (Product)products.get(i);
         if (product.id.equals(idString)) {
            return product;
         }
      }

      MainActivity.log("Product", 5, 2, "return null");
      return null;
   }

   public static Product[] getAll() {
      return (Product[])products.toArray(new Product[0]);
   }

   public static void clearAll() {
      products.clear();
   }

   public int getBottom() {
      return this.bottom;
   }

   public String getLabel() {
      return this.label;
   }

   public int getLeft() {
      return this.left;
   }

   public int getRight() {
      return this.right;
   }

   public int getTop() {
      return this.top;
   }

   public void setBounds(int left, int top, int right, int bottom) {
      this.left = left;
      this.bottom = bottom;
      this.top = top;
      this.right = right;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public String toString() {
      // The leading empty string makes this string concatenation with no separators, e.g. index 3,
      // id "a", title "B", channel 0 give "3aB0".
      return "" + this.index + this.id + this.title + this.channel;
   }
}
