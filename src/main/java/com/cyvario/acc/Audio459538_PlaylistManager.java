/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. Each step moves
 * a PlaylistStatus through setStatus, which keeps it in a field and in private SharedPreferences
 * so other components can poll it with the static getStatus helpers. Results go out as local
 * broadcasts: loaded, not loaded, saved, expanded, or a shared error broadcast carrying the status
 * name. A loaded or expanded playlist is kept in the static currentPlaylist, which save and expand
 * then read, so a load or setCurrentPlaylist must come first. The volatile store and expander
 * fields let the cancel path and onDestroy reach the job the worker is running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio459538_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is the input to ACTION_SAVE and
     * ACTION_EXPAND and is replaced only after a successful load or expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker assigns it while onStartCommand and onDestroy, on the main
     * thread, read it to cancel the running load or save.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so every later request handled by this same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio459538_PlaylistManager() {
        super("Audio459538_PlaylistManager");
    }

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age, overriding the
	 * one-day default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent value = new Intent(ACTION_LOAD, null, context,
			Audio459538_PlaylistManager.class);
		value.putExtra(EXTRA_FILENAME, filename);
		value.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return value;
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, so destroying the service does not stop a write
        // half way; a pending or running load is marked cancelled instead.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action; every path ends with exactly one broadcast, except save, whose
     * broadcast comes from savePlaylist, and cancel, which does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio459538_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(Audio459538_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                Intent broadcastIntent;
                // An empty or missing filename fails before any loader is created, so the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, because a cancel may arrive while loadPlaylist runs;
                    // any result is then dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio459538_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio459538_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(Audio459538_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Audio459538_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio459538_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(Audio459538_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call from another thread cannot change
                // which playlist is expanded part way through.
                Playlist currentPlaylistCopy = currentPlaylist;
                String playlistId = null;
				if (currentPlaylistCopy != null) {
					playlistId = currentPlaylistCopy.id;
					int filesId = intent.getIntExtra(
						Audio459538_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(
						Audio459538_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
						Audio459538_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
						Audio459538_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(
						Audio459538_PlaylistManager.EXTRA_FILENAME);
					// A missing filename passes this test; if saving is requested, savePlaylist
					// then rejects it with ERROR_SAVING after the expanded broadcast.
					boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(Audio459538_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistCopy.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the snapshot's id and name and is given its
							// author, image, class name, description and category, so the expanded
							// playlist keeps that metadata.
							expander = new Playlist.PlaylistExpander(
									currentPlaylistCopy.id, currentPlaylistCopy.name);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesId);
								String[] trackTitles = resources.getStringArray(titlesId);
								String[] trackDescriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.author = currentPlaylistCopy.author;
								expander.image = currentPlaylistCopy.image;
								expander.className = currentPlaylistCopy.className;
								expander.description = currentPlaylistCopy.description;
								expander.category = currentPlaylistCopy.category;
								// The four resource arrays are passed in this order: file names,
								// titles, descriptions, track types.
								playlist = expander.expand(
										fileNames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the null test, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which replaces currentPlaylist just below.
						AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(Audio459538_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
						// Saves the new playlist directly rather than through currentPlaylist;
						// status then moves from EXPANDED to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, which is why a cancel can reach a load
	 * or expansion the worker is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed on to the superclass below and queued, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when it loads, is not cancelled and is young enough; otherwise it
	 * returns null and leaves the reason in the status field for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long ageLimit)
	{
		Playlist value = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
            // Local copy shadowing the field; the field itself is updated only through setStatus.
            PlaylistStatus status;
			try {
				// Captured before load, so time spent reading the file is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!store.isCancelled() && !store.hasFailed()) {
					// For example, with the one-day limit of 86400000 and a timestamp 90000000 ms
					// before now, age exceeds the limit and the result is STALE; a timestamp later
					// than now gives a negative age, which is also STALE unless the limit is zero
					// or less.
					long age = now - store.timestamp;
					// a limit of zero or less accepts a playlist of any age
					if (ageLimit <= 0 || (age >= 0 && age <= ageLimit)) {
						value = store.toPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						// AudioService is told as soon as the file is read, before onHandleIntent
						// checks for a cancel.
						AudioService.onPlaylistLoaded(value);
					} else {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    }
                }
			} catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file gets its own
                // NOT_FOUND status instead of ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
			} catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
			}
		}
		return value;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
        // Fails without touching storage when there is no current playlist or no target file, for
        // example a save requested before any load.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
			setStatus(PlaylistStatus.SAVING);
            // Reuses the store field so a cancel or onDestroy can reach this writer as well;
            // onDestroy leaves it running while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Must run before broadcastError, which reads the status field for its extra.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences =
			getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor =
				sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// this returns sees the new value.
				editor.commit();
			}
		}
	}

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

	/**
	 * Reads the persisted value, so it works from any component without a service instance; with
	 * no stored key it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences(
			SHARED_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null &&
			sharedPreferences.contains(PLAYLIST_STATUS_KEY)) {
			value = PlaylistStatus.valueOf(sharedPreferences.getString(
				PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

    /**
     * Returns true if the stored status is EXPANDING; false otherwise.
     */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
        PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

    /**
     * Returns true if the stored status is LOADING or EXPANDING; false
     * otherwise.
     */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
        PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
	}

    /**
     * Returns true if the stored status is SAVING or EXPANDING; false
     * otherwise.
     */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
        PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio459538_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio459538_PlaylistManager.currentPlaylist = playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

    /**
     * The preferences file name below is derived from this prefix, so changing it also moves where
     * the status is stored.
     */
    private static final String ACTION_PREFIX = "com.cyvario.acc.Audio459538.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use their own prefix, separate from ACTION_PREFIX, so changing the action prefix
     * leaves the extra keys as they are.
     */
    private static final String EXTRA_FILENAME =
        "com.cyvario.acc.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
		"com.cyvario.acc.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID =
		"com.cyvario.acc.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		"com.cyvario.acc.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.cyvario.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.cyvario.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.cyvario.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.cyvario.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
        "com.cyvario.acc.PlaylistManager.extra.STATUS";

	/**
	 * Receivers must register for these exact action strings with LocalBroadcastManager, since
	 * every broadcast here is sent only through it.
	 */
	private static final String BROADCAST_PREFIX = "com.cyvario.acc.Audio459538.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Drops the trailing dot, giving the action prefix without its final separator.
	 */
	private static final String SHARED_PREFERENCES = ACTION_PREFIX.
		substring(0, ACTION_PREFIX.length() - 1);

	private static final String PLAYLIST_STATUS_KEY = "STATUS";
}
