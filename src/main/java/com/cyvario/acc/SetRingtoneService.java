/*
 * Takes one track per intent on the IntentService worker. It picks the public folder and the
 * media-store flag by ringtone type, copies the track's bytes there, registers the copy in the
 * media store and makes the new row the default sound of that type. The outcome goes out as a
 * local broadcast: RINGTONE_SET on success, ERROR when an IOException stopped any step. The intent
 * must carry the AudioItem; the folder extra matters only for assets.
 */
package com.cyvario.acc;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

//Copies a track into the public Ringtones, Notifications or Alarms folder and makes it the default sound of that type.
public class SetRingtoneService extends IntentService {
  /**
   * Every extra and action name starts with this class-qualified prefix, which keeps them apart
   * from the keys of other components.
   */
  private static final String PREFIX = "com.cyvario.acc.SetRingtoneService.";

  public static final String AUDIO_ITEM_EXTRA = PREFIX + "AUDIO_ITEM";
  public static final String AUDIO_FOLDER_EXTRA = PREFIX + "AUDIO_FOLDER";
  public static final String RINGTONE_TYPE_EXTRA = PREFIX + "RINGTONE_TYPE";

  public static final String RINGTONE_SET_BROADCAST = PREFIX + "RINGTONE_SET";
  public static final String ERROR_BROADCAST = PREFIX + "ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  //Where the track's bytes come from: the file the download cache holds, the asset under the playlist folder, or the remote file.
  private InputStream openTrack(AudioItem item, String folder) throws IOException {
    // The cache is looked up by its file name; when no cache is loaded or the uri was not
    // downloaded, the next source is tried.
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    if (cache != null && cache.isCached(item.uri)) {
      return new FileInputStream(cache.getFilePath(item.uri));
    }
    if (item.isAsset()) {
      // Asset paths are relative to the playlist folder, e.g. folder "Audio459403" and uri
      // "intro.wav" open "Audio459403/intro.wav"; a null or empty folder opens the uri as it is.
      return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
    }
    return new URL(item.uri).openStream();
  }

  //Called on a worker thread
  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(AUDIO_ITEM_EXTRA);
    // A missing type means ringtone. Any type other than notification or alarm keeps the ringtone
    // folder and the IS_RINGTONE flag, but its own value is still passed to RingtoneManager.
    int type = intent.getIntExtra(RINGTONE_TYPE_EXTRA, RingtoneManager.TYPE_RINGTONE);
    String directory = Environment.DIRECTORY_RINGTONES;
    String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
      flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      directory = Environment.DIRECTORY_ALARMS;
      flag = MediaStore.Audio.AudioColumns.IS_ALARM;
    }
    // Becomes RINGTONE_SET only after the default is set, so an IOException at any step reports
    // ERROR; any other exception leaves the method with no broadcast.
    String action = ERROR_BROADCAST;
    try (InputStream in = openTrack(item, intent.getStringExtra(AUDIO_FOLDER_EXTRA))) {
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      dir.mkdirs();
      File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
      // The media store keeps one row a path: the row of an earlier copy goes before the new one.
      getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
      try (OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      }
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
      values.put(flag, true);
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      // The inserted row's uri is what becomes the default, so the insert has to come first.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      action = RINGTONE_SET_BROADCAST;
    } catch (IOException e) {
      e.printStackTrace();
    }
    Intent broadcastIntent = new Intent(action);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
}
