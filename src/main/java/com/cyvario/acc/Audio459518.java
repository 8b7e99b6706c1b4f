/*
 * Runs one audio playlist screen: a list of tracks above a play bar, driven by a bound playback
 * service (audioService) and a bound download cache service (cacheService). onCreate either builds
 * the playlist straight from resource arrays or asks the playlist manager service to load or
 * expand it. PlaylistManagerReceiver then replaces playlist, merges it into the playback service
 * through mergePlaylist and refreshes the adapter. onStart binds both services and registers four
 * local broadcast receivers, and onStop undoes all of it, so broadcasts are handled only between
 * those two calls. Buttons, the row context menu and the options menu become intents to the
 * playback service, calls on the cache service, shares, or a permission chain that ends in
 * saveAsSound. Track details use two dialogs: dialog 3 shows progress while a background task
 * fetches data, and its callback fills the trackInfo fields and shows dialog 2.
 */
package com.cyvario.acc;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the play bar buttons and the adapter's row click and row
 * context menu callbacks; refreshList passes this activity three times when it builds the adapter.
 * Most state lives in instance fields shared by the lifecycle methods, receivers, tasks and
 * dialogs below.
 */
public class Audio459518 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    /**
     * Called with the toolbar's colours. The background is copied to the music_controls bar unless
     * it equals 0xffffffff, in which case toolbarColor and the bar keep their previous colour. The
     * button colour always goes to applyThemeColors, where -1 means the accent is read from the
     * toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int buttonColor) {
        if (bgColor != 0xffffffff) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(buttonColor);
    }

    private static boolean useDefaults = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last background colour taken from onToolbarSwatchReady; 0 until one arrives.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing. Several
     * branches compare it with R.string.no_track to tell the placeholder from a real title, and it
     * is saved and restored as "StatusText".
     */
    private String statusText;

    /**
     * Set in serviceConnection from the local binder and cleared in onDestroy; it is null until
     * the first connection, so callers check it before use.
     */
    private AudioService audioService;

    /**
     * The four receivers are created and registered in onStart only when null, and unregistered
     * and set back to null in onStop, so a second onStart without an onStop registers nothing
     * twice.
     */
    private AudioServiceReceiver audioStateReceiver;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; with serviceBinding it
     * decides whether onStart and playTrack bind again and whether onStop unbinds.
     */
    private boolean serviceBound = false;

    /**
     * Set when cacheConnection connects. CacheSyncTask, isCachedFile, the context menu and its
     * handlers read it; several handlers fall back to starting AudioCacheService with an intent
     * when it is null.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Obtained in onCreate; every receiver here is registered on it, so only in-process broadcasts
     * reach them.
     */
    private LocalBroadcastManager broadcastManager;

    // Brings the cache state of every playlist item in line with the cache settings and the player.
    final class CacheSyncTask extends AsyncTask {

        CacheSyncTask() {}

        /**
         * Runs off the main thread and walks every playlist item, reading and writing cache state
         * for tracked uris. With a bound playback service it also aligns play states with the
         * service; without one it only reconciles the cached flag. It returns whether anything
         * changed so onPostExecute knows whether to redraw. A cancel stops the walk early and
         * leaves later items untouched.
         */
        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autocache = CacheSettings.isCachingEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, current is the empty item, so no row
                    // counts as current and the play-state updates below are skipped for all rows.
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(current);
                            // Only uris the cache service already tracks are reconciled; untracked
                            // items go straight to the current-track check.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row flagged as cached loses the flag when caching is switched
                                // off or its file is gone from the cache path. For example, with
                                // caching off, a tracked item with cached true gets
                                // setCacheFlag(uri, false) and changed becomes true.
                                if (cacheItem.cached) {
                                    if (!autocache || !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autocache && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, items already QUEUED are queued again on
                                // the cache service when cacheable and not live streams; this does
                                // not mark the list changed.
                                if (autodownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!(matches && currentTrack)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track in this list takes its live state:
                            // STREAMING or PLAYING while playing, depending on isStreaming, or
                            // PAUSED when paused. A stopped current track keeps whatever state it
                            // had.
                            if (matches && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!autocache || !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autocache && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the task was not cancelled, at
         * least one item changed and the recycler view exists; the adapter is looked up at this
         * point, since refreshList may create it after the task started.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!(isCancelled() || !changed || activity.recyclerView == null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Alias for the enclosing activity; every access in doInBackground goes through it.
         */
        Audio459518 activity = Audio459518.this;
    }

    /**
     * Latest cache reconciliation task, started when the cache service connects and on each cache
     * LOADED broadcast, and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Resource id of the app name, resolved once in onCreate while still -1; used to build the
     * fallback share text.
     */
    int appNameRes = -1;
    /**
     * Holds request code 1, 2 or 3 of a save waiting for a permission, and pendingTrackIndex holds
     * that track's list position. -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tint for the play bar buttons, title, times and active mode indicators; applyThemeColors
     * overwrites this start value with the theme or swatch colour.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived in applyThemeColors from the
     * toolbar theme's secondary text colour.
     */
    private int indicatorColor = -536870913;
    /**
     * Set by each bindService call for the playback service and cleared only in onStop; onStop
     * also uses it to unbind a connection that never completed.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers; with a flag false the
     * entry is not added and its handler does nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick; the tick applies the current value to the time view before
     * flipping it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Vertical scroll of the details dialog, captured in onSaveInstanceState and reapplied when
     * the description is shown; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by dialog 2: filled by applyTrackInfo, read by onPrepareDialog, and saved
     * and restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching. It is set before showDialog(3), consumed by
     * onPrepareDialog, cleared by showTrackInfo or a cancel, and saved as "GettingTrackInfo" so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch for the details dialog; cancelled with interruption when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml before a live-stream fetch; when equal, no fetch is started. Volatile,
     * and saved and restored as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Whether the resource arrays make an expandable playlist. When true the list comes from the
     * playlist manager, is saved in onStop and reloaded in onRestart; when false it is built in
     * memory in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshList or the service connection finds both list and service ready plays it and resets
     * this to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once list and service are both ready; onCreate starts it false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the refresh spinner is wanted but not shown yet; onCreateOptionsMenu starts it when
     * the refresh item appears. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 shows fetched info; cleared by its OK button or a cancel, and saved so
     * onCreate can choose a zero load age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. Loads and expands replace it, and on service connection it
     * becomes the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheObserver pendingCallback;
    /**
     * These views are looked up lazily on first use and cached; onStop clears titleView and
     * seekBar so they are found again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the share text for one item, always wrapped in R.string.listening_to. With title
     * "Song", artist "A" and album "B", the inner text is "Song (A, B)". With only album "B" it is
     * "Song (B)", and with no details it is just "Song". When isRemote() is true, the uri follows
     * after a space. An item with no title falls back to its uri, and a null item gives an empty
     * inner text.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (!(item == null || item.title == null || item.title.length() <= 0)) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            String details = title;
            // Year follows the last present detail: artist "A" with year "Y" gives "Song (A, Y)",
            // album "B" with year "Y" gives "Song (B, Y)", and year alone gives "Song (Y)".
            if (hasArtist || hasAlbum || hasYear) {
                details = title + " (";
                if (hasArtist) {
                    details = details + artist;
                    if (hasAlbum) {
                        details = details + ", " + album;
                    }
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                } else if (hasAlbum) {
                    details = details + album;
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                } else if (hasYear) {
                    details = details + year;
                }
                details = details + ")";
            }
            // For a remote item the uri follows the details: "Song (A)" with uri U becomes "Song
            // (A) U".
            if (item.isRemote()) {
                if (details.length() > 0) details = details + " ";
                details = details + item.uri;
            }
            sb.append(details);
        } else if (!(item == null || item.uri == null || item.uri.length() <= 0)) {
            sb.append(item.uri);
        }
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Second step of saving a track as a sound. It remembers the request code and track index
     * first, so the rationale dialog and onRequestPermissionsResult can pick them up after the
     * asynchronous prompt. When storage access is already granted it saves at once and clears the
     * pair.
     */
    private void requestStorageThenSave(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any value other than PERMISSION_GRANTED needs a prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first only when the platform reports that one should be
            // shown; otherwise the system prompt is requested directly and the result returns to
            // onRequestPermissionsResult with the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive answer goes on to the system prompt, using the stored
                        // request code. Every other answer, and a cancel, drop the pending save.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio459518.this.permissionRequestCode = -1;
                                Audio459518.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio459518.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio459518.this.permissionRequestCode);
                                break;
                            default:
                                Audio459518.this.permissionRequestCode = -1;
                                Audio459518.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio459518.this.permissionRequestCode = -1;
                        Audio459518.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to sound types as in onRequestPermissionsResult: 1 gives 1, 2
            // gives 2, and 3 gives 4, which getSoundTypeName names as the alarm sound. Any other
            // code saves nothing but still clears the pair.
            switch (requestCode) {
                case 1:
                    saveAsSound(trackIndex, 1);
                    break;
                case 2:
                    saveAsSound(trackIndex, 2);
                    break;
                case 3:
                    saveAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast to PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist. onCreate passes 0
     * when details were showing or pending and 86400000 (24 hours) otherwise.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.cyvario.acc.Audio459518.PlaylistManager.action.LOAD", null, this, Audio459518_PlaylistManager.class);
        intent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", "Audio459518_playlist.json");
        intent.putExtra("com.cyvario.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Callback for an asset track's info fetch. The TrackInfo result is not read: the details
     * dialog is shown with the empty metadata, so it holds only the item's title and description.
     */
    static final class AssetInfoCallback implements InfoCallback {

        AssetInfoCallback(Audio459518 context, AudioItem item) {
            context2 = context;
            audioItem = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            context2.showTrackInfo(audioItem, DownloadResult.empty());
        }

        private AudioItem audioItem;
        private Audio459518 context2;
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. With metadata, the description
     * follows the title after one blank line. The status block then lists, one per line, online or
     * offline state, current and unique listeners, peak, maximum and bitrate. Without metadata, or
     * with DownloadResult.empty(), only the title and the item description are shown. Artist, album
     * and year are always cleared, so those rows stay hidden.
     */
    static void applyTrackInfo(Audio459518 audio, AudioItem item, DownloadResult metadata) {
        String status;
        // DownloadResult.empty() is compared by identity, so only that shared instance counts as
        // no metadata.
        if (metadata != null && metadata != DownloadResult.empty()) {
            String endLine = System.getProperty("line.separator");
            // With title "T" and stream title "S" the title field is T, two line separators, then
            // S; an empty stream title leaves just T. item.description goes to its own field
            // further down.
            audio.trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + endLine + endLine + metadata.getStreamTitle() : item.title;
            // A status other than 0 reads as online. Each later line formats one listener or
            // bitrate count into its string resource, separated by the platform line separator.
            status = audio.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + endLine + audio.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + endLine + audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + endLine + audio.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + endLine + audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            audio.trackInfoTitle = item.title;
            status = "";
        }
        audio.trackInfoShoutcast = status;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Entry point for every fetch outcome, possibly called from a background callback. The task
     * and pending item are dropped at once, so a later onSaveInstanceState no longer stores the
     * item as in progress. The dialog work is posted to the main thread, where the progress dialog
     * is removed, the fields filled, the scroll reset to the top and dialog 2 shown.
     */
    void showTrackInfo(AudioItem item, DownloadResult metadata) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            final AudioItem audioItem = item;
            final DownloadResult downloadResult = metadata;
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio459518.this.removeDialog(3);
                    Audio459518.applyTrackInfo(Audio459518.this, audioItem, downloadResult);
                    Audio459518.this.trackInfoScrollY = 0;
                    Audio459518.this.showingTrackInfo = true;
                    Audio459518.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Callback for a live-stream metadata download: a result is shown as is, and an error shows
     * the dialog with the empty metadata, so the user still sees title and description.
     */
    static final class StreamInfoCallback implements DownloadCallbacks.Listener {

        StreamInfoCallback(Audio459518 context, AudioItem item) {
            context2 = context;
            audioItem = item;
        }

        @Override
        public final void onDownloaded(DownloadResult result) {
            context2.showTrackInfo(audioItem, result);
        }

        @Override
        public final void onDownloadError(String uri, int code) {
            context2.showTrackInfo(audioItem, DownloadResult.empty());
        }

        private AudioItem audioItem;
        private Audio459518 context2;
    }

    /**
     * Posted when a fetch fails; it shows the details dialog with empty metadata.
     */
    static final class TrackInfoFailedRunnable implements Runnable {

        TrackInfoFailedRunnable(Audio459518 context, AudioItem item) {
            context2 = context;
            audioItem = item;
        }

        @Override
        public final void run() {
            context2.showTrackInfo(audioItem, DownloadResult.empty());
        }

        private AudioItem audioItem;
        private Audio459518 context2;
    }

    /**
     * Posted when dialog 3 is prepared with no pending item; only the progress dialog is removed
     * and no details dialog follows.
     */
    static final class TrackInfoMissingRunnable implements Runnable {

        TrackInfoMissingRunnable(Audio459518 context) {
            context2 = context;
        }

        @Override
        public final void run() {
            context2.removeDialog(3);
        }

        private Audio459518 context2;
    }

    /**
     * Applies a play order to both the local list and the service's list, updates the indicator,
     * stores the mode name under "PLAYLIST_MODE" in the app preferences with a synchronous commit,
     * and shows msg when it is non-empty; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.PlayOrder shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) this.playlist.shuffle();
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                boolean playlistChanged = true;
                if (this.playlist != null) {
                    // When the service's list already has the same order as the freshly shuffled
                    // local list it is left as is; otherwise it is shuffled on its own, so the two
                    // orders can differ.
                    if (servicePlaylist.hasSameOrder(this.playlist)) {
                        playlistChanged = false;
                    }
                }
                if (playlistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, updates the indicator and stores
     * the mode name under "REPEAT_MODE". The onClick cycle reads it back from there, so the stored
     * value decides the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repMode, String msg) {
        if (this.audioService != null) this.audioService.setRepeatMode(repMode);
        if (this.playlist != null) this.playlist.repeatMode = repMode;
        updateRepeatIcon(repMode);
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same click listener serves both OK and Cancel and tells them apart by the which
     * argument, BUTTON_POSITIVE or BUTTON_NEGATIVE. The cancel listener covers closing the dialog
     * without a button.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkClickListener).setNegativeButton(android.R.string.cancel, onOkClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when show is true and the service
     * plays this activity's list.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = show && isPlayingCurrentPlaylist();
        // Buttons are looked up once and cached; a button missing from the layout is skipped.
        if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache path built for it. Static with the activity passed in, so CacheSyncTask can call it
     * from its background thread.
     */
    static boolean isCachedFile(Audio459518 activity, String filename) {
        return activity.cacheService != null && filename != null && filename.length() > 0 && new File(activity.cacheService.getCachePath(filename)).exists();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Null counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step instead of the storage one when the app may not yet change system settings. The
     * pair is stored, and OK opens the system screen for this package with request code 50;
     * onActivityResult picks up code 50 and, if writing is now allowed, continues with
     * requestStorageThenSave. Cancel or dismiss clears the pair.
     */
    private void requestWriteSettingsThenSave(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio459518.this.permissionRequestCode = -1;
                        Audio459518.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyvario.acc"));
                        Audio459518.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio459518.this.permissionRequestCode = -1;
                        Audio459518.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio459518.this.permissionRequestCode = -1;
                Audio459518.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track and state when it plays the same list.
    static void mergePlaylist(Audio459518 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before any of the comparisons below.
                Playlist.prepare();
                // When the service's list is the old local list, no index work is needed; only the
                // playback state is copied and the new list handed over. Otherwise the service
                // must be playing the same list as the new one, or nothing is handed over at all.
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's position. Example: service index 3 holding its current
                    // item gives 3 on the new list. If the index is -1 or holds another item, the
                    // current item is searched in the new list, first as an item and then by uri;
                    // found at 5 it gives 5, not found it gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem current = activity.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) index = newPlaylist.indexOf(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range fails isValidIndex, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so the rows show the state the
                // service is in.
                newPlaylist.playbackState = activity.audioService.getPlaybackState();
            }
            // retryCount is reset to 0 on every hand-over, as at each other call to setPlaylist.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is created lazily and its text replaced on each call; null or empty messages show
     * nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves two colours and tints the play bar. buttonColor -1 means the accent comes from the
     * toolbar theme's text colour; any other value is used as is. The indicator colour starts as
     * the accent and is replaced by the theme's secondary text colour, with the accent as second
     * argument. Shuffle and repeat get the indicator colour here; updateShuffleIcon and
     * updateRepeatIcon later switch active modes to the accent.
     */
    private void applyThemeColors(int buttonColor) {
        if (buttonColor == -1) {
            int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute is not found, accentColor keeps its previous value.
            if (themeRes != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeRes));
            }
        } else {
            this.accentColor = buttonColor;
        }
        this.indicatorColor = this.accentColor;
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyle(this, resId), this.accentColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.accentColor);
        }
        TextView currentTimeTextView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, LOADED, DOWNLOADED and DELETED
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        // Redraws the rows on each change of the cache; a cache just read from its file is
        // reconciled first, as on connect.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.cyvario.acc.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // Each LOADED broadcast starts a fresh reconciliation and keeps the reference in
                // cacheTask so onStop can cancel it.
                cacheTask = new CacheSyncTask();
                cacheTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playback service's broadcasts, but only while the service plays this activity's
     * list; broadcasts about another list are dropped so its state does not show on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            String state;
            String errorMessage;
            AudioService.PlaybackState playbackState;
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                int position;
                if ("com.cyvario.acc.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.cyvario.acc.extra.STATE");
                    // The extra holds a PlaybackState constant name; Enum.valueOf throws for null
                    // or an unknown name.
                    playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Playing re-reads position, duration and title from the service, shows
                        // pause and stops any blink.
                        case Playing:
                            refreshPlaybackUi();
                            Audio459518.this.updatePlayPauseButtons(true);
                            Audio459518.this.resetBlink();
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            Audio459518.this.updatePlayPauseButtons(false);
                            if (Audio459518.this.blinkController != null) {
                                Audio459518.this.blinkController.start();
                            }
                            break;
                        // Stopped zeroes the seek bar and time and clears the title, unless the
                        // title is the no-track placeholder, which stays.
                        case Stopped:
                            Audio459518.resetSeekBar(Audio459518.this);
                            Audio459518.this.updatePlayPauseButtons(false);
                            Audio459518.this.resetBlink();
                            if (Audio459518.this.statusText != null && !Audio459518.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button
                        // before sound starts, and zeroes position and time.
                        case Preparing:
                            if (Audio459518.this.audioService != null) {
                                setTrackTitle(Audio459518.this.audioService.getNowPlayingText());
                            }
                            Audio459518.this.updatePlayPauseButtons(true);
                            Audio459518.this.resetBlink();
                            if (Audio459518.this.seekBar != null) {
                                Audio459518.this.seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their play-state markers follow the
                    // service.
                    adapter = Audio459518.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.cyvario.acc.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 and feeds both the seek bar and the
                    // formatted current time; with no seek bar nothing is updated.
                    if (Audio459518.this.seekBar != null) {
                        position = intent.getIntExtra("com.cyvario.acc.extra.SEEK_POSITION", 0);
                        Audio459518.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                        return;
                    }
                    return;
                } else if ("com.cyvario.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the placeholder. A text arriving while the service is
                    // stopped and a real title is showing blanks the title instead, as the Stopped
                    // case does.
                    message = intent.getStringExtra("com.cyvario.acc.extra.NOW_PLAYING_TEXT");
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if (Audio459518.this.audioService != null && Audio459518.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio459518.this.statusText != null && !Audio459518.this.statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                    setTrackTitle(message);
                    return;
                } else if ("com.cyvario.acc.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    // An error message replaces the title; an error without a message is ignored.
                    if ("com.cyvario.acc.broadcast.ERROR".equals(action)) {
                        errorMessage = intent.getStringExtra("com.cyvario.acc.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive takes no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if ("com.cyvario.acc.Audio459518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list: true when the service is bound and has no list or the same list. It
                // decides below whether the new list goes straight to the service.
                boolean matches = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Audio459518.this.getSavedRepeatMode();
                Playlist.PlayOrder playOrder = Audio459518.this.getSavedShuffleMode();
                // The manager publishes its result through a static current playlist; null there
                // leaves everything unchanged.
                Playlist newPlaylist = Audio459518_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored repeat and shuffle modes override whatever the loaded file holds.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    Audio459518.mergePlaylist(Audio459518.this, playlist);
                    Audio459518.this.refreshList();
                    Audio459518.this.updateShuffleIcon(Audio459518.this.getSavedShuffleMode());
                    Audio459518.this.updateRepeatIcon(Audio459518.this.getSavedRepeatMode());
                    // The loaded list goes back for saving through savePlaylist, which sets the
                    // manager's current playlist to it first.
                    savePlaylist();
                    // When the service was playing the old list it is also given the new one
                    // directly, besides the hand-over in mergePlaylist, with retries reset.
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // After a reload the time starts blinking again if the service is paused on
                    // this list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
                        blinkController.start();
                    }
                }
            } else if ("com.cyvario.acc.Audio459518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.cyvario.acc.Audio459518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, without the save; the spinner started by
                // expandPlaylist stops whether or not a list arrived.
                boolean matches2 = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode2 = Audio459518.this.getSavedRepeatMode();
                Playlist.PlayOrder playOrder2 = Audio459518.this.getSavedShuffleMode();
                Playlist newPlaylist2 = Audio459518_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist2 != null) {
                    playlist = newPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.playOrder = playOrder2;
                    Audio459518.mergePlaylist(Audio459518.this, playlist);
                    Audio459518.this.refreshList();
                    Audio459518.this.updateShuffleIcon(Audio459518.this.getSavedShuffleMode());
                    Audio459518.this.updateRepeatIcon(Audio459518.this.getSavedRepeatMode());
                    if (matches2) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.cyvario.acc.Audio459518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // ERROR carries a PlaylistStatus name in its STATUS extra. Only an expand error
                // needs handling, to stop the spinner; load and save errors are ignored, and a
                // missing extra skips the switch.
                if ("com.cyvario.acc.Audio459518.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.cyvario.acc.PlaylistManager.extra.STATUS")) != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reads the repeat mode name stored under "REPEAT_MODE" in the app preferences, OFF when none
     * is stored; Enum.valueOf throws for an unknown stored name. The fallbacks to the list, the
     * service and OFF are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme for the play order under "PLAYLIST_MODE", with SEQUENTIAL as the stored default
     * and the final fallback.
     */
    private Playlist.PlayOrder getSavedShuffleMode() {
        Playlist.PlayOrder shuffleMode = null;
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            shuffleMode = Playlist.PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.playOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlayOrder();
            }
            return Playlist.PlayOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * False without a bound service or a list; otherwise the result of isSameAs against the
     * service's list. Receivers and controls use it to choose between driving the service and
     * moving only the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean sameList = true;
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        if (!this.playlist.isSameAs(this.audioService.getPlaylist())) {
            sameList = false;
        }
        return sameList;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the write-settings step is
     * skipped there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as
     * having no phone; a missing manager counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item's action view with an indeterminate progress view. If the menu has
     * not been created yet, refreshSpinning becomes true so onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshAnimation() {
        boolean stillPending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            stillPending = false;
        }
        this.refreshSpinning = stillPending;
    }

    /**
     * Clears the action view, which brings back the refresh icon, and drops any pending spinner
     * request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        this.refreshSpinning = false;
    }

    /**
     * Brings the play bar in line with the service, looking up the seek bar on each call. When the
     * service is missing or plays another list, the bar is disabled and reset, times read 0:00,
     * the title shows the placeholder and the rows are redrawn. Otherwise the bar is enabled and,
     * if the service is prepared, filled from its duration, position and title.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            String time;
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title is copied in only when no title view is cached, no status
                    // is known or the placeholder shows, so a title set by a broadcast is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    // -1 means no position is known, so the bar and time fall back to 0 and 0:00;
                    // the same -1 rule applies to the duration just below.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        time = TimeFormat.format(position);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    // While playing, progressRunnable is posted to run after 1000 ms; it reposts
                    // itself as long as the service keeps playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only changes made by the user seek,
                // and only when the service plays this list; the time text follows the drag either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The final button state follows isPlaying, and updatePlayPauseButtons also checks
                // the list.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) this.titleView = (TextView)findViewById(R.id.track_title);
        if (this.titleView != null) this.titleView.setText(title);
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null) this.currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) this.totalTimeView = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeView != null) this.totalTimeView.setText(time);
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent; SEQUENTIAL and any
     * other value reset the drawable and use the indicator colour.
     */
    private void updateShuffleIcon(Playlist.PlayOrder shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the indicator colour. ONE_TRACK swaps in
     * the single-track icon and ALL_TRACKS the plain one, both ending tinted with the accent,
     * since the last setColorFilter call decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves to this activity's own preferences, apart from the app preferences: the first fully
     * visible row (0 when none is, from -1), and with a list its playback state name and current
     * index. refreshList scrolls back to listIndex. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager's static current playlist is set before the SAVE intent goes out, so the list to
     * store is in place when the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cyvario.acc.Audio459518.PlaylistManager.action.SAVE", null, this, Audio459518_PlaylistManager.class);
        saveIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", "Audio459518_playlist.json");
        Audio459518_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. The expander here
     * gets no resources itself; the manager receives the array ids through extras. id and
     * className are the same as in the in-memory build in onCreate. SAVE_AFTER_EXPANDING makes
     * the manager store the result, so the PLAYLIST_EXPANDED handler does not save again. The
     * spinner started here stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cyvario.acc.Audio459518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459518_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio459518/playlist_887003_739462_459518";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio459518_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459518_track_files);
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459518_track_titles);
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459518_track_descriptions);
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459518_track_types);
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", "Audio459518_playlist.json");
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows playlist in the recycler view: builds the adapter on first use, else swaps the list
     * in, then scrolls to the row saved as listIndex (0 if none). With both list and service ready
     * it then handles any auto-play request. Without a recycler view it returns at once.
     */
    private void refreshList() {
        if (Audio459518.this.recyclerView == null) {
            return;
        }
        if (Audio459518.this.recyclerView.getAdapter() == null) {
            Audio459518.this.recyclerView.setAdapter(new AudioListAdapter(Audio459518.this, Audio459518.this, Audio459518.this, Audio459518.this.playlist, R.layout.audio_list_row_audio459518));
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter)Audio459518.this.recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(Audio459518.this.playlist);
            }
        }
        SharedPreferences settings = Audio459518.this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (Audio459518.this.layoutManager != null) {
                Audio459518.this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (Audio459518.this.playlist != null && Audio459518.this.audioService != null) {
            if (Audio459518.this.autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = Audio459518.this.playlist.isSameAs(Audio459518.this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or is paused on another
                // list, so running playback is not interrupted. The request is dropped either way.
                if (Audio459518.this.audioService.isStopped() || (Audio459518.this.audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(Audio459518.this.autoPlayTrack);
                }
                Audio459518.this.autoPlayTrack = -1;
            } else if (!Audio459518.this.autoPlayPending) {
                return;
            } else {
                boolean playingCurrentPlaylist = Audio459518.this.playlist.isSameAs(Audio459518.this.audioService.getPlaylist());
                if (Audio459518.this.audioService.isStopped() || (Audio459518.this.audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either request, so autoPlayPending is cleared even when the play was
            // skipped.
            Audio459518.this.autoPlayPending = false;
        }
    }

    /**
     * Plays the row at index: marks it current in the local list and gets the item through the
     * adapter; only if the item and service exist does it hand over the list, reset retries and
     * resume, and start the service with the play action and index. Without an adapter, item or
     * service nothing plays, though the local current index has already moved.
     */
    private void playTrack(int index) {
        if (this.playlist != null) this.playlist.setCurrentIndex(index);
        AudioListAdapter audioAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = audioAdapter != null ? audioAdapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setResuming(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.cyvario.acc.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            // If not bound yet, the play intent also binds, and the connection callback refreshes
            // the bar; when already bound the bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Named preferences file holding the repeat and shuffle modes; savePlaybackPosition uses this
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.cyvario.acc.AudioActivity", MODE_PRIVATE);
    }

    // Makes the current time blink while playback is paused.
    private BlinkController blinkController = new BlinkController( new Runnable() {
            // Each tick applies blinkVisible and then flips it, so the time alternates between
            // shown and hidden. Does nothing until the time view has been looked up.
            @Override
            public final void run() {
                if (Audio459518.this.currentTimeView != null) {
                    Audio459518.this.currentTimeView.setVisibility(Audio459518.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio459518.this.blinkVisible = !Audio459518.this.blinkVisible;
                }
            }
    });

    /**
     * Stops blinking and leaves the time visible. Skipped when the time view is not cached yet, in
     * which case the blink runnable has not changed it.
     */
    private void resetBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static so receivers can call it with the activity; the seek bar is looked up if not cached,
     * then bar and time are zeroed.
     */
    static void resetSeekBar(Audio459518 activity) {
        if (activity.seekBar == null) activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        if (activity.seekBar != null) activity.seekBar.setProgress(0);
        activity.setCurrentTimeText("0:00");
    }

    /**
     * Names the sound type for messages. Only 1, 2 and 4 are valid; any other value throws
     * IllegalArgumentException, including on the toast paths in saveAsSound.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Last step of the save chain. Checks run in order and each failure shows a long toast and
     * stops: external storage not mounted, no list, no item at the index, a live stream, or a
     * ringtone on a device without a phone. Otherwise SetRingtoneService is started with the item,
     * the list's folder and the type.
     */
    private void saveAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem track = null;
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (this.playlist.isValidIndex(trackIndex)) {
                track = this.playlist.getItem(trackIndex);
            }
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone needs a phone: type 1 with hasTelephony false stops here,
                // while types 2 and 4 pass on any device.
                if (!(hasTelephony() || soundType != 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.cyvario.acc.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.cyvario.acc.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.cyvario.acc.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Row taps play that row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the row menu. Each entry uses its group id as the action and its item id as the row
     * position, which onContextItemSelected reads back. Nothing is added for an invalid position
     * or without a list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            // The details entry, group 6, needs an item; without one the header falls back to a
            // generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when enabled and the device has a phone.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 (15 is the same as 14) are offered only where their handlers act.
            boolean current = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Without an item or cache service CacheItem.empty() is used; the cancel and delete
            // entries then depend on its state and cached flag.
            CacheItem cacheItem = (item != null && this.cacheService != null) ? this.cacheService.getItem(item.uri) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (item != null && this.audioService != null) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (current) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart is offered for the current row, and for any row while both services are
            // bound.
            if (current || (this.audioService != null && this.cacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (cacheItem.cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459518_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker whether the parent screen can be reached for the
        // "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsThenSave. The result code is not read; the permission is checked again
     * directly. If granted and a save is pending, the chain continues with the storage step; if
     * not, the pending pair is cleared. Every code still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.permissionRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    requestStorageThenSave(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the play bar. The shuffle and repeat indicators cycle the stored modes; next and
     * previous drive the service when it plays this list and otherwise move the local current
     * track; play, pause and stop send service intents. Clicks on other views do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF, each step with its
                    // toast; the ALL_TRACKS case falls through to the default return.
                    switch (getSavedRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    if (getSavedShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                case R.id.next:
                    // If the service plays another list, the local cursor moves with the MANUAL
                    // reason and the rows redraw, so the next play starts there.
                    if (this.isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(nextIntent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                        return;
                    }
                    return;
                // Play hands the local list to the service and starts its current index (0 without
                // a list) with player type 0. Without a bound service it does nothing.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.cyvario.acc.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.cyvario.acc.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        return;
                    }
                    return;
                case R.id.prev:
                    if (this.isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        startService(prevIntent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                        return;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the chosen row action. The item id is the row position and the group id the action; -1
     * goes to super. Groups 1 to 3 start the save chain, 4 shares, 6 opens details, and 11 to 19
     * are download and playback actions handled in the inner switch. Handled choices return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem itemObj = null;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Save chain: with write-settings access the storage step starts now; without
                    // it the write-settings screen comes first and onActivityResult resumes the
                    // chain.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSave(1, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSave(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                        {
                            requestStorageThenSave(2, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSave(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                        {
                            requestStorageThenSave(3, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSave(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        // Share text comes from describeTrack; a missing list or item shows an
                        // error toast and shares nothing, as shareText stays null.
                        String shareText = null;
                        if (this.playlist != null)
                        {
                            itemObj = this.playlist.getItem(position);
                            if (itemObj != null)
                            {
                                shareText = describeTrack(itemObj);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareText != null)
                        {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for dialog
                // 3 starts the actual fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            this.pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    switch (item.getGroupId()) {
                        // Download and play: builds a PLAY intent for AudioService with index,
                        // player type, list id, manager prefix and title, plus a pending load
                        // intent for the playlist file, wraps the PLAY intent in a PendingIntent
                        // and passes it with the download, either to the bound cache service or
                        // through a DOWNLOAD intent with AUTOPLAY true.
                        case 11:
                            if (this.playlist != null)
                            {
                                itemObj = this.playlist.getItem(position);
                                if (itemObj != null && itemObj.isCacheable() && !itemObj.type.isLiveStream())
                                {
                                    // Fresh request codes from IdGenerator keep these
                                    // PendingIntents apart from earlier ones, since PendingIntents
                                    // with matching intents and the same request code are treated
                                    // as one.
                                    int requestCode = IdGenerator.next();
                                    Playlist itemPlaylist = this.playlist;
                                    String title = itemObj.title;
                                    Intent downloadIntent = new Intent("com.cyvario.acc.audio.action.PLAY", null, this, AudioService.class);
                                    downloadIntent.putExtra("com.cyvario.acc.extra.TRACK_INDEX", position);
                                    downloadIntent.putExtra("com.cyvario.acc.extra.PLAYER_TYPE", 0);
                                    if (itemPlaylist != null) {
                                        downloadIntent.putExtra("com.cyvario.acc.extra.PLAYLIST_ID", itemPlaylist.id);
                                    }
                                    downloadIntent.putExtra("com.cyvario.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio459518_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        downloadIntent.putExtra("com.cyvario.acc.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio459518_PlaylistManager.createLoadIntent(this, "Audio459518_playlist.json");
                                    downloadIntent.putExtra("com.cyvario.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, downloadIntent, 0);
                                    // A null PendingIntent shows an error toast and ends with
                                    // true, with no download started.
                                    if (pendingIntent == null)
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    if (this.cacheService != null) {
                                        this.cacheService.download(itemObj.uri, false, true, pendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.cyvario.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.cyvario.acc.extra.FROM_URI", itemObj.uri);
                                        serviceIntent.putExtra("com.cyvario.acc.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.cyvario.acc.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    // This break leaves both switches and reaches the final return
                                    // true, while the other inner cases return directly.
                                    break;
                                }
                            }
                            return true;
                        // Download only: queues the uri with the bound cache service, or starts
                        // the service with AUTOPLAY false when not bound. Uncacheable items and
                        // live streams are skipped.
                        case 12:
                            if (this.playlist != null)
                            {
                                itemObj = this.playlist.getItem(position);
                                if (itemObj != null && itemObj.isCacheable() && !itemObj.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.queueDownload(itemObj.uri);
                                    } else {
                                        Intent serviceIntent = new Intent("com.cyvario.acc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.cyvario.acc.extra.FROM_URI", itemObj.uri);
                                        serviceIntent.putExtra("com.cyvario.acc.extra.AUTOPLAY", false);
                                        this.startService(serviceIntent);
                                    }
                                }
                            }
                            return true;
                        // Cancel needs a bound cache service; otherwise nothing happens.
                        case 13:
                            if (this.playlist != null && this.cacheService != null)
                            {
                                itemObj = this.playlist.getItem(position);
                                if (itemObj != null)
                                {
                                    this.cacheService.cancelDownload(itemObj.uri);
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            this.playTrack(position);
                            break;
                        // Pause and stop act only on the service's current row of this list, after
                        // resetting retries and resume.
                        case 16:
                            if (this.audioService != null && this.playlist != null) {
                                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                                if (matches && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setResuming(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                            return true;
                        case 17:
                            if (this.audioService != null && this.playlist != null) {
                                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                                if (matches && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setResuming(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                            return true;
                        // Restart: for the current row the service seeks to 0 and the stored
                        // progress is reset; for any other row only the stored progress in the
                        // cache service is reset, if bound. The rows redraw only when something
                        // was reset.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean positionReset = false;
                                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                                if (!matches || !this.playlist.isCurrentIndex(position)) {
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                        positionReset = true;
                                    }
                                } else {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setResuming(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                    }
                                    positionReset = true;
                                }
                                if (positionReset) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;
                        // Deletes the downloaded file through the bound cache service, or through
                        // a DELETE intent when not bound.
                        case 19:
                            if (this.playlist != null) {
                                itemObj = this.playlist.getItem(position);
                                if (itemObj != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCached(itemObj.uri);
                                    } else {
                                        Intent serviceIntent = new Intent("com.cyvario.acc.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.cyvario.acc.extra.FROM_URI", itemObj.uri);
                                        this.startService(serviceIntent);
                                    }
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen, restores saved state, reads the auto-play extra and gets the playlist.
     * When the manager service is idle, an expandable list is loaded through it and a fixed one is
     * built at once from resource arrays; when the manager is already loading or expanding, its
     * broadcast will bring the list and only the menu flags and spinner are set. Theme colours
     * come last, after the controls are inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio459518_activity_title);
        // The controls are inflated into the stub. With View.NO_ID, the inflated root keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every play bar button routes to onClick; buttons absent from the layout are skipped.
        if (this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton)this.findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The layout must supply R.id.recycler: the view is used here and in later methods without
        // a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) this.appNameRes = AppInfo.getNameRes(this);
        boolean hadTrackInfo = false;
        // Restores the fields written in onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hadTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way, which counts like a shown dialog
            // when the load age is chosen below.
            if (this.pendingTrackItem != null) hadTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title goes to the view at once rather than waiting for the service.
            if (this.statusText != null) this.setTrackTitle(this.statusText);
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent initialIntent = this.getIntent();
        if (initialIntent != null) {
            this.autoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        if (!Audio459518_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio459518_track_types, R.array.Audio459518_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The stored list is accepted if no older than 86400000 ms (24 hours); with the
                // details dialog showing or pending, 0 is passed instead.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || hadTrackInfo) {
                    maxAgeMillis = 0;
                }
                this.startPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable: the list comes straight from the four resource arrays, with the
                // same id and class name used by expandPlaylist, and is shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio459518/playlist_887003_739462_459518";
                expander = expander.fromResources(this, R.array.Audio459518_track_files, R.array.Audio459518_track_titles, R.array.Audio459518_track_descriptions, R.array.Audio459518_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playOrder = this.getSavedShuffleMode();
                expander.repeatMode = this.getSavedRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // Manager busy: on a fresh start expandability is worked out for the menu; after
            // recreation the restored flags already hold it.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio459518_track_types, R.array.Audio459518_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio459518_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running fetch; dialog 2 is the details dialog built around the inflated
     * audio_track_info view. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a fetch is running; otherwise the dialog just
                        // closes.
                        if (Audio459518.this.infoTask != null) {
                            Audio459518.this.infoTask.cancel(true);
                            Audio459518.this.infoTask = null;
                            Audio459518.this.pendingTrackItem = null;
                            Audio459518.this.removeDialog(3);
                        }
                    }
                });
                return pd;
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio459518.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio459518.this.showingTrackInfo = false;
                    }
                }).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Pins the share item to the toolbar when enabled, otherwise removes it. The refresh item is
     * kept and remembered only when refreshNeeded, and a spinner requested earlier starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner into contentAdLayout again after a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running details fetch and drops the pending item and service reference before the
     * base teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh first saves the list position, so refreshList scrolls back
     * to it once the expanded list arrives. The repeat items need a list. The shuffle items set
     * the mode but leave handled false, so they also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                handled = true;
                // Scrolls to the current track, or shows a toast when no track is current.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                savePlaybackPosition();
                expandPlaylist();
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                setShuffleMode(playOrder, null);
                break;
            case R.id.shuffle_mode_on:
                playOrder = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(playOrder, null);
                break;
            case R.id.share:
                handled = true;
                String textToShare = "";
                // The share text is the service title, unless it is the placeholder, plus the uri
                // when isRemote() is true. With no current service track, the local current item
                // goes through describeTrack. If the text is still empty, a listening_to text with
                // the app name is used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String audioTitle = this.audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(this.getString(R.string.no_track))) {
                        textToShare = this.getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    textToShare = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = textToShare;
                if (textToShare.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }
        // Returns true when handled here; otherwise the result of super.onOptionsItemSelected,
        // which runs only in that case.
        return (handled || !super.onOptionsItemSelected(item)) ? handled : true;
    }

    /**
     * Saves the list scroll position and play state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog just before it shows. For dialog 2 each section shows with its
     * heading and line only when its text is non-empty, and is hidden otherwise. For dialog 3 it
     * starts the fetch that fits the pending item and keeps it in infoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped unless fresh info is to be shown and the view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) break;
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the no-title string.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // new text is laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    // Leaving here skips the hide steps that follow for an empty description.
                    break;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                break;
            case 3:
                AudioItem pendingItem = this.pendingTrackItem;
                if (pendingItem != null) {
                    // Live streams: the metadata download runs only when isNewHtml passes for the
                    // uri; when the uri is null or matches lastBadHtml, the dialog opens at once
                    // with empty metadata.
                    if (pendingItem.type.isLiveStream()) {
                        if (!this.isNewHtml(pendingItem.uri)) {
                            this.showTrackInfo(pendingItem, DownloadResult.empty());
                            return;
                        }
                        Audio459518TrackDownloadListener streamInfoListener = new Audio459518TrackDownloadListener(this, pendingItem);
                        DownloadCallbacks streamInfoTask = new DownloadCallbacks(streamInfoListener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    Audio459518TrackInfoCallback showInfoCallback = new Audio459518TrackInfoCallback(this, pendingItem);
                    // Assets open from the app's assets under the list's folder when it is set:
                    // folder "sounds" with uri "a.mp3" gives "sounds/a.mp3", and a null or empty
                    // folder gives "a.mp3".
                    if (pendingItem.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(showInfoCallback);
                        this.infoTask = assetInfoTask;
                        try {
                            String assetFileName = pendingItem.uri;
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFileName : assetFileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened still gets a dialog: task and pending
                            // item are cleared and a fallback runnable is posted.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio459518TrackInfoFallback(this, pendingItem));
                            }
                            return;
                        }
                    }
                    // Any other item is fetched from its uri by the remote task.
                    RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(showInfoCallback);
                    this.infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{pendingItem.uri});
                    return;
                } else {
                    // With no pending item, a posted runnable closes the progress dialog.
                    if (this.uiHandler == null) return;
                    this.uiHandler.post(new Audio459518TrackInfoErrorRunnable(this));
                    return;
                }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is prepared. A repeat mode with no case keeps repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem subItem;
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                subItem = shuffleSubMenu.findItem(this.getSavedShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                int subMenuId = R.id.repeat_mode_off;
                switch (this.getSavedRepeatMode()) {
                    case OFF:
                        subMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                }
                subItem = repeatSubMenu.findItem(subMenuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4. grantResults is empty when the
        // request was interrupted, so its length is checked before index 0. The
        // pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) saveAsSound(this.pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) saveAsSound(this.pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) saveAsSound(this.pendingTrackIndex, 4);
                break;
            default:
                // Codes other than 1, 2 and 3 go to the base class handler.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists are refreshed on restart, from the manager's last status: after an
     * expand the list is expanded again, after a save it is reloaded with the 24-hour age limit.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio459518_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that a configuration-change retain is under way; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate restores. The pending item is written only when present, and the
     * dialog scroll only while dialog 2 shows; otherwise no scroll key is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View layoutScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (layoutScrollView != null) {
                this.trackInfoScrollY = layoutScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with the START action and player type 0 unless bound or binding,
     * binds the cache service unless bound, registers the four receivers, and refreshes the play
     * bar from the service reference held. The cache bind result is stored directly, so a failed
     * bind is tried again on the next start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while the first connection is pending.
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.cyvario.acc.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.cyvario.acc.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvario.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvario.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvario.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvario.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvario.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioStateReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioStateReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvario.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvario.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvario.acc.Audio459518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvario.acc.Audio459518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvario.acc.Audio459518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvario.acc.Audio459518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvario.acc.Audio459518.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvario.acc.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.cyvario.acc.AudioCache.broadcast.LOADED");
            filter.addAction("com.cyvario.acc.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.cyvario.acc.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters every receiver, drops the cached
     * title and seek bar views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio459518_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds even while only binding, since the bindService call has already registered the
        // connection.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioStateReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioStateReceiver);
            this.audioStateReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the base activity.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Connection to the playback service. On connect it takes the service from the local binder,
     * refreshes the bar, starts blinking if paused on this list, then reconciles lists: a service
     * with no tracks gets this list, and a service with the same list makes this screen adopt the
     * service's instance in both field and adapter. Pending auto-play runs last, then the
     * indicators are redrawn from stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio459518.this.audioService = (AudioService) ((LocalBinder) service).reference.get();
            Audio459518.this.serviceBound = true;
            Audio459518.this.refreshPlaybackUi();
            if (!(Audio459518.this.audioService == null || !Audio459518.this.isPlayingCurrentPlaylist() || Audio459518.this.audioService.getPlaybackState() != AudioService.PlaybackState.Paused || Audio459518.this.blinkController == null)) {
                Audio459518.this.blinkController.start();
            }
            if (!(Audio459518.this.playlist == null || Audio459518.this.audioService == null)) {
                Playlist servicePlaylist = Audio459518.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio459518.this.audioService.setPlaylist(Audio459518.this.playlist);
                    Audio459518.this.audioService.retryCount = 0;
                    Audio459518.this.audioService.setResuming(false);
                } else if (Audio459518.this.playlist.isSameAs(servicePlaylist)) {
                    Audio459518.this.playlist = servicePlaylist;
                    Audio459518.this.audioService.retryCount = 0;
                    Audio459518.this.audioService.setResuming(false);
                    AudioListAdapter adapter = (AudioListAdapter)Audio459518.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (Audio459518.this.autoPlayTrack >= 0) {
                    Audio459518.this.playTrack(Audio459518.this.autoPlayTrack);
                    Audio459518.this.autoPlayTrack = -1;
                    Audio459518.this.autoPlayPending = false;
                } else if (Audio459518.this.autoPlayPending) {
                    Audio459518.this.playTrack(0);
                    Audio459518.this.autoPlayPending = false;
                }
            }
            Audio459518.this.updateShuffleIcon(Audio459518.this.getSavedShuffleMode());
            Audio459518.this.updateRepeatIcon(Audio459518.this.getSavedRepeatMode());
        }

        // Only the bound flag is cleared.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio459518.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: sets its current file to "audio_cache.dat", asks it to
     * merge "Audio459518_cache.dat", and starts a reconciliation of this list against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).reference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMerge("Audio459518_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * True once bindService for the cache succeeded; onStop unbinds only then.
     */
    private boolean cacheBound;

    /**
     * Polls the service once a second while it plays, updating the bar and time; a position of -1
     * sets the time to 0:00. It stops reposting once the service is not playing or the service or
     * seek bar is gone; refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable(){
        @Override
        public final void run() {
            if (Audio459518.this.audioService != null && Audio459518.this.seekBar != null) {
                int seekPosition = Audio459518.this.audioService.getPosition();
                if (seekPosition != -1) {
                    Audio459518.this.seekBar.setProgress(seekPosition);
                    Audio459518.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    Audio459518.this.seekBar.setProgress(seekPosition);
                    Audio459518.this.setCurrentTimeText("0:00");
                }
                if (Audio459518.this.audioService.isPlaying()) {
                    Audio459518.this.seekBar.postDelayed(Audio459518.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Refresh item from the options menu; null before the menu exists or when refresh was removed,
     * in which case the spinner calls only record the request.
     */
    private MenuItem refreshMenuItem;

}
