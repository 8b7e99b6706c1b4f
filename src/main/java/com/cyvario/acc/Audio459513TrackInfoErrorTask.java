package com.cyvario.acc;

import android.widget.Toast;

final class Audio459513TrackInfoErrorTask implements Runnable {
  final Audio459513 owner;
  Audio459513TrackInfoErrorTask(Audio459513 o) {
    owner = o;
  }

  @Override
  public void run() {
    // Dismisses dialog 3 before the toast and leaves the track fields untouched.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
