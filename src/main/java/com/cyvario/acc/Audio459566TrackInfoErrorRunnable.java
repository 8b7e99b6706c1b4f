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
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
