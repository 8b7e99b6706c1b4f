/*
 * Holds one entry as plain public fields; empty() returns a new blank entry on each call, so
 * callers may change it freely.
 */
package com.cyvario.acc;

//One track's entry in the download cache: its state, whether its file is cached, the file's name and the saved position.
public class CacheItem {

  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public CacheState state = CacheState.NONE;
  public boolean cached;
  //The bare name of the file in the cache folder; "" before a download is asked for.
  public String fileName = "";
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * Returns a separate entry with the same values; changing either leaves the other as it was.
   */
  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.state = state;
    item.cached = cached;
    item.fileName = fileName;
    item.progress = progress;
    return item;
  }
}
