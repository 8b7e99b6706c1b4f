/*
 * Tracks cached audio downloads, keyed by source URI, in one AudioCacheMap for the current cache
 * file, and drives separate downloader, loader, saver and updater services through intents. Their
 * local-broadcast replies are turned into this service's own AudioCache broadcasts. Start commands
 * are dispatched to methods such as download and deleteCached; a download marks the item QUEUED,
 * starts the downloader and holds the service in the foreground while activeDownloads is above
 * zero. Named maps are shared through a static registry that saveCache fills before the saver
 * starts and that switchCache and mergeCache read after a load. Status changes stamp
 * lastChangeTime and acknowledged saves stamp lastSaveTime, so saveIfChanged writes the current
 * map only when something changed since the last save.
 */
package com.cyvario.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fields here are changed from broadcast receivers and file-delete callbacks as well as from start
 * commands; LocalBroadcastManager delivers receiver callbacks on the main thread.
 */
public class AudioCacheService extends Service implements CacheEventListener {
    /**
     * currentFile names the cache file whose map is in cacheMap. loadingFile and savingFile hold
     * the name of the load or save in flight, or empty when idle; they stay null until onCreate
     * registers the matching receiver. queuedFile, when non-empty, is loaded as soon as a save
     * reply arrives.
     */
    private String currentFile = "", loadingFile, queuedFile = "", savingFile;
    /**
     * Both start at 0, so hasChanged is false until the first status change or load.
     * lastChangeTime is stamped by statusListener and by the loader receiver; lastSaveTime only by
     * a matching saver SAVED reply.
     */
    private long lastChangeTime, lastSaveTime;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so text and progress set on it carry
     * over between notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Shared by all instances in the process and created lazily by putCache; maps registered here
     * outlive the service, which is why onDestroy detaches its listeners from cacheMap.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * The map for currentFile. It is replaced by switchCache and mergeCache and set to null in
     * onDestroy, after which the public accessors return defaults.
     */
    AudioCacheMap cacheMap;
    /**
     * Reports a deletion made by the map: a success becomes a DELETED broadcast, a failure an
     * ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Assigned in onCreate; every broadcast and receiver registration goes through it, so they
     * need onCreate to have run.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy, so a
     * non-null field means it is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener; when non-null it gets each status change after the STATUS_CHANGE
     * broadcast is sent.
     */
    private StatusListener listener;
    /**
     * Attached to the current map as its statusListener. It stamps lastChangeTime first, so any
     * status change makes hasChanged true and the next saveIfChanged writes the map.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.cyvario.acc.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyvario.acc.extra.STATUS", status.name());
            intent.putExtra("com.cyvario.acc.extra.FILE", key);

            localBroadcast.sendBroadcast(intent);

            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    /**
     * The map made here carries only the delete listener; onCreate adds the status listener before
     * the service handles a start command or bind.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Registers map under key, or removes the entry when map is null. ConcurrentHashMap rejects
     * null keys and values, so null or empty keys are ignored and a null map turns into a removal.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (map != null) caches.put(key, map);
                else caches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the first putCache, or when nothing is
     * registered under key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null) return caches.get(key);
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        // AudioCacheMap.directory is static, so this one assignment sets the audio_cache folder
        // inside the app's files directory for every map in the process.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O; this low-importance one is hidden on the lock screen with
        // no badge, lights or vibration. Its id matches the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map from the constructor is normally kept; it is replaced when null or when it is
        // the shared EMPTY map, so the status listener is not attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;

        // The null checks keep a receiver from being registered twice. They are registered through
        // LocalBroadcastManager, so they hear only broadcasts sent inside this process.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.cyvario.acc.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyvario.acc.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyvario.acc.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyvario.acc.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvario.acc.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.cyvario.acc.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyvario.acc.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvario.acc.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // Empty marks no save in flight, matching the reset in onDestroy.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.cyvario.acc.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyvario.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyvario.acc.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvario.acc.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                // Empty marks no load in flight.
                loadingFile = "";
            }
        }

        // Replies from the updater, which records downloads made for a cache file other than
        // currentFile.
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.cyvario.acc.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyvario.acc.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvario.acc.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks one handler; START and SET_ITEM only start the service.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // start requests are still pending.
        final String action = intent.getAction();

        if ("com.cyvario.acc.AudioCache.action.START".equals(action)) {
            // Do nothing
        } else if ("com.cyvario.acc.AudioCache.action.SAVE_CACHE".equals(action)) {
            String key = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");

            // An empty FILENAME falls back to currentFile. If both are empty, saveCache ignores the
            // request.
            if (key == null || key.length() == 0) if (currentFile != null && currentFile.length() > 0) key = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.cyvario.acc.extra.ONLY_IF_CHANGED", false);

            // A key equal to currentFile saves the live cacheMap; another key saves the map
            // registered under it. Example: currentFile is a and FILENAME is b, so getCache(b) is
            // saved, and if b is not registered the null map makes saveCache do nothing. With
            // ONLY_IF_CHANGED true the save is skipped when hasChanged is false.
            if (!onlyIfChanged || hasChanged()) saveCache(key, currentFile.equals(key) ? cacheMap : getCache(key));
        } else if ("com.cyvario.acc.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");
            // As with SAVE_CACHE, an empty name falls back to currentFile; loadFile ignores a name
            // that is still empty or already loading.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }

            loadFile(fileName);
        } else if ("com.cyvario.acc.AudioCache.action.SET_ITEM".equals(action)) {
            // Do nothing
        } else if ("com.cyvario.acc.AudioCache.action.DOWNLOAD".equals(action)) {
            final String uri = intent.getStringExtra("com.cyvario.acc.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.cyvario.acc.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.cyvario.acc.extra.AUTOPLAY", false);
            // When AUTOPLAY is true, this PendingIntent is fired once the file is ready, whether
            // it was already cached or has just been downloaded.
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvario.acc.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, pendingIntent);
        } else if ("com.cyvario.acc.AudioCache.action.DELETE".equals(action)) {
            // The FROM_URI extra is the item key, the same key download uses.
            deleteCached(intent.getStringExtra("com.cyvario.acc.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker reply reaches this instance once its map is
        // detached below.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here also lets the saveIfChanged call below start even if a save
            // for currentFile was still in flight.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run before cacheMap is cleared, since saveFile reads it; the saver
        // runs as its own service.
        saveIfChanged();

        // The map stays in the static registry after a save, so its listeners are cleared to stop
        // it calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * These accessors return false, an empty string or CacheItem.empty() once cacheMap is null
     * after onDestroy, and the setters then do nothing.
     */
    public final boolean isTracked(String key) {
        return cacheMap != null && cacheMap.isTracked(key);
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) return cacheMap.getFilePath(key);
        return "";
    }

    public final String getCachePath(String fileName) {
        // Builds a path in the map's directory from fileName without checking that the file
        // exists.
        return cacheMap != null ? new File(cacheMap.getDirectory(), fileName).getPath() : "";
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setCacheFlag(String key, boolean value) {
        if (cacheMap != null) cacheMap.setCached(key, value);
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    /**
     * value must not be null, and setting the same name does nothing. With no current name yet,
     * the map built so far is merged into a registered map for value, or kept and registered under
     * value. Otherwise the old map is registered and saved under the old name first. Example:
     * currentFile a, value b: caches[a] takes the map, a save of a starts, then switchCache(b,
     * false) takes the registered b map or makes a new one and loads b.
     */
    public final void setCurrentFile(String value) {
        if (value.length() > 0) {
            if (cacheMap != null) {
                if (value.equals(currentFile)) return;

                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(value, true);
                    return;
                }

                putCache(currentFile, cacheMap);
                saveFile(currentFile);
            }

            // Also reached when cacheMap is null, where switchCache starts from a new map.
            switchCache(value, false);
        }
    }

    public final void requestMerge(String key) {
        // key must not be null. A name marked not found, or the current name, is skipped. The
        // loader is started with MERGE_AND_DELETE set; a reply carrying that flag goes to
        // mergeCache rather than switchCache.
        if (key.length() > 0) {
            if (getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + key, false) || key.equals(currentFile)) return;

            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyvario.acc.extra.FILENAME", key);
            intent.putExtra("com.cyvario.acc.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * With no map registered under key, a fresh map (the current one when merging) is installed
     * at once and a load is started.
     * When LOADED arrives for currentFile, the receiver calls this again with mergeCurrent true,
     * so the map then registered under the name absorbs the current one. currentFile is updated in
     * both branches.
     */
    private void switchCache(String key, boolean mergeCurrent) {
        AudioCacheMap newCache = getCache(key);
        if (newCache == null) {
            // When merging, the current map is kept and registered under key instead of being
            // replaced, so items gathered before a name was set are not lost.
            if (!mergeCurrent || cacheMap == null) cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCache(key, cacheMap);
            // loadFile skips this when key is already loading.
            loadFile(key);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;

            // The identity check skips merging a map into itself.
            if (mergeCurrent && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }

        currentFile = key;
    }

    private boolean hasChanged() {
        // Example: a status change at 1500 after a save acknowledged at 1200 gives true; a SAVED
        // reply at 1600 makes it false again.
        return lastChangeTime > lastSaveTime;
    }

    private boolean mergeCache(String fileName) {
        // Merges the map the loader registered under fileName with the current map and keeps the
        // result as current. Returns false, changing nothing, for an empty name, the current name,
        // or when no map is registered under fileName.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
            final AudioCacheMap loadedCache = getCache(fileName);
            if (loadedCache != null) {
                loadedCache.deleteListener = deleteListener;
                loadedCache.statusListener = statusListener;
                // The loaded map absorbs the current one and then replaces it, so the result is
                // registered under currentFile; putCache ignores this when currentFile is empty.
                if (loadedCache != cacheMap && cacheMap != null) loadedCache.merge(cacheMap);
                cacheMap = loadedCache;
                putCache(currentFile, cacheMap);

                // getFileStreamPath resolves fileName inside the app's files directory; the merged
                // file is removed there in the background.
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // The result of removing the merged file is ignored
                        }
                    }).execute(path);
                }

                // Marking the name not found keeps requestMerge from loading it again, and
                // dropping its registry entry leaves the merged map reachable under currentFile.
                markNotFound(AudioCacheService.this, fileName);
                putCache(fileName, null);

                return true;
            }
        }
        return false;
    }

    /**
     * Writes notfound_ plus the name as true in the AudioCacheService preferences, the flag
     * requestMerge reads; apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Keeps the part after the last slash, falling back to the last backslash. Example:
     * /files/audio_cache/track.mp3 gives track.mp3; a name with neither separator comes back
     * unchanged, and null gives an empty string.
     */
    private static String baseName(String filePath) {
        if (filePath == null) return "";

        int index = filePath.lastIndexOf('/');
        if (index < 0) index = filePath.lastIndexOf('\\');

        if (index >= 0) filePath = filePath.substring(index + 1);

        return filePath;
    }

    final boolean isPending(String key) {
        // A null set means nothing is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * URIs handed to the downloader or reported DOWNLOADING; the set is dropped to null whenever
     * it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by download that still hold the foreground notification. Terminal replies
     * for pending keys decrement it and clamp at 0, and reaching 0 saves the map if changed and
     * leaves the foreground. Example: two downloads give 2; the first DOWNLOADED gives 1 and the
     * notification stays; the second gives 0 and it is removed.
     */
    private int activeDownloads;

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; false for a null or empty URI, no map, or caching disabled. A pending
     * URI returns at once, with no second request and no autoplay.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached flag whose file is gone from disk falls through and downloads again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String destPath = cacheMap.getFilePath(fromUri);
                File destFile = new File(destPath);
                if (destFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.cyvario.acc.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cyvario.acc.extra.FROM_URI", fromUri);
                    intent.putExtra("com.cyvario.acc.extra.TO_PATH", destPath);
                    localBroadcast.sendBroadcast(intent);
                    // The file is ready now, so autoplay fires here; a cancelled PendingIntent
                    // just skips playback.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    return true;
                }
            }

            if (CacheSettings.isCachingEnabled()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs creates the directory on first use and does nothing when it already
                // exists.
                new File(cacheMap.getDirectory()).mkdirs();

                // The file name is stored on the item before the downloader starts, since TO_PATH
                // below is read back from the map.
                String destFileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, destFileName);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cyvario.acc.extra.FROM_URI", fromUri);
                intent.putExtra("com.cyvario.acc.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.cyvario.acc.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cyvario.acc.extra.AUTOPLAY", autoplay);
                // Records which cache file was current at request time; replies compare it with
                // currentFile to set sameFile, and a mismatch sends the result to the updater.
                intent.putExtra("com.cyvario.acc.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.cyvario.acc.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) intent.putExtra("com.cyvario.acc.extra.AUTOPLAY_INTENT", autoplayIntent);

                intent.putExtra("com.cyvario.acc.extra.OVERWRITE", overwrite);

                // Responses typed text/html are listed as unacceptable to the downloader.
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cyvario.acc.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter goes up before startForeground, and the notification id is the one
                // PROGRESS updates later post to.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);
                // The URI becomes pending after the downloader is started, so a repeat call
                // returns early through isPending.
                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    public final boolean queueDownload(String key) {
        // Plain download: keeps an existing cached file and does not autoplay.
        return download(key, false, false, null);
    }

    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            final CacheItem.CacheState state = cacheMap.getStatus(key);
            // Only a QUEUED or DOWNLOADING item sends CANCEL; the status becomes CANCELLED when
            // the downloader's CANCELLED reply arrives, not here.
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.cyvario.acc.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cyvario.acc.extra.FROM_URI", key);
                intent.putExtra("com.cyvario.acc.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cyvario.acc.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    public final boolean deleteCached(final String key) {
        // Returns true when caching is enabled and the item is cached, even if its path is empty;
        // false otherwise, with nothing changed. A cached item whose file is already gone is reset
        // at once without a broadcast.
        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isCachingEnabled()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The delete runs in the background; the callback clears the cached flag
                        // and sets READY only on success, then broadcasts DELETED, or an ERROR
                        // naming the path on failure.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);

                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastFileError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void saveFile(String fileName) {
        // Saves the live map under fileName, whatever name the map was loaded under.
        saveCache(fileName, cacheMap);
    }

    private void saveCache(String key, AudioCacheMap cache) {
        // A request for the name already being saved is dropped. A save for a different name
        // overwrites savingFile, so the saver receiver then ignores replies for the earlier name.
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver is given only the name, and the map is registered under that name before
            // it starts.
            putCache(key, cache);
            intent.putExtra("com.cyvario.acc.extra.FILENAME", key);

            savingFile = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A name equal to loadingFile is skipped until a reply clears loadingFile. Starting a
            // load also clears queuedFile when it names the same file.
            if (!fileName.equals(loadingFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.cyvario.acc.extra.FILENAME", fileName);
                loadingFile = fileName;

                startService(intent);

                if (fileName.equals(queuedFile)) queuedFile = "";
            }
        }
    }

    /**
     * Tells clients the map for fileName is ready; sent after a switch or a merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyvario.acc.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvario.acc.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyvario.acc.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvario.acc.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE and no message, on the same ERROR action as
     * broadcastFileError.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyvario.acc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvario.acc.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastFileError(String file, String error) {
        final Intent intent = new Intent();
        intent.setAction("com.cyvario.acc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvario.acc.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.cyvario.acc.extra.FILE", file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads, either straight from the downloader reply or, for jobs recorded
     * by the updater, from its SAVED reply.
     */
    final void broadcastDownloaded(String fromUri, String destPath) {
        final Intent intent = new Intent();
        intent.setAction("com.cyvario.acc.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvario.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyvario.acc.extra.TO_PATH", destPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String destPath) {
        final Intent intent = new Intent();
        intent.setAction("com.cyvario.acc.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvario.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyvario.acc.extra.TO_PATH", destPath);
        localBroadcast.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on the audio_cache channel as an ongoing, alert-once notification. The
        // builder is shared, so download resets the text but a progress bar from an earlier
        // PROGRESS stays on it.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void addPending(String fromUri) {
        // ArraySet ignores duplicates, so a URI added both by download and by a DOWNLOADING reply
        // is stored once.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Replies are acted on only when their name equals savingFile; SAVED, CANCELLED and ERROR each
     * clear savingFile and then load queuedFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyvario.acc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // Stamping the save time makes hasChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    final Intent intent2 = new Intent();
                    intent2.setAction("com.cyvario.acc.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.cyvario.acc.extra.FILENAME", key);
                    localBroadcast.sendBroadcast(intent2);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cyvario.acc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastCancelled(key);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cyvario.acc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE goes to mergeCache; a plain LOADED is applied only when it
     * names currentFile, so a load that finishes after currentFile changed is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyvario.acc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.cyvario.acc.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(currentFile)) {
                        // mergeCurrent true folds items added while the load ran into the loaded
                        // map.
                        switchCache(fileName, true);

                        if (fileName.equals(queuedFile)) queuedFile = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        // loadingFile is cleared last; a LOADED for another name leaves it set.
                        loadingFile = "";
                    }
                }
            } else if ("com.cyvario.acc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.cyvario.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");

                final boolean mergeAndDelete = intent.getBooleanExtra("com.cyvario.acc.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // A missing merge source is marked so requestMerge skips it from then on; no
                    // error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.cyvario.acc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyvario.acc.extra.FILENAME");

                final boolean mergeAndDelete = intent.getBooleanExtra("com.cyvario.acc.extra.MERGE_AND_DELETE", false);

                // Errors on merge loads are silent; other errors count only for the load in
                // flight.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * A reply concerns this map when its request was made while the same cache file was current,
     * or when the map tracks the URI. cacheMap is dereferenced without a null check, which holds
     * because onDestroy unregisters receivers before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.cyvario.acc.extra.AUDIO_CACHE_FILENAME");
            // Computed once per reply from the cache name stamped into the request by download or
            // cancelDownload.
            final boolean sameFile = (audioCacheFileName != null && audioCacheFileName.equals(currentFile));
            if ("com.cyvario.acc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvario.acc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.isTracked(fromUri))) {
                    String destPath = intent.getStringExtra("com.cyvario.acc.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding here marks downloads not started through download as pending too.
                    addPending(fromUri);

                    final Intent intent2 = new Intent();
                    intent2.setAction("com.cyvario.acc.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.cyvario.acc.extra.FROM_URI", fromUri);
                    intent2.putExtra("com.cyvario.acc.extra.TO_PATH", destPath);
                    localBroadcast.sendBroadcast(intent2);
                }
            }

            if ("com.cyvario.acc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvario.acc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cacheMap.isTracked(fromUri)) {
                        String destPath = intent.getStringExtra("com.cyvario.acc.extra.TO_PATH");

                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // A job that the updater records below autoplays and is broadcast on its
                        // SAVED reply.
                        final boolean updaterRecords = !sameFile && audioCacheFileName != null && !audioCacheFileName.isEmpty() && destPath != null && !destPath.isEmpty();
                        final boolean autoplay = intent.getBooleanExtra("com.cyvario.acc.extra.AUTOPLAY", false);
                        if (autoplay && !updaterRecords) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvario.acc.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the URI is removed below; sameFile counts as pending, and
                        // the clamp at 0 keeps the counter from going negative.
                        boolean wasPending = (sameFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (!updaterRecords) broadcastDownloaded(fromUri, destPath);

                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Saving before leaving the foreground writes the new cached flags
                                // once the last download ends.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map does not track the URI, so a download for
                    // another cache file is still recorded there; the test matches updaterRecords
                    // above.
                    if (!sameFile) {
                        String toPath = intent.getStringExtra("com.cyvario.acc.extra.TO_PATH");

                        // Downloads for another cache file are recorded in that file by the updater
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            final Intent intent2 = new Intent("com.cyvario.acc.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying the original extras carries AUTOPLAY and AUTOPLAY_INTENT to
                            // the updater along with KEY and PATH.
                            if (intent != null) intent2.putExtras(intent.getExtras());
                            intent2.putExtra("com.cyvario.acc.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            intent2.putExtra("com.cyvario.acc.extra.KEY", fromUri);
                            intent2.putExtra("com.cyvario.acc.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else if ("com.cyvario.acc.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvario.acc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.isTracked(fromUri))) {
                    // setProgress takes ints, so both byte counts are cast. Example: 1,000,000 of
                    // 4,000,000 bytes fills a quarter of the bar, and the text shows the
                    // destination file's base name.
                    final long progressBytes = intent.getLongExtra("com.cyvario.acc.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.cyvario.acc.extra.TOTAL_BYTES", 0);
                    String destPath = intent.getStringExtra("com.cyvario.acc.extra.TO_PATH");
                    String fileName = "";
                    if (destPath != null) fileName = baseName(destPath);

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posting to the foreground id updates the download notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cyvario.acc.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvario.acc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.isTracked(fromUri))) {
                    // Cancelling releases the pending entry and counter as a finished download
                    // does, but broadcasts nothing.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    if (sameFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyvario.acc.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvario.acc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // With a message, the error names the URI; without one, the generic
                    // broadcastError is sent.
                    String errorMessage = intent.getStringExtra("com.cyvario.acc.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.cyvario.acc.AudioCache.broadcast.ERROR");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.cyvario.acc.extra.ERROR_MESSAGE", errorMessage);
                        intent2.putExtra("com.cyvario.acc.extra.FILE", fromUri);
                        localBroadcast.sendBroadcast(intent2);
                    } else {
                        broadcastError();
                    }

                    if (sameFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies from the updater for downloads recorded in another cache file; the autoplay skipped
     * in the DOWNLOADED handler is fired on SAVED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyvario.acc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.cyvario.acc.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.cyvario.acc.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.cyvario.acc.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvario.acc.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // If the current map also tracked the URI, the DOWNLOADED handler already
                    // released it, so only the broadcast remains; otherwise the pending entry and
                    // counter are released here.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cyvario.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyvario.acc.extra.KEY");
                // Cancelled and failed updater jobs release the pending entry and counter without
                // a broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cyvario.acc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyvario.acc.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void saveIfChanged() {
        // Writes the live map under currentFile when something changed since the last acknowledged
        // save; an empty currentFile makes saveCache ignore it.
        if (hasChanged()) {
            saveFile(currentFile);
        }
    }
}
