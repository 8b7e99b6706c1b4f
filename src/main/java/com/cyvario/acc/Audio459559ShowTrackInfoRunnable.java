/*
 * Runnable for the Audio459559 activity that replaces its getting-track-info dialog with the
 * track-info dialog, filled from one AudioItem.
 */
package com.cyvario.acc;

/**
 * Shows the track info dialog from the item alone; artist, album, year and shoutcast are always
 * blank.
 */
final class Audio459559ShowTrackInfoRunnable implements Runnable {

    Audio459559ShowTrackInfoRunnable(Audio459559 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void run()
	{
		this.outer.removeDialog(Audio459559.DIALOG_GETTING_TRACK_INFO);
		// Both pending fields are cleared first, so the activity holds no record of a running
		// fetch once this runs.
		this.outer.pendingInfoTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// Offset 0 opens the new dialog at its top.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio459559.DIALOG_TRACK_INFO);
	}

    private final Audio459559 outer;

    private final AudioItem item;

}
