/*
 * Builder and playlist share their fields; build() copies them through Playlist's copy
 * constructor.
 */
package com.cyvario.acc;

//Collects a playlist's details and tracks; build() gives the playlist.
public class PlaylistBuilder extends Playlist {

  public Playlist build() {
    return new Playlist(this);
  }
}
