/*
 * Turns a finished tag lookup for one item into the activity's info fields and its info dialog.
 * The lookup reference and the pending item are cleared, so the activity no longer treats a lookup
 * as running, and the status field is always emptied. A null result still opens the dialog, with
 * artist, album and year set to empty strings.
 */
package com.cyvario.acc;

final class Audio459518TrackInfoCallback implements InfoCallback {
  final Audio459518 activity;
  final AudioItem item;
  
  Audio459518TrackInfoCallback(Audio459518 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the fields filled in.
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    // The title and description always come from the item, never from the track info.
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingTrackItem = null;
    this.activity.showDialog(2);
  }
}
