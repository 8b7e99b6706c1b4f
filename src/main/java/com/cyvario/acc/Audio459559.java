/*
 * Shows a list of audio tracks with a bottom bar of playback controls, and drives a bound playback
 * service (AudioService) and a bound download cache service (AudioCacheService) from it. onStart
 * binds both services and registers local broadcast receivers. Those receivers then update the
 * seek bar, title, buttons and list rows, and onStop saves, unbinds and unregisters them. The
 * playlist is either built at once from string-array resources or loaded and expanded by
 * Audio459559_PlaylistManager, which reports back through PlaylistManagerReceiver. A per-row
 * context menu puts the action in the group id and the playlist position in the item id, and leads
 * to track info dialogs, downloads, sharing and setting a track as a system sound after
 * write-settings and storage permission steps. Shuffle and repeat modes live in shared preferences
 * and are pushed to both the local and the service playlists.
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

public class Audio459559 extends AndromoActivity implements View.OnClickListener,
							AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
	/**
	 * The last text given to setTrackTitleText, kept even when the title view is missing. It is
	 * saved under "StatusText". Other methods compare it with the no-track string to decide
	 * whether a title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * True when the track resources call for the playlist manager (load or expand) instead of a
	 * direct build. onStop saves the playlist and onRestart reloads or re-expands it only when
	 * this is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or adapter refresh starts track 0 if no explicit
	 * autoPlayTrack is pending. The flag is cleared whenever that check runs, so it fires at most
	 * once.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for manager-driven
	 * playlists and is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that showRefreshMenu ran before the refresh menu item existed. onCreateOptionsMenu
	 * then shows the spinner as soon as it finds the item. hideRefreshMenu clears it.
	 */
	private boolean progressWhenReady;
    /**
     * Resource id of the app name, looked up once in onCreate. -1 means not yet resolved. It feeds
     * the share text fallback.
     */
    int appNameRes = -1;
    /**
     * Toolbar swatch copied onto the controls bar background by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm. -1 means
     * nothing is pending. It outlives the trip to the system write-settings screen, so
     * onActivityResult can carry on to the storage step.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position of the track picked from the context menu. onContextItemSelected
     * passes the menu item id here, and setRingtoneOrSound uses it as the index. -1 means nothing
     * is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Found in onCreate. Receivers, onClick and playTrackAt call getAdapter() on it without a null
     * test, so the layout must supply R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's playlist. It may become the very object the service holds (when isSameAs
     * matches on connect) or the manager's playlist after a load or expand, so changes to its
     * index or modes can reach the service directly.
     */
    private Playlist playlist;
    
    /**
     * A single Toast reused by showToast, so quick mode changes replace the message on screen
     * instead of queuing several.
     */
    private Toast toast = null;

	/**
	 * Default tints for control icons and time text until applyThemeColors, called at the end of
	 * onCreate, replaces them from the toolbar theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the ringtone, notification, alarm and share context entries.
	 * onCreateItemContextMenu and onContextItemSelected both check them.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	/**
	 * When true, onCreateOptionsMenu shows the share item as an always-visible action with an
	 * icon. Otherwise it removes the item.
	 */
	private boolean showShareAction = true;

	/**
	 * Flipped by each blinker tick, so the current time alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean currentTimeVisible = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * True while the track info dialog is up. It is saved in instance state. On recreation,
	 * onCreate uses it to pass a zero max age instead of one day when starting a playlist load.
	 */
	boolean showingTrackInfo;
	private MenuItem refreshMenuItem;
	/**
	 * The track info texts are shown by onPrepareDialog, filled by showTrackInfo and the track
	 * info helpers, and saved and restored across recreation. A null or empty value hides that
	 * section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The four receivers are created and registered in onStart and unregistered and nulled in
	 * onStop. Null means not registered, which keeps onStart from registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// getPosition reports -1 when no position is known. The bar still gets that
					// value while the text falls back to 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts itself only while the service is playing. A pause or
					// stop therefore ends the loop after the current tick.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
    /**
     * File the playlist manager loads from and saves to. The load, save and expand intents and the
     * load PendingIntent in the download-and-play path all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio459559_playlist.json";
    /**
     * onCreateDialog and the track info helper classes use these ids.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Each tick toggles the current time view. The Paused state and a paused service found on
	 * connect start it, and stopBlink stops it and forces the text visible again.
	 */
	private BlinkController blinker = new BlinkController(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
						currentTimeVisible = !currentTimeVisible;
					}
				}
			}
	);
	/**
	 * Maps a RingtoneManager type to a label used in error toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types, as setRingtoneOrSound
	 * receives them from the permission paths.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Links the activity to AudioService. It runs the sync with the service's playlist and any
	 * pending autoplay once the service is reachable.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder localBinder) {
			// The binder carries a reference to the service. The result is null-checked below
			// before any use.
			audioService = (AudioService) ((LocalBinder) localBinder).reference.get();
			serviceBound = true;
			updatePlaybackControls();
            // A service already paused on this playlist gets the blinking time again, since the
            // activity was not showing while the pause happened.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync up with the service,
            // which may have reloaded a playlist from saved state.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        // When both playlists are the same (isSameAs), the activity adopts the
                        // service's object, so the list shows the service's current index and
                        // state. When the service holds a different non-empty playlist, neither
                        // branch runs and it keeps its own.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setResuming(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An empty or missing service playlist is replaced with the activity's,
                        // with retries and resume reset, so the next play starts from this list.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setResuming(false);
                    }

                    // The intent's "AutoPlayTrack" position wins over pendingAutoPlay. Both are
                    // cleared after use so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The indicators reflect the saved preferences rather than whatever modes the service
            // playlist holds.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here. audioService keeps its reference until
			// onDestroy.
			serviceBound = false;
		}
	};
    private static boolean unusedFlag = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created on the UI thread, so runnables posted from task callbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read in onCreate. -1 means it has not been read.
     */
    private int lastRotation = -1;

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Rows report their adapter position. A negative value, such as RecyclerView.NO_POSITION (-1),
	 * is ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
        playTrackAt(position);
	}
	/**
	 * type is 1, 2 or 3 and doubles as the permission request code. trackIndex carries the track
	 * position. Pending values are cleared on refusal, on cancel or after a direct use. When the
	 * system dialog is shown instead, they stay until onRequestPermissionsResult.
	 */
	private void requestStoragePermission(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		// Without WRITE_EXTERNAL_STORAGE, the rationale dialog or the system request runs and the
		// pending fields wait. With it, the sound is set right away.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale is shown when the system says the user refused before. Only its positive
			// button goes on to the system request, and the request code comes from
			// pendingRequestCode set above.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Audio459559.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The negative button and any other button drop the
										// pending request, so a later onActivityResult or
										// permission result cannot act on a stale track.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// The permission is already granted
			switch (type) {
				// The type number maps straight to the RingtoneManager type. For example, 2 with
				// track 5 sets track 5 as the notification sound.
				case 1:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Null until playerConnection connects and again after onDestroy. Nearly every control path
	 * checks it before use.
	 */
	private AudioService audioService;
    private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
    /**
     * Track position taken from the "AutoPlayTrack" intent extra in onCreate. -1 means none. It is
     * cleared once the service connection or refreshPlaylistAdapter has handled it.
     */
    private int autoPlayTrack = -1;
	/**
	 * On connect it tells the cache service which cache file is current, asks it to merge the
	 * activity's own cache file, and then runs CacheSyncTask to bring cache states in line with
	 * the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder localBinder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) localBinder).reference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMerge("Audio459559_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio459559.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the flag lets the next onStart bind again.
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	private CacheObserver cacheObserver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Group ids encode the action and item ids carry the playlist position; onContextItemSelected
	 * relies on this. Groups are 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info and
	 * 11-19 the download and playback entries.
	 * For an invalid position the menu stays empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					// The track info entry needs a real item. Without one, the header falls back
					// to a generic title.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is offered only on devices with a phone radio, matching the
				// check setRingtoneOrSound makes again later.
				if (showRingtoneOption) {
					// Check for telephony (phone) feature
					if (hasTelephony()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (showNotificationOption) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmOption) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (showShareOption) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				if (audioItem != null) {
					// Downloading is offered only for cacheable items that are not live streams.
					if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
					// CacheItem.empty() is used when the cache service is not bound, so the state
					// and cached checks below need no null test.
					CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
					// A queued or downloading item gets a cancel entry, and a cached item gets a
					// delete entry. An item can show both.
					if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					if (cacheItem.cached) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					}
				}
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				// Pause and stop appear only for the row the service is on in the same playlist,
				// which are the same conditions cases 16 and 17 check.
				boolean currentTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (currentTrack) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				// Restart is offered for the current track, or for any row when both services are
				// bound, since case 18 can then reset the stored cache progress.
				if (currentTrack || ((audioService != null) && (audioCacheService != null))) {
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio459559_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    @Override
	protected boolean isParentReachable() {
    	return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission gives the system write-settings
		// screen. If writing is now allowed and a sound request is pending, the flow moves on to
		// the storage permission step. Otherwise the pending request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
    	super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the service this activity's playlist and starts at its current index, or
			// 0 without a playlist. The player type extra is 0, as in onStart.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playerIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playerIntent.putExtra("com.cyvario.acc.extra.TRACK_INDEX",
							(playlist == null ? 0 : playlist.getCurrentIndex()));
					playerIntent.putExtra("com.cyvario.acc.extra.PLAYER_TYPE", 0);
					startService(playerIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent playerIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(playerIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent playerIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(playerIntent);
				}
			} else if (id == R.id.prev) {
                // When the service is on this playlist, the service moves to the previous or next
                // track. Otherwise only the local selection moves and the list is redrawn, and
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent playerIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playerIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist, so it matches
                // the indicator drawn by updateShuffleIndicator.
                Playlist.PlayOrder shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast for each step. From ONE_TRACK, for example, the next tap gives
				// ALL_TRACKS.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		// Item ids here are playlist positions set by onCreateItemContextMenu. An id of -1 goes
		// straight to the base class.
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
        // Group ids select the action as laid out in onCreateItemContextMenu. A disabled option
        // breaks out of the switch and still returns true at the end.
        switch (groupId) {
            case 1:
                // Setting a sound needs the write-settings permission first, then storage. The
                // group number doubles as the request type, and menuId carries the position
                // through both steps.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, menuId);
                    } else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                    return true;
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, menuId);
                    } else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                    return true;
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, menuId);
                    } else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                    return true;
                }
                break;
            case 4:
                if (showShareOption) {
                    // The share text is built from the selected row, not from what the service is
                    // playing. A missing playlist or item shows a toast and starts no activity.
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem sharedItem = this.playlist.getItem(menuId);
                        if (sharedItem != null) {
                            String listeningTo = buildNowPlayingText(sharedItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // This only records the item and shows the progress dialog. onPrepareDialog starts the
            // actual fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // The play request is wrapped in a PendingIntent that the cache service fires after
            // the download. It carries the position, the playlist id, the manager prefix, the
            // title and a second PendingIntent that reloads the playlist file, so the service can
            // rebuild the list if the activity is gone.
            case 11: // Download and play
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(menuId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise match an
                        // earlier one.
                        int autoPlayRequestCode = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent intent = new Intent("com.cyvario.acc.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.cyvario.acc.extra.TRACK_INDEX", menuId);
                        intent.putExtra("com.cyvario.acc.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            intent.putExtra("com.cyvario.acc.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        intent.putExtra("com.cyvario.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio459559_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                            intent.putExtra("com.cyvario.acc.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio459559_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.cyvario.acc.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, intent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly. Otherwise a
                        // DOWNLOAD start intent carries the same uri and autoplay data, so the
                        // request works before binding completes.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.cyvario.acc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyvario.acc.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.cyvario.acc.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.cyvario.acc.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Queues a download with no autoplay, by direct call or by start intent, on the same
            // rules as download-and-play.
            case 12: // Cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.cyvario.acc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyvario.acc.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.cyvario.acc.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service. Without it the selection is ignored but
            // still reported as handled.
            case 13: // Cancel download
                if ((this.playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both start the selected position through playTrackAt.
            case 14:
            case 15:
                playTrackAt(menuId);
                return true;
            // Pause and stop act only on the row the service is on in this playlist. Retries and
            // resume are reset before the intent is sent.
            case 16: // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.retryCount = 0;
                    audioService.setResuming(false);
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                }
                return true;
            case 17: // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.retryCount = 0;
                    audioService.setResuming(false);
                    Intent playerIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                }
                return true;

            // On the current track this seeks to 0 and clears the stored cache progress. On any
            // other row only the stored progress is cleared, which needs the cache service. The
            // list redraws only when something changed.
            case 18: // Reset the saved position
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuId)) {
                        audioService.retryCount = 0;
                        audioService.setResuming(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuId), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuId), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // A bound cache service deletes directly. Otherwise a DELETE start intent carries the
            // uri.
            case 19: // Delete
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.cyvario.acc.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvario.acc.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must be set before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio459559_activity_title);

		// Add the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already held, since updatePlayPauseButtons may have
        // found them first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the list that its own size does not depend on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name id is resolved once and kept across later calls.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getNameRes(this);
        }

		// Restore state
		boolean gettingTrackInfo;
		// Restoring brings back the track info texts, title, spinner and refresh flags, and the
		// last failed page uri saved under "LastBad7Html".
		if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a track info fetch was running, so it counts as getting
			// track info when choosing the load age below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored title is shown at once, before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

		// Set up playlist
		pendingAutoPlay = false;
		// When the manager is idle, the resources decide between a managed load and a direct
		// build.
		if (!Audio459559_PlaylistManager.isLoading(this)) {
            // Check whether the playlist supports expansion
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio459559_track_types,
                R.array.Audio459559_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no dialog involved the max age is 24 * 3600 * 1000 = 86,400,000 ms, one
                // day. Otherwise 0 is passed.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 24 * 3600 * 1000L : 0L);
            } else {
                // No expansion: create the playlist now
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // A direct build uses the four track arrays with the saved shuffle and repeat
                // modes, then fills the list right away.
                playlistExpander.id = "Audio459559/playlist_887003_739462_459559";
                playlistExpander.fromResources(this,
                        R.array.Audio459559_track_files, R.array.Audio459559_track_titles,
                        R.array.Audio459559_track_descriptions, R.array.Audio459559_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.playOrder = getSavedShuffleMode();
                playlistExpander.repeatMode = getSavedRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
		} else {
            // When the manager is already loading, a fresh start recomputes the flags while a
            // recreation keeps the restored ones. The spinner comes back if an expansion is
            // running.
            if (savedInstanceState == null) {
			    playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio459559_track_types,
                        R.array.Audio459559_track_files);
                needRefreshAction = playlistExpandable;
            }
			if (Audio459559_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

		// -1 makes applyThemeColors take its colors from the toolbar theme.
		applyThemeColors(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDialog = null;
		switch (id) {
			// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll. OK and cancel both clear showingTrackInfo.
			case DIALOG_TRACK_INFO: // Track information
				LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
						.create();
				break;
			// Indeterminate progress shown while info is fetched. Cancelling stops a pending task
			// and removes the dialog, so the next showDialog builds a fresh one.
			case DIALOG_GETTING_TRACK_INFO: // Getting track information
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                } );
				alertDialog = progressDialog;
				break;
			default:
				alertDialog = super.onCreateDialog(id);
		}
		return alertDialog;
	}
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action shows with its icon, or is removed when showShareAction is false.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
			menu.removeItem(R.id.share);
        }

		// The refresh item is kept only when needed. A spinner requested before the menu existed
		// is shown now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
		switch (item.getItemId()) {

            // Scrolls to the current track, or toasts when there is none, which covers a missing
            // playlist or index -1.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                }
                break;

            // Shuffle items set the mode without a toast and leave handled false, so the base
            // class also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items are handled only when a playlist exists. Otherwise the base class gets
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

			// Refresh saves the scroll and state first, then asks the manager to rebuild the
			// playlist from resources.
			case R.id.refresh:
				// Refresh the playlist.
				savePlaybackState();
				expandPlaylist();
				break;
			case R.id.share:
                // Share what is currently playing
				String listeningTo = "";
				// A prepared service supplies the text. The no-track placeholder is skipped, and a
				// remote track's uri is appended with a space. Without a prepared service, the
				// local current item is described. An empty result falls back to the app name.
				if ((audioService != null) && (audioService.isPrepared())) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, name);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += currentTrack.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					listeningTo = buildNowPlayingText(currentItem);
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);
				break;
            default:
                handled = false;
                break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		// List position, player state and current index are stored each time the screen leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The dialog is filled only while it is meant to show. A missing title gets the
				// no-title text.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// For each section the heading, divider and text are shown together when the
					// value is non-empty and are all GONE otherwise.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the new text
                            // has been laid out, so scrollTo can reach it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// The track info fetch starts here, when the progress dialog is prepared. Live
				// streams load a status page, files read their tags.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A uri equal to lastBadHtml skips the page download and shows the info
						// directly with the runnable.
						if (isNewTrackInfoHtml(item.uri)) {
							DownloadCallbacks trackInfoFetcher = new DownloadCallbacks(
                                    new Audio459559TrackInfoListener(this, item));
							pendingInfoTask = trackInfoFetcher;
							trackInfoFetcher.execute(new String[]{item.uri});
						} else {
							handler.post(new Audio459559ShowTrackInfoRunnable(this, item));
						}
					} else {
						// Get track information
						InfoCallback infoListener = new Audio459559TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(infoListener);
							pendingInfoTask = assetInfoTask;

							try {
								String fileName = item.uri;
								String folderPath = playlist != null ? playlist.folder : null;
								// Asset paths get the playlist folder in front. For example,
								// folder "music" with uri "a.mp3" opens "music/a.mp3".
								if (folderPath != null && !"".equals(folderPath)) {
									fileName = folderPath + "/" + fileName;
								}
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio459559TrackInfoErrorRunnable(this));
								}
							}
						} else {
							RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(infoListener);
							pendingInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
		}
	}


    @Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Check the current shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The submenu entry matching the saved shuffle mode is checked, with SEQUENTIAL mapping to
        // the off item.
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                Playlist.PlayOrder shuffleMode = getSavedShuffleMode();
                int checkId = (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = modeMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

		// The repeat submenu checks the entry for the saved mode. OFF and any unlisted mode leave
		// the off item checked.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = repeatMenu.findItem(checkId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types from requestStoragePermission. A sound is set
		// only if the first result is a grant.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
    @Override
    protected void onRestart() {
        super.onRestart();
		// Only manager-driven playlists act here. An EXPANDED status expands again, and SAVED
		// reloads with 24 * 3600 * 1000 = 86,400,000 ms as the max age.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus playlistStatus = Audio459559_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 3600 * 1000);
			}
		}
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance, until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch in progress is saved as the item itself, so onCreate can treat the restore as
		// still getting track info.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows. Otherwise the earlier value
        // stays in the field and is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound with a START action and player type 0. BIND_AUTO_CREATE creates it
		// if needed. serviceBinding blocks a second bind until onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Start audio service and bind to it.
			Intent playerIntent = new Intent("com.cyvario.acc.audio.action.START", null,
					this, AudioService.class);
			playerIntent.putExtra("com.cyvario.acc.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns whether the bind began, and that result is stored as bound
			// straight away.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for notifications
		if (audioServiceReceiver == null) {
			// Each receiver listens on the local broadcast manager for its service's actions in
			// the default category.
			IntentFilter filter = new IntentFilter("com.cyvario.acc.broadcast.STATE_CHANGED");
			filter.addAction("com.cyvario.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyvario.acc.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyvario.acc.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyvario.acc.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvario.acc.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyvario.acc.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.ERROR");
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

		// Controls are drawn with whatever is known now. The connection callback redraws them when
		// the service arrives.
		updatePlaybackControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped when the manager is already saving or there is no playlist.
		if (playlistExpandable) {
			if (!Audio459559_PlaylistManager.isSaving(this) && (playlist != null)) {
				savePlaylist();
			}
		}
		// The sync task reads activity fields, so it is cancelled before the services are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The connection is unbound even if it never arrived, since binding was still requested.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached views are dropped so the next update looks them up again. The spinner is hidden,
		// and the refresh state is cleared with it.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}
	@Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int swatch) {
		// -1 means there is no toolbar swatch. The control colors are still reapplied from the
		// other swatch.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(toolbarColor);
            }
		}
        applyThemeColors(swatch);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// Redraws the rows on each change of the cache; a cache just read from its file is
		// reconciled first, as on connect.
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.cyvario.acc.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio459559.this;
				cacheSyncTask.execute();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Applies playback broadcasts from AudioService to the controls and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback of another list does not change these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.cyvario.acc.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.cyvario.acc.extra.STATE");
				// The state extra must name a PlaybackState constant. A null or unknown name makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {

					// Preparing shows the new title and the pause button and resets the time to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The seek bar is looked up again because onStop drops it. The title is
					// blanked unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					// Playing runs a full refresh, which also starts the progress updater.
					case Playing:
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
                // Rows redraw after each state change so their play or pause marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.cyvario.acc.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.cyvario.acc.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
			} else if ("com.cyvario.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no-track string. While the service is stopped and the
				// title shows something else, the new text is blanked instead.
				String nowPlayingText = intent.getStringExtra("com.cyvario.acc.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                       && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
				setTrackTitleText(nowPlayingText);
			} else if ("com.cyvario.acc.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.cyvario.acc.broadcast.ERROR".equals(action)) {
				final String message = intent
						.getStringExtra("com.cyvario.acc.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
			}
		}
	}

	/**
	 * Takes the playlist the manager produced and hands it to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Before the playlist is replaced, the code decides whether the service should
				// adopt it: only when the service has no playlist or the same one.
				boolean syncService = false;
				// Reload the service only if it has no playlist or the same one
				if (audioService != null) {
					if ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSameAs(playlist)) {
						syncService = true;
					}
				}

				// The saved shuffle and repeat modes override whatever the loaded playlist
				// carried.
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.PlayOrder savedPlaylistMode = getSavedShuffleMode();

                Playlist managerPlaylist = Audio459559_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playOrder = savedPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A freshly loaded playlist is saved again with the modes applied.
                    savePlaylist();
                    // syncService is only ever true when audioService was non-null, so it
                    // can be used here without another check.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackControls();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
			} else if ("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion follows the same path as a load but skips the save, since the expand
				// intent already asks for saving after expanding, and it hides the spinner.
				boolean syncService = false;
				// Reload the service only if it has no playlist or the same one
				if (audioService != null) {
					if ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSameAs(playlist)) {
						syncService = true;
					}
				}

				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.PlayOrder savedPlaylistMode = getSavedShuffleMode();

                Playlist managerPlaylist = Audio459559_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playOrder = savedPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshMenu();
			} else if ("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.cyvario.acc.Audio459559.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error changes the UI, by hiding the spinner. The status name
				// must match a PlaylistStatus constant or valueOf throws.
				final String statusName = intent.getStringExtra("com.cyvario.acc.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the result broadcasts of SetRingtoneService. Neither action changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyvario.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No UI action needed
			} else if ("com.cyvario.acc.SetRingtoneService.ERROR".equals(action)) {
				// No UI action needed
			}
		}
	}
	/**
	 * Reconciles cache states with the playlist, the files on disk and what the service is
	 * playing. owner must be set before execute(). It reads the activity's fields from the
	 * background thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio459559 owner;

		@Override
		protected final Object doInBackground(Object[] objects) {

			// Bring the cache states in line with the playlist, the cached files
			// and the playback state.
			boolean refresh = false;
			if ((owner.playlist != null)
					&& (owner.audioCacheService != null)) {
				// With caching disabled every file check below counts as missing, so cached flags
				// are cleared.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service is on another playlist, the service's current item is not
					// used and AudioItem.empty() is compared instead.
					AudioItem currentTrack = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();

					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentTrack);
							if (owner.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = owner.audioCacheService
										.getItem(uri);
								// A cached item whose file is gone loses its cached flag. A
								// DOWNLOADED item becomes cached if its file exists, and goes back
								// to NONE if not.
								if (cacheItem.cached) {
									boolean hasFile = cachingEnabled && owner.cachedFileExists(cacheItem.fileName);
									if (!hasFile) {
										owner.audioCacheService.setCacheFlag(uri,
												false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cachingEnabled && owner.cachedFileExists(cacheItem.fileName);
                                    if (hasFile) {
                                        owner.audioCacheService.setCacheFlag(uri,
                                                true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable items are queued again.
                                // PLAYING or STREAMING marks on any track other than the service's
                                // current one become STOPPED.
                                if (autoDownload
                                        && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!currentPlaylist || !isCurrentTrack) {
                                        owner.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it
                            // unchanged through continue.
                            if (currentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(uri, playState);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // No service: only check whether the cached files exist.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(uri);
                                // Without the service only file presence is checked. continue
                                // skips setting refresh when nothing changed.
                                if (cacheItem.cached) {
                                    boolean hasFile = cachingEnabled && owner.cachedFileExists(cacheItem.fileName);
                                    if (hasFile) {
                                        continue;
                                    }
                                    owner.audioCacheService.setCacheFlag(uri,
                                            false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean hasFile = cachingEnabled && owner.cachedFileExists(cacheItem.fileName);
                                    if (hasFile) {
                                        owner.audioCacheService.setCacheFlag(uri,
                                                true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean refresh = (Boolean) result;

            // Rows are redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && refresh && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * False without the cache service or for a null or empty name. Otherwise the file at the path
     * the cache service builds must exist.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }
    private void startPlaylistLoad(long maxAgeMillisecs) {
        // Start loading the playlist
        Intent loadIntent = new Intent("com.cyvario.acc.Audio459559.PlaylistManager.action.LOAD", null,
                this, Audio459559_PlaylistManager.class);
        loadIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager treats a saved file older than this age as out of date. onCreate passes
        // either one day or 0.
        loadIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }
    /**
     * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent, so the
     * manager saves this exact object.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cyvario.acc.Audio459559.PlaylistManager.action.SAVE", null,
                this, Audio459559_PlaylistManager.class);
        saveIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio459559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
	/**
	 * Formats "title (artist, album, year)" with only the parts present, adds the uri for remote
	 * items, and wraps the result in the listening-to string. For example, title "Song", artist
	 * "Band", no album and year "1999" gives "Song (Band, 1999)". Without a title the uri is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}
    /**
     * One listener serves both buttons. Its which argument tells positive from negative, and
     * cancel has its own listener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    /**
     * True when the service holds the same playlist as the activity (isSameAs). It says nothing
     * about whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return  (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * A playlist is built from the id, source, saved modes and class name without the track arrays
     * and handed to the manager. The EXPAND intent then names the four track arrays and the file,
     * asks for a save afterwards, and shows the spinner until the manager reports back.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cyvario.acc.Audio459559.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio459559_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio459559/playlist_887003_739462_459559";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.playOrder = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio459559_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio459559_track_files);
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio459559_track_titles);
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio459559_track_descriptions);
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio459559_track_types);
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.cyvario.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenu();
    }
    /**
     * Uri whose status page isNewTrackInfoHtml treats as already tried. It is saved across
     * recreation. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The running track info task. It is cancelled from the progress dialog or in onDestroy and
     * cleared when results arrive.
     */
    TrackInfoTask pendingInfoTask = null;
    /**
     * Item whose info is being fetched. onPrepareDialog reads it, and it is saved in instance
     * state.
     */
    AudioItem pendingItem = null;

    private boolean isNewTrackInfoHtml(String url) {
        return  (url != null) && !url.equals(lastBadHtml);
    }
    // Hands the service the new playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // Without an old service playlist, the new one is simply handed over below.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // An old playlist equal to the activity's field needs no index remap. One that is
                // not the same playlist as the new one ends the method, and the service keeps its
                // list.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's item. Otherwise
                    // the item is found in the new list by item, then by uri. For example, an item
                    // at old index 3 with one track inserted before it is found at index 4.
                    int listIndex = oldPlaylist.getCurrentIndex();
                    if ((listIndex == -1)
                            || !AudioItem.same(oldPlaylist.getItem(listIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            listIndex = newPlaylist.indexOf(currentItem);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // The new list takes the service's playback state, so rows show the right play
                // mark.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    /**
     * Clears the pending fetch at once and posts the dialog work to the handler's thread, so
     * callers off the UI thread can use it.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // With a result, a non-empty stream title is added under the item title after
                    // two line breaks. The status block lists online or offline (status non-zero
                    // means online), listeners, peak, maximum and bitrate.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcastInfo = new StringBuilder()
                                .append(getString(result.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(newLine)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners)).append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate, result.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service
     * playlist, which is reshuffled only when its order differs from the local one. The mode is
     * then stored and shown.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            // Regenerate the play order if it is reshuffling
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist
                = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    // Regenerate the playlist if it is reshuffling
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playOrder);

        // Save the play mode
        SharedPreferences prefs = getPrefs();
        // commit() writes the preference synchronously, so getSavedShuffleMode sees the new mode
        // straight away.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SAVED_PLAY_ORDER_KEY, playOrder.name());
                editor.commit();
            }
        }

        if ((message != null) && (!message.isEmpty())) {
            showToast(message);
        }

    }
    private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode) {
        ImageButton button
                 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only retints the button and keeps the drawable it already has.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView
                 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one icon. The other modes use the plain repeat
                // icon.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * preference synchronously, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SAVED_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (!message.isEmpty())) {
            showToast(message);
        }
    }
    private static final String SAVED_PLAY_ORDER_KEY = "PLAYLIST_MODE";
    private static final String SAVED_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Preference file for the shuffle and repeat modes. It is separate from the activity's own
     * getPreferences file used for list position and state.
     */
    private static final String PREFS_NAME = "com.cyvario.acc.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must match a RepeatMode constant or valueOf throws. OFF is the
            // default when nothing is stored.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(SAVED_REPEAT_MODE_KEY,
               Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same lookup as getSavedRepeatMode, for the play order key, with SEQUENTIAL as the default.
     */
    private Playlist.PlayOrder getSavedShuffleMode() {
        Playlist.PlayOrder shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlayOrder.valueOf(prefs.getString(SAVED_PLAY_ORDER_KEY,
                                    Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode  = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode  = audioService.getPlayOrder();
            } else {
                shuffleMode  = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
	/**
	 * Shows the current playlist in the list, scrolls to the saved row and runs any pending
	 * autoplay.
	 */
	private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio459559));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first fully visible row stored by savePlaybackState, or 0 when none is
        // stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVED_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so it never interrupts playback of this list. The pending values are cleared
                // even when nothing starts.
                if (autoPlayTrack >= 0) {
                    boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
	}

	/**
	 * Before API 23 (M) no grant is needed, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	private static final String SAVED_CURRENT_TRACK_KEY = "currentTrack";
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when no row is fully visible.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// The activity's own preference file also gets the player state name and current index
			// when a playlist exists.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVED_LIST_INDEX_KEY, listIndex);
					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(SAVED_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private static final String SAVED_PLAYER_STATE_KEY = "playerState";
	private static final String SAVED_LIST_INDEX_KEY = "listIndex";
	/**
	 * Defaults to true when no TelephonyManager is available. Otherwise a phone type other than
	 * NONE counts as telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}
	/**
	 * Shows the spinner in the refresh item if it exists. Otherwise it sets progressWhenReady so
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefreshMenu() {
		// Remember to animate the menu item once it exists
		boolean postForLater = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			postForLater = false;
		}
		progressWhenReady = postForLater;
	}
	/**
	 * Clears the spinner and the deferred request together.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}
	private void updatePlaybackControls() {
		// The seek bar is looked up on every call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is held, no text is recorded or it
					// shows no-track, so an error or blanked title set by a broadcast stays.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					String currentTime;
					int currentPosition = audioService.getPosition();
					// -1 positions and durations show as 0:00. A playing service also restarts the
					// one-second progress updater.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormat.format(currentPosition);
					} else {
						currentPosition = 0;
						seekBar.setProgress(currentPosition);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					String totalTime;
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						totalTime = TimeFormat.format(totalDuration);
					} else {
						totalTime = "0:00";
					}
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set again on each call. A drag seeks the service only while it
				// holds this playlist, but the time text follows the drag regardless.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}
    /**
     * Pause is visible only while playing this activity's playlist, with play shown in every other
     * case. Buttons are looked up again if not held.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean playingThisPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * -1 takes the toolbar theme's text color as the active color, and leaves it as it was if no
     * toolbar theme exists. Any other value is used directly.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // Take the color from the toolbar theme
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }
		// Inactive starts equal to active and becomes the theme's secondary text color when a
		// toolbar theme exists. Shuffle and repeat start inactive until their indicators are
		// updated.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyle(this, toolbarTheme), activeColor);
		}
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	/**
	 * Stops flashing and forces the time visible, so it does not stay hidden mid-blink.
	 */
	private void stopBlink() {
		if ((blinker != null)
				&& (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * statusText is recorded even without a view, which keeps later no-track comparisons working.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
    private void showToast(String message) {
        if ((message != null) && (!message.isEmpty())) {
            // The Toast is created once with empty text, and each call replaces its text before
            // showing it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * Records the pending sound request, then asks the user before opening the system screen that
	 * allows this app to change system settings.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask the user to allow changing system settings
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:com.cyvario.acc"));
								// Request code 50 brings the result to onActivityResult, which
								// continues with the storage permission step.
								startActivityForResult(i, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
    /**
     * trackIndex is the playlist position and type a RingtoneManager type. The work is handed to
     * SetRingtoneService, whose outcome comes back to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        // Setting a sound needs mounted external storage. Otherwise a toast names the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            boolean hasItem = false;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                    hasItem = audioItem != null;
                }
                if (hasItem) {
                    // Live streams cannot be set as a sound, and the toast says so for the
                    // requested type.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Check for telephony (phone) feature
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cyvario.acc.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.cyvario.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cyvario.acc.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local selection first, then starts the adapter's item at that position in the
     * service with this playlist.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at the position or the service is not
        // connected.
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResuming(false);
            Intent playerIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playerIntent.putExtra("com.cyvario.acc.extra.TRACK_INDEX", position);
            startService(playerIntent);
            // The held title view is dropped so the next title update looks it up again.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and the connection
            // callback later refreshes the controls. Otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                // Start audio service and bind to it.
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }
}
