/*
 * Binds each position of the held playlist to a row inflated from the layout given at
 * construction, and hands taps and long presses back to the screen as positions. Each bind reads
 * the current index from the playlist and the cache state from the download cache found under
 * "audio_cache.dat". Calling setPlaylist or a notify method is what refreshes them.
 */
package com.cyvario.acc;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

//The rows of a screen's track list: a tap plays a track, a long press opens its context menu.
//A row shows the track's title, bold for the current track, and the state the download cache keeps for it.
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  //Fills a row's context menu; each item's id is the position, so it reaches onContextItemSelected.
  public interface ItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  //One row; its layout holds the TextViews R.id.row_title and R.id.row_status.
  class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView status;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      status = (TextView) row.findViewById(R.id.row_status);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition is read at tap time, so the listener gets the row's position now, not
      // the one it was bound at.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }

  private final LayoutInflater inflater;
  private final ItemClickListener clickListener;
  private final ItemContextMenuListener contextMenuListener;
  private final int rowLayoutRes;
  private Playlist playlist;

  public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Rebinds every row, since the item count, the items and the bold row may all have changed.
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist.getItem(position);
  }

  @Override
  public int getItemCount() {
    // No playlist means an empty list, so nothing is bound before setPlaylist.
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because the RecyclerView adds the row itself.
    return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
  }

  //The current track's title is bold; the cache state is shown by its name, none when the cache holds nothing for the track.
  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    holder.title.setText(getItem(position).title);
    // A null typeface keeps the layout's font and sets only the style; e.g. with current index 2,
    // only row 2 is bold.
    holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    // With no cache loaded, every row reads NONE.
    CacheItem.CacheState state = cache == null ? CacheItem.CacheState.NONE : cache.getStatus(getItem(position).uri);
    holder.status.setText(state.name());
    // GONE rather than INVISIBLE lets the title take the row's space.
    holder.status.setVisibility(state == CacheItem.CacheState.NONE ? View.GONE : View.VISIBLE);
  }
}
