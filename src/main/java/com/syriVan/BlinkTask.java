/*
 * A self-rescheduling Runnable on a main-looper Handler: each tick runs the task and then posts
 * itself again, so the first run comes half a second after start.
 */
package com.syriVan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), for example to make a
 * view blink.
 */
public class BlinkTask {
  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;

  public BlinkTask(final Runnable _task) {
    tick = new Runnable() {
      @Override
      public void run() {
        _task.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    };
  }

  /** Starts the ticks, or starts them over when they are running already. */
  public void start() {
    // Removing the pending tick first keeps a second start from running two chains at once.
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, INTERVAL_MILLIS);
  }

  public void stop() {
    handler.removeCallbacks(tick);
  }
}
