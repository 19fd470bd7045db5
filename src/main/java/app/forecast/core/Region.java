/*
 * Describes a map region and keeps all regions in a static registry, like the product list. The
 * JSON constructor reads the image size, latitude and longitude bounds, per-product scale factors
 * and projection settings, picks a projection from the type code, and links the parent region by
 * id through the registry. Scale factors give product image sizes, and the parent chain is used to
 * test whether one region lies inside another.
 */
package app.forecast.core;

import eu.dordevex.topmetsat.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Region {
   public static ArrayList regions = new ArrayList();
   public final String displayName;
   public final String id;
   public int index;
   private double[] latRange;
   private double[] lonRange;
   private int imgHeight;
   private int imgWidth;
   Region parent;
   private int projType = 0;
   private Projection projection;
   /**
    * The JSON must hold all twenty keys prj_param_0 to prj_param_19; getDouble throws
    * JSONException for a missing key.
    */
   private double[] projParams = new double[20];
   private HashMap scaleFactors;
   ArrayList children;

   public Region(JSONObject json) throws JSONException {
      this.scaleFactors = new HashMap();
      this.children = new ArrayList();
      this.id = json.getString("id");
      this.displayName = json.getString("name");
      this.latRange = new double[2];
      this.lonRange = new double[2];
      this.imgHeight = json.getInt("img_height");
      this.imgWidth = json.getInt("img_width");
      this.latRange[0] = json.getDouble("lat0");
      this.lonRange[0] = json.getDouble("lon0");
      this.latRange[1] = json.getDouble("lat1");
      this.lonRange[1] = json.getDouble("lon1");
      JSONObject factors = json.getJSONObject("products_scale_factors");
      Iterator<String> keys = factors.keys();
      while(keys.hasNext()) {
         String key = keys.next();
         // Factors are read as strings and parsed, so a value that is not numeric throws
         // NumberFormatException.
         Double factor = Double.valueOf(factors.getString(key));
         this.scaleFactors.put(key, factor);
      }

      this.projType = json.getInt("prj_type");
      for(int i = 0; i < this.projParams.length; ++i) {
         this.projParams[i] = json.getDouble("prj_param_" + i);
      }

      // Type 1 uses the lat/lon ranges, type 2 the image size and parameters; any other type
      // leaves no projection, and projectX/projectY then return -1.
      if (this.projType == 1) {
         this.projection = new LinearProjection(this.latRange, this.lonRange);
      } else if (this.projType == 2) {
         this.projection = new LambertProjection(this.imgWidth, this.imgHeight, this.projParams);
      } else {
         this.projection = null;
      }

      // The parent is looked up when this region is built, so it must be registered first, or
      // parent stays null.
      this.parent = findById(json.getString("parent_id"));
   }

   public Region(String id, String displayName) {
      this.scaleFactors = new HashMap();
      this.children = new ArrayList();
      this.id = id;
      this.displayName = displayName;
   }

   public static void register(Region region) {
      region.index = regions.size();
      MainActivity.log("Region", 5, 5, "region = " + region);
      regions.add(region);
   }

   public static Region createDefault() {
      Region region = new Region("default", "Invalid");
      // Placeholder geometry: a 1000 by 1000 image with all-zero bounds, which containsPoint never
      // matches.
      region.setGeometry(1000, 1000, new double[]{0.0D, 0.0D}, new double[]{0.0D, 0.0D});
      return region;
   }

   public static Region findById(String idString) {
      MainActivity.log("Region", 5, 2, "idString = " + idString);

      for(int i = 0; i < regions.size(); ++i) {
         Region region = (Region)regions.get(i);
         if (region.id.equals(idString)) {
            return region;
         }
      }

      MainActivity.log("Region", 5, 2, "return null");
      return null;
   }

   public static Region[] getAll() {
      return (Region[])regions.toArray(new Region[0]);
   }

   public static void clearAll() {
      regions.clear();
   }

   /**
    * Strict bounds: lat must be below lat0 and above lat1, and lon above lon0 and below lon1.
    * Example: lat0 60, lat1 30, lon0 -10, lon1 20 accepts (45, 5) but rejects (60, 5).
    */
   public boolean containsPoint(double lat, double lon) {
      double[] range = this.latRange;
      if (range[0] > lat && lat > range[1]) {
         range = this.lonRange;
         if (range[0] < lon && lon < range[1]) {
            return true;
         }
      }

      return false;
   }

   public int getScaledHeight(Product product) {
      double factor;
      try {
         // A product with no factor gives null, whose unboxing throws; the catch then uses 1.
         // Example: height 800 with factor 0.5 gives 400.
         factor = (Double)this.scaleFactors.get(product.id);
      } catch (Exception e) {
         e.printStackTrace();
         factor = 1.0D;
      }

      return (int)Math.round(this.imgHeight * factor);
   }

   public double getScaleFactor(Product product) {
      // No fallback here: a product with no factor makes the unboxing throw to the caller.
      return (Double)this.scaleFactors.get(product.id);
   }

   public int getScaledWidth(Product product) {
      this.scaleFactors.get(product.id);

      double factor;
      try {
         factor = (Double)this.scaleFactors.get(product.id);
      } catch (Exception e) {
         e.printStackTrace();
         factor = 1.0D;
      }

      return (int)Math.round(this.imgWidth * factor);
   }

   /**
    * True when the other region has this region's id or that of any ancestor, found by walking the
    * parent chain recursively.
    */
   public boolean isWithin(Region other) {
      if (other == null) {
         return false;
      } else if (other.id.equals(this.id)) {
         return true;
      } else {
         Region parentRegion = this.parent;
         return parentRegion != null && parentRegion.isWithin(other);
      }
   }

   public double projectX(double lat, double lon) {
      MainActivity.log(this, 5, 2, "projType: " + this.projType + "projection: " + this.projection);
      Projection current = this.projection;
      return current != null ? current.toX(lat, lon) : -1.0D;
   }

   public double projectY(double lat, double lon) {
      MainActivity.log(this, 5, 2, "projType: " + this.projType + "projection: " + this.projection);
      Projection current = this.projection;
      return current != null ? current.toY(lat, lon) : -1.0D;
   }

   public void setGeometry(int width, int height, double[] latRange, double[] lonRange) {
      this.imgWidth = width;
      this.imgHeight = height;
      this.latRange = latRange;
      this.lonRange = lonRange;
   }

   public String toString() {
      return "" + this.index + this.id + this.displayName;
   }
}
