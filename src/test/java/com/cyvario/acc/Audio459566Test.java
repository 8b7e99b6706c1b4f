/*
 * Checks the Audio459566 screen along one path: media for its bundled asset is registered and its
 * playlist served, the screen is built and its started work run through AppHost, then its rows are
 * checked, row 0 is played and the track-info dialog is opened from the context menu. AppHost
 * holds the application and AudioService the test reads and runs the started intents on each pump.
 * The server and the data source registry are process-wide, so tearDown stops and resets them
 * after closing the host.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

//The screen Audio459566 as the app runs it: its services run by AppHost, its playlist served on localhost:8765.
@RunWith(RobolectricTestRunner.class)
public class Audio459566Test {
  private TestServer server;
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    // The server binds the fixed playlist port before the host exists, so no startup fetch can
    // miss it.
    server = new TestServer(TestServer.PLAYLIST_PORT);
    host = new AppHost();
  }

  @After
  public void tearDown() {
    host.close();
    server.stop();
    DataSource.reset();
  }

  private static String text(RecyclerView rows, int i) {
    return ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void opensWithItsPlaylistPlaysARowAndShowsTheTagsOfItsAsset() throws Exception {
    // Served before the activity is built, because the playlist is fetched while the screen
    // starts.
    server.serve("/459566.m3u", "#EXTM3U\n#EXTINF:1,Noon tone\nnoon.wav\n#EXTINF:1,Evening tone\nevening.wav\n");
    //An asset is read from a file descriptor: its data source is named by its offset in the package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    DataSource intro;
    try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio459566/intro.wav")) {
      intro = DataSource.toDataSource("asset@" + fd.getStartOffset());
    }
    ShadowMediaPlayer.addMediaInfo(intro, new ShadowMediaPlayer.MediaInfo(1000, 0));
    // Tags keyed by the asset's data source, the same key the player and the track-info lookup
    // use.
    ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro tone");
    ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");

    Audio459566 screen = Robolectric.buildActivity(Audio459566.class).setup().get();
    host.pump();
    assertEquals("Audio 459566", screen.getTitle().toString());
    // The manager's current playlist is the one this screen expands, not another screen's.
    assertEquals("Audio459566/playlist_887003_739462_459566", Audio459566_PlaylistManager.getCurrentPlaylist().id);
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    // The two served entries sit between the screen's own Intro and Live radio.
    String[] titles = {"Intro", "Noon tone", "Evening tone", "Live radio"};
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], text(rows, i));
    }

    rows.getChildAt(0).performClick();
    host.pump();
    assertEquals("Intro", host.audio.getCurrentItem().title);
    assertTrue(host.audio.isPlaying());

    rows.getChildAt(0).performLongClick();
    ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < entries.getCount(); i++) {
      if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
        // Clicks the track-info entry, passing its position with an id of 0.
        entries.performItemClick(null, i, 0);
      }
    }
    host.pump();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Intro tone", text(dialog, R.id.title_text));
    assertEquals("Band", text(dialog, R.id.artist_text));
    assertEquals("A short tone bundled with the app", text(dialog, R.id.description_text));
    // Once the dialog shows, no item is left waiting for its details.
    assertNull(screen.pendingItem);
  }
}
