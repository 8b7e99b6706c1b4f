/*
 * Both switches are constants set to true, so each getter always returns true.
 */
package com.cyvario.acc;

//The download cache's settings: plain values.
public final class CacheSettings {
  private static final boolean CACHING_ENABLED = true;
  //Downloads left queued are asked for again.
  private static final boolean AUTO_DOWNLOAD_ENABLED = true;

  public static boolean isCachingEnabled() {
    return CACHING_ENABLED;
  }

  public static boolean isAutoDownloadEnabled() {
    return AUTO_DOWNLOAD_ENABLED;
  }
}
