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
 * An {@link IntentService} subclass for handling explicit {@link Playlist}-management requests
 * (loading, expanding and saving) sequentially in a background thread. The results and status
 * changes are only available asynchronously via local broadcasts issued by this service, either
 * by <code>broadcastError</code> or by the relevant <code>onHandleIntent</code> branch once the
 * request is successfully completed.
 * <p>
 * Once such an asynchronous request is pending, it can be cancelled by sending ACTION_CANCEL.
 **/
public class Audio459566_PlaylistManager extends IntentService
{
    // IntentService can perform, e.g., ACTION_LOAD to load a {@link Playlist}.
    private static final String ACTION_LOAD = "com.cyvario.acc.Audio459566.PlaylistManager.action.LOAD";
    // IntentService can perform ACTION_EXPAND to expand a {@link Playlist}.
    private static final String ACTION_EXPAND = "com.cyvario.acc.Audio459566.PlaylistManager.action.EXPAND";
    // IntentService can perform ACTION_SAVE to save a {@link Playlist} in its JSON file.
    private static final String ACTION_SAVE = "com.cyvario.acc.Audio459566.PlaylistManager.action.SAVE";
    // IntentService can perform ACTION_CANCEL to cancel a pending {@link Playlist} loading or expanding.
    private static final String ACTION_CANCEL = "com.cyvario.acc.Audio459566.PlaylistManager.action.CANCEL";

    // Current Playlist to be processed by this IntentService.
    private static Playlist currentPlaylist = null;

    // PlaylistLoader that loads or saves a Playlist in the background.
    private volatile Playlist.PlaylistLoader loader = null;
    // PlaylistExpander that expands a Playlist in the background.
    private volatile Playlist.PlaylistExpander expander = null;

    // Status of this IntentService's request service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Marks a pending asynchronous {@link Playlist} processing request as cancelled.
    private volatile boolean cancelled;

    // Broadcaster used by this IntentService to broadcast.
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses the name passed to super for its worker thread.
     */
    public Audio459566_PlaylistManager() { super("Audio459566_PlaylistManager"); }

    /**
     * Load a playlist from the named file.
     * @param playlistFilename Name of the playlist file to load.
     * @param maximumAgeMillisecs Maximum age of the playlist file; not checked unless positive.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maximumAgeMillisecs){
        // Use a new {@link PlaylistLoader} to load this playlist.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            // Load the playlist in the current thread. Broadcast the corresponding status to
            // interested parties.
            try {
                // Record current time.
                long nowTimeMillisecs = System.currentTimeMillis();
                // Load the named playlist file. Give up if loading was cancelled or failed.
                loader.load(this, playlistFilename);
                // A failed load is ERROR_LOADING. On a cancel the caller still holds LOADING and
                // decides what to broadcast from loader.isCancelled() and the cancelled flag.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Make sure load did not happen too long after file was last updated.
                long fileAgeMillisecs = nowTimeMillisecs - loader.timestamp;
                // The check runs only when maximumAgeMillisecs is positive. For example, with
                // 86,400,000 ms (24 h) and a file modified 25 h before the load began, the age is
                // 90,000,000 ms, which exceeds the maximum, so the result is STALE. A negative age
                // means the file time lies after nowTimeMillisecs, and that also counts as STALE.
                if((maximumAgeMillisecs > 0) && ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maximumAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Access the loaded {@link Playlist}.
                Playlist playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Let AudioService know about the loaded playlist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Save current {@link Playlist} available to this IntentService into a JSON file.
     * @param playlist Playlist to save
     * @param playlistFilename JSON filename of playlist to save.
     */
    private void savePlaylist( final Playlist playlist, final String playlistFilename){
        // Are the specified playlist and filename completely known? If not, we don't have enough
        // information to save a playlist.
        if((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
            // For ACTION_SAVE this repeats the SAVING already set in onHandleIntent. onDestroy
            // relies on SAVING to leave the loader running.
            setStatus(PlaylistStatus.SAVING);
            // Use a new {@link PlaylistLoader} to save this playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            // Save the playlist in the current thread. Broadcast the corresponding status to
            // interested parties.
            try {
                // The save runs synchronously on the worker thread, and the next queued request
                // waits for it.
                loader.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                // Inform interested BroadcastReceiver instances that this IntentService saved
                // the playlist successfully.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the ERROR_SAVING path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This point is reached when the playlist or filename is null or empty, or when save()
        // threw an IOException. The filename in the error broadcast may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Simple factory method to create and return a loading {@link Intent} for this service.
     * @param context Context for which intent to load playlist file is to be created.
     * @param playlistFilename Filename of a {@link Playlist} that will be loaded.
     * @return Intent to load the playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename){
        // This is an explicit intent naming this class, so only this service receives it.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio459566_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A non-positive age disables the staleness check in loadPlaylist, so the file loads
        // whatever its modification time.
        long maximumAgeMillisecs = 0; // ALWAYS LOAD
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maximumAgeMillisecs);
        return loadIntent;
    }

    /**
     * @param context {@link ContextWrapper} that is aware of the current status of playlist loading,
     *           expanding or saving which is stored in a Shared Preferences file.
     * @return Status stored and accessible by the specified {@link ContextWrapper}.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if((sharedPreferences != null) && sharedPreferences.contains(PREF_EXTRA_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // Values written by setStatus use name(), so they round-trip only as long as the
            // constants keep their names.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_EXTRA_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Prefix of the actions sent to and broadcast by this IntentService. */
    public static String getActionPrefix(){ return "com.cyvario.acc.Audio459566.PlaylistManager."; }

    /**
     * Keys used in {@link Intent} data types for this IntentService.
     */
    // This IntentService uses {@link String} EXTRA_FILENAME to specify the name of a playlist
    // file to access.
    static final String EXTRA_FILENAME = "com.cyvario.acc.PlaylistManager.extra.FILENAME";

    // Playlists that are more than 24 hours old are considered to be too stale.
    public static final long DEFAULT_PLAY_LIST_MAX_AGE = 86400000L;

    // This IntentService uses {@link long} EXTRA_MAX_AGE_MILLISECS to specify how old a
    // stored playlist file may be.
    static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvario.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // This IntentService uses {@link int} EXTRA_FILES_RES_ID to specify the ID of a {@link String[]}
    // resource that contains the list of file names to add to current {@link Playlist}.
    private static final String EXTRA_FILES_RES_ID = "com.cyvario.acc.PlaylistManager.extra.FILES_RES_ID";
    // This IntentService uses {@link int} EXTRA_TRACK_TYPES_RES_ID to specify the ID of an own resource that
    // contains the list of track type names to add to current {@link Playlist}.
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvario.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // This IntentService uses {@link int} EXTRA_TITLES_RES_ID to specify the ID of an own resource that
    // contains the list of track titles to add to current {@link Playlist}.
    private static final String EXTRA_TITLES_RES_ID = "com.cyvario.acc.PlaylistManager.extra.TITLES_RES_ID";
    // This IntentService uses {@link int} EXTRA_DESCRIPTIONS_RES_ID to specify the ID of an own resource that
    // contains the list of track descriptions to add to current {@link Playlist}.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvario.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // This IntentService also uses the {@link boolean} EXTRA_SAVE_AFTER_EXPANDING to specify whether the
    // expanded {@link Playlist} should be saved to file named by EXTRA_FILENAME immediately after
    // expansion has completed.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvario.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // This IntentService uses {@link String} EXTRA_STATUS to specify the status of loading or
    // expanding a {@link Playlist}.
    static final String EXTRA_STATUS = "com.cyvario.acc.PlaylistManager.extra.STATUS";
    // This IntentService uses {@link String} EXTRA_PLAYLIST_ID to specify the id of the {@link Playlist}
    // that is now current.
    static final String EXTRA_PLAYLIST_ID = "com.cyvario.acc.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of shared preferences file used to store persistent data such as current playlist status.
     */
    static final String SHARED_PREFERENCES_FILE = "com.cyvario.acc.Audio459566.PlaylistManager";
    // This IntentService stores its {@link PlaylistStatus} in a Shared Preference Editor value whose key
    // is given by PREF_EXTRA_STATUS.
    private static final String PREF_EXTRA_STATUS = "STATUS";

    /**
     * Broadcast action names used by this IntentService to inform others of service progress and status.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcasted by a successful playlist save.
     */
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // Also, a {@link String} whose key in the broadcast Intent is EXTRA_FILENAME holds the
    // playlist filename on whose behalf progress is broadcast.

    // IntentService broadcasts BROADCAST_PLAYLIST_NOT_LOADED for loads that did not yield a playlist,
    // with the reason given by a {@link String} for key EXTRA_STATUS.

    // Also, IntentService broadcasts cancelled or failed loads, expands and saves with action BROADCAST_ERROR
    // and category Intent.CATEGORY_DEFAULT.
    // A {@link String} is added to the {@link Intent} with key EXTRA_STATUS to indicate why the
    // error occurred.
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Receivers tell cancellation and failure apart by EXTRA_STATUS, which holds a PlaylistStatus
     * name.
     */
    static final String BROADCAST_ERROR= getActionPrefix() + "broadcast.ERROR";

    /**
     * Set the selected {@link Playlist} as the current playlist.
     * @param currentPlaylist {@link Playlist} to become the current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist){ Audio459566_PlaylistManager.currentPlaylist = currentPlaylist; }

    /**
     * Set current status of current playlist's manager. Update status in persistent storage for
     * other components or future instances to learn about this IntentService's status.
     * @param status Current status
     */
    private void setStatus(PlaylistStatus status){
        // Statuses are used to track progress and let the app know what state it's in. Update IntentService status.
        this.status = status;
        // Status is also maintained in a shared preferences file accessible from other app components
        // including instances created in future sessions.
        // Note that mode MODE_PRIVATE refers to the mode of protection of the shared preferences
        // file itself, not that of preferences value accesses.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            // Use an editor to change shared preferences file data
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(PREF_EXTRA_STATUS, status.name());
                // commit() writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value. This runs on the worker thread, where blocking does not hold
                // up the UI.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast playlist loading, expanding or saving request error along with current status. Error
     * arises when the request was cancelled or when there is an error.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the broadcast carries the reason for this
        // error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Return the current {@link Playlist} available to this IntentService.
     * @return Current {@link Playlist}.
     */
    static Playlist getCurrentPlaylist(){ return currentPlaylist; }
    
    /**
     * Return whether expanding is pending based on the last-stored manager status.
     * @param context Context from which this call is made
     * @return Whether a playlist has a pending expanding request as per the last stored status.
     **/
    static boolean isExpanding(ContextWrapper context){
        // The status is persisted, so after a process restart this reflects the last value
        // written, not whether a request is actually running.
        return (PlaylistStatus.EXPANDING == Audio459566_PlaylistManager.getStatus(context));
    }

    /**
     * Return whether loading or expanding is pending based on the last-stored manager status.
     * @param context Context from which this call is made
     * @return Whether a playlist has a pending loading or expanding request as per the last stored
     * status.
     **/
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = Audio459566_PlaylistManager.getStatus(context);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Return whether saving or expanding is pending based on the last-stored manager status.
     * @param context Context from which this call is made
     * @return Whether a playlist has a pending saving or expanding request as per the last stored
     * status.
     **/
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = Audio459566_PlaylistManager.getStatus(context);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        // super.onCreate() starts the worker thread. onCreate completes before any onStartCommand,
        // so broadcastManager is set before any request is handled.
        super.onCreate();
        // Instantiate a {@link LocalBroadcastManager}.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || ((loader.isSaving())))) {

            // loadPlaylist checks isCancelled() only after load() returns.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the expander to stop expanding when the IntentService is stopped.
        if((expander != null) && (expander.isRunning() || (expander.isPending()))) {
            expander.cancel();
        }
        // Cancellation flags are set before super.onDestroy() quits the worker looper, so a load
        // or expansion still running can observe them.
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing to do if there is no intent.
        if(intent != null) {
            final String action = intent.getAction();
            // ACTION_LOAD requests that a {@link Playlist} be loaded.
            // EXTRA_FILENAME specifies the filename of the {@link Playlist} to load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the 24-hour default applies. createLoadIntent always
                // puts 0, so only intents built elsewhere without this extra get the age check.
                long maximumAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAY_LIST_MAX_AGE);
                // Do not deal with playlist load requests that specify no proper playlist file names.
                if((playlistFilename == null) || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Load the {@link Playlist}.
                Playlist playlist = loadPlaylist(playlistFilename, maximumAgeMillisecs);
                // Report the load as cancelled if this request, the loader or the expander was cancelled.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // This playlist did not load; broadcast that fact to those who need to know
                    // about this situation.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Cancellation takes precedence over a finished load. The returned playlist is
                    // not made current, even though loadPlaylist may already have passed it to
                    // AudioService.
                    broadcastError(playlistFilename, null);
                } else if(playlist != null){
                    // Make the loaded playlist current and broadcast a BROADCAST_PLAYLIST_LOADED
                    // event with its ID in EXTRA_PLAYLIST_ID.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is static, so it outlives this service instance. The
                    // service is destroyed once its queue drains, and later instances and
                    // callers of getCurrentPlaylist see the same playlist.
                    currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }else {
                    // Inform interested BroadcastReceiver instances that this IntentService did not
                    // load the playlist file specified in EXTRA_FILENAME
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // {@link Intent}s with ACTION_EXPAND request that the current {@link Playlist} be expanded.
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding mode is suppose to continue.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local copy of the static currentPlaylist is taken, so a setCurrentPlaylist
                // call during expansion does not change which playlist is read.
                Playlist originalPlaylist = currentPlaylist;
                String playlistId = null;
                if(originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // Expand the original {@link Playlist} into the new expanded {@link Playlist}
                    // from the string array resources given by the extras.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving. A null filename with
                    // SAVE_AFTER_EXPANDING set still reaches savePlaylist, which rejects it with
                    // ERROR_SAVING and an error broadcast.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Do not expand a cancelled ACTION_EXPAND {@link Intent}.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Use a new {@link PlaylistExpander} to expand this playlist.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                // Load the resource arrays of things to add to current {@link Playlist}.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy the original playlist's properties to the expander.
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;
                                expander.version = originalPlaylist.version;
                                expander.className = originalPlaylist.className;
                                // Expand the playlist from the built-in lists based on the specified
                                // files, titles, descriptions and types.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Report the expansion as cancelled if the expander was cancelled.
                    if((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ((playlist != null)) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let AudioService know about the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        // Make the expanded {@link Playlist} current and broadcast a BROADCAST_PLAYLIST_EXPANDED
                        // event with its ID in EXTRA_PLAYLIST_ID.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the optional save
                        // below. The save writes this expanded playlist, not the original.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Save the expanded {@link Playlist} if requested.
                        if(saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing
                            // EXPANDED as the stored status. Its broadcast follows the EXPANDED
                            // broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }else {
                        // Inform all local BroadcastReceiver instances that this IntentService did not
                        // expand playlist requested for key specified in EXTRA_PLAYLIST_ID
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist id can be sent because there is no current playlist.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saving always uses the static current playlist, whichever request last set it.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_CANCEL is handled here, on the main thread, because IntentService runs
        // onHandleIntent requests one at a time. A cancel queued behind a running load or
        // expansion would only be seen after that work had finished. The volatile fields make
        // these writes visible to the worker thread.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            // Stop any pending load or expansion.
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf() leads to onDestroy, where IntentService quits its worker looper. Requests
            // queued but not yet started are then not handled.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and it reaches onHandleIntent as a
        // no-op branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
