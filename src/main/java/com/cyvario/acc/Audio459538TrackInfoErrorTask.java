/*
 * Reports a failed track-info fetch for the Audio459538 activity. Unlike the fallback, it clears
 * neither infoTask nor pendingTrackItem.
 */
package com.cyvario.acc;

import android.widget.Toast;

final class Audio459538TrackInfoErrorTask implements Runnable {
    final Audio459538 activity;

    Audio459538TrackInfoErrorTask(Audio459538 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // This closes dialog 3 and shows a long toast instead of dialog 2.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
