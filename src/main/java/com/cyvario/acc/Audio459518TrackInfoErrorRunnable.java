/*
 * Runs on the thread that owns the activity's dialogs and ends a track-info wait that produced
 * nothing, with a long toast saying the info could not be fetched.
 */
package com.cyvario.acc;

import android.widget.Toast;

final class Audio459518TrackInfoErrorRunnable implements Runnable {
  final Audio459518 activity;
  
  Audio459518TrackInfoErrorRunnable(Audio459518 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Removes dialog 3 and shows only a toast, leaving the track info fields unchanged.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
