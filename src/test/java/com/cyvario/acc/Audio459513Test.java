/*
 * Runs Audio459513 end to end in one test. A TestServer serves the stub playlist, AppHost runs the
 * app's services, and the shadow media classes learn about the bundled asset before the screen is
 * built. The test checks the title, the manager's playlist and the row titles, plays the first
 * row, then opens Track info from that row's context menu and reads the dialog's fields.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;

//The screen Audio459513 as the app runs it: its services run by AppHost, its playlist served on localhost:8765.
@RunWith(RobolectricTestRunner.class)
public class Audio459513Test {

  /**
   * The cast fails if the id names a view that is not a TextView.
   */
  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  @Test
  public void opensWithItsPlaylistPlaysARowAndShowsItsTags() throws Exception {
    TestServer server = new TestServer(TestServer.PLAYLIST_PORT);
    // Served before the screen is built and pumped, so the playlist is in place whenever the
    // screen asks for it.
    server.serve("/459513.m3u", Files.readAllBytes(Paths.get("stubs/media/459513.m3u")));
    AppHost host = new AppHost();
    try {
      //An asset is read from a file descriptor: its data source is named by its offset in the package.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      DataSource asset;
      try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio459513/intro.wav")) {
        // This is the key the transform yields for the asset's descriptor, so what is registered
        // under it reaches the player and the retriever when they open the asset.
        asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
      }
      // A 60000 ms duration and no preparation delay, so the player can prepare and start the
      // asset at once.
      ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(60000, 0));
      ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
      Audio459513 screen = Robolectric.buildActivity(Audio459513.class).setup().get();
      host.pump();
      assertEquals("Audio 459513", screen.getTitle().toString());
      assertEquals("Audio459513/playlist_887003_739462_459513", Audio459513_PlaylistManager.getCurrentPlaylist().id);
      RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
      String[] titles = {"Intro", "Noon tone", "Night tone", "Live radio"};
      for (int i = 0; i < titles.length; i++) {
        // Only laid-out children are read, so all four rows must fit on screen.
        assertEquals(titles[i], text(rows.getChildAt(i), R.id.row_title));
      }

      rows.getChildAt(0).performClick();
      host.pump();
      assertEquals("Intro", host.audio.getCurrentItem().title);
      assertTrue(host.audio.isPlaying());

      //The context menu's track-info entry: the tags come through Audio459513TrackInfoCallback.
      rows.getChildAt(0).performLongClick();
      ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      for (int i = 0; i < entries.getCount(); i++) {
        // Every entry with the track-info title is clicked; the loop does not stop at the first
        // match.
        if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
          entries.performItemClick(null, i, 0);
        }
      }
      host.pump();
      View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
      // The three fields are joined so that a single failure shows all of them.
      assertEquals("Intro|Band|A short tone bundled with the app",
        text(dialog, R.id.title_text) + "|" + text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.description_text));
    } finally {
      host.close();
      server.stop();
      // Clears the descriptor transform set above so it does not carry into later tests.
      DataSource.reset();
    }
  }
}
