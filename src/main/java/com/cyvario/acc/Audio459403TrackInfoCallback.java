/*
 * Receives the result of a track-info lookup for one audio item and clears the owner's
 * pending-lookup fields and progress dialog. Only when a lookup task was recorded and not
 * cancelled does it fill the owner's track fields and open the track-info dialog.
 */
package com.cyvario.acc;

final class Audio459403TrackInfoCallback implements InfoCallback {
  final Audio459403 owner;
  final AudioItem item;
  Audio459403TrackInfoCallback(Audio459403 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    // The task is read into a local first because the owner's field is cleared just below, and the
    // cancel check still needs it.
    TrackInfoTask task = owner.metadataTask;
    boolean cancelled = true;
    if (task != null)
      cancelled = task.isCancelled();
    owner.metadataTask = null;
    owner.pendingItem = null;
    owner.removeDialog(Audio459403.DIALOG_GETTING_TRACK_INFO);
    // A result with no recorded task, or for a cancelled one, is dropped.
    if (cancelled)
      return;
    owner.stopBlink();
    owner.trackTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier track never show
    // through.
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.refreshList();
    owner.showDialog(Audio459403.DIALOG_TRACK_INFO);
  }
}
