/*
 * Shows the Audio459538 activity's track-info dialog from one AudioItem, without fetched metadata.
 * Every field it sets is either copied from the item or reset, so nothing from an earlier dialog
 * carries over.
 */
package com.cyvario.acc;

final class Audio459538TrackInfoFallback implements Runnable {
    final Audio459538 activity;

    final AudioItem item;

    Audio459538TrackInfoFallback(Audio459538 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback shows dialog 2 with only the item's title and description. Unlike the
        // InfoCallback, pendingTrackItem is cleared before the fields are filled.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Offset 0 opens the dialog's content at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
