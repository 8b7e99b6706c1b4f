package com.cyvario.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 An {@link IntentService} subclass for loading, expanding and saving
 {@link Playlist}s in a background thread.
 <p>The service uses a {@link android.support.v4.content.LocalBroadcastManager} to
 broadcast status messages for loading, expanding and saving.
 </p>
 <ul>
 <li><b>{@value #PLAYLIST_EXPANDED_BROADCAST_ACTION}</b>
 has a {@value #EXTRA_PLAYLIST_ID} extra attribute in the Intent
 that identifies the new {@link Playlist} that has just been expanded</li>
 <li><b>{@value #PLAYLIST_LOADED_BROADCAST_ACTION}</b>
 has a {@value #EXTRA_PLAYLIST_ID} extra attribute in the Intent
 that identifies the new {@link Playlist},
 and a {@value #EXTRA_FILENAME} extra attribute that identifies
 the {@link Playlist} filename</li>
 <li><b>{@value #PLAYLIST_NOT_LOADED_BROADCAST_ACTION}</b>
 has an {@value #EXTRA_STATUS} extra attribute for the status code,
 and a {@value #EXTRA_FILENAME} extra attribute that identifies
 the {@link Playlist} filename</li>
 <li><b>{@value #PLAYLIST_SAVED_BROADCAST_ACTION}</b>
 has a {@value #EXTRA_FILENAME} extra attribute that identifies
 the {@link Playlist} filename</li>
 <li><b>{@value #ERROR_BROADCAST_ACTION}</b>
 has a {@value #EXTRA_STATUS} extra attribute for the status code,
 {@value #EXTRA_FILENAME} for the {@link Playlist} filename,
 and {@value #EXTRA_PLAYLIST_ID} for the {@link Playlist} ID,
 which will only be present if the expand playlist action failed</li>
 </ul>
 */
public class Audio459518_PlaylistManager extends IntentService {

	/**
	 Prefix for custom Intent actions and broadcasts.
	 Use {@link Audio459518_PlaylistManager#getActionPrefix()} to get this value followed by a dot.
	 */
	private static final String ACTION_PREFIX = "com.cyvario.acc.Audio459518.PlaylistManager";

	/** Prefix for Intent extras */
	private static final String EXTRA_PREFIX = "com.cyvario.acc.PlaylistManager";

	/** Action to load a playlist */
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

	/** Action to expand an existing playlist */
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

	/** Action to save an existing playlist */
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

	/** Action to cancel loading, expanding or saving the playlist */
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /** Action for broadcasts when a playlist has just been expanded */
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

	/** Action for broadcasts when a playlist has just been loaded, without any errors */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

	/** Action for broadcasts when a playlist has not yet been successfully loaded */
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

	/** Action for broadcasts when a playlist was just successfully saved */
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

	/** Action for broadcasts of any type of error */
	private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + ".broadcast.ERROR";

	/** Extra for new {@link Playlist} filename in intent */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

	/** Extra for new {@link Playlist} ID in intent */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	/** Extra for the playlist status as the status name */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	/** Extra for following expand intent.
	 We provide a string array resource ID with the track titles.
	 */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    /** Extra for following expand intent.
	 We provide a string array resource ID with the track descriptions.
	 */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    /** Extra for following expand intent.
	 We provide a string array resource ID with the track files.
	 */
	 private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

	/** Extra for specifying a string array resource ID for the track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	/** Extra to save the new playlist file after expanding.
	 Notice that you still need to set {@link #EXTRA_FILENAME}.
	 Default is false.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/** Extra for specifying the maximum playlist age time for a fresh playlist.
	  If the playlist's age is beyond this time, it will be marked as stale,
	  and the loading will fail.
	  Default is 86400000 (1 day),
	  use zero or less to disable this behavior so age checks will always pass.
	  */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/** Creates an intent that loads the given playlist file with age checks disabled.
	 @param applicationContext The context
	 @param filename The filename to load
	 @return The load intent
	 */
	static Intent createLoadIntent(Context applicationContext, String filename) {
		// Explicit component intent, so it is delivered only to this service.
		Intent intent = new Intent(ACTION_LOAD, null, applicationContext, Audio459518_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero overrides the one-day default read in onHandleIntent, because loadPlaylist only
		// checks the age when the value is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /** Load playlist from filename
	 * @param filename The filename to load
	 * @param maxAgeMillisecs The maximum age of a fresh playlist, zero or less to disable the check
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// playlist age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// No status is set on cancel, so the status the caller set stays in place; a loader
				// error sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// A lastModified in the future gives a negative age, which also counts as
					// stale. Example: with a limit of 86400000 and a file modified 90000000 ms
					// ago, the age of 90000000 is over the limit, so the result is STALE and null.
					long age = currentTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is only read after the age check passes, so a stale file is
						// never read.
						newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// This is called on the worker thread, before the caller stores the result
						// in currentPlaylist.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException exc) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first;
				// Java rejects a subclass catch placed after its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/** Read saved status of the playlist loading and expanding process
	 @param contextWrapper The context
     @return The current status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This uses the same preferences file and "STATUS" key as setStatus. It reads from
		// storage, so it works without a running service instance.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio459518_PlaylistManager.ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Get the ACTION_PREFIX value followed by a dot */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/** Set the new <code>currentPlaylist</code> value.
	 * @param newCurrentPlaylist The new current Playlist
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		// Static, so it outlives the service instance. ACTION_EXPAND and ACTION_SAVE work on
		// whatever is stored here.
		currentPlaylist = newCurrentPlaylist;
	}

	/** Save playlist to the filename.
	 A {@link #PLAYLIST_SAVED_BROADCAST_ACTION} broadcast will be sent when the save finishes
     @param playlist The playlist to save.
     @param filename The filename where we will save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails before any loader is created. The
		// error broadcast omits the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING must be stored before the loader starts, because onDestroy leaves the loader
		// alone only while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);

		// The loader field is replaced so that a cancel arriving now targets this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.write(this, filename);
			// The status is stored before broadcasting, so readStatus already returns SAVED when
			// the broadcast goes out.
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio459518_PlaylistManager.PLAYLIST_SAVED_BROADCAST_ACTION);
			// Every category on the intent must appear in a receiver's IntentFilter, so receivers
			// must list CATEGORY_DEFAULT.
			broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio459518_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException exc) {
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Set status code and persistently store it.
	 @param newStatus The new status code
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// broadcastError reads this field, so setStatus must run before every broadcastError call.
		status = newStatus;

		SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() blocks until the value is written. Every setStatus call runs on the
				// worker thread, not the main thread.
				editor.commit();
			}
		}
	}

	/** Broadcasts generic error message with error status code from member {@link #status}
	 @param filename The playlist filename that caused the error.
	 @param playlistID The ID of the playlist that caused the error
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// A null argument leaves the extra out entirely instead of storing null.
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/** Getter for <code>currentPlaylist</code>.
	 @return The current Playlist instance
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Check if we are expanding
	 @param contextWrapper The context
	 @return True if we are expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Check if we are loading or expanding
	 @param contextWrapper The context
	 @return True if we are loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Check if we are saving or expanding
	 @param contextWrapper The context
	 @return True if we are saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Playlist to be loaded or expanded */
	private static Playlist currentPlaylist = null;

	/** Current playlist status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Mark service as cancelled */
	private volatile boolean cancelled;

	/** Playlist loader */
	private volatile Playlist.PlaylistLoader loader;

	/** Playlist expander */
	private volatile Playlist.PlaylistExpander expander;

	/** Broadcast manager */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/** Constructs a new instance of this class */
	public Audio459518_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super(Audio459518_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through
		// broadcaster.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader state is left unchanged.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true from the start.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			/* Default maximum age is one day */
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation from any source discards even a successfully loaded playlist,
				// including a cancelled expander left from an earlier expand. The cancelled flag
				// is only ever set to true, so after ACTION_CANCEL every later load by this
				// instance reports CANCELLED_LOADING.
				boolean wasCancelled = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
				if (wasCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Stored before the ID is read, so the extra carries the new playlist's
					// ID.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// A local copy, so a later setCurrentPlaylist does not change the base during
			// expansion.
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String oldPlaylistID = basePlaylist.id;
			// The default of zero is not a valid resource ID, and getStringArray throws
			// Resources.NotFoundException for it, so all four resource extras are required.
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Autosave is turned off only for an empty filename. A missing filename still
			// autosaves, and savePlaylist then reports ERROR_SAVING.
			final boolean autosavePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel received earlier stops the expansion before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field before expanding, so onStartCommand and onDestroy can
					// cancel it.
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
					if (expander != null) {
						String[] trackFilenameItems = resources.getStringArray(filesResID);
						String[] titlesItems = resources.getStringArray(titlesResID);
						String[] descriptionsItems = resources.getStringArray(descriptionsResID);
						String[] trackTypesItems = resources.getStringArray(trackTypesResID);
						// expand takes the new files, titles, descriptions and types in that
						// order, which differs from the order of these assignments.
						expander.trackFiles = basePlaylist.trackFiles;
						expander.trackDescriptions = basePlaylist.trackDescriptions;
						expander.trackTitles = basePlaylist.trackTitles;
						expander.trackTypes = basePlaylist.trackTypes;
						expander.className = basePlaylist.className;
						newPlaylist = expander.expand(trackFilenameItems, titlesItems, descriptionsItems, trackTypesItems).build();
					}
				}
			}
			// A cancelled expander takes precedence over a built playlist: the result is discarded
			// and currentPlaylist keeps the base.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistID);
			} else {
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist and runs before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					// The expanded broadcast carries no filename; an autosave sends its own saved
					// or error broadcast.
					if (autosavePlaylist) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistID);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist gives ERROR_SAVING.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			/* Do nothing, onStartCommand() already handled this. */
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		// onStartCommand runs on the main thread, so a cancel takes effect while the worker is
		// still busy with an earlier intent.
		if (ACTION_CANCEL.equals(action)) {
			/* Cancellation is handled here, before the intent is queued for the worker thread. */
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// stopSelf() without a start ID stops the service regardless of intents still queued.
			stopSelf();
	    }
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
