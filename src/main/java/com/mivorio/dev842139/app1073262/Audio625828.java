/*
 * Runs a screen that lists audio tracks and drives playback through a bound playback service, with
 * play, pause, previous, next, seek, shuffle and repeat controls. The playlist is either built in
 * place from resource arrays or requested from a playlist manager service, which answers with
 * local broadcasts. Receivers registered in onStart and removed in onStop react to playback state,
 * position, title text and playlist results, and a background task keeps the cache service's
 * records in line with files on disk and with the current track. Row context menus can set a track
 * as ringtone, notification or alarm sound after storage and write-settings permission steps,
 * share it, or open a track-info dialog whose metadata loads in a background task. Shuffle and
 * repeat choices persist in preferences named by CLASS_NAME, and the list scroll position persists
 * in the activity's own preferences.
 */
package com.mivorio.dev842139.app1073262;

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
 * Serves as click listener for the transport buttons and as the adapter's row-click and row-menu
 * callback, so all row actions come back into this class.
 */
public class Audio625828 extends MivorioActivity
	implements
		View.OnClickListener,
		TrackListAdapter.TrackClickListener,
		TrackListAdapter.TrackMenuListener
{

	/**
	 * The adapter is a TrackListAdapter made in refreshPlaylistAdapter. Many handlers only call
	 * notifyDataSetChanged on it so the rows redraw after playback or cache state changes.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row on pause and to scroll back to it when the adapter
	 * is set.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Looked up lazily. updatePlayPauseButtons keeps exactly one of the two visible once both are
	 * found.
	 */
	private ImageButton playButton, pauseButton;
	/**
	 * Filled lazily by the setters. onStop clears trackTitleView, so the next lookup happens after
	 * a restart.
	 */
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;

	/**
	 * Obtained in onCreate. The same instance registers the receivers in onStart and unregisters
	 * them in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Null whenever it is not registered. onStart registers it only while null, and onStop
	 * unregisters it and nulls it, so it is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Turns playback-service broadcasts into control updates. STATE_CHANGED also redraws the rows
	 * and restarts the cache sync.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every action is dropped unless this screen's playlist matches the service's, so
			// playback started from another list leaves these controls alone.
			if(!isPlayingCurrentPlaylist())
			{
				return; //not playing the current playlist
			}
			if("com.mivorio.dev842139.app1073262.broadcast.STATE_CHANGED".equals(action))
			{
				// The extra must hold a PlaybackState constant name. valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException for a
				// missing one.
				String stateText = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch(state)
				{
					// Preparing a new track takes its title from the service, shows pause, stops
					// the blink and puts the bar and the time back at zero.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true shows pause only if the playlists still match, because
						// updatePlayPauseButtons checks that again.
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// The bar may have been dropped in onStop, so it is looked up again before it
					// is reset.
					case Stopped:
						if(seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Clears the title unless it already shows the no-track placeholder, so
						// that placeholder survives a stop.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// updatePlaybackUi reloads the duration and position and posts the
					// once-a-second progress poll.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// While paused, the blinker flashes the current-time text. Every other state
					// calls stopTitleBlink to make it steady again.
					case Paused:
						updatePlayPauseButtons(false);
						if(titleBlinker != null)
						{
							titleBlinker.start();
						}
						break;

					default:
						break;
				}

				// Rows redraw so the current track's row reflects the new state right away, before
				// the cache sync finishes.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				// The cache records the rows show are brought in line with the new state.
				if(cacheSyncTask != null)
				{
					// Only the latest sync may redraw. A cancelled task skips its redraw in
					// onPostExecute.
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				// The task reads the playlist and both services through this field, so it must be
				// set before execute.
				cacheSyncTask.activity = Audio625828.this;
				cacheSyncTask.execute();
			}
			else if("com.mivorio.dev842139.app1073262.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// Position uses the same units as the bar's max, which updatePlaybackUi sets
					// from getDuration. TimeFormatter turns it into the clock text.
					int position = intent.getIntExtra("com.mivorio.dev842139.app1073262.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev842139.app1073262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track placeholder.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null)
					{
						// When the service is stopped, any real title is blanked. For example,
						// statusText "Song A" plus state Stopped gives "", while the placeholder
						// stays as it is.
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if(state == AudioService.PlaybackState.Stopped)
						{
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if("com.mivorio.dev842139.app1073262.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev842139.app1073262.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	private static boolean initialized = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	/**
	 * Mirrors the last text passed to setTrackTitle. It is compared with the no-track placeholder
	 * to decide whether a new title may replace it, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppLabels, and the share actions use it
	 * for their fallback text.
	 */
	int labelId = -1;
	/**
	 * themeColor and accentColor are set by applyThemeColors and read by the shuffle and repeat
	 * indicators. toolbarColor is set in onToolbarSwatchReady.
	 */
	private int themeColor = -536870913, accentColor = -536870913, toolbarColor;
	/**
	 * The first three are runtime-permission request codes matched in onRequestPermissionsResult.
	 * The write-settings code returns through onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Hold the pending ringtone kind and row index while a dialog or system screen is open. -1
	 * means nothing is pending, and every outcome path puts both back to -1.
	 */
	private int permissionRequestCode = -1, permissionRequestValue = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_METADATA_PROGRESS = 3;

	/**
	 * serviceBinding is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only when both are false, which avoids a second bind while the first
	 * is in flight.
	 */
	private boolean serviceBound = false, serviceBinding = false;

	/**
	 * Gate the row context-menu entries and the toolbar share action. All start enabled.
	 */
	private boolean
			ringtoneEnabled = true,
			notificationEnabled = true,
			alarmEnabled = true,
			shareEnabled = true,
			shareMenuEnabled = true
		;

	// toggled by the title blinker to flash the current time while paused
	private boolean timeTextVisible = false;

	/**
	 * Null until the options menu keeps the refresh item, and null again when the menu removes it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a spinner was wanted before the menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean progressStarted;

	/**
	 * True while the track-info dialog should be on screen. OK or cancel clears it, and onCreate
	 * uses it to load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Filled by showTrackInfo or restored from saved state, then copied into the dialog views in
	 * onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the track-info text. It is read from the live view on save and applied
	 * again after the text is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * The row whose metadata is loading. It is parcelled on save so a recreated screen knows a
	 * load was under way.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running metadata load. Cancelling the progress dialog or destroying the screen cancels
	 * it.
	 */
	MetadataLoadTask trackInfoTask;
	/**
	 * isNewTrackHtml compares URLs against this value. volatile makes a write from another thread
	 * visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Content of the track-info dialog, inflated once in onCreateDialog and reused on each later
	 * show.
	 */
	private View trackInfoView;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is true whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True when the resource arrays must be expanded by the manager service. It drives the load in
	 * onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track plays once the adapter and the service are both ready.
	 */
	private boolean autoPlayPending;

	private boolean paused;

	/**
	 * This screen's list. The manager's results replace it, and when the service's list matches,
	 * the service's instance replaces it so both share one object.
	 */
	private Playlist playlist;

	private TaskLoader pendingCache;
	/**
	 * At most one runs at a time. A new STATE_CHANGED or onStop cancels the previous one.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Built during construction on the main thread, so posted runnables run on the UI thread even
	 * when the posting code runs elsewhere.
	 */
	private final Handler uiHandler = new Handler();

	private int lastDisplayRotation = -1;

	/**
	 * Row index from the launching intent to play once. -1 means none, and whichever path consumes
	 * it resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each run toggles the current-time view, so repeated runs make the time flash while paused.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable()
		{
			@Override
			public void run()
			{
				if(currentTimeView != null)
				{
					if(timeTextVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					// The flag starts false, so the first run hides the view and the second shows
					// it again.
					timeTextVisible = !timeTextVisible;
				}
			}
		});

	/**
	 * Polls the service position and reposts itself on the seek bar every 1000 ms while the
	 * service is playing. The chain ends on the first run after playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(audioService != null && seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position. The bar receives -1, which it clamps
					// to its minimum, and the clock shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		};

	/**
	 * Reconciles each playlist row's cache record with the file on disk and with the service's
	 * current track in the background. It returns a Boolean telling whether any record changed,
	 * and only then does onPostExecute redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio625828 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean anyChange = false;

			// Needs both the playlist and the bound cache service. Otherwise it returns false and
			// nothing is redrawn.
			if(activity.playlist != null && activity.cacheService != null)
			{
				// With offline keeping off, every pinned or downloaded record is treated as if its
				// file were gone.
				boolean keepOffline = DownloadSettings.isDownloadDataEnabled();
				boolean autoDownload = DownloadSettings.isAutoDownload();

				if(activity.audioService != null)
				{
					// When another list is playing, each row is compared with a placeholder item
					// instead of the service's current item.
					boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					// Checked on each row, so cancel(true) ends the loop between rows.
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.url;
							boolean isCurrentItem = item.matches(currentItem);

							if(activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A pinned record is unpinned once its file is gone or offline
								// keeping is off.
								if(cacheItem.pinned)
								{
									boolean exists = keepOffline && activity.isCachedFileAvailable(cacheItem.localPath);

									if(!exists)
									{
										activity.cacheService.setItemPinned(url, false);
										anyChange = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned downloaded record is pinned when its file
									// exists, or else reset to NONE. Both outcomes count as a
									// change, so the rows always redraw for it.
									boolean exists = keepOffline && activity.isCachedFileAvailable(cacheItem.localPath);
									if(exists)
									{
										activity.cacheService.setItemPinned(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									anyChange = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// A queued record downloads only when auto download is on and the
								// item is downloadable and not a live source.
								if(autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.source.isLive())
									{
										activity.cacheService.download(item.url);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A record still marked PLAYING or STREAMING becomes STOPPED
									// when it is not the current track of the playing list.
									if(!playingCurrentPlaylist || !isCurrentItem)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										anyChange = true;
									}
								}
							}

							// Runs even for rows with no cache record. The current track gets
							// STREAMING, PLAYING or PAUSED from the service, and a stopped service
							// leaves it unchanged.
							if(playingCurrentPlaylist && isCurrentItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									anyChange = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									anyChange = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the file checks run. No playback states are
					// written.
					int count = activity.playlist.size();

					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.url;
							if(activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if(cacheItem.pinned)
								{
									boolean exists = keepOffline && activity.isCachedFileAvailable(cacheItem.localPath);

									if(!exists)
									{
										activity.cacheService.setItemPinned(url, false);
										anyChange = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = keepOffline && activity.isCachedFileAvailable(cacheItem.localPath);
									if(exists)
									{
										activity.cacheService.setItemPinned(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									anyChange = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			
			return anyChange;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a boolean, so this cast and unboxing cannot fail.
			Boolean anyChange = (Boolean)result;
			if(!isCancelled())
			{
				if(anyChange)
				{
					RecyclerView.Adapter adapter = activity.recyclerView != null ? activity.recyclerView.getAdapter() : null;
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Registered in onStart and removed in onStop for the ringtone service's set and error
	 * actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev842139.app1073262.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.mivorio.dev842139.app1073262.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Handles the manager service's replies to load, expand, save and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: true when the service has no list or is
				// on this screen's old list.
				boolean adjustPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Modes are read before the swap, so the loaded list takes the user's saved
				// choices rather than those stored with the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes its result through this static slot. A null result leaves
				// everything as it was.
				Playlist lastPlaylist = Audio625828_PlaylistManager.getLastPlaylist();
				if(lastPlaylist != null)
				{
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list back through the manager with the modes just applied.
					savePlaylist();

					if(adjustPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// The paused blink is restarted because updatePlaybackUi does not start it.
					if(audioService != null && isPlayingCurrentPlaylist())
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if(titleBlinker != null) titleBlinker.start();
						}
					}
				}
			}
			else if("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A saved file that could not be loaded leads to a full expansion from the
				// resource arrays.
				expandPlaylist();
			}
			else if("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handoff as a load, without the save, because expandPlaylist already asked
				// the manager to save after expanding.
				boolean adjustPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist lastPlaylist = Audio625828_PlaylistManager.getLastPlaylist();
				if(lastPlaylist != null)
				{
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(adjustPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when no list came back.
				hideRefreshMenu();
			}
			else if("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// The status must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						// Only an expansion error clears the spinner. Other errors leave the menu
						// as it is.
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, carrying over the current track and playback state
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. With no service list, the new one is
		// handed over as is.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepareComparison();

				// The index work is skipped when the service already holds this screen's current
				// list. If it holds some other list that also does not match the new one, the
				// method returns and the service keeps its list.
				if(!servicePlaylist.sameAs(playlist))
				{
					if(!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service list's index is kept when it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by URL. Example: service at 3 with its item now sixth in the
					// new list gives index 5.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							index = newPlaylist.indexOf(item);
							if(index == -1)
							{
								index = newPlaylist.indexOfUrl(item.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's own current index.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's state is copied onto the new list so a later save records it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isCachedFileAvailable(String path)
	{
		// Queries the filesystem, which is why only the background sync calls it. It is false when
		// the cache service is unbound or the path is null or empty.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * Builds "title (artist, album, year)", dropping empty parts, then appends the URL when the
	 * item has a link. With no title the URL alone is used, and the result is wrapped in the
	 * listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if(item != null)
		{
			String trackTitle = item.title;
			if(trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				// Example: title "Song", empty artist, album "LP", year "1999" gives "Song (LP,
				// 1999)". A title alone gives "Song".
				if(hasArtist || hasAlbum || hasYear)
				{
					nowPlayingText += trackTitle + " (";
					nowPlayingText += hasArtist ?
						trackArtist + (hasAlbum ? ", " + trackAlbum + (hasYear ? ", " + trackYear : "") : (hasYear ? ", " + trackYear : ""))
						: (hasAlbum ?
							trackAlbum + (hasYear ? ", " + trackYear : "")
							: (hasYear ? trackYear : ""));
					nowPlayingText += ")";

				}
				else
				{
					nowPlayingText = trackTitle;
				}

				//add the track url
				if(item.hasLink())
				{
					// A space is added only when text precedes it.
					if(nowPlayingText.length() > 0) nowPlayingText += " ";

					nowPlayingText += item.url;
				}
			}
			else if(item.url != null && item.url.length() > 0)
			{
				// Without a title the URL is used even for items that have no link.
				nowPlayingText = item.url;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the pending kind and row first, because the permission result arrives later in
	 * onRequestPermissionsResult and reads them there. With the storage permission already
	 * granted, the sound is set at once and the pending values are cleared.
	 */
	private void requestPermissionAndSet(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		permissionRequestValue = position;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// True when the user refused the permission before, so an explanation is shown before
			// asking again.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored code, which at this moment still equals the
									// code passed in.
									ActivityCompat.requestPermissions(Audio625828.this, new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining or any other button clears the pending request so
									// it cannot be replayed later.
									permissionRequestCode = -1;
									permissionRequestValue = -1;
									break;
								default:
									permissionRequestCode = -1;
									permissionRequestValue = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionRequestValue = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, requestCode);
			}
		}
		else
		{
			// Codes other than the three sound kinds do nothing but are still cleared.
			switch(requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionRequestValue = -1;
		}
	}

	private void startPlaylistLoad(long maxAge)
	{
		// Asks the manager service to load the saved JSON file, passing maxAge in milliseconds.
		// The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.action.LOAD", null, this, Audio625828_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME", "Audio625828_playlist.json");
		loadIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Ends the pending load, then does all view work in a runnable posted to uiHandler, so a
	 * callback on any thread may call it.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;

		pendingTrackItem = null;

		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_METADATA_PROGRESS);

						// With real stream info, the song title goes on lines under the track
						// title, and the status lines use the listener counts and bitrate.
						if(info != null && info != ShoutcastInfo.empty())
						{
							String lineSeparator = System.getProperty("line.separator");
							String description = info.getSongTitle();
							if(description.length() > 0)
							{
								trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
							}
							else
							{
								trackInfoTitle = item.title;
							}

							trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}

						// Blanked so onPrepareDialog hides the artist, album and year rows.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						// A new dialog starts at the top of its text.
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);

						isNewTrackHtml(item.url);
					}
				});
		}
	}

	/**
	 * Ends the track-info request and clears the last track's fields and scroll offset, so none of
	 * them linger in the next dialog.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	/**
	 * A dialog made for an earlier track keeps its views: they go back to the top for the fields
	 * just set. showDialog fills them in onPrepareDialog.
	 */
	void applyTrackInfoViews()
	{
		View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
		if(scrollView != null)
		{
			scrollView.scrollTo(0, trackInfoScrollY);
		}
	}

	/**
	 * Redraws the track-info views, if the dialog has been made.
	 */
	void updateTrackInfoDisplay()
	{
		if(trackInfoView != null)
		{
			trackInfoView.invalidate();
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent colour and SHUFFLE keeps the icon in the
	 * theme colour. Any other value gets the accent colour and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			int color;
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = themeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, redraws, updates the
	 * indicator, saves the mode under PLAYLIST_MODE and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle reorders immediately. Choosing SEQUENTIAL here only sets the field.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled separately only when its order differs, so a
			// shared instance is shuffled once.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		// The rows show the list in its shuffled order.
		if(recyclerView != null && recyclerView.getAdapter() != null)
		{
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		updateShuffleIndicator(shuffleMode);

		// commit writes synchronously. getShuffleMode reads this key first, so the saved mode wins
		// over the playlist field from then on.
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent colour. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both ending in the theme colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			int color;
			switch(repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = themeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
					color = themeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first so playback follows at once. Then the list field, the indicator
	 * and the saved REPEAT_MODE follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The cancel
	 * listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing is requested and this screen's list is the service's. For
		// example, when another screen's list plays, play stays visible here.
		boolean forCurrentTrack = playing && isPlayingCurrentPlaylist();

		if(playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(forCurrentTrack)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(forCurrentTrack)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewTrackHtml(String url)
	{
		// False for a null URL or the URL held in lastBadHtml. For that URL, onPrepareDialog skips
		// the remote fetch and shows empty stream info.
		return url != null && !url.equals(lastBadHtml);
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored.
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// On OK, opens the system write-settings screen for this package. The answer returns to
		// onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS, which continues the pending
		// request.
		permissionRequestCode = requestCode;
		permissionRequestValue = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app1073262"));
								startActivityForResult(settingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestValue = -1;
								break;
							default:
								permissionRequestCode = -1;
								permissionRequestValue = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestValue = -1;
					}
				});
	}

	private void setTotalTimeText(String time)
	{
		if(totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void applyThemeColors(int primaryColor)
	{
		// -1 means no colour was given. The primary colour then comes from the toolbar theme
		// attribute, and when that attribute is 0, themeColor keeps its previous value.
		boolean inheritFromParent = primaryColor == -1;
		if(inheritFromParent)
		{
			int parentTheme = ThemeAttributes.getThemeResource(this, R.attr.toolbar_theme);
			if(parentTheme != 0)
			{
				primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.resolveStyle(this, parentTheme));

				themeColor = primaryColor;
			}
		}
		else
		{
			themeColor = primaryColor;
		}

		// The accent equals the theme colour unless a toolbar theme supplies one. The theme colour
		// is its fallback there as well.
		accentColor = themeColor;

		int parentTheme = ThemeAttributes.getThemeResource(this, R.attr.toolbar_theme);
		if(parentTheme != 0)
		{
			accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.resolveStyle(this, parentTheme), themeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(themeColor);
		}

		imageView = findViewById(R.id.prev);
		if(imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if(imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(themeColor);
		}

	}

	/**
	 * Checks, in this order, for mounted storage, a valid row, a non-live item and a phone radio
	 * for the ringtone kind. Each failure shows a long toast and stops. Otherwise the item, folder
	 * and kind go to SetRingtoneService.
	 */
	private void setAsRingtone(final int index, final int ringtoneType)
	{
		if(!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null)
		{
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if(item != null)
			{
				if(item.source.isLive())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Only the ringtone kind needs a phone radio. Notification and alarm sounds pass
				// this check on any device.
				if(!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev842139.app1073262.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev842139.app1073262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev842139.app1073262.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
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
	}

	private static boolean isExternalStorageMounted()
	{
		// A read-only mount reports a different state, so it counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Moves the list's current index, takes the row's item from the adapter and sends a play
	 * intent with the index to the service. Without a service, only the index moves.
	 */
	private void playTrackAt(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter != null)
		{
			item = ((TrackListAdapter)adapter).getItem(index);
		}

		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent playAction = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				playAction.putExtra("com.mivorio.dev842139.app1073262.extra.TRACK_INDEX", index);
				startService(playAction);

				// Dropping the view makes updatePlaybackUi take the new title from the service.
				trackTitleView = null;

				if(!serviceBound)
				{
					serviceBinding = true;
					// Binds with the same intent when not yet bound. onServiceConnected then
					// refreshes the controls.
					bindService(playAction, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current list. It then restores
	 * the scroll position and consumes any auto-play request.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625828));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if(playlist != null && audioService != null)
		{
			// && binds tighter than ||, so the row plays when the service is stopped, or is paused
			// on a different list. Something playing, or this list paused, leaves it alone, and
			// the request is dropped either way.
			if(autoPlayTrack >= 0)
			{
				boolean matches = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !matches)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// No pending auto-play means nothing is left to do.
				if(!autoPlayPending)
				{
					return;
				}
				boolean matches = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !matches)
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Looks the bar up again on each call, since onStop drops it. When this list is the service's,
	 * it fills the bar, the times and the title and wires seeking. Otherwise it resets everything
	 * to a disabled no-track state.
	 */
	private void updatePlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no view is known yet, nothing was set, or
					// the placeholder shows. A title from NOW_PLAYING_TEXT_CHANGED or an error
					// therefore stays.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTime = "0:00";
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(currentTime);

					String totalTime = "0:00";
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows 0:00.
					if(duration != -1)
					{
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTime);

					if(audioService.isPlaying())
					{
						// Each call posts another poll, so the position text starts ticking as
						// soon as playback is seen.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. A user drag seeks only while this list is
				// the service's, but the clock text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
						@Override
						public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
						{
							if(fromUser)
							{
								if(audioService != null)
								{
									if(isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}
						@Override
						public void onStartTrackingTouch(SeekBar bar)
						{
						}
						@Override
						public void onStopTrackingTouch(SeekBar bar)
						{
						}
					});
				// audioService is non-null in this branch, so calling it directly here cannot
				// fail.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Maps the three RingtoneManager kinds to their labels. Any other value throws
		// IllegalArgumentException.
		int id = 0;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(id);
	}

	private void setTrackTitle(String title)
	{
		// statusText updates even when the view is missing, so saving and the placeholder checks
		// follow the latest request.
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onTrackClick(int index)
	{
		// Negative indices from the adapter are ignored.
		if(index < 0)
		{
			return;
		}

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// The group id names the action and the item id carries the row index, which
		// onContextItemSelected reads back. An invalid row adds nothing.
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Offered only on devices with a phone radio, matching the check in setAsRingtone.
			if(ringtoneEnabled && hasCellularRadio())
			{
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// loadSavedRepeatMode returns OFF when nothing is saved, so the playlist and service
		// fallbacks are reached only when getPrefs gives null.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				return Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode. The saved mode, which defaults to SEQUENTIAL, comes before
		// the playlist or service values.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				return Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private SharedPreferences getPrefs()
	{
		// A named file, so the modes persist across launches and are shared by anything else that
		// opens CLASS_NAME.
		return getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A saved string that is not a RepeatMode name makes valueOf throw.
			return Playlist.RepeatMode.valueOf(modeName);
		}
		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// A saved string that is not a ShuffleMode name makes valueOf throw.
			return Playlist.ShuffleMode.valueOf(modeName);
		}
		return null;
	}

	private void restoreListPosition()
	{
		// getPreferences keys the file to this activity class. A missing index scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			// -1 means no row is fully visible, and it is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						// The list's player state and current index are saved next to the scroll
						// index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Only compares the two lists, so it is also true when this list is loaded but paused or
		// stopped.
		return audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android M the permission is granted at install time, so the check passes there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private static final String CLASS_NAME = "com.mivorio.dev842139.app1073262.AudioActivity";

	private boolean hasCellularRadio()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			// Devices without a TelephonyManager are treated as having a radio.
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private void showRefreshMenu()
	{
		// A spinner replaces the refresh icon when the item exists. Otherwise the request is
		// remembered until the menu is built.
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			progressStarted = false;
		}
		else
		{
			progressStarted = true;
		}
	}

	private void hideRefreshMenu()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// Cleared in every case so a later menu build does not bring the spinner back.
		progressStarted = false;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The service must return a ServiceBinder, or this cast throws. Its reference's get()
			// may give null, so later steps check audioService.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					//restart title blinker
					if(titleBlinker != null) titleBlinker.start();
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without a list, or with an empty one, receives this screen's list
				// without auto-play.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// A matching service list replaces this screen's, so index and state changes
					// made by the service show here. A different non-empty service list is left
					// alone.
					if(playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The auto-play request here plays whatever the service state is, unlike in
				// refreshPlaylistAdapter. Clearing both flags consumes it once.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Called when the service's process goes away. Only the bound flag is cleared.
			serviceBound = false;
		}
	};

	private static final String CACHE_SERVICE_FILENAME = "Audio625828_cache.dat";

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// Points the service at its shared file and preloads this screen's own cache file.
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.preloadFile(CACHE_SERVICE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Cleared because a lost connection ends the bound state that onStop would otherwise
			// unbind.
			cacheServiceBound = false;
			pendingCache = null;
		}
	};

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.action.SAVE", null, this, Audio625828_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME", "Audio625828_playlist.json");
		// The list is published through the static slot before the save request is sent, so it is
		// in place when the manager handles it.
		Audio625828_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void stopTitleBlink()
	{
		// Does nothing until the time view is known. Afterwards the time is left visible.
		if(titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio625828_activity_title);
				
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
			// NO_ID lets the inflated layout keep its own id. A null result hides the stub.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View inflaterView = controlsStub.inflate();
			if(inflaterView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = findViewById(R.id.prev);
		if(previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// Row changes never resize the list view, so layout work is skipped on updates.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(labelId == -1)
		{
			labelId = AppLabels.getLabelId(this);
		}

		boolean hasDetail = false;
		if(savedInstanceState != null)
		{
			// Keys mirror those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a metadata load was under way at save time. It then makes the playlist
			// load use a max age of 0.
			hasDetail = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if(intent != null)
		{
			// -1 means no auto-play request. refreshPlaylistAdapter or the service connection
			// consumes a valid index once; a recreated screen has none, so a rotation does not
			// replay it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A manager already loading or expanding will answer by broadcast, so no new request
		// starts. Restored state already carries the expandable flags.
		if(Audio625828_PlaylistManager.isLoadingOrExpanding(this))
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio625828_track_types,
					R.array.Audio625828_track_files);

				needRefreshAction = playlistExpandable;
			}

			// The spinner shows only while expanding, not while loading.
			if(Audio625828_PlaylistManager.isExpanding(this))
			{
				showRefreshMenu();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio625828_track_types,
				R.array.Audio625828_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = (showingTrackInfo || hasDetail) ? 0L : 86400000L; //24 hours, in milliseconds
				startPlaylistLoad(maxAge);
			}
			else
			{
				// Resource arrays that need no expansion are built into the list right here, with
				// the saved modes, and the adapter is attached at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = PLAYLIST_KEY;
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
						R.array.Audio625828_track_files,
						R.array.Audio625828_track_titles,
						R.array.Audio625828_track_descriptions,
						R.array.Audio625828_track_types
					);
				trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastDisplayRotation = display.getRotation();
		}

		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	private void expandPlaylist()
	{
		// Seeds the manager's static slot with a list built from the key, policy and saved modes
		// only, then sends the resource array ids and the file name. SAVE_AFTER_EXPANDING asks for
		// a save after expanding, and the reply arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625828_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = PLAYLIST_KEY;
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio625828_PlaylistManager.setLastPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625828_track_files);
		intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625828_track_titles);
		intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625828_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625828_track_types);

		intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME", "Audio625828_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshMenu();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio625828_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings return is handled here, and every result still reaches super.
		switch(requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if(canWriteSettings())
				{
					// Both pending values are needed. The call may then ask for the storage
					// permission before setting the sound.
					if(permissionRequestCode != -1 && permissionRequestValue != -1)
					{
						requestPermissionAndSet(permissionRequestCode, permissionRequestValue);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionRequestValue = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A granted first result sets the sound for the stored row, and a denial does nothing. The
		// pending values are cleared after every code, including those passed to super.
		switch(requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(permissionRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestValue = -1;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the player type, binds both services when not bound, registers the three receivers
		// and then refreshes the controls.
		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev842139.app1073262.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);

			bindService(intent,
					serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if(!cacheServiceBound)
		{
			// Set from bindService's return, so it is true as soon as the request is accepted.
			// onStop then unbinds it.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev842139.app1073262.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1073262.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1073262.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1073262.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1073262.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app1073262.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// On a first start the service is usually not connected yet, so this shows the no-track
		// state until onServiceConnected refreshes.
		updatePlaybackUi();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Expandable lists re-sync when the screen returns from the background. EXPANDED expands
		// again, SAVED reloads the file with a one-day max age, and other statuses do nothing.
		if(playlistExpandable)
		{
			AdBannerLoader.reset();

			PlaylistStatus status = Audio625828_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L; //24 hours, in milliseconds
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private static final String PLAYLIST_KEY = "Audio625828/playlist_5";

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The scroll offset is read from the live dialog only while it shows. Otherwise the last
		// stored offset is saved.
		super.onSaveInstanceState(outState);

		if(pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
			
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position and playlist state are saved on every pause, which also covers the
		// refresh action.
		saveListPosition();

		paused = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if(playlistExpandable)
		{
			if(!Audio625828_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still in flight is undone too. unbindService accepts a connection passed to
		// bindService before it connects.
		if(serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Receivers are removed here so no broadcast reaches the views while the screen is
		// stopped.
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the lazy lookups run again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenu();
	}

	@Override
	public void onDestroy()
	{
		// The metadata load is cancelled and the pending item dropped. The service reference is
		// released before super.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share always shows as a toolbar action with its icon. Otherwise it is
		// removed.
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed. A spinner asked for before the menu existed
		// is shown now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressStarted)
			{
				showRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row index and the group picks the action. Id -1 and unknown
		// groups go to super.
		int index = item.getItemId();
		if(index == -1)
		{
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();

		switch(group)
		{
			// For groups 1 to 3 the write-settings permission is checked first, then the storage
			// permission, and only then is the sound set.
			case 1:
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
					{
						requestPermissionAndSet(PERMISSION_REQUEST_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
					}
				}
				break;
			case 2:
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						requestPermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
					}
				}
				break;
			case 3:
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						requestPermissionAndSet(PERMISSION_REQUEST_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
					}
				}
				break;
			case 4:
				if(shareEnabled)
				{
					Intent shareIntent = null;

					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							// Builds the share text from the row's item, with the app label as a
							// fallback.
							String nowPlayingText = buildNowPlayingText(audioItem);
							if(nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

					if(shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			// Stores the row and shows the progress dialog. onPrepareDialog then starts the
			// matching metadata load.
			case 6:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						pendingTrackItem = audioItem;
						showDialog(DIALOG_METADATA_PROGRESS);
					}
				}
				break;
			// Downloads the item and hands the cache service a pending play intent, which also
			// carries a pending playlist-load intent, so playback starts when the download is
			// done.
			case 11:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the two do not overwrite each other.
						int playRequestCode = RequestCodes.next();

						String playTitle = audioItem.title;

						Intent playFromStartIntent = new Intent("com.mivorio.dev842139.app1073262.audio.action.PLAY", null, this, AudioService.class);
						playFromStartIntent.putExtra("com.mivorio.dev842139.app1073262.extra.TRACK_INDEX", index);
						playFromStartIntent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);
						if(playlist != null)
						{
							playFromStartIntent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYLIST_ID", playlist.id);
						}
						playFromStartIntent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYLIST_MANAGER_PREFIX", Audio625828_PlaylistManager.getActionPrefix());
						if(playTitle != null && !playTitle.isEmpty())
						{
							playFromStartIntent.putExtra("com.mivorio.dev842139.app1073262.extra.TITLE", playTitle);
						}

						Intent playlistIntent = Audio625828_PlaylistManager.createLoadIntent(this, "Audio625828_playlist.json");
						PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE);

						playFromStartIntent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

						PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, playFromStartIntent, PendingIntent.FLAG_IMMUTABLE);

						if(playIntent != null)
						{
							// Calls the cache service directly when it is bound. Otherwise the
							// DOWNLOAD action is sent with the same URL and auto-play extras.
							if(cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.url, false, true, playIntent);
							}
							else
							{
								Intent enqueueIntent = new Intent("com.mivorio.dev842139.app1073262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								enqueueIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", audioItem.url);
								enqueueIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY", true);
								enqueueIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY_INTENT", playIntent);
								startService(enqueueIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads without auto-play, and only for downloadable items that are not live.
			case 12:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						if(cacheService != null)
						{
							cacheService.download(audioItem.url);
						}
						else
						{
							Intent enqueueIntent = new Intent("com.mivorio.dev842139.app1073262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							enqueueIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", audioItem.url);
							enqueueIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY", false);
							startService(enqueueIntent);
						}
					}
				}
				break;
			case 13:
				// Acts only with the cache service bound. There is no intent fallback here.
				if(playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 18:
				if(audioService != null && playlist != null)
				{
					boolean reset = false;

					boolean playingCurrentPlaylist =
						playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentTrack(index);

					// The live position is rewound only when this list is playing and the index is
					// the current one. The cached progress is reset in either case when the cache service
					// is bound.
					if(playingCurrentPlaylist)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if(cacheService != null)
						{
							cacheService.setItemProgress(playlist.urlAt(index), 0);
						}

						reset = true;
					}
					else
					{
						if(cacheService != null)
						{
							cacheService.setItemProgress(playlist.urlAt(index), 0);

							reset = true;
						}
					}

					// Rows redraw only when a live position or a cached progress was actually
					// reset.
					if(reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
			{
				// Pause and stop act only on this screen's list and its current track, so they
				// never touch another list's playback.
				if(audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentTrack(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());

					startService(pauseIntent);
				}
				break;
			}
			case 17:
			{
				if(audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentTrack(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());

					startService(stopIntent);
				}
				break;
			}
			case 19:
				// Deletes the item's cached copy, falling back to the DELETE action when the cache
				// service is not bound.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						if(cacheService != null)
						{
							cacheService.deleteItem(audioItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev842139.app1073262.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Returns true for every known group, even when its checks stopped the action.
		return true;
	}

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// -1 means no swatch colour, and the controls keep their background. The accent is passed
		// to applyThemeColors, where -1 again means the toolbar theme.
		if(primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	public void onClick(View view)
	{
		// Play hands the list and its current index to the service. Pause and stop send service
		// actions. Previous and next use the service when this list is playing and otherwise only
		// move the list's own index.
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playAction = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					playAction.putExtra("com.mivorio.dev842139.app1073262.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playAction.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);
					startService(playAction);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseAction = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(pauseAction);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopAction = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(stopAction);
				}
			}
			else if(id == R.id.prev)
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent previousAction = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
					startService(previousAction);
				}
				else
				{
					if(playlist != null)
					{
						// Moves only the highlighted row. Nothing starts playing.
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent nextAction = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
					startService(nextAction);
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceTrigger.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes and announces the new one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch(repeatMode)
				{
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;

		// Repeat items need a playlist. The shuffle items leave handled false, so super also
		// receives them.
		switch(id)
		{
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					handled = true;

					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					handled = true;
					
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					handled = true;

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.goto_current_track:
			{
				handled = true;

				// Only shows a toast; the list does not scroll.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}
			case R.id.share:
			{
				handled = true;
				
				String nowPlayingText = "";
				// The text comes from the service when it has a track, from the list's current
				// item otherwise, and from the app label when both are empty.
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0)
					{
						if(!title.equals(getString(R.string.no_track)))
						{
							nowPlayingText = getString(R.string.listening_to, title);
						}
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasLink())
					{
						if(nowPlayingText.length() > 0) nowPlayingText += " ";

						nowPlayingText += currentItem.url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if(nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				break;
			}
			case R.id.refresh:
			{
				handled = true;
				
				// The scroll position is saved before the re-expansion, so the list can return to
				// it afterwards.
				saveListPosition();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.stop:
			{
				handled = true;
				
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
		}

		if(!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if(subMenu != null)
			{
				int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(resId);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(resId);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// trackInfoView comes from onCreateDialog, which runs before the first prepare.
				// Each section shows its heading, divider and text only when its field is
				// non-empty.
				if(showingTrackInfo && trackInfoView != null)
				{
					int visibility;

					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if(textView != null)
					{
						// An empty title shows the no-title placeholder.
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View labelView, lineView;

					labelView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						visibility = View.VISIBLE;

						if(labelView != null)
						{
							labelView.setVisibility(visibility);
						}
						if(lineView != null)
						{
							lineView.setVisibility(visibility);
						}
						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if(labelView != null)
						{
							labelView.setVisibility(visibility);
						}
						if(lineView != null)
						{
							lineView.setVisibility(visibility);
						}
						if(textView != null)
						{
							textView.setVisibility(visibility);
						}
					}

					labelView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						visibility = View.VISIBLE;

						if(labelView != null)
						{
							labelView.setVisibility(visibility);
						}
						if(lineView != null)
						{
							lineView.setVisibility(visibility);
						}
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if(labelView != null)
						{
							labelView.setVisibility(visibility);
						}
						if(lineView != null)
						{
							lineView.setVisibility(visibility);
						}
						if(textView != null)
						{
							textView.setVisibility(visibility);
						}
					}

					labelView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						visibility = View.VISIBLE;

						if(labelView != null)
						{
							labelView.setVisibility(visibility);
						}
						if(lineView != null)
						{
							lineView.setVisibility(visibility);
						}
						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if(labelView != null)
						{
							labelView.setVisibility(visibility);
						}
						if(lineView != null)
						{
							lineView.setVisibility(visibility);
						}
						if(textView != null)
						{
							textView.setVisibility(visibility);
						}
					}

					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						visibility = View.VISIBLE;

						if(labelView != null)
						{
							labelView.setVisibility(visibility);
						}
						if(lineView != null)
						{
							lineView.setVisibility(visibility);
						}
						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if(labelView != null)
						{
							labelView.setVisibility(visibility);
						}
						if(lineView != null)
						{
							lineView.setVisibility(visibility);
						}
						if(textView != null)
						{
							textView.setVisibility(visibility);
						}
					}

					labelView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						visibility = View.VISIBLE;

						if(labelView != null)
						{
							labelView.setVisibility(visibility);
						}
						if(lineView != null)
						{
							lineView.setVisibility(visibility);
						}
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(visibility);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so the scroll is applied after the new text is laid out.
								// Scrolling earlier would be clamped to the old content height.
								scrollView.post(new Runnable() {
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						visibility = View.GONE;

						if(labelView != null)
						{
							labelView.setVisibility(visibility);
						}
						if(lineView != null)
						{
							lineView.setVisibility(visibility);
						}
						if(textView != null)
						{
							textView.setVisibility(visibility);
						}
					}
				}
				break;

			case DIALOG_METADATA_PROGRESS:
				// Live items fetch remote stream info unless their URL is lastBadHtml. Asset items
				// read metadata through a file descriptor, and other items load it over the
				// network. A missing item closes the dialog with a toast.
				AudioItem item = pendingTrackItem;
				if(item != null)
				{
					if(item.source.isLive())
					{								
						if(isNewTrackHtml(item.url))
						{
							pendingTrackItem = item;
							RemoteMetadataTask.TrackCallback listener = new Audio625828TrackCallback(this, item);
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.url});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						TrackDetailsListener listener = new Audio625828TrackDetailsListener(this, item);
						if(item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try
							{
								//prepend the playlist folder, if any
								String url = item.url;
								// For example, folder "audio" and URL "a.mp3" give "audio/a.mp3".
								// An empty folder leaves the URL as is.
								if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								{
									url = playlist.folder + "/" + url;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor. That path clears the load and reports the
								// error.
								task.execute(new AssetFileDescriptor[]{ getAssets().openFd(url) });
							}
							catch(IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								// Posted so the dialog is removed after the current show finishes.
								if(uiHandler != null)
								{
									uiHandler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_METADATA_PROGRESS);

												Toast.makeText(	Audio625828.this,
												getString(R.string.metadata_load_error, item.title),
												Toast.LENGTH_LONG).show();
											}
										});
								}
							}
						}
						else
						{
							NetworkMetadataTask task = new NetworkMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.url});
						}						
					}
				}
				else
				{
					if(uiHandler != null)
					{
						uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_METADATA_PROGRESS);

									Toast.makeText(	Audio625828.this,
									R.string.track_has_no_URL,
									Toast.LENGTH_LONG).show();
								}
							});
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// it on later shows.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag, so a recreated screen does
								// not show the dialog again.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				return builder.create();
			}

			case DIALOG_METADATA_PROGRESS:
			{
				// An indeterminate spinner that stays up until showTrackInfo removes it or the
				// user cancels.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling stops the running load and removes the dialog, so the
							// next request builds a fresh one.
							if(trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;

								removeDialog(DIALOG_METADATA_PROGRESS);
							}
						}
					});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

}
