/*
 * Drives the Audio625813 screen end to end under Robolectric and checks what the user sees. Tracks
 * come from a saved playlist file, and a local HTTP server serves the remote tracks and a
 * Shoutcast status page. Each test follows the same path: it saves a playlist, opens the screen,
 * acts on a row, the track menu or the options menu, and then calls StartScreen.Worker.run() so
 * queued work finishes before it asserts. Static state in StartScreen.Host and StartScreen.Worker
 * is shared across tests, so setUp clears it and tearDown destroys every screen and service that a
 * test left behind.
 */
package com.mivorio.dev842139.app1073262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio625813's jobs from the start: the screen as Robolectric starts it, its services handed to
 * it by StartScreen's host, its saved playlist's tracks and a Shoutcast status page served on
 * 127.0.0.1. The track menu is the one a long press on a row builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.Host.class, StartScreen.Worker.class})
public class Audio625813ScreenTest {
    // Counts only requests for the status page, so a test can prove how often the screen fetched
    // it.
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger statusRequests = new AtomicInteger();
    // Volatile because the server thread reads it while the test thread replaces it between steps.
    private volatile String statusPage = "";
    // Every controller that open() builds, kept so tearDown can take each one through pause, stop
    // and destroy.
    private final List<ActivityController<Audio625813>> screens = new ArrayList<>();
    private HttpServer server;
    private String base;
    // One intent shared by every open() in a test, so extras added before open(), such as
    // AutoPlayTrack, reach each screen built from it.
    private final Intent launch = new Intent();

    @Before
    public void setUp() throws Exception {
        // Host.services and Worker.queued are static, so controllers and queued work from an
        // earlier test would otherwise leak into this one.
        StartScreen.Host.services.clear();
        StartScreen.Worker.queued.clear();
        // Background work runs as it is started; what it posts waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 10000 ms duration, which is why the total-time label reads
        // "0:10" in the playback test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        // Port 0 lets the system pick a free port, and base is then built from the port it
        // actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html is treated as the status page; any other path is served as a tiny
            // audio/mpeg body.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (status) {
                statusRequests.incrementAndGet();
            }
            byte[] body = (status ? statusPage : "ID3 track").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            // The length given here must match the body written next, or the client would wait for
            // bytes that never arrive.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stops the screens and services, whose receivers LocalBroadcastManager would keep for later tests. */
    @After
    public void tearDown() {
        // The order pause, stop, destroy mirrors the real lifecycle, so the screen's teardown code
        // runs as it would on a device.
        for (ActivityController<Audio625813> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Loops over a copy of the map's values, so the loop is unaffected if destroying a service
        // changes the map.
        for (ServiceController<? extends Service> service : new ArrayList<>(StartScreen.Host.services.values())) {
            service.destroy();
        }
        // A delay of zero stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** Saves the playlist the manager loads: "type:name" tracks, remote ones at base + name. */
    private void saved(String... tracks) throws Exception {
        // Splits each "type:name" entry on the colon; an entry without a colon throws here. For
        // example, "remote:a" gives type "remote" and title "a".
        String[] types = Arrays.stream(tracks).map(track -> track.split(":")[0]).toArray(String[]::new);
        String[] titles = Arrays.stream(tracks).map(track -> track.split(":")[1]).toArray(String[]::new);
        // "remote:a" becomes base + "a", while any "asset:" entry points at audio/silence.wav
        // whatever its name.
        String[] urls = Arrays.stream(tracks)
                .map(track -> track.startsWith("asset:") ? "audio/silence.wav" : base + track.split(":")[1])
                .toArray(String[]::new);
        // The titles array is passed twice, filling both the title and the description arrays, and
        // the result is written to the file the screen's manager reads.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio625813/playlist_2", null)
                .expand(urls, titles, titles, types).build()).save(app, "Audio625813_playlist.json");
    }

    private Audio625813 open() throws Exception {
        // setup() takes the screen through create, start and resume, so its services have been
        // started and bound by the time Worker.run() is called.
        ActivityController<Audio625813> screen = Robolectric.buildActivity(Audio625813.class, launch).setup();
        screens.add(screen);
        // Runs the work the screen queued while starting, such as loading the playlist, so callers
        // see the rows filled in.
        StartScreen.Worker.run();
        return screen.get();
    }

    private AudioService player() {
        // Throws a NullPointerException if the screen has not started AudioService through Host,
        // because get() returns null for that key.
        return (AudioService) StartScreen.Host.services.get(new ComponentName(app, AudioService.class)).get();
    }

    private static List<String> titles(Audio625813 screen) {
        TrackListAdapter adapter = (TrackListAdapter) list(screen).getAdapter();
        List<String> titles = new ArrayList<>();
        // Reads the adapter's items instead of the row views, so the result does not depend on
        // which rows have been laid out.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static RecyclerView list(Audio625813 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Audio625813 screen, int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, and
        // this line would then throw.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        StartScreen.Worker.run();
    }

    /** The titles of the track menu that a long press on the row opens. */
    private static List<String> trackMenu(Audio625813 screen, int position) throws Exception {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : trackMenuItems(screen, position)) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    private static List<MenuItem> trackMenuItems(Audio625813 screen, int position) throws Exception {
        // ContextMenuBuilder is an internal platform class, so it is created by reflection with
        // the screen as its context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        // Asks the row to fill the menu, which runs the same code a long press would.
        row(screen, position).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    private static void choose(Audio625813 screen, int position, String title) throws Exception {
        for (MenuItem item : trackMenuItems(screen, position)) {
            if (item.getTitle().toString().equals(title)) {
                // Hands the item to the screen as if the user had tapped it; the work it queues
                // runs only when the caller calls Worker.run().
                screen.onContextItemSelected(item);
                return;
            }
        }
        // On a miss, the failure message lists the titles the menu does offer.
        fail(title + " is not in " + trackMenu(screen, position));
    }

    /** Selects an item of the options menu that the screen's action bar holds. */
    private static MenuItem option(Activity screen, int id) {
        // The menu comes from the action bar in the decor view, and the screen's own handler gets
        // the item directly instead of a simulated tap.
        MenuItem item = StartScreen.optionsMenu(screen.getWindow().getDecorView()).findItem(id);
        screen.onOptionsItemSelected(item);
        return item;
    }

    @Test
    public void opensWithItsTracksExpandedAndSavedFirstThenLoadedFromTheSavedFile() throws Exception {
        // With nothing saved yet, the screen expands its built-in tracks and writes them to
        // Audio625813_playlist.json.
        Audio625813 first = open();

        assertEquals("Audio 625813", first.getTitle().toString());
        assertEquals(Arrays.asList("Evening intro", "Evening episode 1", "Evening episode 2", "Evening live"),
                titles(first));
        assertEquals("Evening intro", text(row(first, 0), R.id.row_title));
        assertTrue(app.getFileStreamPath("Audio625813_playlist.json").exists());

        // A second open with a newly saved file shows only that file's tracks, which proves the
        // file is read instead of the tracks being expanded again.
        saved("remote:a", "remote:b");
        assertEquals(Arrays.asList("a", "b"), titles(open()));
    }

    @Test
    public void tappedRowPlaysAndControlsTimesAndTitleFollowThePlayer() throws Exception {
        saved("remote:a", "remote:b", "remote:c");
        Audio625813 screen = open();
        AudioService player = player();

        row(screen, 1).performClick();
        StartScreen.Worker.run();
        assertTrue(player.isPlaying());
        assertEquals(base + "b", player.getCurrentItem().url);
        assertEquals("b", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The 10000 ms duration set in setUp is shown as "0:10".
        assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Seeking to 4000 ms moves the seek bar to 4000 and the current-time label to "0:04".
        player.seekTo(4000);
        StartScreen.Worker.run();
        assertEquals(4000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:04", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Idling the main looper for one blink interval must flip the visibility of the paused
        // time, whichever way it started.
        int before = time.getVisibility();
        ShadowLooper.idleMainLooper(BlinkController.INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(before != time.getVisibility());

        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        // Pressing play again ends the blinking and leaves the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.next);
        assertEquals("c", text(screen.getWindow().getDecorView(), R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(base + "b", player.getCurrentItem().url);

        click(screen, R.id.stop);
        assertTrue(player.isStopped());
        // After stop, the title label is emptied.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void repeatAndShuffleCycleFromIndicatorsAndMenuWithTheirToasts() throws Exception {
        saved("remote:a", "remote:b");
        Audio625813 screen = open();
        AudioService player = player();

        // Each tap on the repeat indicator moves through one track, all tracks and off, and shows
        // a toast for each step.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The options menu can set the same mode directly, without going through the cycle.
        option(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        option(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void sharesTheTrackOrWhatPlaysAsListeningTo() throws Exception {
        saved("remote:a", "remote:b");
        Audio625813 screen = open();

        // Sharing from row 1's menu puts "Listening to", the title and the track URL into an
        // ACTION_SEND intent.
        choose(screen, 1, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to b " + base + "b", sent.getStringExtra(Intent.EXTRA_TEXT));

        row(screen, 0).performClick();
        StartScreen.Worker.run();
        // Once row 0 plays, the options menu shares the playing track instead of a chosen row.
        option(screen, R.id.share);
        assertEquals("Listening to a " + base + "a",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsNotificationSoundAfterWriteSettingsGrantAndRefusesLiveStream() throws Exception {
        // A fake media store is registered under "media" and also under "0@media", and the SOUND
        // URI writes into memory, so saving the ringtone needs no real storage.
        SetRingtoneServiceTest.FakeMediaStore media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.FakeMediaStore.class, "media");
        ShadowContentResolver.registerProviderInternal("0@media", media);
        shadowOf(app.getContentResolver()).registerOutputStream(SetRingtoneServiceTest.FakeMediaStore.SOUND,
                new ByteArrayOutputStream());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // Denying the write-settings op makes the screen ask the user and send them to the system
        // settings first.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        saved("asset:intro", "live_stream:live");
        Audio625813 screen = open();

        choose(screen, 0, "Set as notification sound");
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartScreen.Worker.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The sound stays unset while the permission is missing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // The user allows it in the system settings and comes back.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op now allowed resumes the pending request, which then
        // sets the notification sound.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        StartScreen.Worker.run();
        assertEquals(SetRingtoneServiceTest.FakeMediaStore.SOUND,
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        choose(screen, 1, "Set as alarm sound");
        // For a live stream, a toast refuses the request.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveTrackInfoShowsTheStatusPageAndKeepsAnUnreadablePageFromBeingFetchedAgain() throws Exception {
        saved("live_stream:live");
        Audio625813 screen = open();

        // Each comma-separated field of this body ends up in a line that the assertions below
        // check.
        statusPage = "<html><body>12,1,30,100,9,128,Song</body></html>";
        choose(screen, 0, "Track info");
        StartScreen.Worker.run();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("live\n\nSong", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));

        // The dialog stays; Robolectric prepares a managed dialog only when it creates it, so
        // what it would show next is read from the screen.
        statusPage = "<html><body>Invalid password</body></html>";
        for (int i = 0; i < 2; i++) {
            choose(screen, 0, "Track info");
            StartScreen.Worker.run();
            assertTrue(ShadowDialog.getLatestDialog().isShowing() && screen.showingTrackInfo);
            assertEquals("live", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
        }
        // One fetch for the readable page plus one for the first unreadable page makes 2, so the
        // second unreadable open did not fetch the page again.
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysAfterDownloadWithRowsShowingTheCache() throws Exception {
        saved("remote:a", "remote:b", "live_stream:live");
        Audio625813 screen = open();
        AudioService player = player();
        // A remote track that is not downloaded offers this full menu, ending in the download
        // items.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share", "Play", "Download and play", "Download"), trackMenu(screen, 0));
        // A live stream gets no Download item.
        assertFalse(trackMenu(screen, 2).contains("Download"));

        // Cancelled before the downloader has begun.
        choose(screen, 0, "Download");
        assertTrue(trackMenu(screen, 0).contains("Cancel download"));
        choose(screen, 0, "Cancel download");
        StartScreen.Worker.run();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get(base + "a").state);

        choose(screen, 0, "Download");
        StartScreen.Worker.run();
        // After the worker runs, the cache maps the URL to a file on disk, and deleting the
        // download removes that file.
        String path = cache.getCachedFilePath(base + "a");
        assertTrue(new File(path).exists());
        assertTrue(trackMenu(screen, 0).contains("Delete download"));
        choose(screen, 0, "Delete download");
        StartScreen.Worker.run();
        assertFalse(new File(path).exists());
        assertTrue(trackMenu(screen, 0).contains("Download"));

        choose(screen, 1, "Download and play");
        StartScreen.Worker.run();
        assertTrue(player.isPlaying());
        // The downloaded track plays from its file instead of streaming, and its row shows
        // "Playing (downloaded)".
        assertFalse(player.isStreaming());
        assertEquals(base + "b", player.getCurrentItem().url);
        assertEquals("Playing (downloaded)", text(row(screen, 1), R.id.row_cache_state));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithProgressAndGoToCurrentTrackToasts() throws Exception {
        saved("remote:a");
        Audio625813 screen = open();
        assertEquals(Arrays.asList("a"), titles(screen));

        // While the refresh is running, the item shows an action view, which is removed once the
        // worker is done.
        MenuItem refresh = option(screen, R.id.refresh);
        assertNotNull(refresh.getActionView());
        StartScreen.Worker.run();
        assertNull(refresh.getActionView());
        // The refresh replaces the one saved track with the four built-in tracks.
        assertEquals(4, titles(screen).size());
        assertEquals("Evening live", titles(screen).get(3));

        option(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchTrackPlaysOnceAndARotationNeitherReplaysItNorLosesTheTrackInfoInProgress() throws Exception {
        saved("asset:intro", "remote:a");
        // AutoPlayTrack 1 makes the screen play the track at index 1 as it opens, here base + "a".
        launch.putExtra("AutoPlayTrack", 1);
        Audio625813 screen = open();
        assertEquals(base + "a", player().getCurrentItem().url);
        click(screen, R.id.stop);
        // recreate() acts like a rotation; the player staying stopped shows that the launch track
        // is not played a second time.
        ActivityController<Audio625813> controller = screens.get(0).recreate();
        StartScreen.Worker.run();
        assertTrue(player().isStopped());

        // The asset's info is still being read when the screen turns. Android prepares the
        // restored progress dialog before the new screen's playlist is back; Robolectric restores
        // no managed dialog, so the test does that part.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(controller.get(), 0, "Track info");
        screen = controller.recreate().get();
        screen.onPrepareDialog(3, new ProgressDialog(screen));
        // The recreated screen holds an AssetMetadataTask again, so the track info being read was
        // not lost.
        assertTrue(screen.metadataTask instanceof AssetMetadataTask);
    }

    @Test
    public void stopBeforeTheServicesConnectUnbindsBoth() {
        // Left while the manager saves, before the connections come.
        app.getSharedPreferences("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager", 0).edit()
                .putString("STATUS", "SAVING").commit();
        // Only create() runs, and onStart and onStop are then called directly, so no service
        // connection ever gets its connected callback.
        ActivityController<Audio625813> screen = Robolectric.buildActivity(Audio625813.class, launch).create();
        screens.add(screen);
        screen.get().onStart();
        screen.get().onStop();
        // Both connections are unbound even though neither service had connected.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
