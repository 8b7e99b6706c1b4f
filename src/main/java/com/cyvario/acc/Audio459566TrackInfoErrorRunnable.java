/*
 * Handles a failed track-info request: it drops the pending item, closes the progress dialog and
 * shows a long toast, leaving the track-info fields unchanged.
 */
package com.cyvario.acc;

import android.widget.Toast;

final class Audio459566TrackInfoErrorRunnable implements Runnable {
    final Audio459566 activity;

    Audio459566TrackInfoErrorRunnable(Audio459566 activity_) {
        activity = activity_;
    }

    @Override
    public final void run() {
        activity.pendingItem = null;
        activity.removeDialog(Audio459566.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
