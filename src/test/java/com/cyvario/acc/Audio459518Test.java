/*
 * Drives Audio459518 through a fresh screen per test, with its services run by hand instead of by
 * AppHost. setUp clears the static playlist and cache, makes AsyncTasks run inline, registers the
 * asset and the two URIs with the shadow player, serves a one-song playlist and registers the
 * binders, all before the activity is built. The helpers then stand in for the system: pump runs
 * the looper and every started service, choose works a row's context menu, and closeInfo drops the
 * info dialog. tearDown takes the screen down before the services it bound to.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//Screen Audio459518 as the app runs it: its playlist from the manager, its player, cache and ringtone services.
@RunWith(RobolectricTestRunner.class)
public class Audio459518Test {
  /**
   * Where song.wav in the served playlist resolves against the server's address; tests compare the
   * player's current item with it.
   */
  private static final String SONG = "http://localhost:8765/song.wav";
  private static final String LIVE = "http://localhost:8765/live";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One instance per service class, so the binder handed to the screen, the service that pump
   * starts and the one a test inspects are the same object.
   */
  private final Map<Class<?>, Service> services = new HashMap<>();
  private TestServer server;
  private DataSource asset;
  private ActivityController<Audio459518> controller;
  private Audio459518 screen;

  @Before
  public void setUp() throws Exception {
    // The playlist and cache are set through static calls, so they are cleared here to keep an
    // earlier test's values out of this one.
    Audio459518_PlaylistManager.setCurrentPlaylist(null);
    AudioCacheService.putCache("audio_cache.dat", null);
    // AsyncTasks run on the calling thread as soon as they are submitted; a test can swap in
    // another executor.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor fd = app.getAssets().openFd("Audio459518/intro.wav")) {
      asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
    }
    // Every source the screen can play gets a 1000 ms duration, so preparing any row succeeds.
    for (DataSource source : new DataSource[] {asset, DataSource.toDataSource(SONG), DataSource.toDataSource(LIVE)}) {
      ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
    server = new TestServer(TestServer.PLAYLIST_PORT);
    server.serve("/459518.m3u", "#EXTINF:1,Song\nsong.wav\n");
    server.serve("/song.wav", "RIFF song");
    // Both binders are registered before the activity is built, because the screen binds while it
    // is being set up.
    bindable(AudioService.class, new Intent("com.cyvario.acc.audio.action.START", null, app, AudioService.class));
    bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    controller = Robolectric.buildActivity(Audio459518.class).setup();
    screen = controller.get();
    pump();
  }

  @After
  public void tearDown() {
    // The screen is paused, stopped and destroyed before the services are, so it unbinds while
    // they still exist.
    controller.pause().stop().destroy();
    for (Service service : services.values()) {
      service.onDestroy();
    }
    server.stop();
    DataSource.reset();
  }

  private <T extends Service> T service(Class<T> type) {
    if (!services.containsKey(type)) {
      // Created on first request and reused afterwards.
      services.put(type, Robolectric.buildService(type).create().get());
    }
    return type.cast(services.get(type));
  }

  //The screen's bind with this intent connects to the service's own binder.
  private void bindable(Class<? extends Service> type, Intent intent) {
    // The shadow returns this binder for a bind with an equal intent, and onBind runs on the same
    // cached instance that pump later drives.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
  }

  //Runs the main looper and the services the code started, each as the system would (an IntentService's intent on this thread).
  private void pump() throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    // The loop runs until no started intent is left, idling the looper after each one. Services
    // started by another service or by posted work are therefore handled in the same call.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))) {
      Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
      if (IntentService.class.isAssignableFrom(type)) {
        // onHandleIntent is protected, so it is called by reflection on the test thread instead of
        // a worker thread.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service(type), i);
      } else {
        // Flags 0 and start id 1 for every start, since this test never checks start ids.
        service(type).onStartCommand(i, 0, 1);
      }
    }
  }

  private RecyclerView list() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private List<String> rows() {
    List<String> titles = new ArrayList<>();
    // Only laid-out children are counted, in screen order.
    for (int i = 0; i < list().getChildCount(); i++) {
      titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
    return titles;
  }

  private void click(View view) throws Exception {
    view.performClick();
    pump();
  }

  private String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  //Long-presses a row and picks the entry of its context menu with this title.
  private void choose(int row, int titleRes) throws Exception {
    list().getChildAt(row).performLongClick();
    ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < entries.getAdapter().getCount(); i++) {
      if (screen.getString(titleRes).equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
        // The position is passed as the id too. The first match is clicked and pumped, and the
        // method returns at once.
        entries.performItemClick(null, i, i);
        pump();
        return;
      }
    }
    // Reached only when no entry carries the title.
    fail("no " + screen.getString(titleRes));
  }

  private View infoDialog() {
    return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
  }

  //Closes the info dialog with its button. Robolectric prepares a managed dialog only when it creates it (a device
  //prepares it at each show), so it is also removed here.
  private void closeInfo() {
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Without this, the next choose would show the dialog already prepared for the previous row.
    screen.removeDialog(2);
  }

  @Test
  public void opensWithItsRows() {
    assertEquals("Audio 459518", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
    assertEquals(Arrays.asList("Intro", "Song", "Live radio"), rows());
    assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
    // The screen writes its playlist to this private file while opening.
    assertTrue(app.getFileStreamPath("Audio459518_playlist.json").exists());
    // The cache service is bound: the screen set its cache file.
    assertNotNull(AudioCacheService.getCache("audio_cache.dat"));
  }

  @Test
  public void aRowAndTheControlsDriveThePlayer() throws Exception {
    AudioService player = service(AudioService.class);
    // Row 1 is Song: Intro is row 0 and Live radio row 2.
    click(list().getChildAt(1));
    assertTrue(player.isPlaying());
    assertEquals("Song", text(screen.getWindow().getDecorView(), R.id.track_title));
    // While a track plays, the pause button is the one shown; after a pause the play button is
    // shown instead.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    click(screen.findViewById(R.id.pause));
    assertTrue(player.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(screen.findViewById(R.id.play));
    assertTrue(player.isPlaying());
    // From Song, next moves to Live radio and prev moves back, with no shuffle in effect.
    click(screen.findViewById(R.id.next));
    assertEquals(LIVE, player.getCurrentItem().uri);
    click(screen.findViewById(R.id.prev));
    assertEquals(SONG, player.getCurrentItem().uri);
    click(screen.findViewById(R.id.stop));
    assertTrue(player.isStopped());
  }

  @Test
  public void shuffleAndRepeatCycleAndReachThePlayer() throws Exception {
    AudioService player = service(AudioService.class);
    click(screen.findViewById(R.id.indicator_shuffle));
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlayOrder.SHUFFLE, player.getPlayOrder());
    // Repeat cycles one step per click: the first click gives ONE_TRACK, the second ALL_TRACKS.
    click(screen.findViewById(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
    click(screen.findViewById(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoOfAnAssetARemoteTrackAndALiveStream() throws Exception {
    // Only the artist is set for the asset, and only the album for SONG, so each dialog shows just
    // the field that was registered.
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    choose(0, R.string.audio_context_menu_track_info);
    assertEquals("Band", text(infoDialog(), R.id.artist_text));
    closeInfo();

    ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
    choose(1, R.string.audio_context_menu_track_info);
    assertEquals("Record", text(infoDialog(), R.id.album_text));
    assertEquals(View.GONE, infoDialog().findViewById(R.id.artist_text).getVisibility());
    closeInfo();

    // No status page: the item alone; then the page's status.
    choose(2, R.string.audio_context_menu_track_info);
    assertEquals("Live radio", text(infoDialog(), R.id.title_text));
    assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    closeInfo();
    // The test expects the first field as the listener count, the fifth as unique listeners and
    // the last as the song, which is appended to the item title after a blank line.
    server.serve("/7.html", "<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
    choose(2, R.string.audio_context_menu_track_info);
    assertEquals("Live radio\n\nArtist - Song", text(infoDialog(), R.id.title_text));
    assertTrue(text(infoDialog(), R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
  }

  @Test
  public void anAssetBecomesTheRingtone() throws Exception {
    // Gives the screen a MediaStore to insert into and a mounted external storage to copy the file
    // to.
    Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    choose(0, R.string.audio_context_menu_ringtone);
    // The system asks for the storage permission and the user grants it.
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    shadowOf(app).grantPermissions(request.requestedPermissions);
    // Answers the request as granted, then pumps so the service the screen starts can set the
    // ringtone.
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    pump();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    // The asset is copied to the public ringtones folder under its own file name.
    assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "intro.wav").exists());
  }

  @Test
  public void shareSendsTheTrackAndItsUri() throws Exception {
    choose(1, R.string.audio_context_menu_share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Song " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void aDownloadIsCachedAndDeleted() throws Exception {
    AudioCacheService cache = service(AudioCacheService.class);
    choose(1, R.string.audio_context_menu_download);
    // Download goes through the cache service; the cached file holds exactly the bytes the server
    // sent.
    assertTrue(cache.isCached(SONG));
    File file = new File(cache.getFilePath(SONG));
    assertEquals("RIFF song", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    choose(1, R.string.audio_context_menu_delete_download);
    assertFalse(file.exists());
    assertFalse(cache.isCached(SONG));
  }

  @Test
  public void refreshSpinsWhileTheListIsFetchedAgain() throws Exception {
    // The list is changed before the refresh, so the new fetch picks up two songs.
    server.serve("/459518.m3u", "#EXTINF:1,Song\nsong.wav\n#EXTINF:1,Other\nother.wav\n");
    Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
    MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
    toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
    // Before the looper runs, the refresh item holds an action view; once pumped, that view is
    // removed.
    assertNotNull(refresh.getActionView());
    pump();
    assertNull(refresh.getActionView());
    // Intro and Live radio keep their places at the ends, around the fetched songs.
    assertEquals(Arrays.asList("Intro", "Song", "Other", "Live radio"), rows());
  }

  @Test
  public void anAssetLookupGoingOnWhenTheScreenIsRecreatedEndsWithTheItem() throws Exception {
    List<Runnable> held = new ArrayList<>();
    // Tasks are collected and never run, so the lookup started for row 0 is still unfinished when
    // the screen is recreated.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    choose(0, R.string.audio_context_menu_track_info);
    controller.recreate();
    screen = controller.get();
    // The restored progress dialog, with the list not loaded yet.
    screen.showDialog(3);
    pump();
    // The recreated screen still ends with the item's dialog, although the held lookup never ran.
    assertEquals("Intro", text(infoDialog(), R.id.title_text));
  }
}
