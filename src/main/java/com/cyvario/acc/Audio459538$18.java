package com.cyvario.acc;

final class Audio459538$18 implements Runnable {
    final Audio459538 this$0;

    final AudioItem val$item;

    Audio459538$18(Audio459538 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // This fallback shows dialog 2 with only the item's title and description. Unlike the
        // InfoCallback, access$5500 runs before the fields are filled.
        this$0.removeDialog(3);
        Audio459538.access$5300(this$0);
        Audio459538.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio459538.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
