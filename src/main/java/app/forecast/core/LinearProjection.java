/*
 * Maps a coordinate linearly to its fraction across a latitude/longitude box, where the first
 * range entries give 0 and the second give 1. With latRange {60, 40}, latitude 50 gives y = 10/20
 * = 0.5. Points outside the box fall below 0 or above 1.
 */
package app.forecast.core;

import eu.dordevex.topmetsat.MainActivity;

public class LinearProjection implements Projection {
  double[] latRange, lonRange;

  public LinearProjection(double[] latRange, double[] lonRange) {
    this.latRange = latRange;
    this.lonRange = lonRange;
  }

  public double toY(double latitude, double longitude) {
    double y = (latRange[0] - latitude) / (latRange[0] - latRange[1]);
    MainActivity.log(this, 5, 2, "y:" + y);
    return y;
  }

  public double toX(double latitude, double longitude) {
    double x = (longitude - lonRange[0]) / (lonRange[1] - lonRange[0]);
    MainActivity.log(this, 5, 2, "lat0: " + latRange[0] + "lon0:" + lonRange[0] + "lat1: " + latRange[1] + "lon1:" + lonRange[1]);
    MainActivity.log(this, 5, 2, "gps_lat: " + latitude + "gps_lon:" + longitude);
    MainActivity.log(this, 5, 2, "x:" + x);
    return x;
  }
}
