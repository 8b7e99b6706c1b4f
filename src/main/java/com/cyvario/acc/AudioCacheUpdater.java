/*
 * Handles each request on the worker thread: it finds the map for the named cache file, records
 * the downloaded file under the key and writes the map back. A registered map is changed in place,
 * so its StatusListener, if set, gets the changes. A map read from disk or made new exists only
 * for this write.
 */
package com.cyvario.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

//Records a download made for another cache file than the current one: the uri marked cached and DOWNLOADED in that
//file's map (the registered one, else the file as saved), which is saved, in the foreground. Broadcasts SAVED or
//ERROR with the request's extras.
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA = "com.cyvario.acc.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Started with startForegroundService: it must go to the foreground at once.
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCache(fileName);
      if (map == null) {
        try {
          map = AudioCacheMap.read(this, fileName);
        } catch (FileNotFoundException e) {
          // With no saved file yet, the file is created holding just this entry.
          map = new AudioCacheMap(null);
        }
      }
      // Only the file's name is kept; getFilePath rebuilds the path from AudioCacheMap.directory,
      // not from PATH's folder.
      map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
      map.setCached(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      map.write(this, fileName);
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent reply = new Intent("com.cyvario.acc.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
  }
}
