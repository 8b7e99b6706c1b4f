/*
 * InfoCallback for the Audio459559 activity. When a metadata lookup for one AudioItem finishes, it
 * copies the result into the activity's track-info fields and swaps the getting-track-info dialog
 * for the track-info dialog.
 */
package com.cyvario.acc;

/**
 * Fills the track info dialog. The title comes from the result when it has one, else from the item;
 * the description always comes from the item, and the rest from the result.
 */
final class Audio459559TrackInfoCallback implements InfoCallback {

    Audio459559TrackInfoCallback(Audio459559 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		this.outer.removeDialog(Audio459559.DIALOG_GETTING_TRACK_INFO);
		this.outer.pendingInfoTask = null;
		// Example: a result titled "" or a null result falls back to item.title; only a non-empty
		// result title wins.
		this.outer.trackInfoTitle = (result != null && result.title != null && result.title.length() > 0) ? result.title : this.item.title;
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
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// pendingItem is cleared only here at the end, whereas pendingInfoTask was cleared at the
		// start.
		this.outer.pendingItem = null;
		this.outer.showDialog(Audio459559.DIALOG_TRACK_INFO);
	}

    private final Audio459559 outer;

    private final AudioItem item;

}
