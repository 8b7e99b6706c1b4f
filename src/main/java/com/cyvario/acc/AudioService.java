package com.cyvario.acc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

//Plays the tracks of a playlist.
public class AudioService extends Service {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  //The running service, for the playlist managers' static hooks.
  private static AudioService instance;

  private Playlist playlist;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  @Override
  public void onDestroy() {
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  //Called by a playlist manager on its worker thread with the playlist it loaded.
  static void onPlaylistLoaded(final Playlist fresh) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        takeFresh(fresh);
      }
    });
  }

  //Called by a playlist manager on its worker thread with the playlist as it was before expanding.
  static void onPlaylistExpanded(final Playlist fresh) {
    onPlaylistLoaded(fresh);
  }

  //A service holding the same playlist takes the fresh one and keeps its current track.
  private static void takeFresh(Playlist fresh) {
    AudioService service = instance;
    if (service == null || fresh == null || fresh.size() == 0 || !fresh.isSameAs(service.playlist)) {
      return;
    }
    int index = fresh.indexOf(service.playlist.getCurrentItem());
    fresh.setCurrentIndex(index);
    service.playlist = fresh;
  }
}
