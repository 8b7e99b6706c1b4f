package com.cyvario.acc;

import android.widget.Toast;

final class Audio459403TrackInfoErrorTask implements Runnable {
  final Audio459403 owner;
  Audio459403TrackInfoErrorTask(Audio459403 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Dismisses the progress dialog before the toast and leaves the track fields untouched.
    owner.removeDialog(Audio459403.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
