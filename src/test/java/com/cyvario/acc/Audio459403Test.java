/*
 * Drives the Audio459403 screen through Robolectric and checks its rows, dialogs and toasts, as
 * well as the state of the AudioService and AudioCacheService run by AppHost. Each test starts a
 * local HTTP server holding the M3U list and one track, and registers media info so that the asset
 * and that track can play. It then opens the screen and calls host.pump() after each action, so
 * binding, expansion and service work finish before the checks. The helpers read a row as
 * "title|status" and the track-info dialog as its fields joined by "|". Tests that need saved
 * cache states write the cache file before open().
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

//The screen Audio459403 as the app runs it: its services run by AppHost, its playlist served on localhost:8765.
@RunWith(RobolectricTestRunner.class)
public class Audio459403Test {
  /**
   * What "morning.wav" resolves to when the list is fetched from this host and port, so it names
   * the second row in cache and player calls.
   */
  private static final String MORNING = "http://localhost:8765/morning.wav";
  /**
   * Two entries, each titled by its EXTINF line; expanding them gives the rows Morning and
   * Evening, between Intro and Live radio. Only morning.wav is served.
   */
  private static final String LIST = "#EXTM3U\n#EXTINF:2,Morning\nmorning.wav\n#EXTINF:2,Evening\nevening.wav\n";

  private TestServer server;
  private AppHost host;
  private DataSource asset;
  private ActivityController<Audio459403> controller;
  private Audio459403 screen;

  @Before
  public void setUp() throws Exception {
    server = new TestServer(TestServer.PLAYLIST_PORT);
    server.serve("/459403.m3u", LIST);
    server.serve("/morning.wav", "RIFF morning");
    host = new AppHost();
    //An asset is read from a file descriptor: its data source is named by its offset in the package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio459403/intro.wav")) {
      asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
    }
    // A duration of 60000 ms and no preparation delay: only these two sources can be prepared and
    // played, and a 30000 ms seek lands mid-track.
    for (DataSource source : new DataSource[] {asset, DataSource.toDataSource(MORNING)}) {
      ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
  }

  @After
  public void tearDown() {
    // close() drops the LocalBroadcastManager along with the receivers this test left behind;
    // DataSource.reset clears the source naming set up above.
    host.close();
    server.stop();
    DataSource.reset();
  }

  private void open() {
    // setup() takes the screen to resumed; pump then lets the binds, the playlist expansion and
    // any started intents finish.
    controller = Robolectric.buildActivity(Audio459403.class).setup();
    screen = controller.get();
    host.pump();
  }

  //Recreates the screen, as on a rotation. Robolectric's ShadowActivity keeps the dialogs of showDialog to itself,
  //so a recreation saves and restores none: the screen's dialogs (2, 3) that were showing are shown again, as
  //Activity.restoreManagedDialogs does.
  private void recreate() {
    // Read before recreate(), while the old screen's dialogs are still on its shadow.
    List<Integer> showing = new ArrayList<>();
    for (int id = 2; id <= 3; id++) {
      if (shadowOf(screen).getDialogById(id) != null && shadowOf(screen).getDialogById(id).isShowing()) {
        showing.add(id);
      }
    }
    controller.recreate();
    screen = controller.get();
    for (int id : showing) {
      screen.showDialog(id);
    }
    host.pump();
  }

  private View row(int position) {
    // getChildAt counts laid-out rows, which match adapter positions only while no row is scrolled
    // off.
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
  }

  private static String text(View parent, int id) {
    TextView view = (TextView) parent.findViewById(id);
    // A hidden view reads as empty, so a row with no cache status compares as its title alone.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    host.pump();
  }

  //Long-presses a row and picks the entry of its context menu; false, with the menu closed, when it has none.
  private boolean pick(int position, int entry) {
    row(position).performLongClick();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView entries = menu.getListView();
    for (int i = 0; i < entries.getCount(); i++) {
      // Entries are matched by their shown title against the string resource.
      if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(screen.getString(entry))) {
        return entries.performItemClick(null, i, 0);
      }
    }
    // Dismissed so the next long press starts from a closed menu.
    menu.dismiss();
    return false;
  }

  private void choose(int position, int entry) {
    assertTrue(pick(position, entry));
    host.pump();
  }

  //The track-info dialog's title, then each detail shown.
  private String trackInfo() {
    View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    // A hidden field gives an empty part, e.g. "Intro|Band|1999||..." has no status text.
    return text(dialog, R.id.title_text) + "|" + text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.year_text)
      + "|" + text(dialog, R.id.shoutcast_text) + "|" + text(dialog, R.id.description_text);
  }

  @Test
  public void opensWithItsPlaylistsRowsAndTheirCacheState() throws Exception {
    AudioCacheMap saved = new AudioCacheMap(null);
    // Saved before open() so the screen starts from this file; Evening is the only row given a
    // state.
    saved.setStatus("http://localhost:8765/evening.wav", CacheItem.CacheState.PAUSED);
    saved.write(host.app, "audio_cache.dat");
    open();
    assertEquals("Audio 459403", screen.getTitle().toString());
    // The asset, the list's two tracks, then the stream.
    String[] rows = {"Intro", "Morning", "Evening|PAUSED", "Live radio"};
    for (int i = 0; i < rows.length; i++) {
      String status = text(row(i), R.id.row_status);
      assertEquals(rows[i], text(row(i), R.id.row_title) + (status.isEmpty() ? "" : "|" + status));
    }
  }

  @Test
  public void aTapOnARowPlaysIt() {
    open();
    row(0).performClick();
    host.pump();
    assertEquals("Intro", host.audio.getCurrentItem().title);
    assertTrue(host.audio.isPlaying());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void theControlsSeekPauseAndMoveBetweenTracks() {
    open();
    row(0).performClick();
    host.pump();
    click(R.id.pause);
    assertTrue(host.audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Called with fromUser true, as a drag would be.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    host.pump();
    assertEquals(30000, host.audio.getPosition());
    // 30000 ms is 30 seconds and 0 minutes, hence "0:30".
    assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    // In sequential order, next moves from row 0 to row 1 and prev moves back.
    click(R.id.next);
    assertEquals("Morning", host.audio.getCurrentItem().title);
    click(R.id.prev);
    assertEquals("Intro", host.audio.getCurrentItem().title);
    click(R.id.stop);
    assertTrue(host.audio.isStopped());
  }

  private String toastAfter(int id) {
    click(id);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void shuffleAndRepeatCycleAndStayForTheNextScreen() {
    open();
    // Each click shows the new setting as a toast; repeat steps through OFF, ONE_TRACK and
    // ALL_TRACKS and round again, ending on ONE_TRACK.
    assertEquals("Shuffle is on", toastAfter(R.id.indicator_shuffle));
    assertEquals("Repeating the current track", toastAfter(R.id.indicator_repeat));
    assertEquals("Repeating all tracks", toastAfter(R.id.indicator_repeat));
    assertEquals("Repeat is off", toastAfter(R.id.indicator_repeat));
    assertEquals("Repeating the current track", toastAfter(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

    // The screen is destroyed but AppHost's services live on, so the reopened screen reads shuffle
    // and repeat back from AudioService.
    controller.pause().stop().destroy();
    open();
    assertEquals(Playlist.PlayOrder.SHUFFLE, host.audio.getPlayOrder());
    assertEquals("Shuffle is off", toastAfter(R.id.indicator_shuffle));
    // From ONE_TRACK the next step is ALL_TRACKS, which shows the repeat mode came back as well.
    assertEquals("Repeating all tracks", toastAfter(R.id.indicator_repeat));
  }

  @Test
  public void trackInfoOfAnAssetShowsItsTags() {
    // The tags go on the asset's data source, named by its offset as set up in setUp; no title tag
    // is set, so the title shown is the item's own.
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    open();
    choose(0, R.string.audio_context_menu_track_info);
    assertEquals("Intro|Band|1999||A short tone bundled with the app", trackInfo());
  }

  @Test
  public void trackInfoOfARemoteTrackShowsItsTags() {
    // Keyed by the remote uri itself; no year is given, so it shows empty.
    ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
    open();
    choose(1, R.string.audio_context_menu_track_info);
    assertEquals("Morning|Choir|||Tracks listed on the server", trackInfo());
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
    // The test expects the comma fields to be read as 3 listeners, status 1 shown as Online, peak
    // 12, maximum 100, 2 unique and 128 kbit/s, with the last field appended to the title.
    server.serve("/7.html", "<html><body>3,1,12,100,2,128,Evening news</body></html>");
    open();
    choose(3, R.string.audio_context_menu_track_info);
    assertEquals("Live radio\n\nEvening news|||Online\nListeners: 3 (2 unique)\nPeak listeners: 12\n"
      + "Maximum listeners: 100\nBitrate: 128 kbit/s|The live stream", trackInfo());
  }

  @Test
  public void aStreamWithNoStatusPageShowsTheItemAloneAndIsNotAskedAgain() {
    final AtomicInteger asked = new AtomicInteger();
    // Counts how often the status page is requested; the body holds no comma fields.
    server.handle("/7.html", exchange -> {
      asked.incrementAndGet();
      byte[] page = "<html><body>Server is busy</body></html>".getBytes();
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    open();
    for (int i = 0; i < 2; i++) {
      choose(3, R.string.audio_context_menu_track_info);
      assertEquals("Live radio||||The live stream", trackInfo());
      ShadowDialog.getLatestDialog().dismiss();
    }
    // One request for two lookups: the screen remembers a failed lookup for the stream.
    assertEquals(1, asked.get());
  }

  @Test
  public void theTrackInfoDialogSurvivesARecreation() {
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    open();
    choose(0, R.string.audio_context_menu_track_info);
    recreate();
    // The restored dialog belongs to the new screen, not to the destroyed one.
    assertEquals(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
    assertEquals("Intro|Band|||A short tone bundled with the app", trackInfo());
  }

  @Test
  public void shareSendsTheTracksDescription() {
    open();
    choose(1, R.string.audio_context_menu_share);
    // The share is started from the application, with the title and the uri in its text.
    Intent sent = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Morning " + MORNING, sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsThePlaylistAgain() {
    open();
    server.serve("/459403.m3u", LIST + "#EXTINF:2,Night\nnight.wav\n");
    ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
    host.pump();
    // The expanded list now fills rows 1 to 3, so Night is row 3; the playlist holds Intro, three
    // tracks and Live radio.
    assertEquals("Night", text(row(3), R.id.row_title));
    assertEquals(5, host.audio.getPlaylist().size());
  }

  @Test
  public void aProgressDialogRestoredWithNothingToLookUpGivesTheErrorToast() {
    server.serve("/7.html", "<html><body>3,1,12,100,2,128,Evening news</body></html>");
    open();
    // pick without pump, so the lookup starts but its result is not yet handled.
    assertTrue(pick(3, R.string.audio_context_menu_track_info));
    //The status arrives, and the screen is recreated before its progress dialog is taken down.
    while (screen.pendingItem != null) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    // Dialog 3 comes back with nothing pending, so the screen closes it and shows the error toast.
    recreate();
    assertEquals("Unable to get the track's details", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(screen).getDialogById(3));
  }

  @Test
  public void setAsRingtoneAsksForBothPermissionsFirst() {
    // The media store the service inserts into, and mounted storage for the public folders.
    Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(AppOpsManager.class);
    //Settings.System.canWrite answers what the app op says.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
    open();
    // Picking the entry shows a confirmation, whose positive button starts the permission checks.
    choose(0, R.string.audio_context_menu_ringtone);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.pump();
    // Write-settings is denied, so the first thing started is the system settings screen for it.
    ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());

    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    // With the op now allowed, the returned result leads on to the storage permission request.
    shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The grant is delivered by hand; pump then runs the SetRingtoneService intent it starts,
    // which sets the default.
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    host.pump();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void aTrackIsDownloadedAndDeletedFromTheContextMenu() {
    open();
    // pick closes the menu when the entry is missing, so the download can be chosen next.
    assertFalse(pick(1, R.string.audio_context_menu_delete_download));
    choose(1, R.string.audio_context_menu_download);
    // The download runs in AudioCacheService during the pump inside choose.
    String file = host.cache.getFilePath(MORNING);
    assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getItem(MORNING).state);
    assertTrue(new File(file).exists());
    assertEquals("DOWNLOADED", text(row(1), R.id.row_status));

    choose(1, R.string.audio_context_menu_delete_download);
    assertFalse(new File(file).exists());
    assertFalse(host.cache.isCached(MORNING));
  }

  @Test
  public void theFirstOpenOnANewStartShowsWhatTheCacheFileHolds() throws Exception {
    open();
    choose(1, R.string.audio_context_menu_download);
    controller.pause().stop().destroy();
    //The file also holds a track left PLAYING by that run: the first open sets it right.
    AudioCacheMap saved = AudioCacheService.getCache("audio_cache.dat");
    saved.setStatus("http://localhost:8765/evening.wav", CacheItem.CacheState.PLAYING);
    saved.write(host.app, "audio_cache.dat");
    host.close();
    // A new AppHost builds new services and puts no map under the file name, so the rows come from
    // the file just written.
    host = new AppHost();
    open();
    assertEquals("DOWNLOADED", text(row(1), R.id.row_status));
    // Evening was saved PLAYING with nothing playing it, and the first open shows it as STOPPED.
    assertEquals("STOPPED", text(row(2), R.id.row_status));
  }

  @Test
  public void comingBackReconcilesTheCacheStateOfTheRows() throws Exception {
    AudioCacheMap saved = new AudioCacheMap(null);
    saved.setStatus(MORNING, CacheItem.CacheState.PLAYING);
    saved.write(host.app, "audio_cache.dat");
    open();
    // Here the open shows PLAYING as saved; the change to STOPPED comes on the way back from stop.
    assertEquals("PLAYING", text(row(1), R.id.row_status));
    // Stopped and restarted without being destroyed, as when the user comes back to the screen.
    controller.pause().stop().restart().start().resume();
    host.pump();
    assertEquals("STOPPED", text(row(1), R.id.row_status));
  }
}
