/*
 * Pure static formatting with Locale.US, so the digits stay ASCII.
 */
package com.syriVan;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on: 0 gives "0:00", 75,000
 * gives "1:15".
 */
public final class TimeFormat {
  private TimeFormat() {
  }

  public static String format(int _millis) {
    // Negative times clamp to 0 and partial seconds are dropped; for example 3,725,999 gives 3725
    // seconds, that is 1 hour, 2 minutes and 5 seconds, so "1:02:05".
    final int seconds = Math.max(_millis, 0) / 1000;
    final int hours = seconds / 3600;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
