/*
 * An IntentService that loads a playlist file, builds an expanded playlist from string-array
 * resources, and saves a playlist to a file. It handles one queued intent at a time on a worker
 * thread. Each step records a PlaylistStatus in a field and copies it to private
 * SharedPreferences, so the static query helpers can read progress from other components. Results
 * go out as local broadcasts that carry status, filename and playlist ID extras. The static
 * loadedPlaylist links the operations: load and expand set it, and expand and save read it, so
 * they need a prior load or setLoadedPlaylist. Cancel intents are caught in onStartCommand, which
 * runs on the main thread, and flag the active loader and expander.
 */
package com.mivorio.dev842139.app1073262;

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

// Provides a service used to load, expand and save playlists in the background
public class Audio625822_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.";

	/**
	 * Written by the worker thread for each load or save and read on the main thread by
	 * onStartCommand and onDestroy to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set for each expansion so a cancel arriving on the main thread can reach the running
	 * expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance and is shared by the static accessors and every
	 * later expand or save.
	 */
	private static Playlist loadedPlaylist; // The most recently loaded playlist
	/**
	 * Only ever set to true, by a cancel intent, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_BASE = "com.mivorio.dev842139.app1073262.";

	private static final String ACTION_LOAD = ACTION_BASE + "Audio625822.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "Audio625822.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "Audio625822.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "Audio625822.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_ACTION_BASE = "com.mivorio.dev842139.app1073262." +
			"Audio625822.PlaylistManager.broadcast.";

	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
			BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_ERROR = 
			BROADCAST_ACTION_BASE + "ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Extra for the maximum file age in milliseconds; a value of 0 or less turns the age check
	 * off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";


	public Audio625822_PlaylistManager() {
		super("Audio625822_PlaylistManager");
	}

	public static String getExtraPrefix() {
		return EXTRA_PREFIX;
	}

	private static final String SHARED_PREFERENCES_NAME = 
			ACTION_BASE + "Audio625822.PlaylistManager";
	private static final String SHARED_PPREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it parses the name that
	 * saveStatus wrote.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (null != preferences) {
			if (preferences.contains(SHARED_PPREFERENCES_KEY_STATUS)) {
				value = PlaylistStatus.valueOf(preferences.getString(
					SHARED_PPREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Lets other code supply the playlist that later expand and save intents will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast sender can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent. A cancel can
	 * therefore flag work that is already running, and the cancel intent is still queued and
	 * ignored later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistFile) playlistFile.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (null != expander) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loaded = null; // Playlist created by intent, if any
		String filename; // Name of file to load/save playlist to
		String playlistId; // Playlist ID associated with an operation
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileToLoad = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, files older than one day are treated as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any loader is created, and the
				// broadcast then carries no filename.
				if (null == fileToLoad || "".equals(fileToLoad)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileToLoad, null);
					return;
				}
				// loadPlaylist leaves STALE, FRESH, NOT_FOUND or ERROR_LOADING in status, or still
				// LOADING if load flagged an error without throwing.
				loaded = loadPlaylist(fileToLoad, maxAgeMillisecs);
				// Report a cancellation if loading was cancelled
				if (cancelled || (null != playlistFile && playlistFile.isCancelled()) ||
						(null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileToLoad, null);
					return;
				}
				if (null != loaded) {
				
					// Report playlist was loaded
					if (null != loaded) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver that calls getLoadedPlaylist
						// sees the new playlist.
						loadedPlaylist = loaded;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileToLoad);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
				} else { // Report playlist wasn't loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist left, for example STALE or NOT_FOUND.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileToLoad);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so that a concurrent setLoadedPlaylist cannot switch playlists partway
				// through the expansion.
				final Playlist current = loadedPlaylist;
				if (current != null) {
					playlistId = current.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, current.id);
						return;
					} else if (null != current) {
						// Get a string array for each resource ID passed in
						Resources resources = getResources();
						if (null != resources) {
							final String[] files, titles, descriptions, trackTypes;
							
							// Expand the playlist
							expander = new Playlist.PlaylistExpander(
								current.id, current.title);
							if (null != expander) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander tmpExp = expander;
								// The expanded playlist keeps the author, description, image and
								// link of the current playlist, along with its ID and title.
								tmpExp.author = current.author;
								tmpExp.description = current.description;
								tmpExp.imageUrl = current.imageUrl;
								tmpExp.link = current.link;
								loaded = 
									tmpExp.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
		
					// A cancelled expansion wins over any result it produced, and nothing is
					// published.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (null != loaded) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the playlist before any broadcast receiver hears
						// about it.
						AudioService.onPlaylistExpanded(loaded);
						
						if (null != loaded) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = loaded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
		
						// Saving runs within the same intent, so the stored status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(loaded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// Nothing has been loaded, so the error broadcast has no playlist ID or
					// filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// If no playlist has been loaded, savePlaylist reports ERROR_SAVING.
					savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	// Save the specified playlist to the specified file
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistFile like a load, but onDestroy does not cancel it while the status
			// is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (null == playlistFile) return;
			try {
				playlistFile.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// A null playlist, an empty filename or an IOException all lead to ERROR_SAVING with one
		// error broadcast.
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	

	// Create a new intent to load a playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audio625822_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check, so a file of any date is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Load a playlist from the specified file name
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loaded = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (null == playlistFile) return loaded;
		try {
			// The clock is read before the load starts, so the time spent reading does not count
			// toward the file's age.
			long currentTime = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
				// Example: with a one-day limit (86,400,000 ms), a file written 90,000,000 ms ago
				// gives an age above the limit, so it is STALE. A timestamp 5,000 ms in the future
				// gives an age of -5000, which is also STALE.
				long fileAgeMilliseconds = currentTime - playlistFile.timestamp;
					
				// Reject the file if it is older than the maximum age or dated in the future
				if (maxAgeMilliseconds > 0 && (fileAgeMilliseconds < 0 ||
						fileAgeMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					// The caller sees null and sends PLAYLIST_NOT_LOADED with status STALE.
					return loaded; // We are done
					
				} else { // File is fresh enough to be used
					loaded = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loaded); // Pass the loaded playlist to the audio service
				}
			} else if (playlistFile.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loaded;
	}
	
	/**
	 * The field is updated first and then persisted, so broadcasts and getStatus in other
	 * components agree right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_PPREFERENCES_KEY_STATUS, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Broadcast an error or cancellation message
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (null != preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast.
				editor.commit();
			}
		}
	}

	// Get the most recently loaded playlist.  This is a snapshot.
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onDestroy() {
		// Stop a load or expansion that is still in progress
		if (status != PlaylistStatus.SAVING && null != playlistFile
				&& (playlistFile.isReading() || playlistFile.isWriting()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Only an expander that is still pending or running is cancelled.
		if (null != expander && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
}
