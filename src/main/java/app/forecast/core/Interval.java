/*
 * Describes a repeating series of time points, running from startTime to endTime every spacing
 * units shifted by offset, and keeps a static registry of them that other code looks up by name.
 * register gives each interval its position in the shared list as index, so clearAll followed by
 * registering again renumbers them from 0. matches and containsTime test whether a given time
 * falls on one of these points.
 */
package app.forecast.core;

import eu.dordevex.topmetsat.MainActivity;

import java.util.ArrayList;

public class Interval {
  public final String name;
  public long startTime;
  public long endTime;
  public int spacing;
  public int offset;
  public int span;
  public int index;
  public static ArrayList intervals = new ArrayList();


  public Interval(String name, long startTime, long endTime, int spacing, int offset, int span) {
    this.name = name;
    this.startTime = startTime;
    this.endTime = endTime;
    this.spacing = spacing;
    this.offset = offset;
    this.span = span;
  }

  /**
   * index is set before the add, so it always equals the interval's position in intervals.
   */
  public static void register(Interval regInterval) {
    regInterval.index = intervals.size();
    MainActivity.log("Interval", 5, 5, "interval = " + regInterval);
    intervals.add(regInterval);
  }

  /**
   * Not registered here; findByName only sees it after a register call.
   */
  public static Interval createDefault() {
    return new Interval("default", -2880, 0, 15, 0, 24 * 60);
  }

  public static Interval findByName(String name) {
    for (int i = 0; i < intervals.size(); i++) {
      Interval regInterval = (Interval) intervals.get(i);
      if (regInterval.name.equals(name)) {
        return regInterval;
      }
    }
    return null;
  }

  /**
   * The array parameter hides the static registry; the loop stops at the first match, and an empty
   * array gives false.
   */
  public static boolean containsTime(long time, Interval[] intervals) {
    MainActivity.log(null, 5, 2, "time = " + time + ", intervals = " + intervals);
    for (int i = 0; i < intervals.length; i++) {
      if (intervals[i].matches(time)) {
        return true;
      }
    }
    return false;
  }

  public static void clearAll() {
    intervals.clear();
  }


  /**
   * Both ends are inclusive, and (time - offset) must be an exact multiple of spacing: with
   * spacing 15 and offset 0, time 30 matches and 31 does not. A spacing of 0 makes the % throw
   * ArithmeticException.
   */
  public boolean matches(long time) {
    return ((time - offset) % spacing == 0 && time >= startTime && time <= endTime);
  }


  public int getSpacing() {
    return spacing;
  }


  public String toString() {
    return index + "_" + name + "_von_" + startTime + "_bis_" + endTime + "_mit_" + spacing;
  }
}
