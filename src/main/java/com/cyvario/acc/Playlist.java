/*
 * Holds a screen's tracks as AudioItems, with a current index, and derives the play order from
 * PlayOrder, RepeatMode and a shuffled index array. PlaylistExpander, a PlaylistBuilder, fills the
 * items from resource arrays or by fetching M3U lists on a worker thread, and build() copies the
 * result into a separate Playlist. PlaylistLoader writes a playlist to JSON in the app's private
 * files and reads it back through a builder. next() and previous() are the only moves through the
 * order, and they call shuffle() themselves when the shuffled order is missing or out of date.
 */
package com.cyvario.acc;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

//The tracks of one player screen, the play order and the position in it.
public class Playlist {

  /**
   * SHUFFLE walks the order array, which is redrawn when stale; SEQUENTIAL walks the items in list
   * order.
   */
  public enum PlayOrder { SEQUENTIAL, SHUFFLE }

  /**
   * At either end of the order, OFF stops and ALL_TRACKS wraps round; ONE_TRACK wraps the same
   * way, except that a completed track is replayed.
   */
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  //MANUAL is the user's next; COMPLETED is the end of a track, which repeats it under ONE_TRACK.
  public enum AdvanceReason { MANUAL, COMPLETED }

  public enum PlaylistSource { AUTOMATIC }

  /**
   * Shared by all playlists and created with no fixed seed, so orders differ from run to run.
   */
  private static final Random random = new Random();

  public String id;
  public String name;
  public String description;
  public String category;
  public String author;
  public String image;
  public String version;
  //The asset folder: the first part of an id such as "Audio459403/playlist_1".
  public String folder;
  //The screen that shows this playlist.
  public String className;
  public PlaylistSource source = PlaylistSource.AUTOMATIC;
  public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /**
   * The copy constructor does not copy it and PlaylistLoader does not save it, so a built or
   * loaded playlist starts as Stopped.
   */
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  //The arrays the tracks were built from.
  public String[] trackFiles;
  public String[] trackTitles;
  public String[] trackDescriptions;
  public String[] trackTypes;

  /**
   * Package-private so the builders and the loader fill it directly; its list order is the
   * SEQUENTIAL play order.
   */
  final List<AudioItem> items = new ArrayList<>();
  /**
   * -1 means no current track; setCurrentIndex stores either -1 or a valid index, and next() and
   * previous() only assign values taken from the play order.
   */
  private int currentIndex = -1;
  //Positions of the items in shuffled play order; null until shuffle().
  private int[] order;

  public Playlist() {
  }

  /**
   * Used by build(): copies every field except folder, which is worked out again from id, and
   * playbackState, which stays Stopped.
   */
  Playlist(Playlist other) {
    id = other.id;
    name = other.name;
    description = other.description;
    category = other.category;
    author = other.author;
    image = other.image;
    version = other.version;
    className = other.className;
    source = other.source;
    playOrder = other.playOrder;
    repeatMode = other.repeatMode;
    trackFiles = other.trackFiles;
    trackTitles = other.trackTitles;
    trackDescriptions = other.trackDescriptions;
    trackTypes = other.trackTypes;
    // folder is the id up to its last slash, e.g. "a/b/c" gives "a/b"; an id with no slash, or one
    // that starts with its only slash, gives null.
    folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.lastIndexOf('/')) : null;
    // Copied into this playlist's own list, so items the builder gains afterwards do not appear in
    // the built playlist.
    items.addAll(other.items);
    currentIndex = other.currentIndex;
    // The order array is shared; shuffle() replaces it rather than writing into it, so a later
    // shuffle of one playlist leaves the other's order as it was.
    order = other.order;
  }

  //True when one of the tracks is a remote list that expanding fetches.
  public static boolean isExpandable(Context context, int typesRes, int filesRes) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesRes);
    String[] files = res.getStringArray(filesRes);
    // Walks only as far as the shorter array; a PLAYLIST entry with an empty file name does not
    // count.
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST && !"".equals(files[i])) {
        return true;
      }
    }
    return false;
  }

  //Comparisons read the lists as they are, so there is nothing to prepare.
  public static void prepare() {
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public AudioItem getItem(int index) {
    // Out-of-range indexes, -1 included, give null, and getUri and getCurrentItem pass that null
    // on.
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    // An invalid index clears the selection, e.g. 5 on a 3-item playlist becomes -1.
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isCurrentIndex(int index) {
    return index != -1 && index == currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).matches(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOf(String uri) {
    // The uri is wrapped in an item with no title, description or type, and that item is searched
    // for with matches().
    return uri == null ? -1 : indexOf(new AudioItem(uri, null, null, null));
  }

  //Same playlist, whatever its tracks: the ids agree.
  public boolean isSameAs(Playlist other) {
    // A playlist with a null id is never the same as any other, not even as itself.
    return other != null && id != null && id.equals(other.id);
  }

  //Same playlist with the same tracks in the same places.
  public boolean isEqualTo(Playlist other) {
    if (other == this) {
      return true;
    }
    if (!isSameAs(other) || other.items.size() != items.size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      // Items are compared position by position, so the same tracks in another order are not
      // equal.
      if (!items.get(i).matches(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  public boolean hasSameOrder(Playlist other) {
    // Compares the shuffled arrays even in SEQUENTIAL mode; two playlists that were never shuffled
    // both hold null and count as equal.
    return other != null && playOrder == other.playOrder && Arrays.equals(order, other.order);
  }

  //Draws a new shuffled order that starts with the current track.
  public void shuffle() {
    List<Integer> positions = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      if (i != currentIndex) {
        positions.add(i);
      }
    }
    Collections.shuffle(positions, random);
    // The current track goes in front only when it is valid; with no current track the whole list
    // is shuffled. E.g. 4 items with current 2 give 2 first, then 0, 1 and 3 in random order.
    if (isValidIndex(currentIndex)) {
      positions.add(0, currentIndex);
    }
    order = new int[positions.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = positions.get(i);
    }
  }

  private int[] playOrder() {
    // Redraws when shuffle is on and there is no order yet or the item count has changed, e.g. an
    // order of 3 after the list grew to 5; the new order starts at the current track.
    if (playOrder == PlayOrder.SHUFFLE && (order == null || order.length != items.size())) {
      shuffle();
    }
    if (playOrder == PlayOrder.SHUFFLE) {
      return order;
    }
    // SEQUENTIAL builds the order 0..n-1 afresh on each call and leaves the order array alone.
    int[] sequence = new int[items.size()];
    for (int i = 0; i < sequence.length; i++) {
      sequence[i] = i;
    }
    return sequence;
  }

  /**
   * Returns -1 for an index that is not in the order, -1 itself included; next() then starts at
   * position 0 and previous() at -2.
   */
  private static int positionOf(int[] sequence, int index) {
    for (int i = 0; i < sequence.length; i++) {
      if (sequence[i] == index) {
        return i;
      }
    }
    return -1;
  }

  //Moves to the next track in play order; returns it, or -1 (and stays) past the end with repeat off.
  public int next(AdvanceReason reason) {
    // Only a completed track under ONE_TRACK is repeated; a MANUAL next moves on even then, and
    // with no valid current track the order is followed.
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return currentIndex;
    }
    int[] sequence = playOrder();
    if (sequence.length == 0) {
      return -1;
    }
    // E.g. SEQUENTIAL, 3 items, current 2: position 3 is past the end, so OFF returns -1 and
    // leaves the current index at 2, while ALL_TRACKS wraps to 0.
    int position = positionOf(sequence, currentIndex) + 1;
    if (position >= sequence.length) {
      if (repeatMode == RepeatMode.OFF) {
        return -1;
      }
      position = 0;
    }
    currentIndex = sequence[position];
    return currentIndex;
  }

  //Moves to the previous track in play order; returns it, or -1 (and stays) before the first with repeat off.
  public int previous() {
    int[] sequence = playOrder();
    if (sequence.length == 0) {
      return -1;
    }
    // E.g. current 0 gives position -1: OFF returns -1, and either repeat mode wraps to the last
    // position. With no current track, position -2 is handled the same way.
    int position = positionOf(sequence, currentIndex) - 1;
    if (position < 0) {
      if (repeatMode == RepeatMode.OFF) {
        return -1;
      }
      position = sequence.length - 1;
    }
    currentIndex = sequence[position];
    return currentIndex;
  }

  //Builds a playlist from a template and the four track arrays; remote lists are fetched by expand().
  public static class PlaylistExpander extends PlaylistBuilder {
    /**
     * volatile because expand() changes them on a worker thread while another thread reads them or
     * sets cancelled.
     */
    private volatile boolean cancelled;
    private volatile boolean running;
    private volatile boolean done;
    private volatile boolean failed;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    //The tracks of a playlist with no remote list, read from the resource arrays.
    public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      Resources res = context.getResources();
      setTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
        res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
      // The titles, descriptions and types arrays must be at least as long as the files array,
      // since all four are read at each index.
      for (int i = 0; i < trackFiles.length; i++) {
        items.add(new AudioItem(trackFiles[i], trackTitles[i], trackDescriptions[i], AudioItem.Type.fromName(trackTypes[i])));
      }
      return this;
    }

    private void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      trackFiles = files;
      trackTitles = titles;
      trackDescriptions = descriptions;
      trackTypes = types;
    }

    //Runs on a worker thread: each remote list is fetched and replaced by its tracks.
    public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      running = true;
      try {
        setTracks(files, titles, descriptions, types);
        // Cancel is checked between tracks here and between lines in fetchList.
        for (int i = 0; i < files.length && !cancelled; i++) {
          AudioItem.Type type = AudioItem.Type.fromName(types[i]);
          if (type == AudioItem.Type.PLAYLIST) {
            // A list row is replaced in place by all of its tracks, e.g. Intro, a two-entry list
            // and a stream give four items.
            items.addAll(fetchList(files[i], descriptions[i]));
          } else {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        failed = true;
      } finally {
        // Runs on success, failure and cancel alike, so afterwards both isPending() and
        // isRunning() are false.
        running = false;
        done = true;
      }
      return this;
    }

    //Reads an M3U list: a uri a line, "#EXTINF:<seconds>,<title>" naming the next one.
    private List<AudioItem> fetchList(String listUri, String description) throws IOException {
      List<AudioItem> tracks = new ArrayList<>();
      URL base = new URL(listUri);
      HttpURLConnection connection = (HttpURLConnection) base.openConnection();
      // Connecting, and each read, may take up to 15 seconds before the wait ends in an
      // IOException.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
        String title = null;
        String line;
        while ((line = reader.readLine()) != null && !cancelled) {
          line = line.trim();
          // E.g. "#EXTINF:2,Morning" sets the title "Morning"; the number before the comma is not
          // used. Other lines starting with # are skipped.
          if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
            title = line.substring(line.indexOf(',') + 1).trim();
          } else if (!line.isEmpty() && !line.startsWith("#")) {
            String uri = new URL(base, line).toString();
            if (title == null) {
              // With no EXTINF title the file name stands in, e.g. "morning.wav".
              title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            tracks.add(new AudioItem(uri, title, description, AudioItem.Type.REMOTE));
            // Cleared so that an EXTINF line names only the uri that follows it.
            title = null;
          }
        }
      } finally {
        connection.disconnect();
      }
      return tracks;
    }

    //Null when a remote list could not be fetched.
    @Override
    public Playlist build() {
      // A cancelled expansion does not count as failed, so it still builds, with the items read so
      // far.
      return failed ? null : super.build();
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isPending() {
      return !running && !done;
    }

    public boolean isRunning() {
      return running;
    }
  }

  //Saves a playlist to a JSON file in the app's private files and reads it back.
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

    //Set to CANCELLED from another thread to drop the result.
    public volatile LoaderState state = LoaderState.PENDING;
    //When the file was saved, in milliseconds since the epoch.
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Every state change the loader makes goes through this check, so the loader itself never
     * moves out of CANCELLED.
     */
    private synchronized void moveTo(LoaderState next) {
      if (state != LoaderState.CANCELLED) {
        state = next;
      }
    }

    //A missing file throws FileNotFoundException; a file that is not a playlist sets hasFailed().
    public void load(Context context, String fileName) throws IOException {
      moveTo(LoaderState.LOADING);
      String text;
      try (InputStream in = context.openFileInput(fileName)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops copying once cancelled; the partial text is then dropped below.
        while ((n = in.read(buffer)) > 0 && !isCancelled()) {
          bytes.write(buffer, 0, n);
        }
        text = bytes.toString("UTF-8");
      } catch (IOException e) {
        // A missing or unreadable file sets FAILED, and the exception still reaches the caller.
        moveTo(LoaderState.FAILED);
        throw e;
      }
      // A cancelled load keeps the previous playlist and timestamp and stays CANCELLED.
      if (isCancelled()) {
        return;
      }
      try {
        // timestamp, playOrder, repeatMode and items must be present, and each item needs uri and
        // type. A missing key throws JSONException and an unknown enum name throws
        // IllegalArgumentException; both end as FAILED, with nothing thrown to the caller.
        JSONObject json = new JSONObject(text);
        timestamp = json.getLong("timestamp");
        playlist = fromJson(json);
        moveTo(LoaderState.DONE);
      } catch (JSONException | IllegalArgumentException e) {
        moveTo(LoaderState.FAILED);
      }
    }

    /**
     * The playlist given to the constructor or last loaded; null when neither happened.
     */
    public Playlist toPlaylist(Context context) {
      return playlist;
    }

    public void write(Context context, String fileName) throws IOException {
      moveTo(LoaderState.SAVING);
      try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
        timestamp = System.currentTimeMillis();
        out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
        moveTo(LoaderState.DONE);
      } catch (JSONException e) {
        moveTo(LoaderState.FAILED);
        throw new IOException(e);
      } catch (IOException e) {
        moveTo(LoaderState.FAILED);
        throw e;
      }
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return isLoading() || isSaving();
    }

    public boolean isLoading() {
      return state == LoaderState.LOADING;
    }

    public boolean isSaving() {
      return state == LoaderState.SAVING;
    }

    private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
      JSONObject json = new JSONObject();
      json.put("timestamp", timestamp);
      // org.json drops a key that is put with a null value, so null fields are left out of the
      // file and fromJson's optString(..., null) reads them back as null.
      json.put("id", p.id);
      json.put("name", p.name);
      json.put("description", p.description);
      json.put("category", p.category);
      json.put("author", p.author);
      json.put("image", p.image);
      json.put("version", p.version);
      json.put("className", p.className);
      json.put("playOrder", p.playOrder.name());
      json.put("repeatMode", p.repeatMode.name());
      json.put("currentIndex", p.currentIndex);
      JSONArray items = new JSONArray();
      for (AudioItem item : p.items) {
        JSONObject o = new JSONObject();
        o.put("uri", item.uri);
        o.put("title", item.title);
        o.put("description", item.description);
        o.put("album", item.album);
        o.put("artist", item.artist);
        o.put("year", item.year);
        o.put("type", item.type.name());
        items.put(o);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      // A PlaylistBuilder, so build() derives folder from id just as for any other playlist.
      PlaylistBuilder b = new PlaylistBuilder();
      b.id = json.optString("id", null);
      b.name = json.optString("name", null);
      b.description = json.optString("description", null);
      b.category = json.optString("category", null);
      b.author = json.optString("author", null);
      b.image = json.optString("image", null);
      b.version = json.optString("version", null);
      b.className = json.optString("className", null);
      b.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
      b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.getJSONObject(i);
        AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
          o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
        item.album = o.optString("album", null);
        item.artist = o.optString("artist", null);
        item.year = o.optString("year", null);
        b.items.add(item);
      }
      Playlist result = b.build();
      // Set after build() so the index is checked against the loaded items, e.g. a saved 5 with 3
      // items becomes -1.
      result.setCurrentIndex(json.optInt("currentIndex", -1));
      return result;
    }
  }
}
