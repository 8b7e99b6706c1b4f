/*
 * Plays a playlist's tracks through one MediaPlayer, driven by the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions of onStartCommand. A track goes through playTrack, setSource and prepareAsync:
 * onPrepared starts it, onCompletion asks the playlist for the next index, and errors go through
 * fail, which retries and then stops. Each change of state, track, text or position goes out as a
 * local broadcast. A play of a playlist the service doesn't hold waits on a handshake: the
 * manager's load intent, then its static onPlaylistLoaded hook, then its PLAYLIST_LOADED
 * broadcast.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

//Plays the tracks of a playlist.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.cyvario.acc.audio.action.";
  private static final String EXTRA = "com.cyvario.acc.extra.";
  private static final String BROADCAST = "com.cyvario.acc.broadcast.";
  //How often a track that fails is tried again before the service gives up.
  static final int MAX_RETRIES = 2;
  private static final int NOTIFICATION_ID = 1;
  private static final String CHANNEL_ID = "playback";

  //The running service, for the playlist managers' static hooks.
  private static AudioService instance;

  //Retries of the current track after a playback error; a user's action sets it back to 0.
  public int retryCount;
  //Whether a play of the track the service is paused on continues it (set on pause) or starts it over.
  private boolean resuming;

  private Playlist playlist;
  private AudioItem item;
  private String nowPlayingText = "";
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * The player type the last start command gave, kept when an intent has none, and echoed in each
   * STATE_CHANGED broadcast.
   */
  private int playerType;
  private MediaPlayer player;

  //A play that waits for a playlist manager to load its playlist.
  private String loadingId;
  /**
   * The track to play once the awaited playlist arrives; loadingId is that playlist's id, null
   * when nothing is awaited.
   */
  private int loadingIndex;
  /**
   * The playlist takeFresh stored for the awaited id; the load receiver plays only once it is set.
   */
  private Playlist loaded;
  private BroadcastReceiver loadReceiver;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
  }

  @Override
  public void onDestroy() {
    instance = null;
    stopLoading();
    player.release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
    if (getPlayAction().equals(action)) {
      play(intent);
    } else if (getPauseAction().equals(action)) {
      pause();
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getNextAction().equals(action)) {
      // With no playlist yet, both buttons pass -1 and so do nothing.
      advance(playlist == null ? -1 : playlist.next(Playlist.AdvanceReason.MANUAL));
    } else if (getPrevAction().equals(action)) {
      advance(playlist == null ? -1 : playlist.previous());
    }
    return START_NOT_STICKY;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }

  public String getPrevAction() {
    return ACTION + "PREVIOUS";
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setResuming(boolean resuming) {
    this.resuming = resuming;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  //A track is loaded in the player: playing or paused.
  public boolean isPrepared() {
    return isPlaying() || isPaused();
  }

  public boolean isStreaming() {
    return item != null && item.type.isLiveStream();
  }

  //The track last started, or null before any.
  public AudioItem getCurrentItem() {
    return item;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  //In milliseconds; -1 when unknown.
  public int getDuration() {
    return isPrepared() && !isStreaming() ? player.getDuration() : -1;
  }

  //In milliseconds; -1 when unknown.
  public int getPosition() {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  public void seekTo(int position) {
    if (isPrepared() && !isStreaming()) {
      player.seekTo(position);
    }
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.PlayOrder getPlayOrder() {
    return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
  }

  //Plays TRACK_INDEX; a playlist the service does not hold is first loaded by its manager.
  private void play(Intent intent) {
    // Without TRACK_INDEX the current track is played again, or track 0 when no playlist is held.
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
    String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
    // The load path is taken only when the intent names a playlist with a load intent and the
    // service holds none or another one; a play of the held playlist never reloads it.
    if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
      String title = intent.getStringExtra(EXTRA + "TITLE");
      if (title != null) {
        setNowPlayingText(title);
      }
      load(id, index, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), load);
    } else if (isPaused() && resuming && playlist != null && AudioItem.same(playlist.getItem(index), item)) {
      player.start();
      setState(PlaybackState.Playing);
    } else {
      playTrack(index);
    }
  }

  private void load(String id, int index, String managerPrefix, PendingIntent loadIntent) {
    // Drops any earlier load first, so only the latest request plays when its playlist arrives.
    stopLoading();
    loadingId = id;
    loadingIndex = index;
    loadReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Does nothing while takeFresh hasn't stored the playlist, so the manager's
        // onPlaylistLoaded must run before its PLAYLIST_LOADED broadcast is handled.
        if (loaded != null) {
          playlist = loaded;
          int track = loadingIndex;
          // Unregisters this receiver and clears loaded before the track starts, so a second
          // PLAYLIST_LOADED plays nothing.
          stopLoading();
          playTrack(track);
        }
      }
    };
    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
    // send() adds CATEGORY_DEFAULT to every broadcast, and a filter must list each category an
    // intent carries for it to match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, filter);
    try {
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      // A cancelled load intent can't deliver the playlist, so the wait is dropped and the failure
      // goes through fail.
      stopLoading();
      fail();
    }
  }

  private void stopLoading() {
    if (loadReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
    }
    loadReceiver = null;
    loadingId = null;
    loaded = null;
  }

  private void playTrack(int index) {
    // No playlist or an out-of-range index leaves the player and the state untouched.
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    playlist.setCurrentIndex(index);
    item = playlist.getItem(index);
    // Cleared so that only a pause of this track can make play() continue it.
    resuming = false;
    send(new Intent(BROADCAST + "TRACK_CHANGED"));
    setNowPlayingText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
    setState(PlaybackState.Preparing);
    // reset returns the player to its idle state, the only state that allows setDataSource,
    // whatever the previous track left it in.
    player.reset();
    try {
      setSource(item);
      // Prepares without blocking; onPrepared or onError follows. Errors thrown while setting up
      // go to fail at once.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail();
    }
  }

  //A file the download cache holds; else an asset from the playlist's folder in the app's assets; anything else by its uri.
  private void setSource(AudioItem track) throws IOException {
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    if (cache != null && cache.isCached(track.uri)) {
      player.setDataSource(cache.getFilePath(track.uri));
    } else if (track.isAsset()) {
      String folder = playlist.folder;
      // E.g. folder "rock" and uri "a.mp3" give "rock/a.mp3"; with no folder, the uri itself is
      // the asset path.
      String path = folder == null || folder.isEmpty() ? track.uri : folder + "/" + track.uri;
      // Offset and length are needed because openFd gives a slice of the app's package file, not a
      // whole file.
      try (AssetFileDescriptor fd = getAssets().openFd(path)) {
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      }
    } else {
      player.setDataSource(track.uri);
    }
  }

  private void pause() {
    if (isPlaying()) {
      player.pause();
      // Lets the next PLAY of this same track continue instead of restarting it.
      resuming = true;
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    stopLoading();
    if (!isStopped()) {
      player.reset();
      setState(PlaybackState.Stopped);
    }
    // Ends the service even when it is already stopped; a bound client keeps it alive until it
    // unbinds.
    stopSelf();
  }

  //Plays the track next or previous gave; -1 (past an end with repeat off) changes nothing.
  private void advance(int index) {
    if (index != -1) {
      retryCount = 0;
      playTrack(index);
    }
  }

  //Tries the current track again, or gives up with ERROR after MAX_RETRIES.
  private void fail() {
    // With MAX_RETRIES at 2, a failing track is tried three times: retryCount goes from 0 to 1,
    // then 1 to 2, then 2 < 2 fails and ERROR is sent.
    if (retryCount < MAX_RETRIES && item != null && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
      retryCount++;
      playTrack(playlist.getCurrentIndex());
      return;
    }
    Intent error = new Intent(BROADCAST + "ERROR");
    error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_service_error, nowPlayingText));
    stop();
    send(error);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    player.start();
    setState(PlaybackState.Playing);
    sendPosition();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // -1 from next means nothing follows, so the service stops and ends.
    int index = playlist == null ? -1 : playlist.next(Playlist.AdvanceReason.COMPLETED);
    if (index == -1) {
      stop();
    } else {
      advance(index);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion and
    // move on to the next track.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    sendPosition();
  }

  private void sendPosition() {
    Intent position = new Intent(BROADCAST + "POSITION_CHANGED");
    position.putExtra(EXTRA + "SEEK_POSITION", getPosition());
    send(position);
  }

  private void setNowPlayingText(String text) {
    nowPlayingText = text;
    Intent changed = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
    changed.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
    send(changed);
  }

  //Broadcasts the new state; the notification keeps the service in the foreground while it plays.
  private void setState(PlaybackState next) {
    state = next;
    if (playlist != null) {
      // Mirrors the state into the playlist, so holders of the playlist can read it without the
      // service.
      playlist.playbackState = next;
    }
    if (next == PlaybackState.Playing) {
      startForeground(NOTIFICATION_ID, notification());
    } else {
      // Paused and Preparing keep the notification shown; only Stopped removes it.
      stopForeground(next == PlaybackState.Stopped);
    }
    Intent changed = new Intent(BROADCAST + "STATE_CHANGED");
    changed.putExtra(EXTRA + "STATE", next.name());
    changed.putExtra(EXTRA + "PLAYER_TYPE", playerType);
    send(changed);
  }

  //Tapped, it opens the screen of the playing playlist.
  private Notification notification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
        getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(nowPlayingText)
      .setContentText(playlist == null ? null : playlist.name)
      .setOngoing(true);
    try {
      // Opens the activity named by the playlist's className; if no such class exists, the
      // notification has no tap action.
      Intent open = new Intent(this, Class.forName(playlist.className));
      open.putExtra("fromNotification", true);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return builder.build();
  }

  private void send(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  //Called by a playlist manager on its worker thread with the playlist it loaded.
  static void onPlaylistLoaded(final Playlist fresh) {
    // Hops to the main thread, where all other service state is changed, so takeFresh needs no
    // lock.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        takeFresh(fresh);
      }
    });
  }

  //Called by a playlist manager on its worker thread with the expanded playlist.
  static void onPlaylistExpanded(final Playlist fresh) {
    onPlaylistLoaded(fresh);
  }

  //A service holding the same playlist takes the fresh one and keeps its current track;
  //a service waiting for it to load keeps it for the manager's PLAYLIST_LOADED.
  private static void takeFresh(Playlist fresh) {
    AudioService service = instance;
    if (service == null || fresh == null || fresh.size() == 0) {
      return;
    }
    // Checked before isSameAs, so an awaited playlist is never swapped in without being played.
    if (fresh.id != null && fresh.id.equals(service.loadingId)) {
      service.loaded = fresh;
      return;
    }
    if (!fresh.isSameAs(service.playlist)) {
      return;
    }
    // Finds the playing track in the fresh list, so the current track survives a reload or an
    // expansion that moves it.
    int index = fresh.indexOf(service.playlist.getCurrentItem());
    fresh.setCurrentIndex(index);
    service.playlist = fresh;
  }
}
