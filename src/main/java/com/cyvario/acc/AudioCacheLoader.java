/*
 * Runs on IntentService's worker thread, one request at a time, so the file read never blocks the
 * caller. The reply carries the request's own extras, so a receiver can match it to the file name
 * it asked for.
 */
package com.cyvario.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//Loads a cache file of the app into an AudioCacheMap and registers it (AudioCacheService.putCache), then broadcasts
//LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");
    String result = "LOADED";
    // A failed read never reaches putCache, so nothing is registered for the name.
    try {
      AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      result = "ERROR";
    }
    // The outcome string is the last part of the action, e.g.
    // "com.cyvario.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
    Intent reply = new Intent("com.cyvario.acc.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
  }
}
