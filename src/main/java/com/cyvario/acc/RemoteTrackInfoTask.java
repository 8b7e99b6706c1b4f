/*
 * Runs a MediaMetadataRetriever over the uri on the background thread, turns its tags into a
 * TrackInfo, and hands that TrackInfo, or null, to the InfoCallback on the main thread.
 */
package com.cyvario.acc;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

//Reads the tags of a remote track file from its uri.
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
  private final InfoCallback callback;

  public RemoteTrackInfoTask(InfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      //The headers form is the one that reads over the network; the plain path form takes local files only.
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return TrackInfo.read(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      // The retriever is released on every path, the null results included.
      try {
        retriever.release();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
