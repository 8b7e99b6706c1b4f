/*
 * Uses one minimal screen built on AndromoActivity whose callbacks record what they are given.
 * This lets the tests check when the base hands over the toolbar colours, and how the list adapter
 * routes taps and long presses back to the screen.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//The parts every screen rests on: the base's set-up order and the list's tap and context menu.
@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

  //A screen as the three are built: the controls are inflated after super.onCreate.
  public static class Screen extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    int swatchBackground;
    int swatchForeground;
    /**
     * True only if the controls were already inflated when the swatch callback ran.
     */
    boolean controlsReadyForSwatch;
    int clicked = -1;
    ContextMenu menu;
    MenuItem selected;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio459403_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      stub.setLayoutResource(R.layout.music_controls);
      // -1 leaves the inflated root with its own id, which is how onToolbarSwatchReady finds it by
      // R.id.music_controls.
      stub.setInflatedId(-1);
      stub.inflate();
      Playlist playlist = new Playlist();
      playlist.items.add(new AudioItem("a.wav", "First", null, AudioItem.Type.ASSET));
      playlist.items.add(new AudioItem("http://127.0.0.1/b.mp3", "Second", null, AudioItem.Type.REMOTE));
      playlist.setCurrentIndex(1);
      RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
      recycler.setLayoutManager(new LinearLayoutManager(this));
      // The list has two rows, and the second is set as current.
      recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio459403));
    }

    @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
      return true;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
      swatchBackground = background;
      swatchForeground = foreground;
      // Before inflation that id finds the ViewStub, not a LinearLayout.
      controlsReadyForSwatch = findViewById(R.id.music_controls) instanceof LinearLayout;
    }

    @Override
    public void onItemClick(int position) {
      clicked = position;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
      this.menu = menu;
      // The item is in group 6 and uses the row's position as its id, so the selected item tells
      // which row it came from.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      selected = item;
      return true;
    }
  }

  @Test
  public void toolbarColoursReachTheScreenAfterItsOnCreate() {
    // setup runs the whole start-up lifecycle, so the base's callbacks have all run.
    Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
    assertEquals("Audio 459403", toolbar.getTitle().toString());
    // The swatch callback ran after the subclass's onCreate had inflated the controls.
    assertTrue(screen.controlsReadyForSwatch);
    // The background passed matches the colour the toolbar was given.
    assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(), screen.swatchBackground);
    assertEquals(-1, screen.swatchForeground);
  }

  @Test
  public void rowsPlayOnTapAndHandTheirMenuToTheScreenOnLongPress() {
    Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    // Lets the RecyclerView lay out its rows before they are clicked.
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
    recycler.getChildAt(0).performClick();
    assertEquals(0, screen.clicked);
    recycler.getChildAt(1).performLongClick();
    // Selects the item with id 1, the long-pressed row's position.
    screen.menu.performIdentifierAction(1, 0);
    assertEquals(6, screen.selected.getGroupId());
    assertEquals(1, screen.selected.getItemId());
  }
}
