/*
 * Exercises AudioService playback through the binder a screen uses. setUp creates and binds the
 * service with a START intent, playlist() hands it tracks, and send() delivers each play, pause,
 * next, previous or stop action through onStartCommand. Robolectric's ShadowMediaPlayer plays each
 * track for the duration registered for its data source, and idling the main looper moves playback
 * forward in time. A receiver turns every player broadcast into a short string such as
 * "STATE_CHANGED Playing", and the tests compare that list with the expected order. A local HTTP
 * server on a free port gives the remote tracks real URLs.
 */
package com.mivorio.dev842139.app1073262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService's jobs, through the service as a screen binds it and sends it its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String X = "com.mivorio.dev842139.app1073262.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events since the last send or playOut, each written as "ACTION value", e.g.
     * "POSITION_CHANGED 4000" or "TRACK_CHANGED".
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised before every command, so each start id differs from the one before.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets a 200 with four zero bytes; the test checks nothing about this body.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and keeps the one extra each kind carries; trim removes the
                // trailing space from kinds with no value, such as TRACK_CHANGED, and a missing
                // seek position shows as -1.
                String action = intent.getAction().substring((X + "broadcast.").length());
                String value = action.equals("STATE_CHANGED") ? intent.getStringExtra(X + "extra.STATE")
                        : action.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(X + "extra.SEEK_POSITION", -1)
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(X + "extra.NOW_PLAYING_TEXT")
                        : action.equals("ERROR") ? intent.getStringExtra(X + "extra.ERROR_MESSAGE") : "";
                events.add((action + " " + value).trim());
            }
        }, filter);

        // As the screens bind it in onStart.
        Intent start = new Intent(X + "audio.action.START", null, app, AudioService.class);
        start.putExtra(X + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's serviceRef is the instance controller drives, so direct calls and sent
        // actions act on one service.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /** A playlist of the given tracks ("asset:" + path in folder audio, or a remote name), titled "Track i". */
    private Playlist playlist(String... tracks) throws Exception {
        int n = tracks.length;
        String[] urls = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            boolean asset = tracks[i].startsWith("asset:");
            urls[i] = asset ? tracks[i].substring(6) : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + tracks[i];
            types[i] = asset ? "asset" : "remote";
            titles[i] = "Track " + i;
            if (!asset) {
                // Remote tracks are registered as 10000 ms long with no preparation delay, which
                // playOut relies on; a test registers its assets itself.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]), new ShadowMediaPlayer.MediaInfo(10000, 0));
            }
        }
        // The third column is left as n nulls; types tells the service to read an asset or to
        // stream.
        Playlist playlist = new Playlist.PlaylistExpander("list", "List").expand(urls, titles, new String[n], types).build();
        playlist.folder = "audio";
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Track index and player type are added only when a track is named; -1 sends a bare action
        // such as pause or next.
        if (trackIndex >= 0) {
            intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(X + "extra.PLAYER_TYPE", 0);
        }
        // Cleared first, so once the looper is idled, events holds only what this command caused.
        events.clear();
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playOut() {
        events.clear();
        // 10001 ms is one past the 10000 ms every remote track lasts, so the current track
        // completes and whatever follows completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
    }

    private List<String> played(int index) {
        // The events of starting a track: the track change, its title as the now-playing text,
        // then preparing and playing.
        return Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track " + index,
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
    }

    @Test
    public void playsTrackFromAssetsOrUrl() throws Exception {
        // The asset is registered as 2000 ms long, so getDuration below shows which source is
        // loaded.
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/silence.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        Playlist playlist = playlist("asset:silence.wav", "remote.mp3");

        send(service.getActionPlay(), 1);
        assertEquals(played(1), events);
        // Track 1 is remote, so it is streamed, and the foreground notification shows its title.
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Track 1", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        send(service.getActionPlay(), 0);
        assertEquals(played(0), events);
        assertFalse(service.isStreaming());
        assertEquals(2000, service.getDuration());
    }

    @Test
    public void pausesResumesSeeksAndStops() throws Exception {
        playlist("a.mp3");
        send(service.getActionPlay(), 0);

        send(service.getActionPause(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), events);

        // Playing the same index while paused resumes the track, so only a state change follows,
        // with no new track events.
        send(service.getActionPlay(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);

        events.clear();
        service.seekTo(4000);
        idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 4000"), events);
        assertEquals(4000, service.getPosition());

        send(service.getActionStop(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
        // Stop drops the track, so the position reads -1 and the service leaves the foreground.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() throws Exception {
        Playlist playlist = playlist("a.mp3", "b.mp3", "c.mp3");

        // Repeat OFF: previous stays at the first track; past the last track playback stops.
        send(service.getActionPlay(), 0);
        // With repeat off, previous at the first track restarts that track, which gives the full
        // start events for track 0.
        send(service.getActionPrevious(), -1);
        assertEquals(played(0), events);
        send(service.getActionNext(), -1);
        send(service.getActionNext(), -1);
        assertEquals(played(2), events);
        // Finishing the last track with repeat off stops playback, and next then only reports
        // Stopped.
        playOut();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
        send(service.getActionNext(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);

        // ONE_TRACK: a finished track plays again; next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getActionPlay(), 1);
        // ONE_TRACK replays track 1 once it finishes, while an explicit next still moves on to
        // track 2.
        playOut();
        assertEquals(played(1), events);
        send(service.getActionNext(), -1);
        assertEquals(played(2), events);

        // ALL_TRACKS: next wraps to the first track, previous to the last.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps: next from track 2 goes to track 0, and previous from 0 goes back to 2.
        send(service.getActionNext(), -1);
        assertEquals(played(0), events);
        send(service.getActionPrevious(), -1);
        assertEquals(played(2), events);

        // Shuffled: the tracks play in the list's shuffled order, each once a round.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffle(), getItem(i) follows the shuffled order, so each playOut must land on the
        // next item in that order.
        playlist.shuffle();
        send(service.getActionPlay(), 0);
        HashSet<String> round = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertEquals(playlist.getItem(i).url, service.getCurrentItem().url);
            round.add(service.getCurrentItem().url);
            playOut();
        }
        assertEquals(3, round.size());
        // Repeat is still ALL_TRACKS, so after three tracks the round wraps to the first shuffled
        // item.
        assertEquals(playlist.getItem(0).url, service.getCurrentItem().url);
    }

    @Test
    public void unplayableTrackReportsError() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // This media info reports MEDIA_ERROR_UNKNOWN one second into playback.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Playlist playlist = playlist("asset:missing.wav", "broken.mp3");
        // Registered after playlist(), so this info replaces the 10000 ms info that playlist()
        // gave broken.mp3.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.urlAt(1)), failing);

        // A missing asset: playback stops, then the error names the track.
        send(service.getActionPlay(), 0);
        // missing.wav is never registered, so playback stops before Preparing, and the error names
        // the track's title.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 0",
                "STATE_CHANGED Stopped", "ERROR Unable to play Track 0"), events);
        assertFalse(service.hasTrack());

        // A stream that fails while playing.
        send(service.getActionPlay(), 1);
        // playOut clears the start events from send; the error at 1000 ms then stops playback.
        playOut();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Track 1"), events);
    }
}
