/*
 * The result side of the tag lookups, called once for each lookup that finishes.
 */
package com.cyvario.acc;

//Receives the tags AssetTrackInfoTask or RemoteTrackInfoTask read, on the main thread; null when no tag could be read.
public interface InfoCallback {
  void onTrackInfo(TrackInfo trackInfo);
}
