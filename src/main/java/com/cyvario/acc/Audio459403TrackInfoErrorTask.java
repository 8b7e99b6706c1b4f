package com.cyvario.acc;

import android.widget.Toast;

final class Audio459403TrackInfoErrorTask implements Runnable {
  final Audio459403 owner;
  Audio459403TrackInfoErrorTask(Audio459403 o) {
    owner = o;
  }

  @Override
  public void run() {
    // Dismisses dialog 3 before the toast and leaves the track fields untouched.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
