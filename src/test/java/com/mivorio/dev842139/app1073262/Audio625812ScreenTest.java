/*
 * Drives the Audio625812 screen end to end. Each test seeds a playlist file, builds the activity
 * with open(), and advances the shadowed services with StartScreen.Worker.run() or await. It then
 * checks what the user would see (row texts, control visibility, toasts, dialogs, started intents)
 * together with the AudioService and cache state behind it. Web tracks come from a JDK HttpServer
 * on a free loopback port, and the playlist's example URLs are rewritten to point at it before
 * saving. The shadow hosts keep static state, so setUp clears it and tearDown destroys the screen
 * and its services.
 */
package com.mivorio.dev842139.app1073262;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The jobs of screen Audio625812, each from the start: the screen as Robolectric starts it, the
 * services it starts and binds run by StartScreen's host, its web tracks on a local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.Host.class, StartScreen.Worker.class})
public class Audio625812ScreenTest {
    // The file the screen loads its playlist from and saves it to. seed writes it, and the first
    // test waits for the screen itself to write it.
    private static final String FILE = "Audio625812_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    // tearDown releases it, and the download test releases it early, so episode 1's response can
    // finish. Until then the server thread waits for up to 10 seconds.
    private final CountDownLatch hold = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<Audio625812> controller;
    private Audio625812 screen;
    // Built before open(), so a test can add extras such as AutoPlayTrack that the activity sees
    // when it is created.
    private final Intent launch = new Intent();

    @Before
    public void setUp() throws Exception {
        // The host's services and the worker's queue are static, and without these clears they
        // would carry over from the previous test.
        StartScreen.Host.services.clear();
        StartScreen.Worker.queued.clear();
        // Sets the adapter's cache file entry back to null before each test.
        AudioCacheService.registerCache(TrackListAdapter.CACHE_FILE, null);
        // Every media source reports a 10000 ms duration with no preparation delay, which is why
        // the player shows 0:10 as the total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Each opening of the asset gets a new descriptor; the retriever knows it by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Port 0 picks a free port, which is read back through server.getAddress() wherever a URL
        // is built. A backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each web track is 32 bytes; episode 1 holds its second half until released.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 means a chunked response of unknown length, so the first 16 bytes can
            // reach the client before the rest is written.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[16]);
                // The flush sends the first half right away, so a download of episode 1 is under
                // way while the handler waits.
                out.flush();
                if (exchange.getRequestURI().getPath().contains("episode_1")) {
                    // If hold is never released, the wait times out after 10 seconds and the
                    // response is still completed.
                    hold.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[16]);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
    }

    /** Stops the screen and services, whose receivers LocalBroadcastManager would keep for later tests. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // A copy is iterated, so destroy() may change the host's map while the loop runs.
        new ArrayList<>(StartScreen.Host.services.values()).forEach(service -> service.destroy());
        // Releases a handler that is still waiting on episode 1, so its thread can finish.
        hold.countDown();
        server.stop(0);
        // Undoes the file descriptor transform that setUp installed.
        DataSource.reset();
    }

    /** The playlist file the screen's manager loads: its tracks, the web ones on the local server. */
    private void seed(String asset) throws Exception {
        // The resource URLs use the example.com host, and each one is pointed at this test's
        // server port.
        String[] files = app.getResources().getStringArray(R.array.Audio625812_track_files);
        for (int i = 0; i < files.length; i++) {
            files[i] = files[i].replace("https://example.com", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        // The first track is replaced by the asset under test, for example one that does not
        // exist, to reach the fallback path.
        files[0] = asset;
        // Expands the resource arrays into a playlist and saves it under FILE, so the screen finds
        // this list when it opens.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio625812/playlist_1", null);
        expander.ownerClassName = Audio625812.class.getName();
        expander.expand(files, app.getResources().getStringArray(R.array.Audio625812_track_titles),
                app.getResources().getStringArray(R.array.Audio625812_track_descriptions),
                app.getResources().getStringArray(R.array.Audio625812_track_types));
        new Playlist.PlaylistLoader(expander.build()).save(app, FILE);
    }

    private void retitleSavedEpisode() throws Exception {
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, FILE);
        // Only item 1 is retitled, so a row reading "Saved episode" shows that the list came from
        // the file rather than from the resources.
        saved.getPlaylist(app).getItem(1).title = "Saved episode";
        new Playlist.PlaylistLoader(saved.getPlaylist(app)).save(app, FILE);
    }

    private void open() throws Exception {
        // setup() runs create, start, postCreate, resume and visible. Worker.run() then runs the
        // work that was queued meanwhile, such as the service connections.
        controller = Robolectric.buildActivity(Audio625812.class, launch).setup();
        screen = controller.get();
        StartScreen.Worker.run();
    }

    /** Runs the main looper while the services' threads and the local server work, until done holds. */
    private static void await(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for at most 500 rounds, about 5 seconds, running the queued work each
        // round. The final assertTrue fails the test if done never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            StartScreen.Worker.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A fixed 480 by 1600 layout pass attaches the rows as children; before layout, the
        // RecyclerView has no child views to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String state = text(list.getChildAt(i), R.id.row_cache_state);
            // The title and the state label are joined with one space. A row with an empty label
            // shows its title alone, for example "Morning intro".
            rows.add(text(list.getChildAt(i), R.id.row_title) + (state.isEmpty() ? "" : " " + state));
        }
        return rows.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The track menu a long press on the row opens. */
    private ContextMenu trackMenu(int position) {
        try {
            // ContextMenuBuilder is a hidden framework class, so it is built by reflection, and
            // any failure becomes an AssertionError.
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(android.content.Context.class).newInstance(screen);
            // createContextMenu calls the row's context menu listener, the adapter's holder, so
            // the menu gets the screen's items and the adapter's items just as a long press would.
            list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private MenuItem item(int position, int group) {
        ContextMenu menu = trackMenu(position);
        // Returns the first item of that group, or null when the row's state offers no such
        // action. await uses this null to wait for a state change.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the track menu's item of that group, as Android does. */
    private void pick(int position, int group) {
        MenuItem item = item(position, group);
        assertNotNull("no item of group " + group + " for row " + position, item);
        // Android delivers a picked context item to the activity through onContextItemSelected.
        screen.onContextItemSelected(item);
    }

    /** Opens the screen with this asset as its first track, and that track's info (dialog 2). */
    private View trackInfoOfFirst(String asset) throws Exception {
        seed(asset);
        open();
        // Group 6 on row 0 asks for track info. The info is read in the background, so the test
        // waits for showingTrackInfo.
        pick(0, 6);
        await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private AudioService player() {
        // The host's entry for AudioService yields the running service instance through get().
        return (AudioService) StartScreen.Host.services.get(new ComponentName(app, AudioService.class)).get();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Worker.run() after each action lets the service's reaction reach the screen before the
        // test checks it.
        StartScreen.Worker.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        StartScreen.Worker.run();
    }

    private String shown(int id) {
        View view = screen.findViewById(id);
        // An invisible view reads as "(hidden)", which is how the blinking time of a paused track
        // is checked.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    /** What the user chose for the app on the system's write-settings screen. */
    private void writeSettings(int mode) {
        // Sets the app-op the system consults for writing settings: MODE_ERRORED acts as refused
        // and MODE_ALLOWED as granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private String shared() {
        // Each call takes the next started activity off the shadow's queue, so calls must match
        // shares one to one.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private CacheItem.CacheState cached(int position) {
        // The row's URL comes from the adapter, and its state from the shared cache under that
        // URL.
        String url = ((TrackListAdapter) screen.recyclerView.getAdapter()).getItem(position).url;
        return AudioCacheService.getCache(TrackListAdapter.CACHE_FILE).get(url).state;
    }

    private MenuItem refreshItem() {
        // The refresh item lives in the options menu on the decor view and is found through
        // StartScreen's helper.
        return StartScreen.optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.refresh);
    }

    @Test
    public void opensWithOneRowPerTrackExpandedFirstThenLoadedFromTheSavedFile() throws Exception {
        open();
        assertEquals("Audio 625812", screen.getTitle().toString());
        // Waiting for the file shows that the first start expanded the resources and then saved
        // them.
        await(() -> app.getFileStreamPath(FILE).exists());
        assertEquals("[Morning intro, Morning episode 1, Morning episode 2, Morning live]", rows());
        controller.pause().stop().destroy();
        StartScreen.Worker.run();

        // With the first screen destroyed and the shadow state cleared, the second open() starts
        // fresh and can get the retitled item only from the saved file.
        retitleSavedEpisode();
        StartScreen.Host.services.clear();
        StartScreen.Worker.queued.clear();
        open();
        assertEquals("[Morning intro, Saved episode, Morning episode 2, Morning live]", rows());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsWithTheItemsTitle() throws Exception {
        DataSource asset;
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/silence.wav")) {
            // The start offset is the key that setUp's transform gives this descriptor, so the
            // metadata below attaches to the asset the screen opens.
            asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        View info = trackInfoOfFirst("audio/silence.wav");
        assertEquals("Morning intro", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // The item is no stream, so the Shoutcast line stays empty and the dialog hides it.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedFallsBackToTheItem() throws Exception {
        // missing.wav cannot be opened, so the dialog shows the item's own title and description
        // and hides the empty artist line.
        View info = trackInfoOfFirst("audio/missing.wav");
        assertEquals("Morning intro", text(info, R.id.title_text));
        assertEquals("A short silent track from the app's assets.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void tapPlaysAndControlsSeekBarTimesAndTitleFollowTheService() throws Exception {
        seed("audio/silence.wav");
        open();
        // Tapping row 1 plays the first web episode from the local server.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        StartScreen.Worker.run();
        assertTrue(player().isPlaying());
        assertEquals("Morning episode 1", shown(R.id.track_title));
        assertEquals("0:10", shown(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, moving to 4000 ms,
        // which shows as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        StartScreen.Worker.run();
        assertEquals(4, player().getPosition() / 1000);
        assertEquals("0:04", shown(R.id.time_current));

        // Paused, the time blinks every half second.
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("(hidden)", shown(R.id.time_current));
        // idleFor moves the main looper's clock forward 500 ms, so the blink turns the time back
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("0:04", shown(R.id.time_current));
        click(R.id.play);
        assertTrue(player().isPlaying());
        // The playing row's menu takes the track back to the start.
        pick(1, 18);
        StartScreen.Worker.run();
        assertEquals(0, player().getPosition() / 1000);
        assertEquals("0:00", shown(R.id.time_current));

        click(R.id.next);
        assertEquals("Morning episode 2", shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning episode 1", shown(R.id.track_title));
        click(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", shown(R.id.track_title));
        assertEquals("0:00", shown(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleCycleWithToastsAndTheServiceFollows() throws Exception {
        seed("audio/silence.wav");
        open();
        // Each click advances the repeat mode one step in the cycle off, one track, all tracks,
        // off, with a toast each time; the options menu can also set a mode directly.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        seed("audio/silence.wav");
        String web = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/Audio625812_episode_";
        open();
        // The asset track is shared by its title alone, while web tracks, whether picked through
        // the row menu's group 4 or playing, add their URL.
        menu(R.id.share);
        assertEquals("Listening to Morning intro", shared());
        pick(2, 4);
        assertEquals("Listening to Morning episode 2 " + web + "2.mp3", shared());

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        StartScreen.Worker.run();
        menu(R.id.share);
        assertEquals("Listening to Morning episode 1 " + web + "1.mp3", shared());
    }

    @Test
    public void setAsSoundAsksForWriteSettingsThenSetsItButNotALiveStream() throws Exception {
        // A fake media store receives the sound. Storage is mounted and the storage permission
        // granted, but the write-settings op starts refused, so the screen has to ask for it.
        SetRingtoneServiceTest.FakeMediaStore media = Robolectric.setupContentProvider(
                SetRingtoneServiceTest.FakeMediaStore.class, "media");
        ShadowContentResolver.registerProviderInternal("0@media", media);
        shadowOf(app.getContentResolver()).registerOutputStream(SetRingtoneServiceTest.FakeMediaStore.SOUND,
                new ByteArrayOutputStream());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        seed("audio/silence.wav");
        open();

        // Group 2 on the asset row asks to set it as a sound; confirming the dialog sends the user
        // to the write-settings screen.
        pick(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is granted before the result arrives, as if the user had allowed it there, so the
        // screen can now set the sound.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The sound is set in the background, so the test waits until the notification sound
        // points at the fake store's entry.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertEquals(SetRingtoneServiceTest.FakeMediaStore.SOUND,
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Group 3 on the live row is refused with a toast.
        pick(3, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadCancelDeleteAndPlayAfterDownloadWithRowsShowingTheCacheState() throws Exception {
        seed("audio/silence.wav");
        open();
        // Group 12 starts downloading episode 1. The server holds back its second half, so the
        // cancel item, group 13, shows up while the download still runs.
        pick(1, 12);
        await(() -> item(1, 13) != null);
        pick(1, 13);
        shadowOf(Looper.getMainLooper()).idle();
        // After the cancel, releasing the hold lets the connection end, and the cache has to
        // settle on CANCELLED.
        hold.countDown();
        await(() -> cached(1) == CacheItem.CacheState.CANCELLED);

        // Group 11 downloads and then plays the track, so it plays from the file rather than as a
        // stream.
        pick(2, 11);
        await(() -> player().isPlaying());
        assertEquals("Morning episode 2", shown(R.id.track_title));
        assertFalse(player().isStreaming());
        // Android 12+ takes the intent that plays the track after its download only immutable.
        Intent download = StartScreen.Host.services.get(new ComponentName(app, FileDownloader.class)).getIntent();
        assertTrue(download.<PendingIntent>getParcelableExtra(
                "com.mivorio.dev842139.app1073262.extra.AUTOPLAY_INTENT").isImmutable());
        // The row passes through other states while the download runs, so the test waits for the
        // final label.
        await(() -> rows().contains("Morning episode 2 Playing (downloaded)"));
        assertEquals("[Morning intro, Morning episode 1 Download cancelled, Morning episode 2 Playing (downloaded), Morning live]",
                rows());

        String file = AudioCacheService.getCache(TrackListAdapter.CACHE_FILE).getCachedFilePath(
                ((TrackListAdapter) screen.recyclerView.getAdapter()).getItem(2).url);
        assertTrue(new File(file).exists());
        // Deleting, group 19, removes the cached file, and the row offers plain download, group
        // 12, once more.
        pick(2, 19);
        await(() -> item(2, 12) != null);
        assertFalse(new File(file).exists());
    }

    @Test
    public void refreshExpandsAgainWithProgressOnItsItemAndGoToCurrentTrackToasts() throws Exception {
        seed("audio/silence.wav");
        retitleSavedEpisode();
        open();
        assertEquals("[Morning intro, Saved episode, Morning episode 2, Morning live]", rows());

        // The progress bar replaces the refresh icon until the worker runs the new expansion,
        // which brings back the resource title in place of the saved one.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().getActionView() instanceof ProgressBar);
        StartScreen.Worker.run();
        assertNull(refreshItem().getActionView());
        assertEquals("[Morning intro, Morning episode 1, Morning episode 2, Morning live]", rows());

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchTrackPlaysOnceAndARotationNeitherReplaysItNorLosesTheTrackInfoInProgress() throws Exception {
        seed("audio/silence.wav");
        // Track 0 plays once on open. After a stop and a recreate, the player must stay stopped,
        // showing the launch extra is not acted on again.
        launch.putExtra("AutoPlayTrack", 0);
        open();
        assertEquals("Morning intro", player().getCurrentItem().title);
        click(R.id.stop);
        controller.recreate();
        screen = controller.get();
        StartScreen.Worker.run();
        assertTrue(player().isStopped());

        // The asset's info is still being read when the screen turns. Android prepares the
        // restored progress dialog before the new screen's playlist is back; Robolectric restores
        // no managed dialog, so the test does that part.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor above drops every task, so the metadata task picked here never runs and is
        // still pending when the screen turns.
        pick(0, 6);
        controller.recreate();
        screen = controller.get();
        screen.onPrepareDialog(3, new ProgressDialog(screen));
        // The recreated screen still holds an AssetMetadataTask as its info task.
        assertTrue(screen.infoTask instanceof AssetMetadataTask);
    }

    @Test
    public void stopBeforeTheServicesConnectUnbindsBoth() {
        // Left while the manager expands (so it saves nothing), before the connections come.
        app.getSharedPreferences("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        // Only create and onStart run here, so both bindings exist but never connect; onStop must
        // still unbind both.
        controller = Robolectric.buildActivity(Audio625812.class, launch).create();
        controller.get().onStart();
        controller.get().onStop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
