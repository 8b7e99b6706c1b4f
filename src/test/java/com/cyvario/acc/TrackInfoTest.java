/*
 * Tests the stream-status task and both tag readers through their callbacks, which append every
 * result or error to one shared list. AsyncTask background work runs directly inside execute,
 * while results stay queued until the main looper is idled. Each test therefore checks that
 * nothing has arrived, idles the looper, then expects exactly one delivery. Tag values come from
 * ShadowMediaMetadataRetriever entries keyed by data source. The status page comes from a per-test
 * server on a free port.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

//The stream-status task and the two tag readers, run as a screen runs them.
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Holds delivered objects in arrival order; the list is cleared between the steps of a
   * multi-step test.
   */
  private final List<Object> delivered = new ArrayList<>();
  private final DownloadCallbacks.Listener streamListener = new DownloadCallbacks.Listener() {
    @Override
    public void onDownloaded(DownloadResult result) {
      delivered.add(result);
    }

    @Override
    public void onDownloadError(String uri, int code) {
      delivered.add(uri + " " + code);
    }
  };
  private final InfoCallback tagCallback = new InfoCallback() {
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
      delivered.add(trackInfo);
    }
  };
  private TestServer server;

  @Before
  public void setUp() throws Exception {
    //doInBackground runs at execute(); the result waits for the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Port 0 keeps these tests off 8765, the port StartApp's media server binds.
    server = new TestServer(0);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private Object deliveredOnMainThread() {
    // An empty list before idling shows that the callback runs on the main thread, not during
    // execute.
    assertTrue(delivered.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, delivered.size());
    return delivered.get(0);
  }

  @Test
  public void streamStatusIsReadFromTheServersStatusPage() {
    // The test expects six leading numbers read in order, then the rest as the title, commas
    // included: 12 current, 1 status, 40 peak, 100 max, 9 unique, 128 bitrate, "Artist - Song,
    // live".
    server.serve("/7.html", "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
    // Only /7.html is served, so the result must come from the status page on the stream URI's
    // host rather than from the stream path.
    new DownloadCallbacks(streamListener).execute(server.url("/;stream.mp3"));
    DownloadResult result = (DownloadResult) deliveredOnMainThread();
    assertEquals(12, result.currentListeners);
    assertEquals(1, result.status);
    assertEquals(40, result.peakListeners);
    assertEquals(100, result.maxListeners);
    assertEquals(9, result.uniqueListeners);
    assertEquals(128, result.bitrate);
    assertEquals("Artist - Song, live", result.getStreamTitle());
  }

  @Test
  public void streamFailuresGiveTheUriAndTheirCode() throws Exception {
    // This test's server has nothing at /7.html, and that case is expected to give -2.
    String uri = server.url("/live");
    new DownloadCallbacks(streamListener).execute(uri);
    assertEquals(uri + " -2", deliveredOnMainThread());

    delivered.clear();
    // A status page with no number list is expected to give -3.
    server.serve("/7.html", "<html><body>Server is busy</body></html>");
    new DownloadCallbacks(streamListener).execute(uri);
    assertEquals(uri + " -3", deliveredOnMainThread());

    delivered.clear();
    // With the server stopped the connection fails, which is expected to give -1.
    server.stop();
    new DownloadCallbacks(streamListener).execute(uri);
    assertEquals(uri + " -1", deliveredOnMainThread());
  }

  @Test
  public void tagsAreReadFromAnAssetAndFromARemoteFile() throws Exception {
    AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio459403/intro.wav");
    // The shadow matches metadata to this descriptor, offset and length, so the task has to read
    // the same asset range.
    DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    new AssetTrackInfoTask(tagCallback).execute(file);
    TrackInfo info = (TrackInfo) deliveredOnMainThread();
    assertEquals("Intro", info.title);
    assertEquals("1999", info.year);
    // Only title and year were registered, so artist stays null.
    assertNull(info.artist);

    delivered.clear();
    String uri = server.url("/track.mp3");
    // Tags are keyed by the URI string; nothing is served at /track.mp3, so the values can only
    // come from the shadow.
    ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
    new RemoteTrackInfoTask(tagCallback).execute(uri);
    info = (TrackInfo) deliveredOnMainThread();
    assertEquals("Band", info.artist);
    assertEquals("Record", info.album);
  }

  @Test
  public void aSourceWithNoTagsGivesNull() {
    new RemoteTrackInfoTask(tagCallback).execute(server.url("/untagged.mp3"));
    // With no metadata registered for the URI, the callback receives null rather than an empty
    // TrackInfo.
    assertNull(deliveredOnMainThread());
  }

  @Test
  public void aCancelledTaskDeliversNothing() {
    String uri = server.url("/track.mp3");
    ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
    // With the direct executor, the background work has already finished when cancel runs, so this
    // checks that only the posted result is dropped.
    new RemoteTrackInfoTask(tagCallback).execute(uri).cancel(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(delivered.isEmpty());
  }
}
