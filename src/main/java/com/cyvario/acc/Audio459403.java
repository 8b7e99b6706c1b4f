/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a list, and controls
 * playback through a bound AudioService, while a bound AudioCacheService tracks downloaded copies
 * of tracks. State arrives through local broadcasts. The playback receiver updates the seek bar,
 * buttons and title. The playlist receiver swaps in a list that Audio459403_PlaylistManager loaded
 * or expanded. The cache receiver redraws rows and starts a CacheSyncTask. onStart binds both
 * services and registers the four receivers, and onStop undoes both. Shuffle and repeat modes live
 * in shared preferences and are copied onto the local and service playlists, and row context menus
 * lead to ringtone setting, sharing, track info and cache actions.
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
import android.media.RingtoneManager;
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
 * The activity is the listener for the control buttons and for the adapter's row click and row
 * context menu callbacks, so all three kinds of input arrive in this class.
 */
public class Audio459403 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once, and it
	 * feeds the fallback share text when no track can be described.
	 */
	int appNameRes = -1;

		/**
		 * Background color for the music controls bar, set only when onToolbarSwatchReady gets a
		 * body color other than -1.
		 */
		private int toolbarColor;

	/**
	 * Mirrors the playback service's local broadcasts onto the controls; an instance exists only
	 * between registration in onStart and unregistration in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int seekPos = 0;

			String action = intent.getAction();
			// Broadcasts are ignored whenever the service is on another playlist or unbound, so
			// this screen keeps the idle look that updatePlayerUi gave it.
			if (!isPlayingThisPlaylist())
				return;

			// The STATE extra must be the name of a PlaybackState constant, because valueOf throws
			// on an unknown name and on null.
			if ("com.cyvario.acc.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.cyvario.acc.extra.STATE");

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				// While the next track loads, the title switches to the service's text and the
				// time resets to 0:00, so the previous track's position does not linger; the pause
				// button shows because playback is starting.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// Stopping clears the title unless it already holds the no-track text, so that
				// placeholder stays visible.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
					if (
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))
					)
						setTrackTitle("");
					break;

				// updatePlayerUi re-reads duration and position from the service and starts the
				// one-second progress updates.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				// Paused is the only state that starts the blinking time; every other handled
				// state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;

				default:
					break;
				}

		 		// Rows are redrawn on every state change because the adapter shows each row's play
		 		// state; recyclerView is set in onCreate, before onStart registers this receiver.
		 		RecyclerView.Adapter rva = recyclerView.getAdapter();
				if (rva != null)
					rva.notifyDataSetChanged();

			}
			else if ("com.cyvario.acc.broadcast.POSITION_CHANGED".equals(action)) {
				// The position goes straight into the bar, whose maximum updatePlayerUi took from
				// getDuration, so both values must be in the same units for the thumb to line up.
				if (seekBar != null) {
					seekPos = intent.getIntExtra("com.cyvario.acc.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.cyvario.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.cyvario.acc.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string; a real text that
				// arrives while the service is stopped is blanked unless the placeholder is
				// showing, which matches the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))
						)
							nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.cyvario.acc.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.cyvario.acc.broadcast.ERROR".equals(action)) {
				// An error with a message replaces the title with it; an error without one leaves
				// the title as it was.
				String msg = intent.getStringExtra("com.cyvario.acc.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Handles the cache service's status, load, download and delete broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		// Redraws the rows on each change of the cache; a cache just read from its file is
		// reconciled first, as on connect.
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.cyvario.acc.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				// The field keeps the latest task, and that is the one onStop cancels.
				cacheTask = new CacheSyncTask();
				cacheTask.owner = Audio459403.this;
				cacheTask.execute();
			}
			RecyclerView.Adapter rva = recyclerView.getAdapter();
			if (rva != null)
				rva.notifyDataSetChanged();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles replies to the LOAD, EXPAND and SAVE requests sent to Audio459403_PlaylistManager;
	 * the playlist itself travels through the manager's static shared slot, not through the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyvario.acc.Audio459403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's list with the old local one: the service follows the new list only if
				// it had no list or was on this screen's list.
				boolean syncService = (
					audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
				);
				// Modes read from preferences overwrite the ones stored with the loaded list, so
				// the user's last choice survives a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				// A null shared playlist leaves the current list and controls untouched.
				Playlist newPlaylist = Audio459403_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					// Aligning with the service comes first so the new list carries the service's
					// current index and state before the adapter draws it; savePlaylist then
					// writes the merged list back through the manager.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					// updatePlayerUi never starts blinking, so a service that is paused on this
					// list needs it restarted after the rebuild.
					if (
						audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused
					) {
						startBlink();
					}
				}
			}
			else if ("com.cyvario.acc.Audio459403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no playlist was loaded, the list is rebuilt from
				// the resource template by expansion.
				expandPlaylist();
			}
			else if ("com.cyvario.acc.Audio459403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Works like the LOADED branch, but saving is left to the manager, because
				// expandPlaylist asked it to save after expanding; the refresh spinner is hidden
				// even when no playlist came back.
				boolean syncService = (
					audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
				);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio459403_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.cyvario.acc.Audio459403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.cyvario.acc.Audio459403.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING gets a
				// response, which clears the spinner that expandPlaylist showed.
				String statusStr = intent.getStringExtra("com.cyvario.acc.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds share text as title plus a parenthesised list of the non-empty album, artist and
	 * year, adds the URI for remote items, and wraps the result in the listening_to string. For
	 * example, title "Song", no album, artist "Band" and year "1999" gives "Song (Band, 1999)".
	 */
	private String describeTrack(AudioItem item) {
		 String result = "";
		 if (item != null) {
			 String title = item.title;
			 if (title != null && title.length() > 0) {
				 boolean hasAlbum;
				 boolean hasArtist;
				 boolean hasYear;
				 String album = item.album;
				 String artist = item.artist;
				 String year = item.year;
				 hasAlbum = (album != null && album.length() > 0);
				 hasArtist = (artist != null && artist.length() > 0);
				 hasYear = (year != null && year.length() > 0);
				 // The parentheses appear only if at least one part exists, and commas go only
				 // between parts that are present; "Song" with only album "Hits" becomes "Song
				 // (Hits)".
				 if (hasAlbum || hasArtist || hasYear) {
					 title += " (";
					 if (hasAlbum) {
						 title += album;
						 if (hasArtist) {
							 title += ", " + artist;
						 }
						 if (hasYear) {
							 title += ", " + year;
						 }
					 }
					 else {
						 if (hasArtist) {
							 title += artist;
							 if (hasYear) {
								 title += ", " + year;
							 }
						 }
						 else {
							 if (hasYear) {
								 title += year;
							 }
						 }
					 }
					 title += ")";
				 }
				 // Remote items get their URI after a space, so "Song (Band)" becomes "Song (Band)
				 // " followed by the URI.
				 if (item.isRemote()) {
					 if (title.length() > 0)
						 title += " ";
					 title += item.uri;
				 }
				 result = title;
			 }
			 else {
				 String streamUri = item.uri;
				 if (streamUri != null && streamUri.length() > 0)
					 result = item.uri;
			 }
		 }
		 return getString(R.string.listening_to, result);
	}

	 /**
	  * The three codes identify which sound type is being set; they travel through
	  * permissionRequestCode and come back as the requestCode in onRequestPermissionsResult.
	  */
	 private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	 private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	 private static final int REQUEST_PERMISSION_SET_ALARM = 3;
	 /**
	  * The pending request, with -1 meaning none; it is kept in fields so the dialog callbacks,
	  * the settings screen result and the permission result can finish the right action on the
	  * right row.
	  */
	 private int permissionRequestCode = -1;
	 private int permissionRequestTrackIndex = -1;

	 /**
	  * ARGB tints for the controls; applyThemeColors replaces them from the theme or the toolbar
	  * swatch.
	  */
	 private int activeColor = 0xdfffffff;
	 private int inactiveColor = 0xdfffffff;

	 /**
	  * serviceBound is true from onServiceConnected until unbinding or disconnection;
	  * bindRequested marks a bindService call whose connection has not been dropped by onStop, so
	  * onStart does not bind twice and onStop knows to unbind.
	  */
	 private boolean serviceBound = false;
	 /**
	  * Holds what bindService returned in onStart, then true again on connect; onStop unbinds only
	  * when it is set.
	  */
	 private boolean cacheBound = false;
	 private boolean bindRequested = false;

	 private AudioService audioService;
	 private AudioCacheService cacheService;

	 private AudioServiceReceiver audioServiceReceiver;
	 private SetRingtoneReceiver ringtoneReceiver;
	 private PlaylistManagerReceiver playlistReceiver;
	 private AudioCacheServiceReceiver cacheReceiver;

	 /**
	  * Each flag gates both adding a context menu entry and acting on it, so one flag switches a
	  * whole feature.
	  */
	 private boolean ringtoneMenuEnabled = true;
	 private boolean notificationMenuEnabled = true;
	 private boolean alarmMenuEnabled = true;
	 private boolean shareMenuEnabled = true;
	 private boolean shareActionEnabled = true;

	 /**
	  * The view fields are looked up lazily by the setters; onStop clears trackTitleView and
	  * seekBar so later calls find the views again.
	  */
	 private TextView trackTitleView;
	 private TextView currentTimeView;
	 private TextView totalTimeView;
	 private SeekBar seekBar;
	 /**
	  * Blink phase: the visibility the current time takes on the blinker's next run.
	  */
	 private boolean currentTimeVisible = false;
	 /**
	  * The last text passed to setTrackTitle; it is compared with the no-track string to decide
	  * whether a title may be replaced, and it is saved across recreation.
	  */
	 private String statusText;
	 private ImageButton playButton;
	 private ImageButton pauseButton;

	 protected RecyclerView recyclerView;
	 protected LinearLayoutManager layoutManager;

	 /**
	  * The list shown on screen; on connect it may be replaced by the service's own instance so
	  * both share one current index and order.
	  */
	 private Playlist playlist;
	 /**
	  * True when the resource arrays must be expanded through the playlist manager, which then
	  * loads and saves the list; saved across recreation.
	  */
	 private boolean playlistExpandable;

	 private LocalBroadcastManager broadcastManager;

	 private CacheObserver cacheObserver;

	 /**
	  * refreshItem is null until the menu is built or when refresh is not offered;
	  * progressWhenReady records a spinner requested before the menu existed, and needRefresh
	  * decides whether the refresh item is kept.
	  */
	 private MenuItem refreshItem;
	 private boolean progressWhenReady;
	 private boolean needRefresh;
	 /**
	  * autoPlayTrack comes from the launch intent, with -1 for none; it is consumed once both a
	  * playlist and a connected service exist, in refreshList or onServiceConnected, whichever
	  * happens second.
	  */
	 private boolean autoPlayPending;
	 private int autoPlayTrack = -1;

	 /**
	  * Re-read from preferences on each onStart.
	  */
	 private PlayerType playerType = PlayerType.STREAM;

	 /**
	  * Created while the activity is constructed, so it posts to the main thread; background
	  * track-info callbacks use it to reach the UI.
	  */
	 private final Handler handler = new Handler();

	// Request access
	private void requestStoragePermissionAndSet(int requestCode, final int trackIndex) {

		// Stored before any branch so that the asynchronous paths, which read these fields rather
		// than the parameters, know which action and which row to finish.
		permissionRequestCode = requestCode;
		permissionRequestTrackIndex = trackIndex;

		// Check if the app has access to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously*
				String message = getString(R.string.file_save_permission_request);

				// The same listener gets OK and Cancel, so which tells them apart: OK asks for the
				// permission using the stored code, and Cancel or dismissal clears the pending
				// request.
				showConfirmDialog(
					message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio459403.this,
									new String[ ] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// canceled
								permissionRequestCode = -1;
								permissionRequestTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// canceled
							permissionRequestCode = -1;
							permissionRequestTrackIndex = -1;
						}
					}
				);

			} else {

				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(
					this,
					new String[ ] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode
				);
			}
		}
		else {

			// We already have permission
			switch (requestCode) {
			// With the permission already held, the action runs at once and the pending fields are
			// cleared, because no permission callback will follow.
			case REQUEST_PERMISSION_SET_RINGTONE:
				setRingtoneAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_PERMISSION_SET_NOTIFICATION:
				setRingtoneAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_PERMISSION_SET_ALARM:
				setRingtoneAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Every branch of the granted path ends here, including a request code outside the
			// three cases.
			permissionRequestCode = -1;
			permissionRequestTrackIndex = -1;
		}
	}

	// Asks the user to allow changing system settings, then opens the system screen for it
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

		permissionRequestCode = requestCode;
		permissionRequestTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the per-app screen for changing system settings; the result
						// returns to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION,
						// which checks canWrite again and continues to the storage step.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cyvario.acc"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// canceled
						permissionRequestCode = -1;
						permissionRequestTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// canceled
					permissionRequestCode = -1;
					permissionRequestTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, that the device reports a phone type.
	 * The first failure shows a toast and stops; otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setRingtoneAs(int index, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// Checking isValidIndex before getItem turns an out-of-range row from an outdated menu
		// into the could-not-get-item toast.
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// hasCellular returns true when no TelephonyManager is available, so only devices
		// reporting PHONE_TYPE_NONE are refused; notification and alarm sounds skip this check.
		if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The copy and the system setting happen in the service, so the activity can stop without
		// ending the work.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.cyvario.acc.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.cyvario.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.cyvario.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Reconciles cache entries with the files on disk and with what the service is playing, in
	 * doInBackground on a worker thread. It returns true when it changed anything, so
	 * onPostExecute redraws only then. owner must be set before execute, and the loops read the
	 * owner's fields directly.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		/**
		 * Set by the creator before execute; every access in doInBackground goes through it.
		 */
		Audio459403 owner;

		@Override
		protected final Boolean doInBackground(Object...params) {

			boolean result = false;

			// Used only for the null check; both loops read owner.playlist directly.
			Playlist playlist = owner.playlist;

			if (playlist != null && owner.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With a connected audio service, the first loop also corrects play states;
				// without one, the second loop fixes only the cached flag and DOWNLOADED entries.
				if (owner.audioService != null) {
					// When another playlist is playing, the empty item stands in for the current
					// one, and every row later skips the play-state update anyway.
					boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem playingItem = (playingPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.playlist.size();
					for (int i = 0; i < n; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(playingItem);
							if (owner.cacheService.isTracked(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);

								// Changed caching flag
								if (cacheItem.cached) {
									// An entry flagged as cached loses the flag when its file is
									// gone, and also whenever caching is disabled, because
									// available is then false.
									boolean available =
										cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName);

									if (!available) {
										owner.cacheService.setCacheFlag(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded but unflagged entry gains the flag if its file
									// exists and otherwise drops back to NONE; both outcomes count
									// as a change.
									boolean available =
										cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName);

									if (available)
										owner.cacheService.setCacheFlag(uri, true);
									else
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									result = true;
								}

								// Reset stale downloads
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED entries are queued again when auto download is on and the
								// item is cacheable and not live. A PLAYING or STREAMING mark on a
								// row that is not the current track of the playing list is reset
								// to STOPPED.
								if (
									autoDownload &&
									status == CacheItem.CacheState.QUEUED
								) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.queueDownload(item.uri);
									}
								}
								else if (
									(status == CacheItem.CacheState.PLAYING ||
									 status == CacheItem.CacheState.STREAMING) &&
									(!playingPlaylist || !isCurrentTrack)
								) {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}

							}
							// Only the current row of the list the service is playing goes on to
							// have its state copied from the service.
							if (!playingPlaylist || !isCurrentTrack)
									continue;

							// A service that is playing and streaming gives STREAMING, playing
							// from another source gives PLAYING, and paused gives PAUSED; a
							// stopped or preparing service leaves the row's state as it was.
							CacheItem.CacheState status;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									status = CacheItem.CacheState.STREAMING;
								}
								else {
									status = CacheItem.CacheState.PLAYING;
								}
							}
							else if (owner.audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
							}
							else {
								continue;
							}
							owner.cacheService.setItemStatus(uri, status);
							result = true;
						}
					}
				}
				else {
					// Without a playback service nothing is known to be playing, so play states
					// are left alone and only file availability is reconciled.
					int n = owner.playlist.size();
					for (int i = 0; i < n; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem nextItem = owner.playlist.getItem(i);
						if (nextItem != null) {
							String uri = nextItem.uri;
							if (owner.cacheService.isTracked(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								boolean available;
								if (cacheItem.cached) {
									available =
										cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName);

									if (!available) {
										owner.cacheService.setCacheFlag(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									available =
										cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName);

									if (available)
										owner.cacheService.setCacheFlag(uri, true);
									else
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									result = true;
								}
								// All other cache items are unaffected
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task, such as one cancelled in onStop, never redraws even if it had changed
		 * entries.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!this.isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saves the first fully visible row and the playlist's state name and current index in this
	 * activity's own preferences; nothing is saved while layoutManager is null. Called from
	 * onPause and before a refresh.
	 */
	private void savePlaybackState() {
		int listIndex = -1;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// 0 is stored instead.
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise hands it the current playlist, scrolls
	 * to the saved row, and then starts a pending autoplay if the service is connected.
	 */
	void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio459403
				)
			);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the per-activity file written by savePlaybackState, separate from
		// getPrefs, which holds the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// List position
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Start playing now?
		if (playlist != null && audioService != null) {
			// Autoplay replaces playback only when the service is stopped, or paused on another
			// list; playback on this list or a track playing elsewhere is kept, but the request is
			// used up either way.
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrackAt(0);
				}
			}
			else {
				// With nothing pending it returns early, so autoPlayPending is reset only after
				// one of the autoplay branches ran.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Keys in the per-activity preferences file; refreshList reads LIST_INDEX back.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";

	/**
	 * Rebuilds the controls from the service. With no service, or the service on another list,
	 * everything resets to 0:00, the no-track title and a disabled bar. Otherwise the bar is
	 * enabled, and once the service is prepared its maximum, position and times come from the
	 * service. The seek listener is attached again on each call.
	 */
	private void updatePlayerUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view has not been looked up yet, no status
				// exists, or the placeholder is showing; playTrackAt and onStop clear
				// trackTitleView to force a fresh title.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				// -1 from getPosition or getDuration means unknown, and both show as 0:00.
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTimeText(TimeFormat.format(duration));
				else
					setTotalTimeText("0:00");
				// Starts the chain of one-second progress updates, which stops rescheduling itself
				// once the service is no longer playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			// Replacing the listener on each call keeps only one active listener on the bar.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
					// Progress set in code arrives with fromUser false, so broadcast position
					// updates never feed back into seekTo; a drag while another list plays only
					// moves the time label.
					if (!fromUser || audioService == null)
						return;
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Maps the three RingtoneManager types to the labels used in toasts; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String typeLabel(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * -1 means take the toolbar theme's text color. When that theme attribute is missing,
	 * activeColor keeps its previous value, initially 0xdfffffff. Because -1 is also opaque white
	 * as an int, white passed in is treated as a request for the theme color.
	 */
	private void applyThemeColors(int newColor) {

		if (newColor == -1) {
			int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				newColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, resId));
				activeColor = newColor;
			}
		}
		else {
			activeColor = newColor;
		}
		// The inactive tint defaults to the active one and is replaced by the theme's secondary
		// text color when the theme attribute exists.
		inactiveColor = activeColor;

		int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyle(this, resId), activeColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);

		v = (ImageView) findViewById(R.id.prev);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView) findViewById(R.id.next);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null)
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null)
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	/**
	 * True only with a service, a playlist and isSameAs between them; it gates broadcast handling,
	 * transport buttons and the pause and stop menu entries.
	 */
	private boolean isPlayingThisPlaylist() {
		return (
			audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist())
		);
	}

	/**
	 * Removing the action view turns the spinner back into the normal refresh item; the pending
	 * request is cleared even when there is no menu item.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Without a menu item yet, the request is remembered so that onCreateOptionsMenu can apply it.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private int rotation = -1;

	/**
	 * Sets the playlist's current index first, then, if the adapter has an item at that index and
	 * the service is connected, gives the service this playlist and sends a play intent with the
	 * index. Without a service nothing plays, but the new current index stays.
	 */
	private void playTrackAt(int index) {

		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setResuming(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.cyvario.acc.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached view makes updatePlayerUi treat the title as unset and take
				// the service's text.
				trackTitleView = null;
				// The bind carries the same play intent; once connected, onServiceConnected
				// rebuilds the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlayerUi();
			}
		}
	}

	/**
	 * Connection for the playback service; the service object is read out of the LocalBinder's
	 * reference.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Cast to AudioService, so the binder must come from that service; the reference's get
			// result may be null, which the checks below allow for.
			audioService = (AudioService) ((LocalBinder) service).reference.get();

			serviceBound = true;

			updatePlayerUi();

			if (
				audioService != null &&
				isPlayingThisPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused
			) {
				startBlink();
			}

			// A service with a non-empty list that isSameAs this one lends its instance, so both
			// share current index and order; a different non-empty list is left playing; a missing
			// or empty list is replaced by this one.
			if (playlist != null && audioService != null) {

				Playlist serviceList = audioService.getPlaylist();
				// The else below pairs with this check, so it handles a missing or empty service
				// list, not a different one.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setResuming(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResuming(false);
				}

				// Covers the case where the playlist was ready before the service connected;
				// refreshList covers the opposite order.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; on connect it names the cache file, asks for this screen's
	 * file to be merged, and starts the first sync so rows show cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			cacheService = (AudioCacheService) ((LocalBinder) service).reference.get();

			cacheBound = true;

			// The current file is set before the merge request so the merge has a target.
			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.requestMerge("Audio459403_cache.dat");

			// The rows get their cache state once the entries are reconciled.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio459403.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Builds an OK/Cancel dialog with the message; a press of back or a touch outside goes to the
	 * cancel listener instead of the button listener.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(msg);
		// The same listener serves both buttons, so callers must switch on which, BUTTON_POSITIVE
		// or BUTTON_NEGATIVE.
		builder.setPositiveButton(android.R.string.ok, confirmListener);
		builder.setNegativeButton(android.R.string.cancel, confirmListener);
		builder.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * SHUFFLE only tints the current drawable active; any other order resets the shuffle icon and
	 * tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder mode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch (mode) {
			case SHUFFLE:
				ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon tinted active, ALL_TRACKS uses the plain icon tinted
	 * active, and OFF or anything else uses the plain icon tinted inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				// A later setColorFilter replaces the earlier one, so the active color is what
				// shows.
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Both modes come from preferences, not from the playlist, so the indicators follow the saved
	 * choice.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

/**
 * Contents of the track info dialog, filled by showTrackInfo and saved across recreation, so the
 * dialog can be rebuilt after a rotation; showingTrackInfo is cleared by OK or cancel.
 */
boolean showingTrackInfo;
private View trackInfoView;
int trackInfoScrollY;
String trackTitle;
String trackAlbum;
String trackArtist;
String trackYear;
String trackShoutcast;
String trackDescription;

	/**
	 * Sets the order on both the local and the service list and saves it under PLAYMODE. The
	 * service list is shuffled only when its order differs from the local list, so when both are
	 * the same instance, as after connect, it is shuffled once, not twice. A null or empty message
	 * shows no toast.
	 */
	private void setShuffleMode(Playlist.PlayOrder shuffleMode, String message) {

		if (playlist != null) {
			playlist.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		// The service list may be a different instance from the local one, so it needs its own
		// order set.
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.playOrder = shuffleMode;
			if (
				shuffleMode == Playlist.PlayOrder.SHUFFLE &&
				(playlist == null || !serviceList.hasSameOrder(playlist))
			) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Save the setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PLAYMODE, shuffleMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service, the local list and the indicator, then saves it under
	 * LOOPMODE; the options menu passes null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		// Save the setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(LOOPMODE, repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

/**
 * A URI that isNewHtml treats as already seen, so a live stream with that URI shows basic info
 * without a metadata download; saved across recreation under "LastBad7Html".
 */
volatile String lastBadHtml;
private boolean isNewHtml(String uri) {
	return (uri != null && !uri.equals(lastBadHtml));
}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at
	 * getCachePath for it; called from CacheSyncTask's worker thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (
			cacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(cacheService.getCachePath(fileName)).exists()
		);
	}

	// Points the service at the given playlist, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.prepare();
			// When the service list equals the current local list, nothing is copied. Otherwise a
			// service list that is not the same playlist as the new one stops the method, leaving
			// the service on its own list.
			if (!serviceList.isEqualTo(this.playlist)) {
				if (!serviceList.isSameAs(newPlaylist))
					return;
				// The service's index is trusted only if its item is the one the service plays;
				// otherwise the playing item is found in the new list by item, then by URI. For
				// example, if the service is playing X and the new list holds X at row 5, the
				// index becomes 5.
				int index = serviceList.getCurrentIndex();
				if (index == -1 || !AudioItem.same(serviceList.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1)
							index = newPlaylist.indexOf(current.uri);
					}
					else {
						index = -1;
					}
				}
				// A -1 from a failed lookup is not valid, so the new list keeps its own current
				// index.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The playback state is copied whenever the service has a list, even when no index was
			// copied.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	/**
	 * Exactly one of play and pause is visible, and pause appears only when the flag is set and
	 * the service is on this list; the buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean isPlaying = playing && isPlayingThisPlaylist();

		// Update play/pause buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * One Toast is reused, so fast repeated toggles replace its text instead of queueing a new
	 * toast for each press.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Created on first use by showToast.
	 */
	private Toast toast = null;

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState and the title
	 * checks still see it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing when blinker is null; the blinker runnable toggles the current time's
	 * visibility.
	 */
	private void startBlink() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Forces the time visible after stopping, so a stop during the hidden phase does not leave it
	 * invisible; with no time view looked up yet, the blinker is not stopped.
	 */
	void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * metadataTask is the running track info fetch, cancelled when the progress dialog is
	 * cancelled or the activity is destroyed; pendingItem is the item being fetched and is saved
	 * across recreation.
	 */
	TrackInfoTask metadataTask;
	AudioItem pendingItem;
	/**
	 * Called with fetched metadata or an empty result. It clears the task and pending item, then
	 * on the main thread removes the progress dialog, builds the title and stream text, stores the
	 * dialog fields and shows the info dialog. Artist, album and year are cleared, so those rows
	 * are hidden.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
		metadataTask = null;
		this.pendingItem = null;
		final Handler hdlr = handler;
		if (hdlr != null) {
			hdlr.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String titleText;
					String shoutcastText;
					// A null result, or the shared empty result, gives title-only info with no
					// stream section.
					if (metadata != null && metadata != DownloadResult.empty()) {
						String newLine = System.getProperty("line.separator");

						// Title
						titleText = item.title;
						if (metadata.getStreamTitle().length() > 0) {
							titleText = item.title + newLine + newLine + metadata.getStreamTitle();
						}

						// Shoutcast description
						StringBuilder text = new StringBuilder();
						int statusId;
						// A non-zero status counts as online; the next lines add current and
						// unique listeners, peak, maximum and bitrate, each on its own line.
						if (metadata.status != 0) {
							statusId = R.string.metadata_status_online;
						}
						else {
							statusId = R.string.metadata_status_offline;
						}
						text.append(Audio459403.this.getString(statusId));
						text.append(newLine);

						// Current listeners
						text.append(Audio459403.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						text.append(newLine);

						// Peak listeners
						text.append(Audio459403.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						text.append(newLine);

						text.append(Audio459403.this.getString(R.string.metadata_max_listeners, metadata.maxListeners));
						text.append(newLine);

						text.append(Audio459403.this.getString(R.string.metadata_bitrate, metadata.bitrate));
						shoutcastText = text.toString();
					}
					else {

						// Title
						titleText = item.title;

						// Shoutcast description
						shoutcastText = "";
					}

					// The scroll position resets to 0 because this is new content, not a restored
					// dialog.
					trackTitle = titleText;
					trackShoutcast = shoutcastText;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Cancels the track info fetch, interrupting it, and drops the item and the service reference;
	 * the bindings were already released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Seeds the manager's static shared slot with an empty template carrying the id, source, modes
	 * and class name, then sends EXPAND with the four resource array ids and the file name. The
	 * reply comes as PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cyvario.acc.Audio459403.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459403_PlaylistManager.class);

		// Create a playlist from a template
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio459403/playlist_887003_739462_459403";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The shared slot must be filled before startService, because the manager reads the
		// template from there.
		Audio459403_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459403_track_files);
		intent.putExtra("com.cyvario.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459403_track_titles);
		intent.putExtra("com.cyvario.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459403_track_descriptions);
		intent.putExtra("com.cyvario.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459403_track_types);
		intent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", "Audio459403_playlist.json");

		// Save the playlist when expansion is complete
		intent.putExtra("com.cyvario.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Publishes the current list through the shared slot before SAVE, since the intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.cyvario.acc.Audio459403.PlaylistManager.action.SAVE", null, this, Audio459403_PlaylistManager.class);
		intent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", "Audio459403_playlist.json");
		Audio459403_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved file, passing the age limit; onCreate and onRestart pass
	 * 86400000 ms, which is 24 hours.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.cyvario.acc.Audio459403.PlaylistManager.action.LOAD", null, this, Audio459403_PlaylistManager.class);
		intent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", "Audio459403_playlist.json");
		intent.putExtra("com.cyvario.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Request code for the write settings screen; 50 keeps it apart from the permission codes 1 to
	 * 3.
	 */
	public static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Keys in the getPrefs file; their values are enum constant names read back with valueOf.
	 */
	private static final String LOOPMODE = "REPEAT_MODE";
	private static final String PLAYMODE = "PLAYLIST_MODE";

	/**
	 * Dialog ids for showDialog; showing the progress dialog also starts the fetch in
	 * onPrepareDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Menu group ids select the action, and each entry's item id holds the row position; groups 11
	 * to 19 appear as literals in both onCreateItemContextMenu and onContextItemSelected and must
	 * stay in step.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isToolbarEnabled() {
			return true;
		}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio459403_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * After the settings screen, the storage step runs only if writing is now allowed and a
	 * request is still pending; otherwise the pending request is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

			switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionRequestTrackIndex != -1)
						requestStoragePermissionAndSet(permissionRequestCode, permissionRequestTrackIndex);
				}
				else {
					// Permission denied
					permissionRequestCode = -1;
					permissionRequestTrackIndex = -1;
				}
				break;
			}
		super.onActivityResult(requestCode, resultCode, data);
		}

	private boolean retainingInstance = false;

	/**
	 * Saves the list position on every pause, so a return to the screen scrolls back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Sets up the controls and list, restores dialog and title state, reads the autoplay track,
	 * then either asks the manager for the playlist or builds a static one at once. Services are
	 * bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio459403_activity_title);

		// The controls come from a stub inflated with music_controls; if inflation returns
		// nothing, the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
				viewStub.setVisibility(View.GONE);
		}

		// Set click listeners
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.stop);
		if (ib != null)
			ib.setOnClickListener(this);

		// Recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Row changes never resize the list itself, so the RecyclerView may skip re-measuring.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set up playlist

		if (appNameRes == -1) {
			appNameRes = AppInfo.getNameRes(this);
		}

		boolean showTrackInfo = false;
		// A saved pending item means the user left during a track info fetch, so showTrackInfo is
		// forced true, which makes the later load use a zero age limit.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// User went away while getting track info
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Only a non-null item counts; the dialog flag alone can also set showTrackInfo.
			if (pendingItem != null)
				showTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown before the services connect, so the screen does not flash
			// the placeholder.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Is there an intent?
		Intent launchIntent = getIntent();
		// The extra keyed by AUTO_PLAY_TRACK picks a row to play at once; -1 means none.
		if (launchIntent != null) {

			// Play this track immediately
			autoPlayTrack = launchIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
		}

		// Autoplay of the first row is never requested here.
		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded asynchronously and arrives by
		// broadcast; a fixed list is built from the resource arrays right away and shown.
		if (!Audio459403_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio459403_track_types, R.array.Audio459403_track_files);
			if (playlistExpandable) {

				// needRefresh keeps the refresh item in the menu built later.
				needRefresh = true;

				// Load playlist UI and expand if expired
				loadPlaylist((!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L);

			}
			else {

				// Create a static playlist from this template
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio459403/playlist_887003_739462_459403";
				expander = expander.fromResources(this,
									   R.array.Audio459403_track_files,
									   R.array.Audio459403_track_titles,
									   R.array.Audio459403_track_descriptions,
									   R.array.Audio459403_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				// A fixed list needs no manager, so it is built and shown here.
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, its result arrives by broadcast once onStart registers
			// the receivers; without saved state, expandability is worked out again here.
			if (savedInstanceState == null) {
				// Looks like we were expanding or saving yet had no saved state
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio459403_track_types, R.array.Audio459403_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio459403_PlaylistManager.isExpanding(this)) {
				// Expanding; show refresh action
				showRefreshAction();
			}
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme colors apply now; onToolbarSwatchReady may later replace them with swatch colors.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * A body color other than -1 becomes the controls' background, and the title color goes to
	 * applyThemeColors, where -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {

		if (bodyTextColor != -1) {
			toolbarColor = bodyTextColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(titleTextColor);
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu, and the group id chooses the
	 * action; an id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		// pendingItem is set before showDialog because onPrepareDialog reads it to start the
		// fetch.
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					this.pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Sound setting needs two grants in turn: writing system settings (checked by canWrite),
		// then storage, then setRingtoneAs; the same path serves notification and alarm sounds.
		case CONTEXT_MENU_GROUP_RINGTONE:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(REQUEST_PERMISSION_SET_RINGTONE, id);
				}
				else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_NOTIFICATION:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(REQUEST_PERMISSION_SET_NOTIFICATION, id);
				}
				else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, id);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_ALARM:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(REQUEST_PERMISSION_SET_ALARM, id);
				}
				else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, id);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_SHARE:
			if (shareMenuEnabled) {
				Intent intent = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						// Share this item (Android Intent share dialog) 
						String shareMessage = describeTrack(audioItem);
						// Falls back to the app name when the track description is empty.
						if (shareMessage.length() == 0)
							shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;

		case 11:
			if (this.playlist == null)
				break;
			// Download and play: builds a PLAY intent for AudioService with the row index, player
			// type 0, playlist id, manager prefix, title and a PendingIntent that reloads this
			// playlist, then hands it to the cache service as the intent to fire when the download
			// finishes.
			AudioItem downloadItem = this.playlist.getItem(id);

			if (
				downloadItem != null &&
				downloadItem.isCacheable() &&
				!downloadItem.type.isLiveStream()
			) {
				// Get pending intent
				int requestCode = IdGenerator.next();
				// Two separate IdGenerator.next() values keep the play and load PendingIntents
				// apart, since PendingIntent.getService hands back an existing one for the same
				// request code and matching intent.
				Playlist playlist = this.playlist;
				String title = downloadItem.title;
				// Addressed to AudioService by class, so it works without this activity being
				// bound.
				Intent intent = new Intent("com.cyvario.acc.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.cyvario.acc.extra.TRACK_INDEX", id);
				intent.putExtra("com.cyvario.acc.extra.PLAYER_TYPE", 0);
				if (playlist != null)
					intent.putExtra("com.cyvario.acc.extra.PLAYLIST_ID", playlist.id);
				intent.putExtra("com.cyvario.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio459403_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty())
					intent.putExtra("com.cyvario.acc.extra.TITLE", title);
				// The reload intent lets the player read this playlist from its saved file.
				Intent loadIntent = Audio459403_PlaylistManager.createLoadIntent(this, "Audio459403_playlist.json");
				intent.putExtra(
					"com.cyvario.acc.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
				);
				PendingIntent pendingIntent =
					PendingIntent.getService(
						this,
						requestCode,
						intent,
						0
					);
				if (pendingIntent != null) {
					// A bound cache service is called directly; otherwise a DOWNLOAD intent with
					// autoplay carries the same PendingIntent.
					if (cacheService != null) {
						cacheService.download(
							downloadItem.uri,
							false,
							true,
							pendingIntent
						);
					}
					else {
						// Autoplay track
						Intent cacheIntent =
							new Intent(
								"com.cyvario.acc.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
							);
						cacheIntent.putExtra("com.cyvario.acc.extra.FROM_URI",
							downloadItem.uri);
						cacheIntent.putExtra("com.cyvario.acc.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.cyvario.acc.extra.AUTOPLAY_INTENT", pendingIntent);
						Audio459403.this.startService(cacheIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;

		// Queues a download without playback, either directly or through a DOWNLOAD intent with
		// AUTOPLAY false.
		case 12:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if (
					audioItem != null &&
					audioItem.isCacheable() &&
					!audioItem.type.isLiveStream()
				) {
					if (this.cacheService != null) {
						// Queue this item for downloading
						cacheService.queueDownload(audioItem.uri);
					}
					else {
						Intent intent =
							new Intent(
								"com.cyvario.acc.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
							);
						intent.putExtra("com.cyvario.acc.extra.FROM_URI",
							audioItem.uri);
						intent.putExtra("com.cyvario.acc.extra.AUTOPLAY", false);
						Audio459403.this.startService(intent);
					}
				}
			}
			break;

		// Cancel works only through a bound cache service; unbound, the entry does nothing.
		case 13:
			if (this.playlist == null || cacheService == null)
				break;
			AudioItem audioItem = this.playlist.getItem(id);
			if (audioItem == null)
				break;
			cacheService.cancelDownload(audioItem.uri);
			break;

		case 14:
		case 15:
			// Play this item
			playTrackAt(id);
			break;

		// Pause acts only on the current row of the list the service is playing, so an entry from
		// an outdated menu does nothing.
		case 16:
			if (
				audioService == null ||
				this.playlist == null ||
				!this.playlist.isSameAs(audioService.getPlaylist()) ||
				!this.playlist.isCurrentIndex(id)
			)
				break;
			audioService.retryCount = 0;
			audioService.setResuming(false);
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
			break;

		case 17:
			if (
				audioService == null ||
				this.playlist == null ||
				!this.playlist.isSameAs(audioService.getPlaylist()) ||
				!this.playlist.isCurrentIndex(id)
			)
				break;
			audioService.retryCount = 0;
			audioService.setResuming(false);
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
			break;

		// Restart on the current playing row seeks to 0 and clears the stored progress; on any
		// other row it only clears stored progress, and only with a bound cache service. Rows are
		// redrawn only if something changed.
		case 18:
			if (
				audioService == null ||
				this.playlist == null
			)
				break;
			boolean refresh = false;
			// The test is the reverse of the pause and stop guards: not the current row of the
			// playing list.
			if (
				!this.playlist.isSameAs(audioService.getPlaylist()) ||
				!this.playlist.isCurrentIndex(id)
			) {
				if (cacheService != null) {
					cacheService.setProgress(this.playlist.getUri(id), 0);
					refresh = true;
				}
			}
			else {
				audioService.retryCount = 0;
				audioService.setResuming(false);
				audioService.seekTo(0);
				if (cacheService != null) {
					cacheService.setProgress(this.playlist.getUri(id), 0);
				}
				refresh = true;
			}
			if (!refresh)
				break;
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			break;

		// Deletes the cached copy, directly or through a DELETE intent when the cache service is
		// not bound.
		case 19:
			if (this.playlist == null)
				break;
			AudioItem deleteItem = this.playlist.getItem(id);
			if (deleteItem == null)
				break;
			if (cacheService != null) {
				cacheService.deleteCached(deleteItem.uri);
			}
			else {
				Intent deleteIntent =
					new Intent(
						"com.cyvario.acc.AudioCache.action.DELETE",
						null,
						this.getApplicationContext(),
						AudioCacheService.class
					);
				deleteIntent.putExtra("com.cyvario.acc.extra.FROM_URI",
					deleteItem.uri);
				Audio459403.this.startService(deleteIntent);
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The framework creates each dialog once per id and reuses it, so the content is filled in
	 * onPrepareDialog on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		View infoView;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;

		case DIALOG_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			infoView = inflater.inflate(R.layout.audio_track_info, null);

			// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
			this.trackInfoView = infoView;

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.audio_context_menu_track_info);

			builder.setView(infoView);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d) {
						// Cancelling stops the fetch and forgets the item; with no running task,
						// the dialog is dismissed but not removed.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills each section and hides its heading, divider and text when the
	 * value is empty. For the progress dialog, it starts the right fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The dialog is filled only while showingTrackInfo is set and the view exists.
			if (showingTrackInfo && this.trackInfoView != null) {

				TextView tv;

				tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackTitle != null && trackTitle.length() > 0) ?
						trackTitle : getString(R.string.track_has_no_title));
				}

				View headingView;
				View textLine;

				headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				textLine = this.trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream info and description follow one pattern: all three
				// views show when the value is non-empty, otherwise all three are gone.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (textLine != null)
						textLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (textLine != null)
						textLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				textLine = this.trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (textLine != null)
					textLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackAlbum);
					tv.setVisibility(View.VISIBLE);
				}
				}
				else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (textLine != null)
					textLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
				}

				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				textLine = this.trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (textLine != null)
					textLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackYear);
					tv.setVisibility(View.VISIBLE);
				}
				}
				else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (textLine != null)
					textLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
				}

				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				textLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (textLine != null)
					textLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
				}
				else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (textLine != null)
					textLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
				}

				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				textLine = this.trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (textLine != null)
					textLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackDescription);
					tv.setVisibility(View.VISIBLE);
					// The scroll is posted because scrollTo before layout has no content height to
					// move within.
					final ScrollView scrollView =
						(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scroll to saved position
						scrollView.post(new Runnable() { 
							@Override
							public void run() { 
								scrollView.scrollTo(0, trackInfoScrollY);
							} 
						});
					}
				}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (textLine != null)
						textLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A null item means the fetch target is gone, and an error task is posted instead.
			final AudioItem item = this.pendingItem;
			if (item == null) {
				// Raced
				if (handler != null) {
					handler.post(new Audio459403TrackInfoErrorTask(this));
				}
			}
			else if (item.type.isLiveStream()) {
				// Live streams fetch stream metadata unless the URI matches lastBadHtml.
				if (!isNewHtml(item.uri)) {
					// Show only track info
					showTrackInfo(item, DownloadResult.empty());
				}
				else {

					// Get shoutcast info and display full track info
					this.pendingItem = item;
					// The listener gets the item, so the reply can be shown for the right track.
					DownloadCallbacks.Listener listener = new Audio459403TrackDownloadListener(this, item);
					DownloadCallbacks streamTask = new DownloadCallbacks(listener);
					metadataTask = streamTask;
					streamTask.execute(new String[] { item.uri });
				}
			}
			else {
				this.pendingItem = item;
				InfoCallback listener = new Audio459403TrackInfoCallback(this, item);
				// Assets are read through a file descriptor; other items are fetched by URI on a
				// RemoteTrackInfoTask.
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					metadataTask = assetTask;
					try
					{
						// A non-empty playlist folder is prepended, so folder "music" and URI
						// "a.mp3" open "music/a.mp3".
						String fullPath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							fullPath = folder + "/" + fullPath;
						}
						AssetFileDescriptor afd = getAssets().openFd(fullPath);
						assetTask.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException e) {
						// File not found
						e.printStackTrace();
						// A failed open clears the task and item and posts a fallback that shows
						// basic info.
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio459403TrackInfoFallback(this, item));
						}
					}
				}
				else {
					// Remote fetches take the URI as their only parameter.
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
					metadataTask = remoteTask;
					remoteTask.execute(new String[] { item.uri });
				}
			}
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions return true without any check.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons act through service intents when the service is on this list; prev and
	 * next otherwise move the local current index and redraw, so a later Play starts there.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {

			// Music control buttons
			int id = view.getId();
			// Play gives the service this playlist first, so the index refers to this list, with
			// player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					int n = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.cyvario.acc.extra.TRACK_INDEX", n);
					intent.putExtra("com.cyvario.acc.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				return ;
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return ;
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Prev without a playlist shows a toast and returns early.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return ;
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}

		}

	}

	 /**
	  * The stored name decides, with SEQUENTIAL as the default, and valueOf throws on an unknown
	  * stored name; the fallback to the playlist, then the service, then SEQUENTIAL applies only
	  * when getPrefs returns null.
	  */
	 private Playlist.PlayOrder getShuffleMode() {
			Playlist.PlayOrder result = null;
			SharedPreferences prefs = getPrefs();
			if (prefs != null) {
				result = Playlist.PlayOrder.valueOf(prefs.getString(PLAYMODE, Playlist.PlayOrder.SEQUENTIAL.name()));
			}
			// Reached only when no preferences are available.
			if (result == null) {
				result = (playlist != null) ? playlist.playOrder :
					(audioService != null) ? audioService.getPlayOrder() :
					Playlist.PlayOrder.SEQUENTIAL;
			}
			return result;
		}

	/**
	 * Modes live in this named file, apart from the per-activity file that holds the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.cyvario.acc.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
				result = Playlist.RepeatMode.valueOf(prefs.getString(LOOPMODE, Playlist.RepeatMode.OFF.name()));
		if (result == null) {
			result =
				(playlist != null) ? playlist.repeatMode :
				(audioService != null) ? audioService.getRepeatMode() :
				Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * True when the TelephonyManager is missing or reports a phone type; used for the ringtone
	 * menu entry and for setRingtoneAs.
	 */
	private boolean hasCellular() {
		TelephonyManager tm =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Negative positions, such as -1 for a row no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return ;
		playTrackAt(index);
	}

	@Override
	protected void onUserLeaveHint() {
	}

		/**
		 * Shuffle items do not set handled, so the base class also sees them; repeat items act
		 * only with a playlist.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			boolean handled = false;
			switch (item.getItemId()) {
			// Menu choices pass null, so no toast appears.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The list position is saved first so the refreshed list scrolls back to it.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Share prefers the service's now-playing text whenever the service is prepared, even
			// on another list, adding the URI for remote items; otherwise it describes this list's
			// current item, with the app name as a last fallback.
			case R.id.share:
				String shareMessage = "";
				// The placeholder text is not shared.
				if (audioService != null && audioService.isPrepared()) {
					// Share the currently playing track
					String stationName = audioService.getNowPlayingText();
					if (stationName != null && stationName.length() > 0 &&
						!stationName.equals(getString(R.string.no_track))
					) {
						shareMessage = getString(R.string.listening_to, stationName);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (shareMessage.length() > 0)
							shareMessage += " ";
						shareMessage += current.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareMessage = describeTrack(playlist.getCurrentItem());
					}
				}
				if (shareMessage.length() == 0)
					shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);
				handled = true;
				break;

			// Scrolls to the current row, or shows a toast when there is none.
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1)
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			return handled || super.onOptionsItemSelected(item);
		}

	/**
	 * Every entry's item id is the row position and its group picks the action. Download entries
	 * need a cacheable, non-live item; cancel needs QUEUED or DOWNLOADING; pause and stop need the
	 * current playing row; restart needs a service plus either that row or a cache service; delete
	 * needs a cached copy.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (
				ringtoneMenuEnabled
				&& hasCellular()
			)
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			// The download, playback and delete entries, each where its handler acts.
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			// CacheItem.empty() stands in when there is no item or cache service, so its state and
			// cached flag decide those entries.
			CacheItem cacheItem = (item != null && cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
			if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			// playlist is non-null here, as checked on entry.
			boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
			if (current) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Restart on another row only resets cached progress, which needs the cache service.
			if (audioService != null && (current || cacheService != null))
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
			if (cacheItem.cached)
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable lists, the manager's saved status decides: EXPANDED expands again, and SAVED
	 * loads with the 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			// The status is read from the manager's saved state, not from this activity.
			PlaylistStatus status = Audio459403_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Keys must match the reads in onCreate; the scroll position is saved only while the info
	 * dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view, so a reopened dialog returns to it.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView =
				trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player once, binds the cache on every start, registers each receiver only if it is
	 * not already registered, then rebuilds the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// A bind issued earlier but not yet connected is not repeated.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.cyvario.acc.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyvario.acc.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The return value records whether the bind succeeded, which onStop uses to decide whether
		// to unbind.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// The null checks keep a second onStart from registering the same receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvario.acc.broadcast.STATE_CHANGED");
			filter.addAction("com.cyvario.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyvario.acc.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyvario.acc.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyvario.acc.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvario.acc.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyvario.acc.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvario.acc.Audio459403.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyvario.acc.Audio459403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyvario.acc.Audio459403.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyvario.acc.Audio459403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyvario.acc.Audio459403.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvario.acc.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.cyvario.acc.AudioCache.broadcast.LOADED");
			filter.addAction("com.cyvario.acc.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.cyvario.acc.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		updatePlayerUi();
	}

	/**
	 * Saves the list unless the manager is busy, cancels the sync task, drops both bindings and
	 * all four receivers, clears cached views and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, so this save does not overlap its own.
		if (playlistExpandable && !Audio459403_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Also unbinds when the connection has only been requested, since bindService was already
		// called.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so the next start looks the views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks the submenu item matching each saved mode; for repeat, anything other than all or
	 * single maps to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;
		MenuItem subitem;
		SubMenu submenu;
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			submenu = mi.getSubMenu();
			if (submenu != null) {
				int resId = (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				subitem = submenu.findItem(resId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			submenu = mi.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				default:
					break;
				}
				subitem = submenu.findItem(resId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share becomes an action icon or is removed; refresh is kept only when needRefresh is set,
	 * and a spinner requested earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is set before showRefreshAction so the spinner lands on the menu item
		// instead of being deferred again.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshAction();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Finishes a storage permission request: a granted result runs setRingtoneAs with the stored
	 * row.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		// An empty grant array, as on a cancelled request, is treated as denied.
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					setRingtoneAs(permissionRequestTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_PERMISSION_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					setRingtoneAs(permissionRequestTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_PERMISSION_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					setRingtoneAs(permissionRequestTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset
		permissionRequestCode = -1;
		// Cleared for every code, including codes passed to the base class.
		permissionRequestTrackIndex = -1;
	}

	/* Update UI at 1 second interval while playing */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Posted at one-second intervals; it reschedules itself only while the service plays,
			// so pausing ends the chain.
			if (audioService == null)
				return ;

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else {
					// setProgress clamps -1 to the bar's minimum, so an unknown position shows as
					// the start.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}

			}
		}
	};

	/**
	 * Each run shows or hides the current time according to currentTimeVisible; startBlink and
	 * stopBlink drive it, and stopBlink leaves the view visible.
	 */
	private BlinkController blinker = new BlinkController(
		new Runnable() { 
			@Override
			public void run() { 
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
						(currentTimeVisible) ? View.VISIBLE : View.INVISIBLE
					);
					// currentTimeVisible holds the visibility for the next tick, alternating on each
					// run.
					currentTimeVisible = !currentTimeVisible;
				}
			} 
		}
	);

/**
 * The latest sync task, from cache connect or a LOADED broadcast; onStop cancels and clears it.
 */
private CacheSyncTask cacheTask;

	/**
	 * Launch intent extra naming the row to play at once.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

}
