/*
 * Runs Audio459538 in one test with AppHost running its services and a TestServer serving the stub
 * playlist. The asset's artist and the evening URI are registered with the shadow retriever and
 * player before the screen is built. The test checks the rows and the saved playlist file, plays
 * the evening tone, and reads Track info for the asset and for the live stream. Every test must
 * assign server and host, because tearDown closes both unconditionally.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

//The screen Audio459538 as the app runs it: its services run by AppHost, its playlist served on localhost:8765.
@RunWith(RobolectricTestRunner.class)
public class Audio459538Test {
  private TestServer server;
  private AppHost host;
  private Audio459538 screen;

  @After
  public void tearDown() {
    // Closes the host, stops the server and clears the descriptor transform.
    host.close();
    server.stop();
    DataSource.reset();
  }

  private View row(int position) {
    // A laid-out child, so the position must be on screen.
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
  }

  private static String text(View parent, int id) {
    TextView view = (TextView) parent.findViewById(id);
    // A hidden field reads as empty, so a missing artist shows as nothing after the bar.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  //Long-presses a row, picks "Track info" and returns the dialog's title and artist; the dialog is then removed.
  private String trackInfo(int position) {
    row(position).performLongClick();
    ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // Every entry carrying the track-info title is clicked.
    for (int i = 0; i < entries.getCount(); i++) {
      if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
        entries.performItemClick(null, i, 0);
      }
    }
    host.pump();
    View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    String shown = text(dialog, R.id.title_text) + "|" + text(dialog, R.id.artist_text);
    // Removed so the next call builds the dialog afresh for its row instead of showing the one
    // prepared earlier.
    screen.removeDialog(2);
    return shown;
  }

  @Test
  public void opensWithItsPlaylistPlaysARowAndShowsTrackInfo() throws Exception {
    server = new TestServer(TestServer.PLAYLIST_PORT);
    server.serve("/459538.m3u", Files.readAllBytes(new File("stubs/media/459538.m3u").toPath()));
    host = new AppHost();
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio459538/intro.wav")) {
      // Only metadata is registered for the asset; it is never played here, so it needs no media
      // info.
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    }
    String evening = "http://localhost:8765/evening.wav";
    // Registered with a 1000 ms duration so clicking row 1 can prepare and play it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(evening), new ShadowMediaPlayer.MediaInfo(1000, 0));
    screen = Robolectric.buildActivity(Audio459538.class).setup().get();
    host.pump();

    assertEquals("Audio 459538", screen.getTitle().toString());
    String[] rows = {"Intro", "Evening tone", "Night tone", "Live radio"};
    for (int i = 0; i < rows.length; i++) {
      assertEquals(rows[i], text(row(i), R.id.row_title));
    }
    // The screen saves its playlist to this private file.
    assertTrue(host.app.getFileStreamPath("Audio459538_playlist.json").exists());

    row(1).performClick();
    host.pump();
    // Row 1 resolves to the evening URI on the served host.
    assertEquals(evening, host.audio.getCurrentItem().uri);
    assertTrue(host.audio.isPlaying());

    assertEquals("Intro|Band", trackInfo(0));
    //The live stream has no status page here: the item alone.
    assertEquals("Live radio|", trackInfo(3));
  }
}
