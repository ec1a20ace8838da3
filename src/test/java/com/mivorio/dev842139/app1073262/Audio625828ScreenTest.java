/*
 * Drives the Audio625828 screen under Robolectric, checking its playlist, playback controls, track
 * menu, sharing, ringtones, downloads and rotation. A local HTTP server answers every path with a
 * small audio/mpeg body, and openWithLocalTracks saves a playlist whose remote URLs point at it.
 * The track menu is found by group id instead of title; pick selects an item without running the
 * queued work, and choose also runs it through host(). Static service and cache state is reset
 * before each test and after it, so no test sees what another one left.
 */
package com.mivorio.dev842139.app1073262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio625828's jobs, from the screen as Robolectric starts it. The test is StartScreen's host:
 * each service the screen starts or binds runs as one real instance, and the work an
 * IntentService queues runs when host() comes to it. Remote tracks are served by a local server,
 * through the playlist file the playlist manager loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.Host.class, StartScreen.Worker.class})
public class Audio625828ScreenTest {
    // The playlist file name that both the screen's manager and openWithLocalTracks use.
    private static final String FILE = "Audio625828_playlist.json";

    private HttpServer server;
    private ActivityController<Audio625828> controller;
    private Audio625828 screen;
    private final Intent launch = new Intent();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body repeats the requested path, so each URL downloads to different bytes.
            byte[] body = ("track " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every source reports a 10000 ms duration, so "0:10" is the expected total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // AsyncTask work runs on the calling thread as soon as it starts, while its results are
        // still posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The controller is null when a test never opened a screen or failed before open() ran.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        forgetServices();
        server.stop(0);
    }

    /** Ends the services and their work that a screen of this or an earlier test left. */
    @Before
    public void forgetServices() {
        for (ServiceController<? extends Service> service : new ArrayList<>(StartScreen.Host.services.values())) {
            service.destroy();
        }
        StartScreen.Host.services.clear();
        StartScreen.Worker.queued.clear();
        Audio625828_PlaylistManager.setLastPlaylist(null);
        AudioCacheService.registerCache(TrackListAdapter.CACHE_FILE, null);
    }

    private void host() throws Exception {
        StartScreen.Worker.run();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void open() throws Exception {
        // setup() takes the screen through create, start and resume; host() then runs the work it
        // queued, such as loading the playlist.
        controller = Robolectric.buildActivity(Audio625828.class, launch).setup();
        screen = controller.get();
        host();
    }

    /** Opens the screen on its saved playlist file, whose remote tracks this test serves. */
    private void openWithLocalTracks() throws Exception {
        // Four parallel arrays of URLs, titles, descriptions and types; index 1, for example, is
        // url("/one.mp3"), "Night episode 1", "Episode one." and "remote".
        Playlist playlist = new Playlist.PlaylistExpander("Audio625828/playlist_5", "Night").expand(
                new String[] {"audio/silence.wav", url("/one.mp3"), url("/two.mp3"), url("/live")},
                new String[] {"Night intro", "Night episode 1", "Night episode 2", "Night live"},
                new String[] {"Intro.", "Episode one.", "Episode two.", "On air."},
                new String[] {"asset", "remote", "remote", "live_stream"}).build();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), FILE);
        open();
    }

    private RecyclerView recycler() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Robolectric does no layout on its own, so the list is measured and laid out at 480 by
        // 1600; without this it has no child rows and no view holders.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    /** Each row's title, with its cache state when it shows one. */
    private String rows() {
        RecyclerView recycler = recycler();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            String state = text(recycler.getChildAt(i), R.id.row_cache_state);
            // A row with a state becomes, for example, "Night episode 1 Playing (downloaded)", and
            // a row without one is the title alone.
            rows.add(text(recycler.getChildAt(i), R.id.row_title) + (state.isEmpty() ? "" : " " + state));
        }
        return rows.toString();
    }

    private String trackUrl(int position) {
        return ((TrackListAdapter) recycler().getAdapter()).getItem(position).url;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host();
    }

    /** The track menu a long press on the row opens. */
    private ContextMenu menu(int position) throws Exception {
        // ContextMenuBuilder is an internal platform class, so it is built by reflection with the
        // screen as its context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(screen);
        // Lays the list out first, then asks the row to fill the menu just as a long press would.
        recycler().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    // Lists the row's menu as group ids in menu order, which the download test compares to show
    // which actions a track offers.
    private String groups(int position) throws Exception {
        ContextMenu menu = menu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    /** Picks the track menu's item of that group, without running what it starts. */
    private void pick(int position, int group) throws Exception {
        ContextMenu menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // On a miss, the message lists the groups that row does offer.
        fail("No item of group " + group + " for track " + position + ": " + groups(position));
    }

    private void choose(int position, int group) throws Exception {
        pick(position, group);
        host();
    }

    private void option(int id) throws Exception {
        // Taps the item through the activity's menu handling, then lets the queued work run.
        shadowOf(screen).clickMenuItem(id);
        host();
    }

    private AudioService audioService() {
        // Throws if AudioService has not been started through Host, because get() then returns
        // null for this key.
        return (AudioService) StartScreen.Host.services.get(
                new ComponentName(screen, AudioService.class)).get();
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void opensItsPlaylistExpandedFromItsArraysFirstThenFromTheSavedFile() throws Exception {
        // With no saved file, the screen builds its playlist from its own arrays and saves it.
        open();
        assertEquals("Audio 625828", screen.getTitle().toString());
        assertEquals("[Night intro, Night episode 1, Night episode 2, Night live]", rows());
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(screen, FILE);
        // The saved file holds the arrays' example.com URLs, so the later file with local URLs is
        // what the second open reads.
        assertEquals("https://example.com/audio/Audio625828_episode_1.mp3", saved.getPlaylist(screen).urlAt(1));
        controller.pause().stop().destroy();
        // Runs the work queued while the screen was torn down, so none of it carries over into the
        // next open.
        host();

        openWithLocalTracks();
        assertEquals("[Night intro, Night episode 1, Night episode 2, Night live]", rows());
        assertEquals(url("/one.mp3"), trackUrl(1));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        openWithLocalTracks();
        assertEquals("No track", text(R.id.track_title));

        recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        host();
        assertTrue(audioService().isPlaying());
        assertEquals("Night episode 1", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // After about 2.1 seconds of main-looper time, the time label reaches "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the seek bar listener with fromUser true, as a drag to 5000 ms would, so the
        // screen seeks the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host();
        assertEquals(5000, seekBar.getProgress());
        assertEquals("0:05", text(R.id.time_current));

        // Paused: play comes back and the time blinks.
        click(R.id.pause);
        assertTrue(audioService().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The time is hidden right after pausing and shown again after 500 ms, which is one step
        // of the blink.
        assertFalse(shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        assertEquals("Night episode 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Night episode 1", text(R.id.track_title));
        assertTrue(audioService().isPlaying());
        click(R.id.stop);
        assertTrue(audioService().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void repeatAndShuffleCycleFromTheIndicatorsAndTheMenu() throws Exception {
        openWithLocalTracks();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        // The third tap brings repeat back to OFF.
        assertEquals(Playlist.RepeatMode.OFF, audioService().getRepeatMode());
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService().getShuffleMode());
        // The rows show the shuffled order, so a tapped row is the track it names.
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            order.add(((TrackListAdapter) recycler().getAdapter()).getItem(i).title);
        }
        assertEquals(order.toString(), rows());
        recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        host();
        assertEquals(order.get(1), audioService().getCurrentItem().title);
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService().getShuffleMode());
        click(R.id.indicator_shuffle);
        // The options menu had already turned shuffle off, so the first tap turns it on and the
        // second turns it off again.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
    }

    @Test
    public void sharesWhatIsListenedTo() throws Exception {
        openWithLocalTracks();
        // Before anything plays, the shared text is "Listening to" and the first track's title,
        // with no URL.
        option(R.id.share);
        assertEquals("Listening to Night intro", sharedText());

        // Group 4 on row 1 shares that track, and its URL follows the title.
        choose(1, 4);
        assertEquals("Listening to Night episode 1 " + url("/one.mp3"), sharedText());

        recycler().findViewHolderForAdapterPosition(2).itemView.performClick();
        host();
        option(R.id.share);
        assertEquals("Listening to Night episode 2 " + url("/two.mp3"), sharedText());
    }

    @Test
    public void setsATrackAsNotificationSoundAfterThePermissionsButNotALiveStream() throws Exception {
        SetRingtoneServiceTest.FakeMediaStore media = Robolectric.setupContentProvider(SetRingtoneServiceTest.FakeMediaStore.class, "media");
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("0@media", media);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
                SetRingtoneServiceTest.FakeMediaStore.SOUND, new java.io.ByteArrayOutputStream());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openWithLocalTracks();
        // Denying write settings makes the ringtone request start in the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);

        // Group 2 on row 1 asks for confirmation first, and its positive button starts the
        // settings request.
        choose(1, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Once settings are allowed, the screen asks for storage permission next, and the test
        // grants it and sends the result.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host();
        assertEquals(SetRingtoneServiceTest.FakeMediaStore.SOUND,
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        // The fake store received the track's title as the inserted row's TITLE.
        assertEquals("Night episode 1", media.inserted.getAsString(android.provider.MediaStore.MediaColumns.TITLE));

        // Group 3 on the live track is refused with a toast, and the alarm sound stays unset.
        choose(3, 3);
        assertEquals("A live stream can't be set as alarm sound", toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    /** The user's choice in the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void showsTheTagsOfARemoteTrackReadFromItsUrl() throws Exception {
        openWithLocalTracks();
        String url = url("/one.mp3");
        // The shadow retriever gives these tags for this exact URL, which the screen reads for a
        // remote track.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        choose(1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View view = info.getWindow().getDecorView();
        assertEquals("Night episode 1", text(view, R.id.title_text));
        assertEquals("Artist", text(view, R.id.artist_text));
        assertEquals("Album", text(view, R.id.album_text));
        assertEquals("1999", text(view, R.id.year_text));
        assertEquals("Episode one.", text(view, R.id.description_text));
        // A remote track has no Shoutcast text, and the task field is cleared once the info is
        // shown.
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysDownloadedTracks() throws Exception {
        openWithLocalTracks();
        // Row 1's menu is a remote track that has not been downloaded. Picking group 12 on row 2
        // without running host() changes that row's menu to offer 13, and picking 13 then cancels
        // the download.
        assertEquals("[6, 1, 2, 3, 4, 14, 11, 12]", groups(1));
        pick(2, 12);
        assertEquals("[6, 1, 2, 3, 4, 14, 13]", groups(2));
        pick(2, 13);
        host();

        // Download and play: the track plays from its file once it is downloaded.
        choose(1, 11);
        AudioService service = audioService();
        assertTrue(service.isPlaying());
        assertEquals(url("/one.mp3"), service.getCurrentItem().url);
        assertFalse(service.isStreaming());
        // The cancelled download shows on row 2, while row 1 plays from its file instead of
        // streaming.
        assertEquals("[Night intro, Night episode 1 Playing (downloaded), Night episode 2 Download cancelled, Night live]", rows());
        // A downloaded track's menu swaps the download items for groups 16 to 19.
        assertEquals("[6, 1, 2, 3, 4, 16, 17, 18, 19]", groups(1));

        File file = new File(AudioCacheService.getCache(TrackListAdapter.CACHE_FILE).getCachedFilePath(url("/one.mp3")));
        assertTrue(file.exists());
        // Group 19 deletes the file, and the menu goes back to the groups of a track that has not
        // been downloaded.
        choose(1, 19);
        assertFalse(file.exists());
        assertEquals("[6, 1, 2, 3, 4, 14, 11, 12]", groups(1));
    }

    @Test
    public void refreshReExpandsThePlaylistWithProgressAndGoToCurrentTrackTellsNoTrack() throws Exception {
        openWithLocalTracks();
        Menu menu = StartScreen.optionsMenu(screen.getWindow().getDecorView());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh is running, its action view is a ProgressBar, which is removed once
        // host() has run the work.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The refresh expands the playlist again from the screen's arrays, so the local URLs are
        // replaced by example.com ones and the status ends up SAVED.
        assertEquals("https://example.com/audio/Audio625828_episode_1.mp3", trackUrl(1));
        assertEquals(PlaylistStatus.SAVED, Audio625828_PlaylistManager.readStatus(screen));

        option(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
    }

    @Test
    public void launchTrackPlaysOnceAndARotationNeitherReplaysItNorLosesTheTrackInfoInProgress() throws Exception {
        // AutoPlayTrack 1 makes the screen play "Night episode 1" as it opens.
        launch.putExtra("AutoPlayTrack", 1);
        openWithLocalTracks();
        assertEquals("Night episode 1", audioService().getCurrentItem().title);
        click(R.id.stop);
        // After recreate, the service stays stopped, which shows the launch track is not played
        // again.
        controller.recreate();
        screen = controller.get();
        host();
        assertTrue(audioService().isStopped());

        // The asset's info is still being read when the screen turns. Android prepares the
        // restored progress dialog before the new screen's playlist is back; Robolectric restores
        // no managed dialog, so the test does that part.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(0, 6);
        controller.recreate();
        screen = controller.get();
        screen.onPrepareDialog(3, new ProgressDialog(screen));
        // The new screen holds an AssetMetadataTask again, so the track info in progress was kept.
        assertTrue(screen.trackInfoTask instanceof AssetMetadataTask);
    }

    @Test
    public void stopBeforeTheServicesConnectUnbindsBoth() {
        // Left while the manager expands (so it saves nothing), before the connections come.
        RuntimeEnvironment.getApplication().getSharedPreferences(Audio625828_PlaylistManager.PREFERENCES, 0).edit()
                .putString(Audio625828_PlaylistManager.PREFERENCE_STATUS, "EXPANDING").commit();
        controller = Robolectric.buildActivity(Audio625828.class, launch).create();
        controller.get().onStart();
        controller.get().onStop();
        // Both service connections are unbound even though neither one had connected.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
