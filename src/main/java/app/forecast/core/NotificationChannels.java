package app.forecast.core;

import android.app.NotificationChannel;

/**
 * Simple class to provide a single point to create Notification Channels
 */
public abstract class NotificationChannels {
  /**
   * NotificationChannel exists only from API level 26, so callers must run there.
   */
  public static NotificationChannel create(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
