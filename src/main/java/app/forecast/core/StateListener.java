/*
 * Reports an active-state change as a boolean, and completion separately.
 */
package app.forecast.core;

public interface StateListener {
    public void onActiveChanged(boolean start);
    public void onFinished();
}
