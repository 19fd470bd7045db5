/*
 * Receives a start notice, then progress updates carrying an integer total.
 */
package app.forecast.core;

public interface ProgressCallback {
	public void onStarted();
	public void onProgress(int total);
}
