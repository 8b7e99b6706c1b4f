/*
 * Drives the Audio459559 screen end to end under Robolectric. setUp registers playable media for
 * the bundled intro asset and the remote song, serves the playlist and song over HTTP, and answers
 * bind requests with real AudioService and AudioCacheService objects before the activity is built.
 * Every user action is followed by pump, which hands each started intent to the single instance
 * per class kept in services, so the screen, the services it binds and the helpers they start
 * share state as in one process. Tests then check rows, dialogs, toasts, files and service state.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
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
import android.view.Menu;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//Screen Audio459559 as the app runs it: its playlist expanded by its manager from the server on 8765,
//bound to AudioService and AudioCacheService, the services it starts run as started.
@RunWith(RobolectricTestRunner.class)
public class Audio459559Test {
  /**
   * The key the media info, metadata and cache lookups use for the playlist's second row, the
   * relative song.wav entry of the served m3u resolved against the server.
   */
  private static final String SONG = "http://localhost:8765/song.wav";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled lazily by service(); bindable registers these same objects, so a service the screen
   * binds and one it starts are one instance.
   */
  private final Map<Class<?>, Service> services = new HashMap<>();
  private TestServer server;
  private DataSource intro;
  private AudioService audio;
  private AudioCacheService cache;
  private ActivityController<Audio459559> controller;
  private Audio459559 screen;

  @Before
  public void setUp() throws Exception {
    // AsyncTasks run inline on the calling thread, so background loads finish before the looper is
    // idled instead of being left pending.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // The registered cache map and current playlist are process-wide, so they are cleared to make
    // each test load them again rather than see a previous test's state.
    AudioCacheService.putCache("audio_cache.dat", null);
    Audio459559_PlaylistManager.setCurrentPlaylist(null);
    //An asset is read from a file descriptor: the data source is named by its offset in the package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // The offset is read from the same asset the screen opens, so the key built here equals the
    // one the player receives; the descriptor is closed once read.
    try (AssetFileDescriptor fd = app.getAssets().openFd("Audio459559/intro.wav")) {
      intro = DataSource.toDataSource("asset@" + fd.getStartOffset());
    }
    // Each source is registered with a duration of 1000 ms and no preparation delay, so the shadow
    // player can prepare it at once and playback starts within a pump.
    ShadowMediaPlayer.addMediaInfo(intro, new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(1000, 0));
    // Listens on the port the playlist manager fetches from; it must be up before the activity is
    // built, since expansion runs during startup.
    server = new TestServer(TestServer.PLAYLIST_PORT);
    // One entry; the manager places it between the screen's own Intro and Live radio, giving the
    // three rows the first test expects.
    server.serve("/459559.m3u", "#EXTM3U\n#EXTINF:5,Song\nsong.wav\n");
    server.serve("/song.wav", "RIFF song");
    // Both services exist and are registered before the activity is built, so the binds it makes
    // while starting up are answered by these instances.
    audio = service(AudioService.class);
    cache = service(AudioCacheService.class);
    // The binding is registered for this exact intent, action included, matching the one the
    // screen binds AudioService with.
    bindable(new Intent("com.cyvario.acc.audio.action.START", null, app, AudioService.class), audio);
    bindable(new Intent(app, AudioCacheService.class), cache);
    controller = Robolectric.buildActivity(Audio459559.class).setup();
    screen = controller.get();
    // Delivers the service connections and runs what startup started, such as the playlist
    // expansion; the rows exist only after this.
    pump();
  }

  @After
  public void tearDown() {
    // Stopping the server frees the fixed port for the next test, and reset drops the file
    // descriptor transform set in setUp.
    server.stop();
    DataSource.reset();
  }

  private <T extends Service> T service(Class<T> type) {
    // computeIfAbsent builds and creates each service only once per test, whichever of setUp or
    // pump asks first.
    return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
  }

  private void bindable(Intent intent, Service service) {
    // onBind is called once here; the binder it returns is what every connection the screen opens
    // with this intent receives.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
  }

  //Runs the services the code started, in order, each intent as the system hands it over, then the main looper.
  private void pump() throws Exception {
    // Posted work runs first, since it may be what starts the services.
    idle();
    // The looper is idled after each intent because handling one can post work or start further
    // services; the loop ends once no started intent is left.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
      // The component's class picks the shared instance, so a started service sees the state its
      // bound side already holds.
      Service s = service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class));
      // IntentServices have their intent handled synchronously on this thread; a FileDownloader
      // intent that carries an action, and any plain service, go through onStartCommand instead.
      if (s instanceof IntentService && !(s instanceof FileDownloader && i.getAction() != null)) {
        // onHandleIntent is protected, hence the reflective lookup on the concrete class and
        // setAccessible.
        Method handle = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(s, i);
      } else {
        s.onStartCommand(i, 0, 1);
      }
    }
  }

  //Posted work and a frame, so the list lays out its rows; no timer of the screen is due so soon.
  private void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  private RecyclerView rows() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  /**
   * Only laid-out children are read, so the list holds the titles of the rows currently attached
   * to the RecyclerView.
   */
  private List<String> rowTitles() {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < rows().getChildCount(); i++) {
      titles.add(((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
    return titles;
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    pump();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  //Long-presses a row: where the entry is in the context menu it shows, -1 when it is not offered.
  private int entry(int row, int title) {
    // The long press shows the context menu as a framework AlertDialog whose list items are
    // MenuItems; titles are compared with the string resource, not a literal.
    rows().getChildAt(row).performLongClick();
    ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < list.getCount(); i++) {
      if (((MenuItem) list.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
        return i;
      }
    }
    return -1;
  }

  private boolean offers(int row, int title) {
    return entry(row, title) >= 0;
  }

  //Picks the entry, as the user does.
  private void pick(int row, int title) throws Exception {
    int i = entry(row, title);
    // Fails with the entry's title as the message when the menu does not offer it.
    assertTrue(screen.getString(title), i >= 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
    pump();
  }

  private Dialog trackInfo(int row) throws Exception {
    pick(row, R.string.audio_context_menu_track_info);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Track info uses the support AlertDialog, unlike the framework one of the context menu, so
    // the type check tells the two apart.
    assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
    return dialog;
  }

  private MenuItem option(int id) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  @Test
  public void opensWithTheTitleAndTheRowsOfTheExpandedPlaylist() throws Exception {
    // Besides the title and rows, the screen shows No track before anything is chosen and has
    // saved the expanded playlist to a file.
    assertEquals("Audio 459559", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
    assertEquals(List.of("Intro", "Song", "Live radio"), rowTitles());
    assertEquals("No track", text(R.id.track_title));
    assertTrue(app.getFileStreamPath("Audio459559_playlist.json").exists());
    // The manifest label of the activity must resolve to the same title string.
    assertEquals(screen.getString(R.string.Audio459559_activity_title),
      app.getPackageManager().getActivityInfo(screen.getComponentName(), 0).loadLabel(app.getPackageManager()));
  }

  @Test
  public void aRowPlaysAndTheControlsPauseSkipAndStop() throws Exception {
    // Row 0 is the Intro asset; playing it swaps the play button for pause.
    rows().getChildAt(0).performClick();
    pump();
    assertTrue(audio.isPlaying());
    assertEquals("Intro", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    // Next moves to the following row, Song, and plays it even though the screen was paused.
    click(R.id.next);
    assertTrue(audio.isPlaying());
    assertEquals("Song", text(R.id.track_title));
    // Stop clears the title and resets the elapsed time to 0:00.
    click(R.id.stop);
    assertTrue(audio.isStopped());
    assertEquals("", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatReachTheServiceAndAreKept() throws Exception {
    // Shuffle toggles on from off, and the new order reaches AudioService.
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlayOrder());
    String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
    // Repeat cycles ONE_TRACK, ALL_TRACKS, OFF in that order, each press with its own toast.
    for (int i = 0; i < 3; i++) {
      click(R.id.indicator_repeat);
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      assertEquals(modes[i], audio.getRepeatMode());
    }
    // The play order is kept under the enum's name in the AudioActivity preferences file, read
    // back on a later start.
    assertEquals("SHUFFLE", app.getSharedPreferences("com.cyvario.acc.AudioActivity", 0).getString("PLAYLIST_MODE", null));
  }

  @Test
  public void trackInfoOfAnAssetShowsItsTags() throws Exception {
    // Metadata is keyed by the same data source the player uses; no artist is set, so its line is
    // hidden.
    ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro tone");
    ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    Dialog dialog = trackInfo(0);
    assertEquals("Intro tone", text(dialog, R.id.title_text));
    assertEquals("1999", text(dialog, R.id.year_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    assertEquals("A short tone bundled with the app", text(dialog, R.id.description_text));
  }

  @Test
  public void trackInfoOfARemoteTrackShowsItsTagsUnderItsTitle() throws Exception {
    // The remote row keeps the playlist's title, Song, and only the artist comes from the tags.
    ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    Dialog dialog = trackInfo(1);
    assertEquals("Song", text(dialog, R.id.title_text));
    assertEquals("Band", text(dialog, R.id.artist_text));
  }

  @Test
  public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
    // Traced from the expected text: 3 listeners, 10 peak, 50 maximum, 2 unique and 128 kbit/s;
    // the remaining 1 is the field left for the Online line, and the last field is the song,
    // appended under the row's title.
    server.serve("/7.html", "<html><body>3,1,10,50,2,128,Artist - Tune</body></html>");
    Dialog dialog = trackInfo(2);
    assertEquals("Live radio\n\nArtist - Tune", text(dialog, R.id.title_text));
    assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMaximum listeners: 50\nBitrate: 128 kbit/s",
      text(dialog, R.id.shoutcast_text));
  }

  @Test
  public void aLiveStreamWithNoStatusPageShowsTheItemAndIsNotAskedAgain() throws Exception {
    // A page without the fields leaves only the item's title and hides the status view.
    server.serve("/7.html", "<html><body>Server is busy</body></html>");
    Dialog dialog = trackInfo(2);
    assertEquals("Live radio", text(dialog, R.id.title_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    dialog.dismiss();

    // A valid page now served still shows the plain title, so the item is not queried again after
    // the failure.
    server.serve("/7.html", "<html><body>3,1,10,50,2,128,Artist - Tune</body></html>");
    dialog = trackInfo(2);
    assertEquals("Live radio", text(dialog, R.id.title_text));
    assertNull(screen.pendingItem);
  }

  @Test
  public void anAssetThatCannotBeOpenedEndsInAToast() throws Exception {
    // The screen is stopped first so that the restart reads the playlist file written below
    // instead of keeping the one in memory.
    controller.pause().stop();
    pump();
    // The saved playlist holds only an asset that is not in the package, which becomes row 0 after
    // the restart.
    Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("Audio459559/playlist_887003_739462_459559", "Saved");
    saved.items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
    new Playlist.PlaylistLoader(saved.build()).write(app, "Audio459559_playlist.json");
    controller.restart().resume();
    pump();
    pick(0, R.string.audio_context_menu_track_info);
    assertEquals("Unable to get the track's details", ShadowToast.getTextOfLatestToast());
    //Robolectric's removeDialog forgets the dialog without closing it.
    assertNull(shadowOf(screen).getDialogById(3));
    // After the failure nothing is left waiting for the track's details.
    assertNull(screen.pendingItem);
  }

  @Test
  public void setAsRingtoneAsksForStorageThenCopiesTheTrack() throws Exception {
    // The test's MediaStoreProvider is registered under the media store authority, rows cleared
    // first, so the ringtone insert lands in it.
    SetRingtoneServiceTest.MediaStoreProvider.rows.clear();
    Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With the rationale flag set, picking the entry first shows the explanation dialog before any
    // permission request.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    pick(0, R.string.audio_context_menu_ringtone);
    android.support.v7.app.AlertDialog explanation = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(screen.getString(R.string.file_save_permission_request), text(explanation, android.R.id.message));
    explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    // Only the explanation's positive button makes the screen request the permission, with request
    // code 1.
    assertEquals(1, request.requestCode);

    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The result is delivered by hand after granting, and the pump then runs the copy the screen
    // starts.
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    pump();
    // The asset is copied into the public Ringtones directory under its own file name, and the
    // default ringtone is set.
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "intro.wav");
    assertTrue(file.exists());
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void shareSendsWhatTheRowIs() throws Exception {
    pick(0, R.string.audio_context_menu_share);
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The share text is Listening to followed by the row's title.
    assertEquals("Listening to Intro", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void aRemoteTrackIsDownloadedAndDeleted() throws Exception {
    // The pick starts the download and the pump runs it to the end, so the cached file exists on
    // return.
    pick(1, R.string.audio_context_menu_download);
    CacheItem item = cache.getItem(SONG);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.cached);
    File file = new File(cache.getCachePath(item.fileName));
    assertTrue(file.exists());

    // Deleting removes the file and clears the cached flag.
    pick(1, R.string.audio_context_menu_delete_download);
    assertFalse(file.exists());
    assertFalse(cache.isCached(SONG));
  }

  @Test
  public void theMenuOffersEachEntryOnlyWhereItsHandlerActs() throws Exception {
    // Row 0 is an asset and row 2 the live stream, so neither offers a download entry, while the
    // remote row 1 does; pause is offered only while a row is playing.
    assertFalse(offers(0, R.string.audio_context_menu_download));
    assertFalse(offers(2, R.string.audio_context_menu_download_and_play));
    assertTrue(offers(1, R.string.audio_context_menu_download_and_play));
    assertFalse(offers(1, R.string.audio_context_menu_pause));
    // Once row 1 plays, stop is offered on that row and not on the others.
    rows().getChildAt(1).performClick();
    pump();
    assertTrue(offers(1, R.string.audio_context_menu_stop));
    assertFalse(offers(0, R.string.audio_context_menu_stop));
  }

  @Test
  public void aRestartClearsTheCachedFlagOfAFileThatIsGone() throws Exception {
    // The flag is set without any file on disk, so the check made on restart finds the file
    // missing and clears it.
    cache.setCacheFlag(SONG, true);
    controller.pause().stop();
    pump();
    controller.restart().resume();
    pump();
    assertFalse(cache.getItem(SONG).cached);
  }

  @Test
  public void refreshExpandsThePlaylistAgainWithTheSpinnerMeanwhile() throws Exception {
    // A second entry is served before the refresh, so the new rows show the refetch happened.
    server.serve("/459559.m3u", "#EXTM3U\n#EXTINF:5,Song\nsong.wav\n#EXTINF:5,Other\nother.wav\n");
    Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    menu.performIdentifierAction(R.id.refresh, 0);
    // The refresh item carries a spinner as its action view until the expansion finishes in the
    // pump.
    assertNotNull(option(R.id.refresh).getActionView());
    pump();
    assertNull(option(R.id.refresh).getActionView());
    assertEquals(List.of("Intro", "Song", "Other", "Live radio"), rowTitles());
  }
}
