/*
 * Runs a caller's tick repeatedly on the main looper. start schedules the loop, each run posts
 * itself again, and stop removes it.
 */
package com.dev.app.mohamed.fo2ad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second between start and stop.
 */
public class BlinkController {

  private static final long INTERVAL_MILLIS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private final Runnable loop;

  public BlinkController(final Runnable tick) {
    loop = new Runnable() {
      @Override
      public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    };
  }

  public void start() {
    // Removing first keeps repeated start calls from running two loops. The first tick comes one
    // interval after start.
    handler.removeCallbacks(loop);
    handler.postDelayed(loop, INTERVAL_MILLIS);
  }

  public void stop() {
    handler.removeCallbacks(loop);
  }
}
