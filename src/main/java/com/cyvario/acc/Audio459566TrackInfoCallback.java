/*
 * Receives a lookup result for one AudioItem, copies it into the activity's track-info fields and
 * then shows the track-info dialog. The result's title is used only when it is non-empty.
 * Otherwise the item's own title is used, as the description always is, so a null result still
 * shows the item.
 */
package com.cyvario.acc;

final class Audio459566TrackInfoCallback implements InfoCallback {
    final Audio459566 activity;
    final AudioItem item;

    Audio459566TrackInfoCallback(Audio459566 activity_, AudioItem item_) {
        activity = activity_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio459566.DIALOG_GETTING_TRACK_INFO);
        activity.pendingInfoTask = null;
        // Example: a result titled "", a null title or a null result all fall back to item.title.
        activity.trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Cleared after the views are updated here, whereas ShowTrackInfoRunnable clears it before
        // filling the fields.
        activity.pendingItem = null;
        activity.showDialog(Audio459566.DIALOG_TRACK_INFO);
    }
}
