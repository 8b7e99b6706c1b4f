/*
 * Runs LOAD, EXPAND and SAVE requests from intents one at a time and passes the working playlist
 * between them through the static lastPlaylist. A load fills it from a file, an expand rebuilds it
 * from string-array resources and may then save it, and a save writes whatever it holds. Each step
 * records a PlaylistStatus both in memory and in private shared preferences, so static helpers can
 * report progress without a service instance. A CANCEL intent acts in onStartCommand, outside the
 * queue, by flagging the service and stopping any live loader or expander.
 */
package com.cyvario.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//Loads, expands and saves playlists on a worker thread and reports
//the outcome through local broadcasts.
public class Audio459403_PlaylistManager extends IntentService {
  /**
   * These three are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
   * read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist outlives this service instance and a later EXPAND or SAVE, or another
   * component, can reach it.
   */
  private static Playlist lastPlaylist;

  private static final String PREFIX = "com.cyvario.acc.Audio459403.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.cyvario.acc.PlaylistManager.extra.";

  private static final String STATUS = "STATUS";
  /**
   * Name of the private preferences file where setStatus stores the status under the key STATUS.
   */
  private static final String SHARED_PREFS = "com.cyvario.acc.Audio459403.PlaylistManager";

  public static final String LOAD_ACTION =
    PREFIX + "action.LOAD";
  public static final String EXPAND_ACTION =
    PREFIX + "action.EXPAND";
  public static final String SAVE_ACTION =
    PREFIX + "action.SAVE";
  public static final String CANCEL_ACTION =
    PREFIX + "action.CANCEL";

  public static final String PLAYLIST_SAVED_BROADCAST =
    PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String ERROR_BROADCAST =
    PREFIX + "broadcast.ERROR";
  public static final String PLAYLIST_LOADED_BROADCAST = 
    PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_BROADCAST = 
    PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED_BROADCAST = 
    PREFIX + "broadcast.PLAYLIST_EXPANDED";

  public static final String FILES_RES_ID_EXTRA = 
    EXTRA_PREFIX + "FILES_RES_ID"; 
  public static final String TITLES_RES_ID_EXTRA = 
    EXTRA_PREFIX + "TITLES_RES_ID"; 
  public static final String DESCRIPTIONS_RES_ID_EXTRA = 
    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
  public static final String TRACK_TYPES_RES_ID_EXTRA = 
    EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 
  public static final String FILENAME_EXTRA =  
    EXTRA_PREFIX + "FILENAME";
  public static final String MAX_AGE_MILLISECS_EXTRA =
    EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String SAVE_AFTER_EXPANDING_EXTRA =
    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String PLAYLIST_ID_EXTRA =
    EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String STATUS_EXTRA = 
    EXTRA_PREFIX + "STATUS";

  /**
   * The name given to super names the worker thread that runs onHandleIntent.
   */
  public Audio459403_PlaylistManager() {
    super("Audio459403_PlaylistManager");
  }

  /**
   * Reads the persisted status, so callers need only a context. It gives UNKNOWN when nothing has
   * been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS)) { 
      result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())); 
    }
    return result;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Lets a caller supply the playlist that a later EXPAND or SAVE works on.
   */
  static void setSharedPlaylist(Playlist p) {
    lastPlaylist = p;
  }

  //Builds an intent that loads the playlist from the given file regardless of its age
  static Intent createLoadIntent(Context ctx, String fileName) {
    Intent intent = new Intent(LOAD_ACTION, null, ctx,
    Audio459403_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, fileName);
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }

  /**
   * Returns null unless the file was read and is fresh enough. A cancelled read leaves the status
   * unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs) {
    Playlist result = null;
    // The loader is kept in the field so a CANCEL or onDestroy can mark it cancelled while load is
    // still reading.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the read, so the age is measured from when loading began.
        long now_ms = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((! loader.isCancelled()) && (! loader.hasFailed())) {
          // Example with the default one-day limit of 86,400,000 ms: a file stamped 25 hours
          // earlier gives an age of 90,000,000 and is STALE. A timestamp in the future gives a
          // negative age and is also STALE. In both cases null is returned.
          long ageMs = now_ms - loader.timestamp;
          //A maximum age of zero or less disables the staleness check
          if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return PlaylistStatus.EXPANDING == readStatus(ctx);
  }

  /**
   * Like the helpers beside it, this only reads the persisted status and is safe to call without a
   * running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        // The loader is stopped by setting its state directly, while the expander is stopped
        // through its own cancel().
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate(); 
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Carries the current status name so receivers can tell which failure occurred. File name and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST);
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null) {
      intent.putExtra(FILENAME_EXTRA, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  //Called on a worker thread
  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService handles intents one after another, so a SAVE queued after an EXPAND sees the
    // expanded playlist in lastPlaylist.
    if (intent != null) {
      String action = intent.getAction();
      if (LOAD_ACTION.equals(action)) {
        // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(FILENAME_EXTRA);
        // With no extra, the limit is 1000·60·60·24 = 86,400,000 ms, one day. createLoadIntent
        // passes 0 instead.
        long maxAgeMs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
          1000L * 60L * 60L * 24L);
        // A missing or empty name fails with ERROR_LOADING before any file is touched.
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist p = loadPlaylist(fileName, maxAgeMs);
          // Cancellation is checked after the read and takes priority over any playlist that was
          // loaded. An expander left over from an earlier EXPAND in this instance counts too.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (p != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // lastPlaylist is set before broadcasting, so a receiver that calls getSharedPlaylist
            // already sees the new playlist.
            lastPlaylist = p;
            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            // Reached when loadPlaylist returned null without a cancel. The broadcast carries the
            // status it left, such as STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (EXPAND_ACTION.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist result = null;
        // Expansion starts from whatever a prior load or setSharedPlaylist left. With none, it
        // fails at once with ERROR_EXPANDING.
        Playlist p = lastPlaylist;
        if (p == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = p.id;
        int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        
        String fileName = intent.getStringExtra(FILENAME_EXTRA);
        // Saving needs the extra to be true and a name that is not empty. A null name passes this
        // test, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfter = (! "".equals(fileName)) &&
          intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

        // A cancel that arrived before this point skips reading resources and expanding
        // altogether.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            // The expander is stored in the field so a CANCEL can stop expand() midway. Its
            // constructor takes only id and name, so the remaining metadata is copied from the
            // source playlist.
            expander = new Playlist.PlaylistExpander(p.id, p.name);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.description = p.description;
              expander.category = p.category;
              expander.author = p.author;
              expander.image = p.image;
              expander.className = p.className;
              result =
                expander.expand(files, titles, descriptions,
                  trackTypes).build();
            }
          }
        }

        // A cancel during expansion wins even if a playlist was already built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId); 
        } else {
          // Order matters: status EXPANDED, then AudioService, then lastPlaylist, then the
          // broadcast, and only then the optional save, which moves the status on to SAVING and
          // SAVED or ERROR_SAVING.
          if (result != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(result);
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
              broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              lastPlaylist = result;
              broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            if (saveAfter) {
              savePlaylist(result, fileName);
            }
          } else {
            // result stays null when getResources returned null or the expander built nothing.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId); 
          }
        }
      } else if (SAVE_ACTION.equals(action)) {
        // SAVE writes whatever lastPlaylist holds now, whether it came from a load, an expand or
        // setSharedPlaylist.
        setStatus(PlaylistStatus.SAVING); 
        String filename = intent.getStringExtra(FILENAME_EXTRA); 
        savePlaylist(lastPlaylist, filename);
      } else if (CANCEL_ACTION.equals(action)) {
        //Cancellation is handled in onStartCommand
      }
    }
  }

  private void savePlaylist(Playlist p, String filename) {
    // A null playlist, or a missing or empty name, reports ERROR_SAVING without writing anything.
    if (p == null || filename == null || "".equals(filename)) { 
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused to wrap the playlist for writing. onDestroy does not cancel it
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(p);
      if (loader != null) {
        try {
          // Only after write returns normally does the status become SAVED and the saved broadcast
          // go out. An IOException leads to ERROR_SAVING and an error broadcast instead.
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
          broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(FILENAME_EXTRA, filename);
          broadcastManager.sendBroadcast(broadcastIntent); 
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null); 
        }
      }
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status; //Also kept in memory for the broadcasts
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        // commit() writes synchronously, so the stored status is current before the next step of
        // the caller runs.
        editor.commit();
      }
    }
  }
  
  /**
   * Null until a load, an expand or setSharedPlaylist has stored a playlist in this process.
   */
  static Playlist getSharedPlaylist() {
    return lastPlaylist;
  }

  @Override
  public void onDestroy() {
    // A live loader is cancelled unless the status is SAVING, and a live expander is always
    // cancelled, before the service goes away.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //Stop the loader
    }
    if (expander != null && 
        (expander.isPending() || expander.isRunning())) {
      expander.cancel(); //Stop the expander
    }
    super.onDestroy();
  }
}
