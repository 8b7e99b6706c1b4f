/*
 * Shows the track-info dialog for an item using only its own title and description, after
 * dismissing the progress dialog and stopping the blink; artist, album, year and shoutcast are
 * blanked.
 */
package com.cyvario.acc;

final class Audio459513TrackInfoFallback implements Runnable {
  final Audio459513 owner;
  final AudioItem item;
  Audio459513TrackInfoFallback(Audio459513 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void run() {
    owner.removeDialog(Audio459513.DIALOG_GETTING_TRACK_INFO);
    owner.stopBlink();
    owner.refreshList();
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio459513.DIALOG_TRACK_INFO);
  }
}
