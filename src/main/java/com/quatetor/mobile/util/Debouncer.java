/*
 * Runs only the last task posted within the delay window, on the main thread. Each post cancels
 * the still-pending task and restarts the timer, so a burst of posts runs once.
 */
package com.quatetor.mobile.util;

import android.os.Handler;
import android.os.Looper;

public class Debouncer {
  private long delayMillis;
  private Handler handler;
  private Runnable pendingTask;


  public Debouncer(long delayMillis) {
    this.delayMillis = delayMillis;
    this.handler = new Handler(Looper.getMainLooper());
    this.pendingTask = null;
  }

  public void post(Runnable task) {
    if (pendingTask != null) {
      handler.removeCallbacks(pendingTask);
    }
    pendingTask = new Runnable() {
      @Override
      public void run() {
        task.run();
        pendingTask = null;
      }
    };
    handler.postDelayed(pendingTask, delayMillis);
  }
}
