package com.cyvario.acc;

import android.widget.Toast;

final class Audio459513TrackInfoErrorTask implements Runnable {
  final Audio459513 owner;
  Audio459513TrackInfoErrorTask(Audio459513 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Dismisses the progress dialog before the toast and leaves the track fields untouched.
    owner.removeDialog(Audio459513.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
