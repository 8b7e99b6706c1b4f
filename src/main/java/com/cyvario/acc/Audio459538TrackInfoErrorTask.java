package com.cyvario.acc;

import android.widget.Toast;

final class Audio459538TrackInfoErrorTask implements Runnable {
    final Audio459538 this$0;

    Audio459538TrackInfoErrorTask(Audio459538 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // This closes dialog 3 and shows a long toast instead of dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
