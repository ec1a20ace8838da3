/*
 * Runs playlist jobs as a queued background service: it loads a playlist file, expands the current
 * playlist from string-array resources, and saves it, one request at a time on a worker thread.
 * Each job records its progress in a status that is kept both in a field and in shared
 * preferences, so the static helpers can read it from any component. Results go out as local
 * broadcasts carrying the status, file name or playlist ID. The loaded or expanded playlist is
 * kept in a static field that later expand and save requests read. A cancel request is handled on
 * arrival and stops the running loader or expander.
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

public class Audio625816_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD      =
            "com.mivorio.dev842139.app1073262.Audio625816.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND    =
            "com.mivorio.dev842139.app1073262.Audio625816.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE      =
            "com.mivorio.dev842139.app1073262.Audio625816.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL    =
            "com.mivorio.dev842139.app1073262.Audio625816.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev842139.app1073262.Audio625816.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev842139.app1073262.Audio625816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev842139.app1073262.Audio625816.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_ERROR     =
            "com.mivorio.dev842139.app1073262.Audio625816.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev842139.app1073262.Audio625816.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extras use a different prefix from the action strings, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev842139.app1073262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RESOURCE_ID =
            "com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID =
            "com.mivorio.dev842139.app1073262.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.mivorio.dev842139.app1073262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            "com.mivorio.dev842139.app1073262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev842139.app1073262.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev842139.app1073262.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev842139.app1073262.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS =
            "STATUS";

    private static final String PLAYLISTMANAGER = "com.mivorio.dev842139.app1073262.Audio625816.PlaylistManager";

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist;  // current loaded or expanded playlist
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The worker thread replaces these on each load, save or expand, and onStartCommand and
     * onDestroy cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;


    public Audio625816_PlaylistManager() {
        super("Audio625816_PlaylistManager");
    }

    /**
     * Every ACTION_ constant above starts with this string, so a receiver can match all of this
     * service's actions and broadcasts by this prefix.
     */
    public static String getActionPrefix() {
        return PLAYLISTMANAGER + ".";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio625816_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist file of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the preferences file that storeStatus writes, so a caller outside the service sees the
     * last status even after the service has stopped; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                cw.getSharedPreferences(PLAYLISTMANAGER,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains(STATUS)) {
                // Enum valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onHandleIntent one intent at a time, so a cancel that waited in that
        // queue would only run after the long job ends; checking here on the main thread lets it
        // stop the job at once.
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                // Cancel long-running operations
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop long-running operations
        // but not if service is being destroyed after a save operation
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isWriting() || loader.isReading())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, a running or pending expander is cancelled even while a save is in
        // progress.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DAY_IN_MILLIS applies only when the intent has no max-age extra;
                // createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // The error broadcast carries the file name only when it is non-null, so an empty
                // name is still sent.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel checks come before the null check, so a playlist returned after a
                    // cancel is dropped, although loadPlaylist has already passed it to
                    // AudioService.onPlaylistLoaded.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // A null playlist leaves its reason in status: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the loader found no playlist in the file.
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs an earlier load or expand to have set the current playlist.
                Playlist playlistToExpand = getCurrentPlaylist();
                if(playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    String playlistId = playlistToExpand.id;
                    // All four array IDs must be supplied: 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off whatever the flag says; a null file name
                    // with the flag set still tries to save, and savePlaylist then sets
                    // ERROR_SAVING.
                    boolean saveAfterExpanding
                            = !"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source playlist's ID and title, and the lines
                            // below copy its description, image URL, author and link, so the new
                            // playlist keeps them.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(
                                                filesResId);
                                String[] titles =
                                        resources.getStringArray(
                                                titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(
                                                trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.link = playlistToExpand.link;
                                // expand builds the tracks from the four parallel arrays, and
                                // build yields the new Playlist that replaces the current one.
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's own cancel state takes precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before the current playlist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after AudioService has been
                            // told, and before the broadcast goes out.
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving runs in this same job, so listeners get the expanded broadcast
                        // first and the saved or error broadcast after it.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);  // request save
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is null until a load or expand has set it, and savePlaylist
                // then reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it was read without error or cancel and is fresh enough; on
     * every other path it returns null, and the status it sets tells the reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the file's age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);  // read playlist file
                // In either case the method returns null. Status stays LOADING when cancelled and is
                // ERROR_LOADING when the file holds no playlist.
                if(loader.isCancelled() || loader.hasError()) {  // loading cancelled or no playlist in the file
                    if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Not cancelled and not failed.  Process loaded playlist.
                    final long fileAge = now - loader.timestamp;
                    // A future timestamp gives a negative age and is treated as stale; with maxAge
                    // 86,400,000 and a file written 172,800,000 ms ago, the age exceeds the limit
                    // and the status is STALE.
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        // Too old, so only report it as stale
                        setStatus(PlaylistStatus.STALE);
                    } else {  // fresh enough
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so its handler must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING; otherwise it writes
     * the file and reports SAVED or ERROR_SAVING with a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving loader, and onDestroy leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets both the field and the stored status, so in-process reads and readStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS, newStatus);
    }

    // Tells listeners that the playlist was saved
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Each error broadcast carries the current status name; the file name and playlist ID are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so readStatus called right after setStatus already
                // sees the new value.
                edit.commit();
            }
        }
    }
}
