/*
 * Runs playlist loading, expansion and saving as an Android IntentService, one queued intent at a
 * time on a worker thread, and reports each outcome through local broadcasts. LOAD reads a file
 * through Playlist.PlaylistLoader and rejects it when too old. EXPAND rebuilds the shared playlist
 * from four string-array resources through Playlist.PlaylistExpander and can then save it. SAVE
 * writes the shared playlist back out. The last loaded or expanded playlist lives in a static
 * field, and every status change is committed to SharedPreferences so other components can poll
 * progress through static helpers.
 */
package com.mivorio.dev842139.app1073262;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each step's
 * status is also written to SharedPreferences, so the static isLoadingOrExpanding,
 * isSavingOrExpanding and isExpanding checks work without a reference to the running service.
 */
public class Audio625813_PlaylistManager extends IntentService {
    /**
     * The loader, expander and cancel flag are written on the worker thread but read and changed
     * from the main thread by onStartCommand and onDestroy, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written to SharedPreferences; onDestroy and the broadcast helpers
     * read this copy instead of the preferences.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The playlist shared by all callers; set by broadcastLoaded, broadcastExpanded and
     * setLoadedPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Names the preferences file whose only key used here is "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager";

    public Audio625813_PlaylistManager() {
        super("Audio625813_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets a caller check whether a load or an expansion is in progress without binding to the
     * service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding.
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING the loader is doing a save, so it is left to finish; in
            // any other state an active read or write is marked CANCELLED.
            if (playlistLoader != null && (playlistLoader.isWriting() || playlistLoader.isReading())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Only a running or pending expansion is cancelled, so a finished expander is left as it
        // is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind earlier LOAD, EXPAND or SAVE work. The intent
        // is still passed to super and queued, where onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels again any loader or
                // expander still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is one day (86,400,000 ms); createLoadIntent
            // passes 0 to turn the age check off.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation wins over the result: even if a playlist came back, a cancel seen
                // at any stage is reported as CANCELLED_LOADING with an error broadcast.
                if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastLoaded(playlist, filename);
                } else {
                    // Stale, missing and failed loads end here, and the broadcast carries the
                    // status set inside loadPlaylist so receivers can tell them apart.
                    broadcastNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlistToExpand = Audio625813_PlaylistManager.loadedPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so error broadcasts can name the playlist that failed to expand.
            final String oldPlaylistId = playlistToExpand.id;

            final Playlist expandedPlaylist;
            // A missing resource extra reads as 0, and Resources.getStringArray throws
            // Resources.NotFoundException for that ID, so callers must supply all four arrays.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename still passes this test and then
            // makes savePlaylist report ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            } else if (playlistToExpand == null) {
                expandedPlaylist = null;
            } else {
                final Resources res = getResources();
                if (res == null) {
                    expandedPlaylist = null;
                } else {
                    // Stored in the field so a CANCEL handled on the main thread can reach this
                    // expander while expand runs.
                    playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                    if (playlistExpander == null) {
                        expandedPlaylist = null;
                    } else {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The source playlist's author, image URL, description and link are set on
                        // the expander before expand and build run.
                        playlistExpander.author = playlistToExpand.author;
                        playlistExpander.imageUrl = playlistToExpand.imageUrl;
                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.link = playlistToExpand.link;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked before the result, because a cancel from the main thread can land while
            // expand is running.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. broadcastExpanded then stores it as
                // the shared playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);

                // The save runs in the same worker call, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlistToSave = Audio625813_PlaylistManager.loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Ignore...
        }
    }

    /**
     * Returns null when the load is stale, missing, failed or cancelled. In each case the status
     * records why, except that a cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // Stored in the field so onStartCommand and onDestroy can cancel the load from the main
        // thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The clock is read before load, so time spent reading the file does not count toward
            // the playlist's age.
            final long timeNowMilliSecs = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!(playlistLoader.isCancelled() || playlistLoader.hasError())) {
                final long ageMilliSecs = timeNowMilliSecs - playlistLoader.timestamp;
                // A maxAge of 0 or less skips the check. Otherwise a timestamp in the future or
                // one older than the limit is stale: with the one-day default, a playlist saved
                // 90,000,000 ms ago is STALE and null is returned.
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told on the worker thread, before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or no playlist to save, fails without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a loader doing a save, and the SAVING status makes onDestroy
            // leave it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        final SharedPreferences settings = getPrefs(context);
        if (settings != null && settings.contains("STATUS")) {
            // Stored values are always written by setStatus from value.name(), so valueOf maps
            // them back to the same constant.
            return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    private static SharedPreferences getPrefs(final ContextWrapper context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void putStatus(final String name, final PlaylistStatus value) {
        final SharedPreferences settings = getPrefs(this);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes before it returns, so a readStatus on another thread right after
                // setStatus sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preferences, so a broadcast sent after this call reads the
        // same status that was stored.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastLoaded(final Playlist playlist, final String filename) {
        if (playlist == null) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The shared playlist is replaced before sending, since the broadcast carries only the
        // filename and ID and receivers fetch the playlist itself through getLoadedPlaylist.
        Audio625813_PlaylistManager.loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells receivers whether the load was STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The expanded playlist replaces the shared one, so a later SAVE writes the expanded
        // version.
        Audio625813_PlaylistManager.loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is always attached; filename and playlist ID are added only when known, so
        // receivers must allow either extra to be missing.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds a LOAD intent with a max age of 0, so the saved playlist is loaded whatever its
     * timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio625813_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.action.CANCEL";

    /**
     * Package-visible so receivers in this package can build IntentFilters for these actions.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
}
