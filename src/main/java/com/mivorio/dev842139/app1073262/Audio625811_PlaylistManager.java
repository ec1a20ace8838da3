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

/**
 * Loads, expands and saves playlists on the IntentService worker thread and reports the
 * results through local broadcasts. The current status is kept in shared preferences.
 */
public class Audio625811_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev842139.app1073262.Audio625811.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev842139.app1073262.Audio625811.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev842139.app1073262.Audio625811.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev842139.app1073262.Audio625811.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app1073262.Audio625811.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1073262.Audio625811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1073262.Audio625811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app1073262.Audio625811.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1073262.Audio625811.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PREFS_NAME = "com.mivorio.dev842139.app1073262.Audio625811.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Cancel requests reach the loader and expander through these
     * fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set once by ACTION_CANCEL and never reset. Every later load or expand handled by this
     * service instance is therefore reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty. It is read back through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio625811_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio625811_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file. The loaded
     * playlist is kept in a static variable of this class and a broadcast intent is sent.
     *
     * @param context The calling component
     * @param filename The playlist file to load
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio625811_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so this load accepts a saved file
        // of any age. Without this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file.
     *
     * @param filename The playlist file to load
     * @param maxAgeMillisecs Maximum accepted age of the saved playlist, or 0 for no limit
     * @return The loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled loader leaves the status at LOADING; an error it reports without
                // throwing is ERROR_LOADING. Either way null is returned.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long diffTime = now - loader.timestamp;
                    // A timestamp in the future (negative difference) also counts as stale. With
                    // the one-day default of 86400000 ms, a file saved 90000000 ms ago is
                    // rejected.
                    if (maxAgeMillisecs > 0L && (diffTime < 0 || diffTime > maxAgeMillisecs)) {
                        // Loaded file was too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Loaded file was accepted. Set status to valid and return the instance.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is an expected outcome and, unlike other read failures, is not
                // logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Load the current status from Shared Preferences.
     * @return Current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key is absent until the service first sets a status, and UNKNOWN is returned then.
        // valueOf expects a name written by saveStatus.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Prefix to use for package-scope related constants
     * @return Prefix to use for package-scope related constants
     */
    public static String getPackagePrefix() {
        // The result is PREFS_NAME with a trailing dot, so constants built on it share the
        // preferences name as their namespace.
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String outFile) {
        // A missing playlist or an empty or null file name fails with ERROR_SAVING. broadcastError
        // leaves out a null file name.
        if (playlist == null || outFile == null || "".equals(outFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, outFile);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(outFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(outFile, null);
                }
            }
        }
    }

    /**
     * Set the current status. Stores the status in shared preferences for retrieval by the App
     * @param status Current playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The field supplies EXTRA_STATUS in broadcasts. Preferences let other components read the
        // status through getStatus.
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call right after this sees the new
                // value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast error status to receivers that may be listening
     * @param currentFile File name to report, or null
     * @param currentPlaylistId Playlist id to report, or null
     */
    private void broadcastError(String currentFile, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, because the broadcast reports the current field.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (currentFile != null) {
            intent.putExtra(EXTRA_FILENAME, currentFile);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Gets the playlist that was last loaded or expanded successfully. May be null.
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Is a playlist being expanded right now?
     * @param context The context of the calling component
     * @return Is a playlist being expanded?
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist being loaded or expanded right now?
     * @param context The context of the calling component
     * @return Is a playlist being loaded or expanded?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist being saved or expanded right now?
     * @param context The context of the calling component
     * @return Is a playlist being saved or expanded?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
		// broadcastManager is only set here, so every broadcast method relies on onCreate having
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while the worker is busy instead
        // of waiting in the queue behind the running job.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                this.stopSelf();
            }
        }
        // Cancel intents are still passed on, so onHandleIntent sees ACTION_CANCEL and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a save runs to completion.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Playlist manager is an IntentService, so we don't have to spawn another thread here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only without the extra; createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading because a cancel from onStartCommand can arrive at any
                    // point during the load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // All four ids are needed. A missing extra gives 0, which is no valid resource
                    // id, and getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outFile = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty output name turns off saving after expansion. A null name keeps the
                    // flag as sent, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(outFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The id is kept from the playlist as it was before expansion and is used in
                    // error broadcasts.
                    final String currentPlaylistId = playlist.id;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion discards its
                    // result and the current playlist is kept.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent expandIntent = new Intent();
                                expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later
                                // ACTION_SAVE writes the expanded form.
                                currentPlaylist = expandedPlaylist;
                                expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandIntent);
                            }

                            // The save runs after the expanded broadcast, so receivers see
                            // EXPANDED before SAVING and SAVED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, outFile);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves the last playlist that was loaded or expanded, or the one given to
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                String outFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, outFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }
}
