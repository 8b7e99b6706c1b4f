/*
 * Runnable for the Audio459559 activity after a failed fetch. It clears pendingItem but leaves
 * pendingInfoTask as it is, then closes the progress dialog.
 */
package com.cyvario.acc;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports in a toast that the track info could not be fetched.
 */
final class Audio459559TrackInfoErrorRunnable implements Runnable {

    Audio459559TrackInfoErrorRunnable(Audio459559 outer)
    {
        this.outer = outer;
    }

	@Override
	public final void run()
	{
		this.outer.pendingItem = null;
		this.outer.removeDialog(Audio459559.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio459559 outer;
}
