/*
 * Keeps a CacheItem per track uri, holding download state, cached flag, file name and progress,
 * all guarded by the map's own lock. Setters create missing entries through item() and call
 * changed() only after leaving the lock, so the StatusListener runs unlocked. merge folds a newer
 * map into this one, and a superseded file is deleted through FileDeleteTask, whose callback
 * reports to deleteListener. write and read store the whole map in one private app file with a
 * fixed field order.
 */
package com.cyvario.acc;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

//The download cache of one cache file: a CacheItem per uri. Thread-safe; changes are told to statusListener.
public class AudioCacheMap {

  //Told when the map deletes a cached file itself: an obsolete one that a merge dropped.
  public interface DeleteListener {
    void onFileDeleted(String key, String path, boolean deleted);
  }

  //Stands for "no map"; compared by identity.
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  //The folder of the downloaded files, set by AudioCacheService: the map itself has no Context.
  static volatile String directory = "";

  /**
   * changed() reads this once into a local, so a switch to null between the check and the call has
   * no effect on that call.
   */
  volatile StatusListener statusListener;
  volatile DeleteListener deleteListener;

  /**
   * Only used while this map's monitor is held; merge reads another map's items under that map's
   * monitor.
   */
  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public synchronized boolean isTracked(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  //The path of the key's file, or "" when it has none.
  public synchronized String getFilePath(String key) {
    CacheItem item = items.get(key);
    // Example: fileName "x.mp3" with directory "/data/cache" gives "/data/cache/x.mp3". An entry
    // with an empty file name gives "", the same as an unknown key.
    return item == null || item.fileName.isEmpty() ? "" : new File(directory, item.fileName).getPath();
  }

  //A copy, so a reader on another thread sees one whole entry.
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item == null ? CacheItem.empty() : item.copy();
  }

  public synchronized CacheItem.CacheState getStatus(String key) {
    CacheItem item = items.get(key);
    // An unknown key reads as NONE without creating an entry.
    return item == null ? CacheItem.CacheState.NONE : item.state;
  }

  //The setters track an untracked key.
  public void setStatus(String key, CacheItem.CacheState status) {
    boolean changed;
    synchronized (this) {
      CacheItem item = item(key);
      // The comparison happens under the lock, but the listener runs after the lock is released.
      changed = item.state != status;
      item.state = status;
    }
    if (changed) changed(key);
  }

  public void setCached(String key, boolean cached) {
    boolean changed;
    synchronized (this) {
      CacheItem item = item(key);
      changed = item.cached != cached;
      item.cached = cached;
    }
    if (changed) changed(key);
  }

  public void setProgress(String key, int progress) {
    boolean changed;
    synchronized (this) {
      CacheItem item = item(key);
      changed = item.progress != progress;
      item.progress = progress;
    }
    if (changed) changed(key);
  }

  public synchronized void setFileName(String key, String fileName) {
    // No listener call, because a file name change is not a status change.
    item(key).fileName = fileName;
  }

  //The same uri always gets the same name: a UUID made from the uri, with the extension of its last segment.
  public String createFileName(String uri) {
    String segment = Uri.parse(uri).getLastPathSegment();
    int dot = segment == null ? -1 : segment.lastIndexOf('.');
    String extension = dot < 0 ? "" : segment.substring(dot);
    return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8))
        + (extension.matches("\\.[A-Za-z0-9]{1,5}") ? extension : "");
  }

  public String getDirectory() {
    return directory;
  }

  //This map takes the other's entries, which are newer. A file this map has cached stays with its entry when the
  //other has none cached; when the other caches the track in another file, this map's file is deleted.
  public void merge(AudioCacheMap other) {
    // Copying the other map's entries first means the two locks are never held together. The
    // copies also keep later edits to the other map from reaching this one.
    Map<String, CacheItem> newer = new HashMap<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        newer.put(entry.getKey(), entry.getValue().copy());
      }
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
        // Trace: an old entry cached in "a.mp3" meets a new entry that is not cached, so the new
        // entry takes cached=true and "a.mp3". A new entry cached in "b.mp3" replaces it and
        // "a.mp3" is deleted. merge never calls changed().
        CacheItem item = entry.getValue(), old = items.put(entry.getKey(), item);
        if (old != null && old.cached && !old.fileName.equals(item.fileName)) {
          if (item.cached) {
            delete(entry.getKey(), new File(directory, old.fileName).getPath());
          } else {
            item.cached = true;
            item.fileName = old.fileName;
          }
        }
      }
    }
  }

  //The cache file's format: the count, then per entry the uri, the state's name, the cached flag, the file name and
  //the position.
  synchronized void write(Context context, String fileName) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
      // The count comes first so read knows how many entries follow.
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        // The state is stored by enum name. A name unknown to CacheState makes valueOf throw
        // IllegalArgumentException, which read turns into an IOException.
        out.writeUTF(item.state.name());
        out.writeBoolean(item.cached);
        out.writeUTF(item.fileName);
        out.writeInt(item.progress);
      }
    }
  }

  //Throws FileNotFoundException when there is no such file.
  static AudioCacheMap read(Context context, String fileName) throws IOException {
    // The loaded map has no DeleteListener or StatusListener until one is set.
    AudioCacheMap map = new AudioCacheMap(null);
    // Fields are read in write's order; a truncated file ends in EOFException, which is an
    // IOException.
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
      for (int n = in.readInt(); n > 0; n--) {
        // A duplicate uri reuses its entry, so the later fields win. A count of zero or less
        // yields an empty map.
        CacheItem item = map.item(in.readUTF());
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.cached = in.readBoolean();
        item.fileName = in.readUTF();
        item.progress = in.readInt();
      }
    } catch (IllegalArgumentException e) {
      throw new IOException(e);
    }
    return map;
  }

  /**
   * Callers hold the lock. A missing key gets a new default CacheItem, which is how the setters
   * start tracking a key.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  private void changed(String key) {
    StatusListener listener = statusListener;
    // getStatus takes the lock again, so the listener gets the state as read now, which may be
    // newer than the value just set.
    if (listener != null) listener.onStatusChanged(key, getStatus(key));
  }

  private void delete(final String key, final String path) {
    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
      @Override
      public void onDeleted(boolean success) {
        // The listener is read when the task reports back, so one set after deletion started still
        // gets the result.
        DeleteListener listener = deleteListener;
        if (listener != null) listener.onFileDeleted(key, path, success);
      }
    }).execute(path);
  }
}
