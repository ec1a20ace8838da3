/*
 * The volatile fields are hand-offs from the playlist managers' worker threads, and the rest is
 * used from the service's own callbacks. Control runs from onStartCommand into play, pause, stop,
 * next and previous. playTrack builds a new MediaPlayer for each track and prepares it
 * asynchronously, and onPrepared, onCompletion, onSeekComplete and onError move the state on.
 * Every change goes through setState, which copies it into the playlist, handles the foreground
 * notification and broadcasts it. A PLAY for a playlist the service does not hold waits in the
 * pending fields until a manager's broadcast arrives.
 */
package com.mivorio.dev842139.app1073262;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service. The screens bind it with the START action and take it from the
 * ServiceBinder's serviceRef; they hand it their playlist and send it the PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS actions. It plays a track on a MediaPlayer from the app's assets, from the audio
 * cache's file or from its URL, and reports its state, position, now-playing text and errors
 * through LocalBroadcastManager. A playlist manager hands it the playlists it loads or expands.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped also covers the time before any PLAY and after an error; Preparing lasts from
     * prepareAsync until onPrepared.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PACKAGE = "com.mivorio.dev842139.app1073262";
    private static final String ACTION_PREFIX = PACKAGE + ".audio.action.";
    private static final String BROADCAST_PREFIX = PACKAGE + ".broadcast.";
    private static final String EXTRA_PREFIX = PACKAGE + ".extra.";
    private static final String CHANNEL_ID = "audio_playback";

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
     * Where the next track starts, in milliseconds. It is used once, when that track is prepared.
     */
    public int startIndex;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Sent as its ordinal in every STATE_CHANGED broadcast; replaced by any bind or start intent
     * that carries PLAYER_TYPE.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Meaningful only while player is set, which isStreaming checks too.
     */
    private boolean streaming;
    /**
     * Null until the bind connects and whenever the cache service is not running; setDataSource
     * then streams every track that is not an asset.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    /**
     * A PLAY for a playlist this service does not hold waits for the playlist manager to load it.
     * Until then autoPlay is set; a screen that hands over its own list clears it.
     */
    private boolean autoPlay;
    /**
     * The parked PLAY request, read by the receiver that listenForPlaylist registers.
     */
    private String pendingPlaylistId;
    private int pendingTrack;
    private String pendingTitle;
    private BroadcastReceiver playlistReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another kind, such as one from another process, is never cast.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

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
     * Called on a playlist manager's worker thread with the expanded playlist. Does nothing when
     * no service runs.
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
        // Published right after super.onCreate, so manager callbacks that come during the rest of
        // setup are kept.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            // IMPORTANCE_LOW keeps the playback notification silent.
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Flags 0: the cache is looked up while the screens keep the cache service running; this
        // service does not start it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points at this instance, so a newer service's entry survives a
        // late onDestroy.
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        stopListeningForPlaylist();
        // Pairs with the bind in onCreate, which stays registered even while the cache service is
        // not running.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding intent can set the player type as well.
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the call then only returns.
        String action = intent != null ? intent.getAction() : null;
        readPlayerType(intent);

        if (getActionPlay().equals(action)) {
            play(intent);
        } else if (getActionPause().equals(action)) {
            pause();
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionNext().equals(action)) {
            next();
        } else if (getActionPrevious().equals(action)) {
            previous();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * These action strings are built from ACTION_PREFIX, which the intents the screens send must
     * also use.
     */
    public String getActionPlay() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getActionPause() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getActionStop() {
        return ACTION_PREFIX + "STOP";
    }

    public String getActionNext() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getActionPrevious() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list the screens show. Playback goes on: a list that is the same playlist keeps
     * the playing track, which the screen has made current in it.
     */
    public void setPlaylist(Playlist playlist) {
        // The current state is copied into the new list at once, so its rows show it before the
        // next setState. With null, NEXT and PREVIOUS do nothing and PLAY starts no track.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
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

    /**
     * Whether the track comes over the network rather than from an asset or a cached file.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /**
     * Whether the player holds a track: from a PLAY until a stop or an error.
     */
    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in the track in milliseconds, or -1 while no track is prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the track in milliseconds, or -1 while no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track; POSITION_CHANGED follows when the seek is done. Before the track
     * is prepared it sets where the track starts.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            // For example, seekTo(30000) during Preparing makes the track start at 30 s; during
            // Playing or Paused it seeks at once.
            player.seekTo(position);
        } else {
            startIndex = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist it is OFF, so onCompletion goes to next, which then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored with no playlist; the mode lives in the playlist, so a new list brings its own.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isPrepared() {
        // Preparing is left out: the player has no position or duration to give before onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PREFIX + "PLAYER_TYPE")) {
            // The extra must be a PlayerType ordinal, from 0 to values().length - 1.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0)];
        }
    }

    /**
     * Plays TRACK_INDEX of the playlist, or resumes it when it is the paused track. With a
     * PLAYLIST_ID this service does not hold, it sends PLAYLIST_LOAD_INTENT and plays the track
     * once the manager named by PLAYLIST_MANAGER_PREFIX has loaded that playlist.
     */
    private void play(Intent intent) {
        // Without TRACK_INDEX the playlist's current track plays, or index 0 when there is no
        // playlist.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

        // The wait applies only when both PLAYLIST_ID and the load intent are given and the id
        // differs from the held list's; otherwise the held list plays, whatever id came.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrack = index;
            pendingTitle = title;
            autoPlay = true;
            listenForPlaylist(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"));
            try {
                // A cancelled PendingIntent ends the wait at once; the pending fields remain, but
                // with no receiver nothing reads them.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                stopListeningForPlaylist();
            }
            return;
        }

        // Resuming needs the same index and the same source and url, so if the list changed under
        // the paused player, the track is started afresh instead of resuming another one.
        if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentTrack(index)
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playTrack(index, title);
    }

    private void listenForPlaylist(String managerPrefix) {
        // Only one wait at a time: a new PLAY replaces the earlier receiver.
        stopListeningForPlaylist();
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The manager hands the playlist to onPlaylistLoaded before it broadcasts.
                Playlist loaded = loadedPlaylist;
                // Any of the three answers ends the wait. A NOT_LOADED or ERROR answer, or a
                // loaded list with another id, leaves playback as it was.
                stopListeningForPlaylist();
                if (autoPlay && loaded != null && pendingPlaylistId.equals(loaded.id)
                        && intent.getAction().endsWith(".PLAYLIST_LOADED")) {
                    autoPlay = false;
                    setPlaylist(loaded);
                    playTrack(pendingTrack, pendingTitle);
                }
            }
        };
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    private void stopListeningForPlaylist() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * Starts track index of the playlist from startIndex. An index with no track changes nothing.
     */
    private void playTrack(int index, String title) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }

        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The text falls back from the request's TITLE to the item's title to its url: with no
        // TITLE and an empty item title, the url is shown.
        nowPlayingText = !TextUtils.isEmpty(title) ? title : !TextUtils.isEmpty(item.title) ? item.title : item.url;
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED")
                .putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened fails before prepareAsync, so the state goes to
            // Stopped without passing through Preparing.
            fail();
            return;
        }
        // Set before prepareAsync, so the screens hear of the wait before onPrepared can report
        // Playing.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * An asset is read from the playlist's folder of the assets, a downloaded track from its file
     * in the audio cache; any other track streams from its URL.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // For folder "music" and url "a.mp3" the asset path is "music/a.mp3"; with no folder
            // the url is the whole path.
            String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                // From API 24 the player takes the AssetFileDescriptor itself; older levels need
                // its offset and length within the packaged file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(fd);
                } else {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } finally {
                // Closed on every path, once setDataSource returns or throws.
                fd.close();
            }
        } else if (cacheService != null && cacheService.isCached(item.url)) {
            player.setDataSource(cacheService.getCachedFilePath(item.url));
        } else {
            streaming = true;
            player.setDataSource(item.url);
        }
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing or stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // STOP always ends in Stopped, even with no player, so STATE_CHANGED is sent anyway.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * The next track in the playlist's order, which a shuffled list holds in its shuffled order.
     * Past the last track playback stops, unless all tracks repeat.
     */
    private void next() {
        if (playlist == null) {
            return;
        }
        if (playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
            playTrack(playlist.getCurrentIndex(), null);
        } else {
            // Stopping also releases the player, so hasTrack turns false.
            stop();
        }
    }

    private void previous() {
        if (playlist != null) {
            // Whatever index previous leaves current, that track is started again from startIndex.
            playlist.previous();
            playTrack(playlist.getCurrentIndex(), null);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startIndex > 0) {
            mp.seekTo(startIndex);
        }
        // Reset after use, so a start position applies to this track only.
        startIndex = 0;
        // start follows the seek request at once; the seek finishes later and then sends
        // POSITION_CHANGED.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track is played again when one track repeats; otherwise the playlist moves on.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With ONE_TRACK the same index is prepared again on a fresh player rather than rewound;
        // startIndex applies if a seek set it in the meantime.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK && playlist != null) {
            playTrack(playlist.getCurrentIndex(), null);
        } else {
            next();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // A seek from a player that has since been replaced sends nothing.
        if (mp == player) {
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition()));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, which would start the next track.
        return true;
    }

    /**
     * The track cannot be played: playback stops, then ERROR tells which track failed, so the
     * message outlasts the screens' reaction to Stopped.
     */
    private void fail() {
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            // The reference is dropped so hasTrack, isStreaming and isPrepared report no track.
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the playlist for the screens' rows, keeps the notification in the
     * foreground while a track plays and broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }

        if (newState == PlaybackState.Playing) {
            // Each Playing state posts the notification again with the current text, so a new
            // track updates it.
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setContentText(playlist != null ? playlist.title : null)
                    .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        } else {
            // Preparing and Paused leave the foreground but keep the notification; Stopped removes
            // it too.
            stopForeground(newState == PlaybackState.Stopped);
        }

        // Sent last, once the playlist and the notification already match the new state.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType.ordinal()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast this service sends carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
