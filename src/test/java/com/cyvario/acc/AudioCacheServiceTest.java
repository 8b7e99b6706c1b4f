/*
 * Runs AudioCacheService as the app does: a test binds it as a screen would, starts it with
 * intents, and then pumps. pump drains every started intent, runs the helper services the cache
 * service starts, each created once, on the test thread, and keeps any other intent in others.
 * Broadcasts sent through LocalBroadcastManager are collected in received, so tests check their
 * order as names. The registered cache maps are process-wide and are cleared before each test, and
 * every controller is destroyed after it.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

//AudioCacheService run as the app runs it: started by intents and bound; the services it starts run as started.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String EXTRA = "com.cyvario.acc.extra.";
  private static final String BROADCAST = "com.cyvario.acc.AudioCache.broadcast.";
  private static final String CACHE = "audio_cache.dat";
  /**
   * A screen's own older cache file, merged into the shared map by requestMerge.
   */
  private static final String LEGACY = "Audio459403_cache.dat";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled in arrival order by the receiver below; names() and last() read it.
   */
  private final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  };
  private final List<ServiceController<?>> controllers = new ArrayList<>();
  /**
   * One instance per helper class, as the system keeps one; their controllers join controllers so
   * tearDown destroys them.
   */
  private final Map<Class<?>, Service> helpers = new HashMap<>();
  //Intents the code started for other services: an autoplay's.
  private final List<Intent> others = new ArrayList<>();
  private TestServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    AudioCacheService.putCache(CACHE, null);
    AudioCacheService.putCache(LEGACY, null);
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    IntentFilter filter = new IntentFilter();
    // Every broadcast the service sends is registered, so the recorded order is complete.
    for (String b : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "LOADED", "ERROR", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED"}) {
      filter.addAction(BROADCAST + b);
    }
    // Added so broadcasts that carry the default category still match, since a filter has to list
    // every category an intent carries.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // Port 0 takes any free port; url() builds full links on it.
    server = new TestServer(0);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    for (ServiceController<?> c : controllers) {
      c.destroy();
    }
    server.stop();
  }

  private void create() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    controllers.add(controller);
    service = controller.get();
  }

  //What a screen does on connecting: reads the service from the binder and sets the shared cache file.
  private void bind() {
    if (controller == null) {
      create();
    }
    // The binder holds a reference to the service, read as a screen's connection would.
    LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
    service = (AudioCacheService) binder.reference.get();
    // Setting the shared cache file triggers the map's load; the pump runs it and received is
    // cleared, so tests see only the broadcasts of their own steps.
    service.setCurrentFile(CACHE);
    pump();
    received.clear();
  }

  //A screen's fallback intent.
  private void start(String action, String uri, PendingIntent autoplay) {
    Intent intent = new Intent("com.cyvario.acc.AudioCache.action." + action, null, app, AudioCacheService.class);
    intent.putExtra(EXTRA + "FROM_URI", uri);
    // The flag mirrors whether a PendingIntent was given, so a null autoplay means no autoplay at
    // all.
    intent.putExtra(EXTRA + "AUTOPLAY", autoplay != null);
    intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
    // Every start uses flags 0 and start id 1.
    controller.withIntent(intent).startCommand(0, 1);
  }

  private <T extends Service> T helper(Class<T> type) {
    if (!helpers.containsKey(type)) {
      ServiceController<T> c = Robolectric.buildService(type).create();
      controllers.add(c);
      helpers.put(type, c.get());
    }
    return type.cast(helpers.get(type));
  }

  //Runs the services the code started, in order, as the system would (one instance each), each intent handled on
  //this thread and the broadcasts delivered after it.
  private void pump() {
    shadowOf(Looper.getMainLooper()).idle();
    // The looper is idled after each intent, since handling one can post work or start further
    // services.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
      String name = i.getComponent().getClassName();
      // A FileDownloader intent with an action goes through onStartCommand; one without is handled
      // directly.
      if (name.equals(FileDownloader.class.getName()) && i.getAction() != null) {
        helper(FileDownloader.class).onStartCommand(i, 0, 1);
      } else if (name.equals(FileDownloader.class.getName())) {
        helper(FileDownloader.class).onHandleIntent(i);
      } else if (name.equals(AudioCacheLoader.class.getName())) {
        helper(AudioCacheLoader.class).onHandleIntent(i);
      } else if (name.equals(AudioCacheSaver.class.getName())) {
        helper(AudioCacheSaver.class).onHandleIntent(i);
      } else if (name.equals(AudioCacheUpdater.class.getName())) {
        helper(AudioCacheUpdater.class).onHandleIntent(i);
      } else {
        // Any other component, such as the AudioService named in an autoplay PendingIntent, is
        // recorded and not run.
        others.add(i);
      }
    }
  }

  //The broadcasts received, by name, with the state of a STATUS_CHANGE.
  private List<String> names() {
    List<String> names = new ArrayList<>();
    for (Intent i : received) {
      String status = i.getStringExtra(EXTRA + "STATUS");
      // For example, a STATUS_CHANGE with status QUEUED becomes STATUS_CHANGE QUEUED, and a
      // DOWNLOADED without status just DOWNLOADED.
      names.add(i.getAction().substring(BROADCAST.length()) + (status == null ? "" : " " + status));
    }
    return names;
  }

  private Intent last(String name) {
    Intent found = null;
    for (Intent i : received) {
      // The last matching broadcast wins; the assert fails with the name if none came.
      found = i.getAction().equals(BROADCAST + name) ? i : found;
    }
    assertNotNull(name, found);
    return found;
  }

  @Test
  public void downloadIntentCachesTheFile() throws IOException {
    server.serve("/a.mp3", "audio a");
    String uri = server.url("/a.mp3");
    bind();

    start("DOWNLOAD", uri, null);
    pump();

    CacheItem item = service.getItem(uri);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.cached);
    // The item's file name resolves to the same path the service reports for the URI.
    assertEquals(service.getFilePath(uri), service.getCachePath(item.fileName));
    assertEquals("audio a", new String(Files.readAllBytes(new File(service.getFilePath(uri)).toPath()), StandardCharsets.UTF_8));
    // DOWNLOADING appears as a status twice around its own broadcast, and SAVED comes after
    // DOWNLOADED, once the map is written.
    assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
        "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), names());
    // The service leaves the foreground once the job ends.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void autoplayFiresWhenDownloadedAndWhenAlreadyCached() {
    server.serve("/b.mp3", "audio b");
    String uri = server.url("/b.mp3");
    Intent play = new Intent("com.cyvario.acc.audio.action.PLAY", null, app, AudioService.class);
    PendingIntent autoplay = PendingIntent.getService(app, 1, play, 0);
    bind();

    start("DOWNLOAD", uri, autoplay);
    pump();
    // The first download fires the autoplay once, after the file is stored.
    assertEquals(1, others.size());

    received.clear();
    // The file is now cached, so the second request goes straight to READY and ALREADY_IN_CACHE,
    // downloads nothing and fires the autoplay again.
    start("DOWNLOAD", uri, autoplay);
    pump();
    assertEquals(2, others.size());
    assertEquals(play.getAction(), others.get(1).getAction());
    assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), names());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void missingFileAndRefusedConnectionEndInError() throws IOException {
    // Stopped before use, so its port refuses connections.
    TestServer closed = new TestServer(0);
    closed.stop();
    bind();

    // A 404 from the live server and a refused connection must both end in ERROR with the URI and
    // a message.
    for (String uri : new String[] {server.url("/missing.mp3"), closed.url("/c.mp3")}) {
      start("DOWNLOAD", uri, null);
      pump();

      assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
      assertFalse(service.isCached(uri));
      assertEquals(uri, last("ERROR").getStringExtra(EXTRA + "FILE"));
      assertNotNull(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
      assertTrue(shadowOf(service).isForegroundStopped());
    }
  }

  @Test
  public void cancelEndsTheRunningAndTheQueuedJob() throws Exception {
    final CountDownLatch sent = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    // Sends one byte of two, signals, then blocks until release, holding the first download
    // mid-transfer.
    server.handle("/slow.mp3", exchange -> {
      exchange.sendResponseHeaders(200, 2);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write('a');
        out.flush();
        sent.countDown();
        release.await();
        out.write('b');
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    });
    String running = server.url("/slow.mp3");
    String queued = server.url("/queued.mp3");
    bind();
    // Both jobs queue FileDownloader intents; they are taken by hand so pump cannot run them on
    // this thread.
    service.queueDownload(running);
    service.queueDownload(queued);
    final FileDownloader downloader = helper(FileDownloader.class);
    final Intent first = shadowOf(app).getNextStartedService();
    Intent second = shadowOf(app).getNextStartedService();

    // The downloader's worker runs the first job while the cancels reach the service on the main thread.
    Thread worker = new Thread(() -> downloader.onHandleIntent(first));
    worker.start();
    // Waits until the first byte is flushed, so the cancel reaches a download that has started.
    sent.await();
    service.cancelDownload(running);
    service.cancelDownload(queued);
    pump();
    // Lets the worker finish writing; the running job must still end cancelled, leaving no file or
    // .part behind.
    release.countDown();
    worker.join();
    // The queued job is handled only after its cancel, so it must not download at all.
    downloader.onHandleIntent(second);
    pump();

    for (String uri : new String[] {running, queued}) {
      assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
      assertFalse(new File(service.getFilePath(uri)).exists());
      assertFalse(new File(service.getFilePath(uri) + ".part").exists());
    }
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFileAndTheFlag() {
    server.serve("/d.mp3", "audio d");
    String uri = server.url("/d.mp3");
    bind();
    start("DOWNLOAD", uri, null);
    pump();
    String path = service.getFilePath(uri);

    start("DELETE", uri, null);
    pump();

    assertFalse(new File(path).exists());
    assertFalse(service.isCached(uri));
    // After deletion the item returns to READY with the cached flag cleared, and DELETED names the
    // URI.
    assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    assertEquals(uri, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
  }

  @Test
  public void savedMapLoadsBackInANewService() {
    server.serve("/e.mp3", "audio e");
    String uri = server.url("/e.mp3");
    String other = server.url("/f.mp3");
    // Downloaded before any screen bound: the entry is kept when the cache file is set.
    create();
    start("DOWNLOAD", uri, null);
    pump();
    bind();
    // Progress and a PAUSED status for a never-downloaded URI check that both kinds of entry
    // survive the reload.
    service.setProgress(uri, 1234);
    service.setItemStatus(other, CacheItem.CacheState.PAUSED);
    // Removed so tearDown does not destroy it twice; the destroy and the pump let the map reach
    // the file.
    controllers.remove(controller);
    controller.destroy();
    pump();

    // A new process: nothing registered, the map read from the file.
    AudioCacheService.putCache(CACHE, null);
    controller = null;
    bind();

    CacheItem item = service.getItem(uri);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.cached);
    assertEquals(1234, item.progress);
    assertTrue(new File(service.getCachePath(item.fileName)).exists());
    assertEquals(CacheItem.CacheState.PAUSED, service.getItem(other).state);
  }

  @Test
  public void requestMergeFoldsAScreensOldCacheFileInOnce() throws IOException {
    String uri = server.url("/g.mp3");
    AudioCacheMap legacy = new AudioCacheMap(null);
    legacy.setStatus(uri, CacheItem.CacheState.PAUSED);
    legacy.setProgress(uri, 77);
    // The legacy map is written under the screen's old name, as an older screen would have left
    // it.
    legacy.write(app, LEGACY);
    bind();

    service.requestMerge(LEGACY);
    pump();

    assertEquals(CacheItem.CacheState.PAUSED, service.getItem(uri).state);
    assertEquals(77, service.getItem(uri).progress);
    // The merge broadcasts only LOADED, deletes the old file and tracks the URI in the shared map.
    assertEquals(Arrays.asList("LOADED"), names());
    assertFalse(app.getFileStreamPath(LEGACY).exists());
    assertTrue(AudioCacheService.getCache(CACHE).isTracked(uri));
    // A second request for the same file starts no service.
    service.requestMerge(LEGACY);
    assertNull(shadowOf(app).getNextStartedService());
  }
}
