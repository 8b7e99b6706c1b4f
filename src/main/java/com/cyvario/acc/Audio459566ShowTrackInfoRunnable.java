/*
 * Closes the activity's progress dialog, clears its pending lookup state and fills the track-info
 * fields from the AudioItem alone, then opens the track-info dialog. It writes the same activity
 * fields that Audio459566TrackInfoCallback fills from a lookup result.
 */
package com.cyvario.acc;

final class Audio459566ShowTrackInfoRunnable implements Runnable {
    final Audio459566 activity;
    final AudioItem item;

    Audio459566ShowTrackInfoRunnable(Audio459566 activity_, AudioItem item_) {
        activity = activity_;
        item = item_;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description, with every looked-up field blank.
        activity.removeDialog(Audio459566.DIALOG_GETTING_TRACK_INFO);
        activity.pendingInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Resets scrolling so the newly shown dialog starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio459566.DIALOG_TRACK_INFO);
    }
}
