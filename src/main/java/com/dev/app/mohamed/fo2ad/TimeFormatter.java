/*
 * Formats a millisecond count for display, always with US digits, so the layout does not depend on
 * the device locale.
 */
package com.dev.app.mohamed.fo2ad;

import java.util.Locale;

/**
 * Formats play times for the player bar.
 */
public final class TimeFormatter {

  private TimeFormatter() {
  }

  /** "m:ss", or "h:mm:ss" from an hour on; a negative time is 0:00. */
  public static String format(final int millis) {
    // Example: 3,723,500 ms is 3723 s and shows as 1:02:03; 59,999 ms is 59 s and shows as 0:59.
    final int seconds = Math.max(0, millis) / 1000;
    if (seconds >= 3600) {
      return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
