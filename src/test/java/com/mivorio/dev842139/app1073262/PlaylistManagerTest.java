/*
 * Drives the playlist jobs of Audio625812_PlaylistManager and Audio625828_PlaylistManager. Each
 * job is started the way the manager would run it: the service is built and onHandleIntent is
 * called on the test thread, then the main looper is idled so LocalBroadcastManager delivers the
 * answers. One receiver, registered before each test, collects every broadcast into received.
 * Tests then check those broadcasts, the static current and last playlists, the status saved with
 * readStatus, and any running AudioService. The current and last playlists are static and shared
 * by every manager instance, so they are cleared before each test.
 */
package com.mivorio.dev842139.app1073262;

import static com.mivorio.dev842139.app1073262.Audio625812_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist jobs as the audio screens start them: LOAD, EXPAND (with SAVE after it), SAVE and
 * CANCEL, through Audio625812_PlaylistManager, and EXPAND through Audio625828_PlaylistManager,
 * which carries a playlist's details instead of its modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio625812_playlist.json";
    /**
     * Suffixes of every answer either manager can send; listen builds both managers' full action
     * names from them.
     */
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they were delivered; run clears it, while tests that call
     * onHandleIntent themselves read it whole.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // An IntentFilter rejects any intent carrying a category it does not list, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : BROADCASTS) {
            filter.addAction(BROADCAST_PREFIX + name);
            // Audio625828_PlaylistManager names its answers with ACTION_PREFIX, then "broadcast.",
            // then the suffix; Audio625812's use BROADCAST_PREFIX plus the suffix.
            filter.addAction(Audio625828_PlaylistManager.ACTION_PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Clears the static playlists, so one test's playlist cannot reach the next through a new
        // manager.
        setCurrentPlaylist(null);
        Audio625828_PlaylistManager.setLastPlaylist(null);
    }

    @Test
    public void loadsFreshFileAndHandsItToAppAndRunningAudioService() throws Exception {
        // Saves a fully tracked playlist, stamped with the current time, as the file the load
        // reads.
        new Playlist.PlaylistLoader(screenPlaylist(true)).save(app, FILE);
        // Only created, so the service counts as running when the manager hands over the playlist;
        // it is destroyed at the end of the test.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();

        Intent load = load(FILE);
        // A max age of one day in milliseconds; the file was just written, so it counts as fresh.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Intent loaded = run(load);

        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("Audio625812/playlist_1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist playlist = getCurrentPlaylist();
        assertEquals(4, playlist.size());
        // The fourth track, at index 3, is the live stream from the resource arrays.
        assertEquals("https://example.com/live/Audio625812", playlist.urlAt(3));
        assertTrue(playlist.getItem(3).source.isLive());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // The running service receives the very object that the manager keeps as current, not a
        // copy.
        assertSame(playlist, audio.get().loadedPlaylist);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        audio.destroy();
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        new Playlist.PlaylistLoader(screenPlaylist(true)).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the file by two days by rewriting only its timestamp field, so the contents
        // stay loadable.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        write(file, json.toString());

        // Without a max age extra, the manager's default limit treats a two-day-old file as stale.
        assertStatus(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE, run(load(FILE)));
        // A max age of 0, as in createLoadIntent, accepts a file of any age.
        assertEquals(BROADCAST_PLAYLIST_LOADED, run(createLoadIntent(app, FILE)).getAction());

        write(file, "not a playlist");
        // Text that is not a playlist is reported as NOT_LOADED, not ERROR, with status
        // ERROR_LOADING.
        assertStatus(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING, run(load(FILE)));
        assertStatus(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND, run(load("missing.json")));
        // An empty filename is the one load case answered with ERROR instead of NOT_LOADED.
        assertStatus(BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING, run(load("")));
        // The saved status is the one from the last job, here the empty-filename load.
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
    }

    @Test
    public void expandsFromTrackArraysAndSavesWhenAsked() throws Exception {
        // Seeds a playlist without tracks, so every track in the result comes from the resource
        // arrays named in the intent.
        setCurrentPlaylist(screenPlaylist(false));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Intent expand = new Intent(ACTION_EXPAND, null, app, Audio625812_PlaylistManager.class);
        putTrackArrays(expand, EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID,
                EXTRA_TRACK_TYPES_RES_ID);
        expand.putExtra(EXTRA_FILENAME, FILE);
        // Asks for a SAVE after the expand, so one job sends two broadcasts.
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        handle(expand);

        // Exactly two answers: the expand first, then the save; SAVED is the status left behind.
        assertEquals(2, received.size());
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
        assertEquals("Audio625812/playlist_1", received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        Playlist expanded = getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Morning episode 1", expanded.getItem(1).title);
        // Index 2 is a downloadable recording, not a stream, which sets it apart from the live
        // track at index 3.
        assertTrue(expanded.getItem(2).isDownloadable() && !expanded.getItem(2).source.isLive());
        assertTrue(expanded.getItem(3).source.isLive());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertSame(expanded, audio.get().expandedPlaylist);
        audio.destroy();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        // Reading the file back gives the same track order, and descriptions from the resources
        // survive the save.
        assertTrue(expanded.hasSameOrder(loader.getPlaylist(app)));
        assertEquals("A recorded episode, fetched from the web.", loader.getPlaylist(app).getItem(1).description);
    }

    @Test
    public void audio625828ExpandKeepsThePlaylistDetails() {
        // This constructor takes a key and a title; the title, description, author and link set
        // here must survive the expand.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander("Audio625828/playlist_5", "Night");
        seed.description = "Night shows";
        seed.author = "Mivorio";
        seed.link = "https://example.com/night";
        Audio625828_PlaylistManager.setLastPlaylist(seed.build());
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Intent expand = new Intent(Audio625828_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, app,
                Audio625828_PlaylistManager.class);
        putTrackArrays(expand, Audio625828_PlaylistManager.EXTRA_FILES_RES_ID,
                Audio625828_PlaylistManager.EXTRA_TITLES_RES_ID, Audio625828_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                Audio625828_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID);
        // The service is built with the expand intent but handled directly, so the job runs on the
        // test thread before the looper is idled.
        Audio625828_PlaylistManager manager = Robolectric.buildService(Audio625828_PlaylistManager.class, expand)
                .create().get();
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();

        // Audio625828's expand sends only its EXPANDED answer; it has no save-after step here.
        assertEquals(1, received.size());
        assertEquals(Audio625828_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
        Playlist expanded = Audio625828_PlaylistManager.getLastPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Night", expanded.title);
        assertEquals("Night shows", expanded.description);
        assertEquals("Mivorio", expanded.author);
        assertEquals("https://example.com/night", expanded.link);
        assertSame(expanded, audio.get().expandedPlaylist);
        audio.destroy();
    }

    @Test
    public void audio625828EndsAnUnreadableLoadAndACancelledExpandOnce() throws Exception {
        // Corrupts the file first, so the load below fails and sends NOT_LOADED with
        // ERROR_LOADING.
        write(new File(app.getFilesDir(), FILE), "not a playlist");
        Intent cancel = new Intent(Audio625828_PlaylistManager.ACTION_CANCEL_LOADING, null, app,
                Audio625828_PlaylistManager.class);
        Audio625828_PlaylistManager manager = Robolectric.buildService(Audio625828_PlaylistManager.class, cancel)
                .create().get();
        manager.onHandleIntent(Audio625828_PlaylistManager.createLoadIntent(app, FILE));
        // Gives the later expand a playlist to work on, so it is stopped by the cancel and not by
        // a missing playlist.
        Audio625828_PlaylistManager.setLastPlaylist(screenPlaylist(false));
        // Cancel goes through onStartCommand, as a start from the system would, and it takes
        // effect for the expand handled after it.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(new Intent(Audio625828_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, app,
                Audio625828_PlaylistManager.class));
        shadowOf(Looper.getMainLooper()).idle();

        // The load's failure and the cancelled expand each send exactly one broadcast, and
        // CANCELLED_EXPANDING remains the saved status.
        assertEquals(2, received.size());
        assertEquals(Audio625828_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED, received.get(0).getAction());
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(Audio625828_PlaylistManager.EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(Audio625828_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio625828_PlaylistManager.readStatus(app));
    }

    @Test
    public void savesCurrentPlaylistAndFailsWithoutOne() throws Exception {
        setCurrentPlaylist(screenPlaylist(true));
        Intent save = new Intent(ACTION_SAVE, null, app, Audio625812_PlaylistManager.class);
        save.putExtra(EXTRA_FILENAME, FILE);
        Intent saved = run(save);

        assertEquals(BROADCAST_PLAYLIST_SAVED, saved.getAction());
        assertEquals(FILE, saved.getStringExtra(EXTRA_FILENAME));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(4, loader.getPlaylist(app).size());
        // The saved file carries a fresh timestamp, within a minute of now.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000L);

        setCurrentPlaylist(null);
        // With no current playlist there is nothing to save, so the same intent is answered with
        // ERROR and ERROR_SAVING.
        assertStatus(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING, run(save));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        // A valid file and a current playlist exist, so only the cancel can explain why both jobs
        // end early.
        new Playlist.PlaylistLoader(screenPlaylist(true)).save(app, FILE);
        setCurrentPlaylist(screenPlaylist(false));
        Intent cancel = new Intent(ACTION_CANCEL, null, app, Audio625812_PlaylistManager.class);
        Audio625812_PlaylistManager manager = Robolectric.buildService(Audio625812_PlaylistManager.class, cancel)
                .create().get();
        // Cancels before either job is handled; both jobs that follow still run and report that
        // they were cancelled.
        manager.onStartCommand(cancel, 0, 1);

        manager.onHandleIntent(load(FILE));
        Intent expand = new Intent(ACTION_EXPAND, null, app, Audio625812_PlaylistManager.class);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();

        assertStatus(BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING, received.get(0));
        assertStatus(BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING, received.get(1));
        // Only the expand's answer carries a playlist id, taken from the current playlist; the
        // load has no playlist yet.
        assertEquals("Audio625812/playlist_1", received.get(1).getStringExtra(EXTRA_PLAYLIST_ID));
        assertNull(received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        // The cancelled expand ends there: no error follows it, and its status stays.
        assertEquals(2, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    /**
     * The playlist Audio625812 seeds the manager with, with or without its tracks.
     */
    private Playlist screenPlaylist(boolean withTracks) {
        // This constructor takes the context and leaves the key unset, so the key is filled in by
        // hand here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio625812/playlist_1";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        if (withTracks) {
            // The four resource arrays must stay the same length, since their entries are matched
            // up by index.
            expander.addTracks(app, R.array.Audio625812_track_files, R.array.Audio625812_track_titles,
                    R.array.Audio625812_track_descriptions, R.array.Audio625812_track_types);
        }
        return expander.build();
    }

    private Intent load(String filename) {
        // Sets no max age, so the manager's default limit applies.
        Intent intent = new Intent(ACTION_LOAD, null, app, Audio625812_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * The two managers use different extra keys for the same four arrays, so the caller passes
     * them in.
     */
    private static void putTrackArrays(Intent intent, String files, String titles, String descriptions, String types) {
        intent.putExtra(files, R.array.Audio625812_track_files);
        intent.putExtra(titles, R.array.Audio625812_track_titles);
        intent.putExtra(descriptions, R.array.Audio625812_track_descriptions);
        intent.putExtra(types, R.array.Audio625812_track_types);
    }

    private void handle(Intent intent) {
        // A new manager per job, so no state can carry over from an earlier service instance.
        Robolectric.buildService(Audio625812_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs one job on a new manager and returns the one broadcast it sends.
     */
    private Intent run(Intent intent) {
        // Counts only this job's broadcasts, and fails unless there is exactly one.
        received.clear();
        handle(intent);
        assertEquals(1, received.size());
        return received.get(0);
    }

    private static void assertStatus(String action, PlaylistStatus status, Intent broadcast) {
        assertEquals(action, broadcast.getAction());
        // The status travels as the enum constant's name, not as the enum itself.
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA_STATUS));
    }

    private static void write(File file, String text) throws Exception {
        // Writes raw text without PlaylistLoader, so tests can corrupt a file or rewrite its
        // timestamp.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
