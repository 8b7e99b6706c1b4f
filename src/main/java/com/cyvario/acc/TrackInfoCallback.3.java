package com.cyvario.acc;

final class TrackInfoCallback implements InfoCallback {
    final Audio459566 activity;
    final AudioItem item;

    TrackInfoCallback(Audio459566 activity_, AudioItem item_) {
        activity = activity_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopTitleBlink();
        activity.trackInfoTitle = item.title;
        // A null result blanks these fields so values from a previously shown track are not
        // displayed.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the lookup returned.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Called after the views are updated here, whereas ShowTrackInfoRunnable resets before
        // filling the fields.
        activity.resetTrackInfo();
        activity.showDialog(2);
    }
}
