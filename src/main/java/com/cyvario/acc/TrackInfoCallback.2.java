package com.cyvario.acc;

/**
 * Fills the track info dialog. Title and description always come from the item, and the rest comes
 * from the result.
 */
final class TrackInfoCallback implements InfoCallback {

    TrackInfoCallback(Audio459559 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// dialog 3 shows the progress, dialog 2 the track info
		this.outer.removeDialog(3);
		Audio459559.clearTrackInfo(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year blank instead of failing.
		if (result != null) {
			this.outer.trackInfoArtist = result.artist;
			this.outer.trackInfoAlbum = result.album;
			this.outer.trackInfoYear = result.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio459559.populateTrackInfo(this.outer);
		this.outer.showingTrackInfo = true;
		Audio459559.refreshTrackInfoDisplay(this.outer);
		this.outer.showDialog(2);
	}

    private final Audio459559 outer;

    private final AudioItem item;

}
