package com.cyvario.acc;

final class Audio459538TrackInfoFallback implements Runnable {
    final Audio459538 this$0;

    final AudioItem val$item;

    Audio459538TrackInfoFallback(Audio459538 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // This fallback shows dialog 2 with only the item's title and description. Unlike the
        // InfoCallback, pendingTrackItem is cleared before the fields are filled.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
