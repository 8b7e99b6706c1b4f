package com.cyvario.acc;

/**
 * Shows the track info dialog from the item alone; artist, album, year and shoutcast are always
 * blank.
 */
final class ShowTrackInfoRunnable implements Runnable {

    ShowTrackInfoRunnable(Audio459559 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void run()
	{
		// dialog 3 shows the progress, dialog 2 the track info
		this.outer.removeDialog(3);
		Audio459559.clearTrackInfo(this.outer);
		Audio459559.refreshTrackInfoDisplay(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio459559.populateTrackInfo(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

    private final Audio459559 outer;

    private final AudioItem item;

}
