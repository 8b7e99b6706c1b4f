/*
 * Opens the info dialog for an item without any lookup result. It drops the progress dialog and
 * the lookup state, fills in only the item's own title and description, blanks the other fields,
 * scrolls to the top and shows dialog 2.
 */
package com.cyvario.acc;

final class Audio459518TrackInfoFallback implements Runnable {
  final Audio459518 activity;
  final AudioItem item;
  
  Audio459518TrackInfoFallback(Audio459518 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
