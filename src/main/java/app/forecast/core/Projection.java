/*
 * Converts a latitude/longitude pair into separate x and y coordinates.
 */
package app.forecast.core;

public interface Projection {
	double toY(double latitude, double longitude);
	double toX(double latitude, double longitude);
}
