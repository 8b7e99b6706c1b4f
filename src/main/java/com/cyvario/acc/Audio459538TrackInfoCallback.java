/*
 * Turns a TrackInfo result for one AudioItem into the Audio459538 activity's track-info fields,
 * then swaps dialog 3 for dialog 2. Title and description always come from the item, and artist,
 * album and year from the result. The shoutcast text is always blank.
 */
package com.cyvario.acc;

final class Audio459538TrackInfoCallback implements InfoCallback {
    final Audio459538 activity;

    final AudioItem item;

    Audio459538TrackInfoCallback(Audio459538 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo infoResult) {
        activity.removeDialog(3);
        // infoTask is cleared first, so the activity holds no running fetch once a result has
        // arrived.
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year set to empty strings
        // instead of null.
        if (infoResult != null) {
            activity.trackInfoArtist = infoResult.artist;
            activity.trackInfoAlbum = infoResult.album;
            activity.trackInfoYear = infoResult.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // All fields and showingTrackInfo are set before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
