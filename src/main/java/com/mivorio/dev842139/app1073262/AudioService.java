package com.mivorio.dev842139.app1073262;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. So far it holds what the playlists and their managers use: the playback
 * states a Playlist records, and the hooks through which a playlist manager hands a playlist it
 * loaded or expanded to the running service.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * The running instance: set in onCreate, cleared in onDestroy.
     */
    private static volatile AudioService runningService;

    /**
     * The playlist a manager loaded last, handed over while this service ran.
     */
    volatile Playlist loadedPlaylist;
    /**
     * The playlist a manager expanded last, as it was before its expansion.
     */
    volatile Playlist expandedPlaylist;

    /**
     * Called on a playlist manager's worker thread. Does nothing when no service runs.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = runningService;
        if (service != null) {
            service.loadedPlaylist = playlist;
        }
    }

    /**
     * Called on a playlist manager's worker thread with the playlist that was expanded. Does
     * nothing when no service runs.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = runningService;
        if (service != null) {
            service.expandedPlaylist = playlist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
