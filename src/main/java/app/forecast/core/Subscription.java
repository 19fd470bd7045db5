/*
 * Keeps a static registry of subscriptions, each holding lists of Interval objects per region and
 * product in a table indexed by Region.index and Product.index. markPurchased and clearPurchased
 * toggle purchase state, and only purchased subscriptions count in the static queries.
 * collectIntervals merges their intervals, getSpacing takes the smallest spacing among them, and
 * isSubscribedTo and hasSubscriptionFor report coverage. The table is sized from Region.regions
 * and Product.products when a subscription is built, so those lists must be filled first.
 */
package app.forecast.core;

import eu.dordevex.topmetsat.MainActivity;
import eu.dordevex.topmetsat.ProductImage;

import java.util.ArrayList;
import java.util.Arrays;

public class Subscription {
  public final String id;
  public final String name;
  public final Region purchaseRegion;
  /**
   * Any region or product whose index is not below the list sizes at construction falls outside
   * this table, and an access with it throws ArrayIndexOutOfBoundsException.
   */
  private ArrayList[][] intervals = new ArrayList[Region.regions.size()][Product.products.size()];
  public int index;
  public static ArrayList subscriptions = new ArrayList();
  private boolean purchased;


  public Subscription(String id, String name, Region purchaseRegion) {
    this.id = id;
    this.name = name;
    this.purchaseRegion = purchaseRegion;
  }

  /**
   * Each registered subscription starts unpurchased, and its index is its position in
   * subscriptions.
   */
  public static void register(Subscription subscription) {
    subscription.index = subscriptions.size();
    subscription.purchased = false;
    MainActivity.log("Abbo", 5, 5, "abo = " + subscription);
    subscriptions.add(subscription);
  }

  public static Subscription findById(String id) {
    for (int i = 0; i < subscriptions.size(); i++) {
      Subscription subscription = (Subscription) subscriptions.get(i);
      if (subscription.id.equals(id)) {
        return subscription;
      }
    }
    return null;
  }

  public static Subscription createDefault() {
    return new Subscription(
      "default",
      "Invalid",
      null
    );
  }

  /**
   * Ignores both arguments and always returns six hours in milliseconds, 21600000.
   */
  public static long getRefreshMillis(Region region, Product product) {
    return 6 * 3600 * 1000;
  }

  public static Interval[] collectIntervals(Region region, Product product) {
    ArrayList intervalList = new ArrayList();

    for (int j = 0; j < subscriptions.size(); j++) {
      Subscription subscription = (Subscription) subscriptions.get(j);

      if (subscription.purchased) {
        Interval[] subIntervals = subscription.getIntervals(region, product);
        for (int i = 0; i < subIntervals.length; i++) {
          // contains uses equals, which Interval does not override, so only the very same Interval
          // object is dropped, whether it repeats within one subscription or across several.
          if (!intervalList.contains(subIntervals[i])) { //prevent duplicates from subscription
            intervalList.add(subIntervals[i]);
          }
        }
      }
    }

    MainActivity.log(null, 5, 1, "region = " + region + ", product = " + product + ", Intervals found = " + Arrays.toString(intervalList.toArray(new Interval[]{})));
    return (Interval[]) intervalList.toArray(new Interval[]{});
  }

  public static int getDefaultSpacing() {
    return 5 * 60 * 1000;
  }


  /**
   * With purchased intervals spaced 15 and 60 the result is 15; with none, Integer.MAX_VALUE stays
   * and the default of 300000 is used.
   */
  public static int getSpacing(Region region, Product product) {
    Interval[] intervals = collectIntervals(region, product);
    int spacing = Integer.MAX_VALUE;
    for (int i = 0; i < intervals.length; i++) {
      spacing = Math.min(spacing, intervals[i].getSpacing());
    }
    //default 5 min
    if (spacing == Integer.MAX_VALUE) {
      spacing = getDefaultSpacing();
    }
    MainActivity.log(null, 5, 3, "spacing = " + spacing);
    return spacing;
  }

  public static boolean isSubscribedTo(Region region) {

    for (int i = 0; i < subscriptions.size(); i++) {
      Subscription subscription = (Subscription) subscriptions.get(i);
      if (subscription.purchased) {
        if (region.isWithin(subscription.purchaseRegion)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The image is due when its capture time in ms is an exact multiple of the smallest purchased
   * spacing: with 300000, a capture at 600000 is due and one at 600001 is not.
   */
  public static boolean isDue(ProductImage topmetImage) {
    long captureTime = topmetImage.getCaptureDate().getTime();
    int spacing = getSpacing(topmetImage.getRegion(), topmetImage.getChannel());
    return (captureTime % spacing == 0);

  }

  /**
   * Checks if there is any active Subscription for the given parameter
   */
  public static boolean hasSubscriptionFor(Region region, Product product) {
    MainActivity.log(null, 5, 3, "region = " + region + ", product = " + product);
    for (int i = 0; i < subscriptions.size(); i++) {
      Subscription sub = (Subscription) subscriptions.get(i);
      if (sub.purchased) {
        // Counts as covered once any interval was added for the pair, whether or not those
        // intervals match any time.
        if (sub.hasIntervals(region, product)) {
          {
            return true;
          }
        }
      }
    }
    return false;
  }


  /**
   * Simply clears all existing Subscriptions.
   */
  public static void clearAll() {
    subscriptions.clear();
  }

  /**
   * Registrations and intervals are kept; only the flags reset.
   */
  public static void clearPurchased() {
    for (int i = 0; i < subscriptions.size(); i++) {
      Subscription sub = (Subscription) subscriptions.get(i);
      sub.purchased = false;
    }
  }

  /**
   * Ids with no match are logged and skipped.
   */
  public static void markPurchased(String[] ids, boolean purchased) {
    for (int i = 0; i < ids.length; i++) {
      Subscription sub = Subscription.findById(ids[i]);
      MainActivity.log(null, 5, 2, "purchased : " + ids[i] + ", abo = " + sub);
      if (sub != null) {
        sub.purchased = purchased;
      }
    }
  }


  /**
   * Lists are created on first use, so hasIntervals stays false until an add. Adding the same
   * interval twice stores it twice.
   */
  public void addInterval(Region region, Product product, Interval interval) {
    if (intervals[region.index][product.index] == null) {
      intervals[region.index][product.index] = new ArrayList();
    }
    intervals[region.index][product.index].add(interval);
  }

  public boolean hasIntervals(Region region, Product product) {
    return intervals[region.index][product.index] != null;
  }

  public Interval[] getIntervals(Region region, Product product) {
    ArrayList list = intervals[region.index][product.index];
    if (list == null) {
      return new Interval[]{};
    }
    return (Interval[]) list.toArray(new Interval[]{});
  }

  /**
   * Writes one line per region with one entry per product, and "null" where no list exists.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ID:" + index + "   idString: " + id + "   name: " + name + "   purchaseRegion: " + purchaseRegion + "   Intervals:\n");
    for (int i = 0; i < intervals.length; i++) {
      for (int j = 0; j < intervals[i].length; j++) {
        if (intervals[i][j] == null) {
          sb.append("null; ");
        } else {
          sb.append(intervals[i][j].toString() + "; ");
        }
      }
      sb.append("\n");
    }
    return sb.toString();
  }
}
