/*
 * Reads track tags from an asset on a background thread. The result, or null when reading fails,
 * goes to the callback on the main thread.
 */
package com.cyvario.acc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

//Reads the tags of an asset, given as the descriptor the screen opened (closed here when read).
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final InfoCallback callback;

  public AssetTrackInfoTask(InfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    // Only the first descriptor is read. try-with-resources closes it on every path, including a
    // failed setDataSource.
    try (AssetFileDescriptor file = files[0]) {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return TrackInfo.read(retriever);
    } catch (IOException | RuntimeException e) {
      return null;
    } finally {
      try {
        // The retriever is released after both success and failure, so its native resources are
        // always freed.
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
