/*
 * Drives AudioService under Robolectric by sending it start commands and calling its public
 * methods directly, then checks the local broadcasts it sends, its playback state and its
 * foreground notification. setUp gives ShadowMediaPlayer a 1000 ms media info for each track
 * source, so preparing them succeeds. It also registers a receiver that records each broadcast as
 * a short string in events. The helpers build a three-track playlist, send a start command and
 * clear events, so each test sees only what its own steps cause. Nothing posted to the main looper
 * runs until idle advances it, and both broadcast delivery and playback time are stepped that way.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefixes joined with short names to form the service's action, extra and broadcast strings.
   */
  private static final String ACTION = "com.cyvario.acc.audio.action.";
  private static final String EXTRA = "com.cyvario.acc.extra.";
  private static final String BROADCAST = "com.cyvario.acc.broadcast.";
  /**
   * An asset (read under Audio459403 in the assets, as setUp opens it), a remote file and a
   * stream, in the same order as the types playlist() gives them.
   */
  private static final String[] URIS = {"intro.wav", "http://localhost/one.mp3", "http://localhost/live"};

  private final Application app = RuntimeEnvironment.getApplication();
  //Each broadcast as "NAME" or "NAME:its extra".
  private final List<String> events = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Extras are appended in the fixed order of the array, so a change to Playing is recorded as
      // "STATE_CHANGED:Playing", and a broadcast with none of them is recorded as its bare name.
      String name = intent.getAction().substring(BROADCAST.length());
      for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
        if (intent.hasExtra(EXTRA + extra)) {
          name += ":" + intent.getExtras().get(EXTRA + extra);
        }
      }
      events.add(name);
    }
  };
  private AudioService service;

  @Before
  public void setUp() throws IOException {
    //An asset is played from a file descriptor: the data source is named by its offset in the package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // The asset's start offset is known only after opening it, so its media info is keyed by the
    // same "asset@offset" string the transform gives; try-with-resources closes the descriptor.
    try (AssetFileDescriptor fd = app.getAssets().openFd("Audio459403/intro.wav")) {
      // MediaInfo(1000, 0) is a 1000 ms track with no preparation delay, so a track reaches its
      // end after idle(1000).
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[1]), new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[2]), new ShadowMediaPlayer.MediaInfo(1000, 0));
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(BROADCAST + b);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    service = Robolectric.buildService(AudioService.class).create().get();
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    DataSource.reset();
  }

  private static Playlist playlist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio459403/playlist_1", "Tracks");
    expander.className = "android.app.Activity";
    expander.items.add(new AudioItem(URIS[0], "Intro", "", AudioItem.Type.ASSET));
    expander.items.add(new AudioItem(URIS[1], "One", "", AudioItem.Type.REMOTE));
    expander.items.add(new AudioItem(URIS[2], "Live", "", AudioItem.Type.STREAM));
    return expander.build();
  }

  private void idle(int millis) {
    // Moving the main looper's clock runs posted broadcasts and lets the shadow player's playback,
    // completion and scheduled errors happen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private void start(String action, int index) {
    Intent intent = new Intent(ACTION + action);
    if (index >= 0) {
      intent.putExtra(EXTRA + "TRACK_INDEX", index);
    }
    service.onStartCommand(intent, 0, 1);
    // idle(0) runs what is due now without moving the clock, so the command's broadcasts are in
    // events before the test asserts.
    idle(0);
  }

  private Playlist playing(int index, Playlist.RepeatMode repeat) {
    Playlist list = playlist();
    // The repeat mode is set before the service gets the list, and events are cleared after the
    // play, so tests see only what follows.
    list.repeatMode = repeat;
    service.setPlaylist(list);
    start("PLAY", index);
    events.clear();
    return list;
  }

  @Test
  public void playingATrackAnnouncesItAndShowsTheNotification() {
    service.setPlaylist(playlist());
    start("PLAY", 0);
    // The track and its title are announced before preparing, and the position is reported once
    // playing starts.
    assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Intro", "STATE_CHANGED:Preparing",
      "STATE_CHANGED:Playing", "POSITION_CHANGED:0"), events);
    assertTrue(service.isPlaying());
    assertEquals(1000, service.getDuration());
    assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);

    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertNotNull(notification);
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("android.app.Activity", open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));

    service.seekTo(400);
    idle(0);
    assertEquals("POSITION_CHANGED:400", events.get(events.size() - 1));
  }

  @Test
  public void playOnThePausedTrackResumesItUnlessResumingIsCleared() {
    playing(1, Playlist.RepeatMode.OFF);
    idle(300);
    start("PAUSE", -1);
    assertTrue(service.isPaused());
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    start("PLAY", 1);
    // Playing the paused track again gives just two state changes, with no Preparing, and keeps
    // the 300 ms position.
    assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), events);
    assertEquals(300, service.getPosition());

    start("PAUSE", -1);
    // With resuming off, the same PLAY prepares the track anew from position 0.
    service.setResuming(false);
    start("PLAY", 1);
    assertTrue(events.contains("STATE_CHANGED:Preparing"));
    assertEquals(0, service.getPosition());
  }

  @Test
  public void nextAndPreviousFollowRepeatAndPlayOrder() {
    Playlist list = playing(2, Playlist.RepeatMode.OFF);
    // At the last track with repeat off, NEXT stays on index 2 and broadcasts nothing.
    start("NEXT", -1);
    assertEquals(2, list.getCurrentIndex());
    assertTrue(events.isEmpty());
    start("PLAY", 0);
    start("PREVIOUS", -1);
    assertEquals(0, list.getCurrentIndex());
    start("NEXT", -1);
    assertSame(list.getItem(1), service.getCurrentItem());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // A manual NEXT still moves on under ONE_TRACK, here from 1 to 2.
    start("NEXT", -1);
    assertEquals(2, list.getCurrentIndex());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // ALL_TRACKS wraps both ways: NEXT from 2 goes to 0, and PREVIOUS from 0 goes back to 2.
    start("NEXT", -1);
    assertEquals(0, list.getCurrentIndex());
    start("PREVIOUS", -1);
    assertEquals(2, list.getCurrentIndex());

    list.playOrder = Playlist.PlayOrder.SHUFFLE;
    list.shuffle();
    // The copy is taken after shuffling, so calling next on it predicts the index the service
    // should pick without moving the real list.
    Playlist expected = new Playlist(list);
    start("NEXT", -1);
    assertEquals(expected.next(Playlist.AdvanceReason.MANUAL), list.getCurrentIndex());
    assertTrue(service.isPlaying());
  }

  @Test
  public void theEndOfATrackAdvancesAndTheLastOneStopsWithRepeatOff() {
    Playlist list = playing(0, Playlist.RepeatMode.ONE_TRACK);
    // When the 1000 ms track ends, ONE_TRACK replays index 0 and so prepares it again.
    idle(1000);
    assertEquals(0, list.getCurrentIndex());
    assertTrue(events.contains("STATE_CHANGED:Preparing"));

    list = playing(2, Playlist.RepeatMode.ALL_TRACKS);
    idle(1000);
    assertEquals(0, list.getCurrentIndex());

    list = playing(2, Playlist.RepeatMode.OFF);
    idle(1000);
    // With repeat off, the end of the last track gives only Stopped and removes the foreground
    // notification.
    assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
    assertTrue(service.isStopped());
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void aFailingSourceIsRetriedThenGivesError() {
    // setDataSource on the remote track throws, so all retries are used up before playing returns.
    ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("gone"));
    playing(1, Playlist.RepeatMode.OFF);
    assertEquals(AudioService.MAX_RETRIES, service.retryCount);
    assertTrue(service.isStopped());

    ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(1000, 0);
    // The stream now plays but fails 500 ms in; this replaces its media info from setUp.
    breaking.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[2]), breaking);
    service.retryCount = 0;
    playing(2, Playlist.RepeatMode.OFF);
    // Each 500 ms brings the scheduled error again; the first MAX_RETRIES of them are retried and
    // playback goes on.
    for (int i = 0; i < AudioService.MAX_RETRIES; i++) {
      idle(500);
      assertTrue(service.isPlaying());
    }
    idle(500);
    // One error past the limit stops playback and then reports an error naming the track's title.
    assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 2));
    assertEquals("ERROR:Unable to play Live", events.get(events.size() - 1));
  }

  @Test
  public void aPlayOfAnotherPlaylistLoadsItThroughItsManager() throws Exception {
    String file = "Audio459403_playlist.json";
    new Playlist.PlaylistLoader(playlist()).write(app, file);
    Intent play = new Intent(ACTION + "PLAY");
    play.putExtra(EXTRA + "TRACK_INDEX", 1);
    play.putExtra(EXTRA + "PLAYLIST_ID", "Audio459403/playlist_1");
    play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio459403_PlaylistManager.getPrefix());
    play.putExtra(EXTRA + "TITLE", "One");
    play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
      PendingIntent.getService(app, 1, Audio459403_PlaylistManager.createLoadIntent(app, file), 0));
    service.onStartCommand(play, 0, 1);
    // A playlist id the service does not hold is not played straight away; the service sets no
    // playlist and starts the load instead.
    assertNull(service.getPlaylist());

    // The service started the manager through the pending intent; that request runs here on the
    // test thread, and idle lets the service take the loaded playlist.
    Intent load = shadowOf(app).getNextStartedService();
    Audio459403_PlaylistManager manager = Robolectric.buildService(Audio459403_PlaylistManager.class, load).create().get();
    manager.onHandleIntent(load);
    idle(0);
    assertEquals("Audio459403/playlist_1", service.getPlaylist().id);
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertTrue(service.isPlaying());
  }

  @Test
  public void theManagersHooksSwapInAFreshPlaylistWithTracksOnly() {
    playing(1, Playlist.RepeatMode.OFF);
    Playlist.PlaylistExpander fresh = new Playlist.PlaylistExpander("Audio459403/playlist_1", "Fresh");
    fresh.items.add(new AudioItem(URIS[1], "One", "", AudioItem.Type.REMOTE));
    Playlist loaded = fresh.build();
    // The static hooks reach the service instance: a loaded playlist with the same id replaces the
    // current one, and its single track becomes index 0.
    AudioService.onPlaylistLoaded(loaded);
    idle(0);
    assertSame(loaded, service.getPlaylist());
    assertEquals(0, loaded.getCurrentIndex());

    // A playlist with no tracks is not swapped in, so the loaded one stays.
    AudioService.onPlaylistExpanded(new Playlist.PlaylistExpander("Audio459403/playlist_1", "Template").build());
    idle(0);
    assertSame(loaded, service.getPlaylist());
  }

  @Test
  public void aTrackTheDownloadCacheHoldsIsPlayedFromItsFile() {
    String uri = "http://localhost/cached.mp3";
    AudioCacheMap cache = new AudioCacheMap(null);
    cache.setFileName(uri, "cached.mp3");
    cache.setCached(uri, true);
    AudioCacheService.putCache("audio_cache.dat", cache);
    // Only the cached file's path gets media info, not the URI, so the track can play only from
    // its file.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    Playlist.PlaylistExpander list = new Playlist.PlaylistExpander("Audio459403/playlist_1", "Cached");
    list.className = "android.app.Activity";
    list.items.add(new AudioItem(uri, "Cached", "", AudioItem.Type.REMOTE));
    service.setPlaylist(list.build());
    start("PLAY", 0);
    // The static cache is cleared at once so it does not reach other tests; playback that has
    // already started goes on.
    AudioCacheService.putCache("audio_cache.dat", null);
    assertTrue(service.isPlaying());
  }
}
