package com.cyvario.acc;

final class Audio459538$17 implements InfoCallback {
    final Audio459538 this$0;

    final AudioItem val$item;

    Audio459538$17(Audio459538 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackInfo infoResult) {
        this$0.removeDialog(3);
        Audio459538.access$5300(this$0);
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
        Audio459538.access$5100(this$0);
        // All fields and showingTrackInfo are set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        Audio459538.access$5500(this$0);
        this$0.showDialog(2);
    }
}
