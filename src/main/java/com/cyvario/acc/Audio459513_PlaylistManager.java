/*
 * Runs playlist work on IntentService's worker thread, one request at a time, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through a PlaylistLoader and checks its age. EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata. SAVE writes the current playlist.
 * Every step records a PlaylistStatus in a volatile field and in shared preferences, so other
 * components can query progress through the static helpers. The static currentPlaylist is shared:
 * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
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

public class Audio459513_PlaylistManager extends IntentService {
	public Audio459513_PlaylistManager() {
		super("Audio459513_PlaylistManager");
	}
	
	private static final String PLAYLIST_MANAGER_PACKAGE = "com.cyvario.acc.Audio459513.PlaylistManager";
	private static final String ACTION_PREFIX = PLAYLIST_MANAGER_PACKAGE + ".";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	// Incoming intent ACTION_*'s:
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// Outgoing BROADCAST_*'s
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String EXTRA_PREFIX = "com.cyvario.acc.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread. Cancellation works only by the main thread
	 * flipping these while a job runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist by
	 * code that never binds to the service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The preferences file holding the persisted status is named after the package-style prefix.
	 */
	private static final String PROPERTIES_NAME = PLAYLIST_MANAGER_PACKAGE;
	private static final String PROP_STATUS = "STATUS";
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A max age of 0 disables the age check, because loadPlaylist accepts any timestamp when
	 * maxAge <= 0. A LOAD intent built without this extra defaults to 86400000 ms (24 hours)
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio459513_PlaylistManager.ACTION_LOAD, null, 
				context, Audio459513_PlaylistManager.class);
		intent.putExtra(Audio459513_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio459513_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or fails. A cancel leaves the status LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist pl = null;
		// The loader is stored in the field before loading so that onStartCommand and onDestroy
		// can mark it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request. Example: timestamp 1000 ms before now, max age 86400000, offset 1000,
				// FRESH. A timestamp in the future gives a negative offset, which is STALE unless
				// the age check is disabled.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long offset = now - loader.timestamp;
					if (maxAgeInMilliseconds <= 0 || (offset >= 0 && offset <= maxAgeInMilliseconds)) {
						pl = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any Context even when the
	 * service is not running. A missing key yields UNKNOWN. A stored string that is not an enum
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences properties = context.getSharedPreferences(
				PROPERTIES_NAME, MODE_PRIVATE);
		if (properties != null && properties.contains(PROP_STATUS)) {
			status = PlaylistStatus.valueOf(properties.getString(PROP_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading. isBusy instead counts SAVING and EXPANDING but not LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING. After a successful write it returns right after the SAVED broadcast. An
	 * IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist value, String filename) {
		if (value != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field with the writing loader, together with the SAVING status,
			// keeps onDestroy from cancelling a write in progress.
			loader = new Playlist.PlaylistLoader(value);
			if (loader == null) { return; }
			
			IOException ioException = null;
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(i);
				
			} catch (IOException ex) {
				ex.printStackTrace();
				ioException = ex;
			}
			if (ioException == null) {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PROPERTIES_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PROP_STATUS, value.name());
				ed.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current status field, so every caller sets the error status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	} 

	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must exist before the first intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is left alone. A loading loader is cancelled by setting
		// its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated, so observers see it even
				// for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliseconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist pl = null;
				
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeInMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This check runs after loading finishes. Nothing in this class clears cancelled,
				// so later intents handled by the same instance also see it.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
				// loader cancelled itself.
				if (pl == null) {
					Intent i = new Intent();
					i.setAction(Audio459513_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Audio459513_PlaylistManager.EXTRA_STATUS,
							status.name());
					i.putExtra(Audio459513_PlaylistManager.EXTRA_FILENAME,
							filename);
					localBroadcastManager.sendBroadcast(i);
					return;
				}
				Intent i = new Intent();
				i.setAction(Audio459513_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before broadcasting so that receivers calling getCurrentPlaylist get the new
				// playlist.
				currentPlaylist = pl;
				i.putExtra(Audio459513_PlaylistManager.EXTRA_FILENAME,
						filename);
				i.putExtra(Audio459513_PlaylistManager.EXTRA_PLAYLIST_ID,
						pl.id);
				localBroadcastManager.sendBroadcast(i);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps a concurrent setCurrentPlaylist from changing the source
				// midway through the expansion.
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = current.id;
				// A missing extra leaves 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false. That case
				// then reaches savePlaylist, which reports ERROR_SAVING.
				boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(
							Audio459513_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false);
				
				Playlist pl = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Only the id and name go to the constructor; the other metadata is copied
						// from the current playlist so the expanded playlist keeps it. The four
						// arrays are passed to expand in parallel.
						expander = new Playlist.PlaylistExpander(
								current.id, current.name);
						if (expander != null) {
							String[] playlistUrls =				
									res.getStringArray(filesResId);
							String[] titles =
									res.getStringArray(titlesResId);
							String[] descriptions =
									res.getStringArray(descriptionsResId);
							String[] trackTypes =
									res.getStringArray(trackTypesResId);
							expander.author = current.author;
							expander.image = current.image;
							expander.className = current.className;
							expander.description = current.description;
							expander.category = current.category;
							pl = expander.expand(playlistUrls, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion takes precedence, so a playlist built anyway is
				// discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist; currentPlaylist switches to it below.
					AudioService.onPlaylistExpanded(pl);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;
					i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					localBroadcastManager.sendBroadcast(i);
					// The save runs after the EXPANDED broadcast, so receivers get EXPANDED before
					// SAVED or the error.
					if (save) {
						savePlaylist(pl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. If currentPlaylist is null, it ends in
				// ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so it can reach a job
			// already running on the worker thread. stopSelf() without a start id stops the
			// service and leads to onDestroy, whose cancellation checks then run too.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
