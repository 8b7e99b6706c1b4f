/*
 * Checks that SetRingtoneService copies or downloads a track into the public directory for the
 * requested sound type and adds a media store row for it. It must also make that row the type's
 * system default and broadcast the outcome. An in-memory provider stands in for the media store so
 * its rows can be inspected, and a TestServer serves the remote track. Each test runs the
 * service's onHandleIntent directly and idles the main looper before looking at received.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  //The system media store as far as RingtoneManager reads it: rows kept by id, the MIME type from the row.
  public static class MediaStoreProvider extends ContentProvider {
    /**
     * Static so the test can read what the service inserted; setUp clears it.
     */
    static final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) {
      rows.add(values);
      // Ids start at 1 and equal the row count after the insert, so a row's list index is its id
      // minus 1.
      return ContentUris.withAppendedId(uri, rows.size());
    }
    @Override public String getType(Uri uri) {
      // Reads the MIME type back from the row the id names.
      return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent.getAction());
    }
  };
  private TestServer server;

  @Before
  public void setUp() {
    MediaStoreProvider.rows.clear();
    // Registers the provider for the media store's authority, so content URIs under it resolve
    // here.
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET_BROADCAST);
    filter.addAction(SetRingtoneService.ERROR_BROADCAST);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    if (server != null) {
      server.stop();
    }
  }

  //Sends the intent a screen sends and runs it the way the service's worker thread does.
  private void setSound(AudioItem item, String folder, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    // The item and folder name the source, and the type picks both the directory and which default
    // is set.
    intent.putExtra("com.cyvario.acc.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.cyvario.acc.SetRingtoneService.AUDIO_FOLDER", folder);
    intent.putExtra("com.cyvario.acc.SetRingtoneService.RINGTONE_TYPE", type);
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    // Delivers the broadcasts posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  //The default of the type is a media store row for the file, flagged for that type.
  private void assertDefault(int type, File file, String flag) {
    // The default is read from system settings as a content URI whose id points into rows.
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
    ContentValues row = MediaStoreProvider.rows.get((int) ContentUris.parseId(uri) - 1);
    assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
    // The row carries the flag for the type that was set.
    assertTrue(row.getAsBoolean(flag));
  }

  @Test
  public void assetBecomesTheRingtone() throws Exception {
    // The asset is read under the given folder.
    setSound(new AudioItem("intro.wav", "Intro", "", AudioItem.Type.ASSET), "Audio459403", RingtoneManager.TYPE_RINGTONE);

    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "intro.wav");
    try (InputStream asset = app.getAssets().open("Audio459403/intro.wav")) {
      // The public copy must match the asset byte for byte.
      assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
    }
    assertDefault(RingtoneManager.TYPE_RINGTONE, file, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    // Success sends only RINGTONE_SET_BROADCAST.
    assertEquals(List.of(SetRingtoneService.RINGTONE_SET_BROADCAST), received);
  }

  @Test
  public void remoteFileIsDownloadedAsTheAlarm() throws Exception {
    server = new TestServer(0);
    server.serve("/tracks/bell.mp3", "ID3 bell");
    // server.url gives the full address of the served path.
    setSound(new AudioItem(server.url("/tracks/bell.mp3"), "Bell", "", AudioItem.Type.REMOTE), "Audio459518", RingtoneManager.TYPE_ALARM);

    // The download is named after the last segment of the URL's path and lands in the alarms
    // directory.
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "bell.mp3");
    assertEquals("ID3 bell", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    assertDefault(RingtoneManager.TYPE_ALARM, file, MediaStore.Audio.AudioColumns.IS_ALARM);
    assertEquals(List.of(SetRingtoneService.RINGTONE_SET_BROADCAST), received);
  }

  @Test
  public void missingFileGivesErrorAndKeepsTheDefault() {
    // An empty folder and an asset that does not exist leave the service nothing to read.
    setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), "", RingtoneManager.TYPE_NOTIFICATION);

    // No notification default is set, no file is left, and only ERROR_BROADCAST is sent.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "missing.wav").exists());
    assertEquals(List.of(SetRingtoneService.ERROR_BROADCAST), received);
  }
}
