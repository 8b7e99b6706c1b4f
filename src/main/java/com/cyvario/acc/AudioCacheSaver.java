/*
 * Persists a registered AudioCacheMap while running as a foreground service, handling one request
 * at a time on the worker thread. onCreate posts the save notification before any request is
 * handled. Each request looks up the map by file name, writes it and broadcasts the outcome.
 * notification() is shared with AudioCacheUpdater, so both use the same notification id.
 */
package com.cyvario.acc;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

//Writes the map registered under a cache file's name (AudioCacheService.getCache) to that file of the app, in the
//foreground, then broadcasts SAVED or ERROR with the name.
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Started with startForegroundService: it must go to the foreground at once.
    startForeground(R.id.audio_cache_notification, notification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(fileName);
    String result = "SAVED";
    try {
      // A name with no registered map gives an ERROR reply, the same as a failed write.
      if (map == null) throw new IOException(fileName);
      map.write(this, fileName);
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent reply = new Intent("com.cyvario.acc.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    // Only the file name is returned, whereas the loader and updater return all the request's
    // extras.
    reply.putExtra("com.cyvario.acc.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  //The quiet notification of a save, on the channel AudioCacheService makes; its id is not the download's.
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.status_saving_cache))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .build();
  }
}
