/*
 * Maps latitude and longitude in degrees to grid coordinates with the two-standard-parallel
 * Lambert conformal conic formulas. The constructor reads a nine-value parameter array in fixed
 * order and precomputes the cone exponent, the scale factor and the reference radius rho0 at the
 * origin latitude. toX and toY reuse these and divide their result by the matching integer scale.
 */
package app.forecast.core;

import eu.dordevex.topmetsat.MainActivity;

public class LambertProjection implements Projection {
  final double xOffset, yOffset;
  final double radius, rho0, scaleFactor, exponent, centralLongitude;
  final int xScale, yScale;

  /**
   * param needs at least nine entries: the offsets at indices 3 and 4 are multiplied by param[2],
   * and indices 5 to 8 are angles in degrees.
   */
  public LambertProjection(int xScale, int yScale, double[] param) {
    this.xScale = xScale;
    this.yScale = yScale;
    double Mesh = param[0];
    double hi = param[1];
    double Dx = param[2];
    double x_offset = param[3] * Dx;
    double y_offset = param[4] * Dx;
    double phi_0 = Math.toRadians(param[5]);
    double lambda_0 = Math.toRadians(param[6]);
    double phi_1 = Math.toRadians(param[7]);
    double phi_2 = Math.toRadians(param[8]);

    radius = Mesh * Dx / hi;
    // phi_1 and phi_2 must differ, because equal parallels make this 0/0 and every later value
    // NaN.
    exponent = Math.log(Math.cos(phi_1) / Math.cos(phi_2)) / Math.log(Math.tan(Math.PI / 4 + phi_2 / 2) / Math.tan(Math.PI / 4 + phi_1 / 2));
    scaleFactor = Math.cos(phi_1) * Math.pow(Math.tan(Math.PI / 4 + phi_1 / 2), exponent) / exponent;
    rho0 = scaleFactor / Math.pow(Math.tan(Math.PI / 4 + phi_0 / 2), exponent);
    centralLongitude = lambda_0;
    xOffset = x_offset;
    yOffset = y_offset;
    MainActivity.log(this, 5, 2, " r: " + radius + " n: " + exponent + " F: " + scaleFactor + " rho_0: " + rho0 + " x_offset_lambert: " + xOffset + " y_offset_lambert: " + yOffset);
  }

  public double toY(double latitude, double longitude) {
    double lat = Math.toRadians(latitude);
    double lon = Math.toRadians(longitude);
    double rho = scaleFactor * Math.pow(Math.tan(Math.PI / 4 + lat / 2), -exponent);

    // At the origin latitude on the central meridian, rho equals rho0 and cos(0) is 1, so y is
    // just yOffset. With a positive exponent, rho shrinks as latitude grows, so y increases toward
    // the south.
    double y = (rho * Math.cos(exponent * (lon - centralLongitude)) - rho0) * 2.0 * radius + yOffset;
    MainActivity.log(this, 5, 2, " lat: " + lat + " lon: " + lon + " rho: " + rho + " y: " + y);
    return y / yScale;
  }

  public double toX(double latitude, double longitude) {
    double lat = Math.toRadians(latitude);
    double lon = Math.toRadians(longitude);
    double rho = scaleFactor * Math.pow(Math.tan((Math.PI / 4 + lat * 0.5)), -exponent);
    // Uses the same rho as toY, with sin in place of cos, so the central meridian maps to xOffset.
    double x = rho * Math.sin(exponent * (lon - centralLongitude)) * 2 * radius + xOffset;
    MainActivity.log(this, 5, 2, "rho: " + rho + "x: " + x);
    return x / xScale;
  }
}
