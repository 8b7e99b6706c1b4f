/*
 * Loads, expands and saves playlists on a background worker thread, driven by LOAD, EXPAND, SAVE
 * and CANCEL action intents, and reports each outcome through local broadcasts. Every step records
 * a PlaylistStatus both in the status field and in private SharedPreferences, so readStatus and
 * the isLoading, isExpanding and isSaving helpers can query progress from other components without
 * binding to the service. The loaded or expanded playlist lives in a static field. EXPAND and SAVE
 * work on that field, so a successful LOAD or a setCurrentPlaylist call has to come first. CANCEL
 * is intercepted in onStartCommand on the main thread, which flags the running loader or expander
 * while the worker thread is still busy.
 */
package com.cyvario.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so load,
 * expand and save never overlap each other; onStartCommand and onDestroy run on the main thread
 * and can interleave with them.
 */
public class Audio459559_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service. It is written by a successful LOAD
     * or EXPAND and by setCurrentPlaylist, and it is read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy read and write them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
	public Audio459559_PlaylistManager() {
		super("Audio459559_PlaylistManager");
	}

	/**
	 * Builds an explicit intent aimed at this service. A MAX_AGE of 0 turns off the staleness test
	 * in loadPlaylist, which only applies when maxAge > 0, whereas an intent without that extra
	 * gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(
            Context context,
            String filename) {
        Intent intent = new Intent(
        		"com.cyvario.acc.Audio459559.PlaylistManager.action.LOAD",
                null,
                context,
                Audio459559_PlaylistManager.class);
        intent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyvario.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

	/**
	 * Returns null when the read is cancelled, fails, is stale or throws, with the status set to
	 * match. Example with maxAge of one day (86,400,000 ms): a file stamped 90,000,000 ms before
	 * now gives an age above maxAge, so the status becomes STALE and null is returned. A timestamp
	 * in the future gives a negative age and is also treated as STALE.
	 */
	private Playlist loadPlaylist(
            String filename,
            long maxAge) {
        Playlist playlist = null;
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

        // The loader is stored in the field before reading, so a CANCEL arriving on the main
        // thread can mark this very read as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started, not from when the file finished loading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read leaves the status untouched; a failed one is ERROR_LOADING
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Only a completed read goes on, which lets onHandleIntent's cancellation check
                // report the cancelled case.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 &&  (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified before onHandleIntent stores currentPlaylist and
                    // sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException fnfe) {
                resultStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through one of the two catch blocks: the status becomes NOT_FOUND or
            // ERROR_LOADING, and the null playlist is returned below.
            setStatus(resultStatus);
        }
        return playlist;
    }

	/**
	 * Reads the persisted status, so it works even when no service instance is running. It returns
	 * UNKNOWN when nothing has been stored yet. Enum.valueOf would throw on a stored string that
	 * is not a constant name, but setStatus only ever stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("com.cyvario.acc.Audio459559.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	/**
	 * Only action names use this prefix. Extras use "com.cyvario.acc.PlaylistManager.extra."
	 * instead.
	 */
	public static String getActionPrefix() {
        return "com.cyvario.acc.Audio459559.PlaylistManager.";
    }
	
	/**
	 * Lets other components supply the playlist that a later EXPAND or SAVE works on, without
	 * going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	/**
	 * Needs a non-null playlist and a non-empty filename; without them, or on an IOException, it
	 * falls through to ERROR_SAVING and an error broadcast. The loader field is replaced by a
	 * writer wrapped around the playlist, so CANCEL can flag a running save as well.
	 */
	private void savePlaylist(
            Playlist playlist,
            String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit(), which writes synchronously, so a readStatus call made right after this
     * returns already sees the new value. This runs on the worker thread, not the main thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.cyvario.acc.Audio459559.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status so receivers can tell which step failed. The filename and playlist
     * id extras are added only when they are non-null.
     */
    private void broadcastError(
            String filename,
            String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvario.acc.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("com.cyvario.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	static boolean isExpanding(ContextWrapper context) {
        return Audio459559_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
	 * EXPANDING counts as loading here, and isSaving below counts it too, so while an expansion
	 * runs both helpers return true.
	 */
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio459559_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio459559_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a write in progress is not
        // cancelled when the service is destroyed. An active read is marked cancelled instead.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyvario.acc.Audio459559.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // disables the age check.
                final long maxAge = intent.getLongExtra(
                        "com.cyvario.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the read returns. Any one of the three flags gives
                // CANCELLED_LOADING, even if a playlist was read and the status had already been
                // set to FRESH.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.cyvario.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status may be STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.cyvario.acc.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            }
			else if ("com.cyvario.acc.Audio459559.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured up front so that error broadcasts name the playlist that was being
                    // expanded.
                    final String originalPlaylistId = playlist.id;
                    // Each id names a string array resource; the four arrays go to expand in the
                    // order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra("com.cyvario.acc.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cyvario.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cyvario.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cyvario.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING. An empty filename
                    // skips the save entirely.
                    boolean saveAfterExpanding =
                            !"".equals(saveFilename) &&
                            intent.getBooleanExtra("com.cyvario.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                String targetFiles[] =
                                        resources.getStringArray(filesResId);
                                String targetTitles[] =
                                        resources.getStringArray(titlesResId);
                                String targetDescriptions[] =
                                        resources.getStringArray(descriptionsResId);
                                String targetTrackTypes[] =
                                        resources.getStringArray(trackTypesResId);

                                // The expander is built from only the id and name, so the rest of
                                // the metadata is copied over here to carry it into the expanded
                                // playlist.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.image = playlist.image;
                                expander.className = playlist.className;

                                expandedPlaylist = expander.expand(
                                        targetFiles,
                                        targetTitles,
                                        targetDescriptions,
                                        targetTrackTypes).build();
                            }
                        }
                    }

                    // A CANCEL handled on the main thread while expand was running shows up here,
                    // after expand has returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called before currentPlaylist is swapped, with the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Swapped before the broadcast, so receivers reading getCurrentPlaylist
                        // get the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.cyvario.acc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);

                        // Runs after PLAYLIST_EXPANDED has been sent, so receivers see the
                        // expansion before PLAYLIST_SAVED or a save error.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, saveFilename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            else if ("com.cyvario.acc.Audio459559.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and moves to ERROR_SAVING itself when
                // currentPlaylist is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME"));
                return;
            }
            else if ("com.cyvario.acc.Audio459559.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cyvario.acc.Audio459559.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
