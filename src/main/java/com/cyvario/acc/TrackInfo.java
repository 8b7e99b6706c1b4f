/*
 * A plain holder filled by read() from a retriever that already has its data source;
 * RemoteTrackInfoTask passes the result to its InfoCallback.
 */
package com.cyvario.acc;

import android.media.MediaMetadataRetriever;

//The tags of one track file; a tag the file lacks is null.
public class TrackInfo {
  public String title;
  public String album;
  public String artist;
  public String year;

  //Reads the tags of the retriever's data source; null when it has none of them.
  static TrackInfo read(MediaMetadataRetriever retriever) {
    TrackInfo info = new TrackInfo();
    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    // One tag is enough to return the object, so a caller cannot tell a tagless file from one
    // RemoteTrackInfoTask failed to open: both give null.
    if (info.title == null && info.album == null && info.artist == null && info.year == null) {
      return null;
    }
    return info;
  }
}
