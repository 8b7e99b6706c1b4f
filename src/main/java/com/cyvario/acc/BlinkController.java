/*
 * Keeps one self-reposting runnable on the main looper; stop removes it, and the tick doesn't run
 * again until start.
 */
package com.cyvario.acc;

import android.os.Handler;
import android.os.Looper;

//Runs a tick on the main thread every half second from start until stop: a label blinks with it.
public class BlinkController {
  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable loop;

  public BlinkController(final Runnable tick) {
    loop = new Runnable() {
      @Override
      public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MS);
      }
    };
  }

  public void start() {
    // Removing first keeps a second start from running two loops at double speed.
    handler.removeCallbacks(loop);
    handler.post(loop);
  }

  public void stop() {
    handler.removeCallbacks(loop);
  }
}
