/*
 * Runs one set of tests against each of six playlist manager services, each found by class name
 * from its screen number and reached through reflection. Every test builds a request intent, runs
 * the manager's onHandleIntent on the test thread and idles the main looper, so the manager's
 * local broadcasts land in received. A manager keeps its playlist in a static that the test sets
 * and reads through accessors found by name, which is why setUp clears it before each run.
 * Playlists are saved to and loaded from the app's private files under a per-screen file name.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

//The shared cases, run over each of the six playlist managers.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Extras share one prefix across managers, while actions and broadcasts use the per-screen
   * prefix.
   */
  private static final String EXTRA = "com.cyvario.acc.PlaylistManager.extra.";

  /**
   * Each run is labelled with its screen number.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> managers() {
    List<Object[]> all = new ArrayList<>();
    for (String screen : new String[] {"459403", "459513", "459518", "459538", "459559", "459566"}) {
      all.add(new Object[] {screen});
    }
    return all;
  }

  private final String screen;
  private final String prefix;
  private final Class<?> manager;
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  };
  private TestServer server;

  public PlaylistManagerTest(String screen) throws ClassNotFoundException {
    this.screen = screen;
    this.prefix = "com.cyvario.acc.Audio" + screen + ".PlaylistManager.";
    // Class.forName throws at construction if a screen has no manager class.
    this.manager = Class.forName("com.cyvario.acc.Audio" + screen + "_PlaylistManager");
  }

  @Before
  public void setUp() throws Exception {
    // The static playlist would otherwise carry over from an earlier test.
    setShared(null);
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + b);
    }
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

  /**
   * Managers name their accessors differently, so this takes the first declared method whose name
   * is any of those given, matching by name alone; if none is found, the test fails.
   */
  private Method staticMethod(String... names) {
    for (Method m : manager.getDeclaredMethods()) {
      if (Arrays.asList(names).contains(m.getName())) {
        // Lets private accessors be called.
        m.setAccessible(true);
        return m;
      }
    }
    throw new AssertionError("no " + Arrays.toString(names));
  }

  private void setShared(Playlist p) throws Exception {
    staticMethod("setSharedPlaylist", "setCurrentPlaylist").invoke(null, p);
  }

  private Playlist shared() throws Exception {
    return (Playlist) staticMethod("getSharedPlaylist", "getCurrentPlaylist").invoke(null);
  }

  private Intent request(String action) {
    // An explicit intent to the manager class, with the action under the screen's prefix.
    return new Intent(prefix + "action." + action, null, app, manager);
  }

  //Runs one request the way the service's worker thread does, then delivers the broadcasts.
  private Service handle(Intent intent) throws Exception {
    // Only onCreate runs here; the request is handled only by the onHandleIntent call below.
    Service service = (Service) Robolectric.buildService(manager.asSubclass(Service.class), intent).create().get();
    Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(service, intent);
    // Broadcasts are posted to the main looper, so they reach received only after this idle.
    shadowOf(Looper.getMainLooper()).idle();
    return service;
  }

  private String fileName() {
    return "Audio" + screen + "_playlist.json";
  }

  private Playlist savedPlaylist() throws Exception {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio" + screen + "/playlist_1", "Saved");
    expander.items.add(new AudioItem("a.wav", "A", "first", AudioItem.Type.ASSET));
    expander.items.add(new AudioItem("http://localhost/b.wav", "B", "second", AudioItem.Type.REMOTE));
    Playlist p = expander.build();
    // Written under the file name that load and save use, so load finds it.
    new Playlist.PlaylistLoader(p).write(app, fileName());
    return p;
  }

  private Intent load(long maxAge) {
    Intent intent = request("LOAD");
    intent.putExtra(EXTRA + "FILENAME", fileName());
    // Tests pass 86400000 ms, one day; the stale test dates its file two days back.
    intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    return intent;
  }

  private Intent expand(boolean save) {
    Intent intent = request("EXPAND");
    // getIdentifier finds each per-screen string array by name and gives 0 if there is none.
    intent.putExtra(EXTRA + "FILES_RES_ID", res("files"));
    intent.putExtra(EXTRA + "TITLES_RES_ID", res("titles"));
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("descriptions"));
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("types"));
    intent.putExtra(EXTRA + "FILENAME", fileName());
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    return intent;
  }

  private int res(String kind) {
    return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
  }

  private Intent only(String broadcast) {
    // Exactly one broadcast, with the given action, is expected; it is returned so its extras can
    // be read.
    assertEquals(1, received.size());
    assertEquals(prefix + "broadcast." + broadcast, received.get(0).getAction());
    return received.get(0);
  }

  @Test
  public void loadOfASavedPlaylistBroadcastsItsId() throws Exception {
    Playlist saved = savedPlaylist();
    handle(load(86400000L));
    assertEquals(saved.id, only("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    // Loading also sets the shared playlist, with the tracks in saved order.
    assertEquals(2, shared().size());
    assertEquals("http://localhost/b.wav", shared().getUri(1));
  }

  @Test
  public void loadOfAMissingFileIsNotFound() throws Exception {
    handle(load(86400000L));
    assertEquals("NOT_FOUND", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void loadOfAFileThatIsNoPlaylistIsAnError() throws Exception {
    Files.write(app.getFileStreamPath(fileName()).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
    handle(load(86400000L));
    // Text that cannot be read as a playlist gives ERROR_LOADING rather than NOT_FOUND.
    assertEquals("ERROR_LOADING", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void loadOfAnOldFileIsStale() throws Exception {
    savedPlaylist();
    File file = app.getFileStreamPath(fileName());
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // The saved JSON's timestamp is set two days back, past the one-day max age, so the load
    // reports STALE.
    json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
    Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    handle(load(86400000L));
    assertEquals("STALE", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandFetchesTheRemoteListSavesItAndLoadReadsItBack() throws Exception {
    server = new TestServer(TestServer.PLAYLIST_PORT);
    // The list has one entry with an EXTINF title and a relative path, and one absolute entry
    // without a title.
    server.serve("/" + screen + ".m3u", "#EXTM3U\n#EXTINF:12,First song\none.wav\nhttp://localhost:8765/two.wav\n");
    Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
    template.id = "Audio" + screen + "/playlist_1";
    // This className is checked again after the saved file is reloaded.
    template.className = "com.cyvario.acc.Audio" + screen;
    setShared(template.build());
    AudioService player = Robolectric.buildService(AudioService.class).create().get();
    player.setPlaylist(shared());
    // expand(true) saves after expanding, which gives the second broadcast.
    handle(expand(true));
    // The player holding this playlist takes the expanded one.
    assertEquals(4, player.getPlaylist().size());
    player.onDestroy();
    assertEquals(2, received.size());
    // The expanded broadcast comes before the saved one.
    assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
    assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
    Playlist expanded = shared();
    assertEquals(4, expanded.size());
    // The four tracks are an asset under the screen's folder, the titled entry with its relative
    // path made absolute, the untitled entry titled by its file name, and a stream.
    assertEquals("Audio" + screen + "/intro.wav", expanded.folder + "/" + expanded.getUri(0));
    assertEquals("First song", expanded.getItem(1).title);
    assertEquals("http://localhost:8765/one.wav", expanded.getUri(1));
    assertEquals("two.wav", expanded.getItem(2).title);
    assertEquals(AudioItem.Type.STREAM, expanded.getItem(3).type);

    setShared(null);
    received.clear();
    // Reloading the saved file into an empty shared playlist keeps all four tracks and the
    // className.
    handle(load(86400000L));
    only("PLAYLIST_LOADED");
    assertEquals(4, shared().size());
    assertEquals("com.cyvario.acc.Audio" + screen, shared().className);
  }

  @Test
  public void expandWithTheListUnreachableIsAnError() throws Exception {
    Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
    template.id = "Audio" + screen + "/playlist_1";
    setShared(template.build());
    // No server is running, so fetching the list fails.
    handle(expand(false));
    assertEquals("ERROR_EXPANDING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void saveWithNoPlaylistOrNoFileNameIsAnError() throws Exception {
    Intent save = request("SAVE");
    save.putExtra(EXTRA + "FILENAME", fileName());
    // First case: a file name but no shared playlist.
    handle(save);
    assertEquals("ERROR_SAVING", only("ERROR").getStringExtra(EXTRA + "STATUS"));

    received.clear();
    setShared(new PlaylistBuilder().build());
    // Second case: an empty playlist but no file name, and no file is written.
    handle(request("SAVE"));
    assertEquals("ERROR_SAVING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
    assertFalse(app.getFileStreamPath(fileName()).exists());
  }

  @Test
  public void cancelEndsTheNextExpandOnceAsCancelled() throws Exception {
    Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
    template.id = "Audio" + screen + "/playlist_1";
    setShared(template.build());
    Service service = Robolectric.buildService(manager.asSubclass(Service.class)).create().get();
    // CANCEL arrives through onStartCommand, as a start request does, and the expand then runs on
    // the same instance, so the cancel it received applies to that expand.
    service.onStartCommand(request("CANCEL"), 0, 1);
    Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(service, expand(false));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("CANCELLED_EXPANDING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
    Method status = staticMethod("readStatus", "getStatus");
    assertNotNull(status);
    // The cancelled status is kept where readStatus or getStatus can read it back from the
    // context.
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.invoke(null, app));
  }
}
