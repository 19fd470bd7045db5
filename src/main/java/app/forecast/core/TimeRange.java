/*
 * Exposes a start time, an end time and a reference time.
 */
package app.forecast.core;

public interface TimeRange {
  public long getStartTime();

  public long getEndTime();

  public long getRefTime();
}
