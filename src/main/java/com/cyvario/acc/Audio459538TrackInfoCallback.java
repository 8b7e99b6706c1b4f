package com.cyvario.acc;

final class Audio459538TrackInfoCallback implements InfoCallback {
    final Audio459538 this$0;

    final AudioItem val$item;

    Audio459538TrackInfoCallback(Audio459538 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo infoResult) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows dialog 2, with artist, album and year set to empty strings
        // instead of null.
        if (infoResult != null) {
            this$0.trackInfoArtist = infoResult.artist;
            this$0.trackInfoAlbum = infoResult.album;
            this$0.trackInfoYear = infoResult.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // All fields and showingTrackInfo are set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
