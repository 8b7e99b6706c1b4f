package com.cyvario.acc;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio459566 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio459566 activity_, AudioItem item_) {
        activity = activity_;
        item = item_;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description, with every looked-up field blank.
        activity.removeDialog(3);
        activity.stopTitleBlink();
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
