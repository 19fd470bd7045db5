/*
 * Two-call contract for components that can be started and stopped.
 */
package app.forecast.core;

public interface Lifecycle {
	void start();
	void stop();
}
