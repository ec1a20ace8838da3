/*
 * Drives the audio cache end to end under Robolectric. Each test binds AudioCacheService, asks it
 * to download, cancel, delete, save or load, and then checks three things: the broadcasts it sent,
 * the files it left in the cache folder and its in-memory items. A local HTTP server on a free
 * port serves the tracks and logs every path it is asked for. host() plays the system's part by
 * delivering posted broadcasts and running each started service on the test thread. setUp empties
 * the cache registry so that no cache carries over from one test to the next.
 */
package com.mivorio.dev842139.app1073262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache's jobs, through AudioCacheService as a screen binds it; the test is the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name the tests build, e.g. X +
     * "extra.FILE".
     */
    private static final String X = "com.mivorio.dev842139.app1073262.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every path the server was asked for, in arrival order; synchronized because the server's
     * thread adds to it while the test thread reads it.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Broadcasts in delivery order; it fills only when the main looper is idled, so read it after
     * host() or waitFor.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    /**
     * Stays shut until tearDown or a test counts it down, so a request for a /slow path blocks in
     * the server for up to five seconds.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // registerCache with null unregisters both cache file names, so a cache loaded by an
        // earlier test is never reused.
        for (String name : new String[] {"audio_cache.dat", "other.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            try {
                // A zero timeout returns at once, so only /slow paths wait on the latch.
                slow.await(path.startsWith("/slow") ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = ("track " + path).getBytes("UTF-8");
            // The content type is what the cache judges: an .html path gets text/html, which the
            // service refuses, and every other path gets audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + event);
        }
        // The default category is added so that intents carrying it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases any /slow request still waiting before the server is stopped.
        slow.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Binds a new AudioCacheService as a screen does, which then picks its cache file. */
    private AudioCacheService bind(String cacheFile) throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // onBind returns a ServiceBinder whose serviceRef holds the service itself, which is how a
        // screen reaches the cache methods.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService cache = (AudioCacheService) binder.serviceRef.get();
        if (cacheFile != null) {
            cache.setCurrentFile(cacheFile);
        }
        // Lets everything setCurrentFile posted or started finish before the test uses the cache.
        host();
        return cache;
    }

    /** The system's part: delivers the broadcasts and runs each service started, until all is done. */
    @SuppressWarnings("unchecked")
    private void host() throws Exception {
        // Loops until nothing is left to start, because running one service may start another or
        // post more broadcasts, so the looper is idled again each round.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            // Builds the service named in the intent and calls its onHandleIntent directly, so the
            // work is done before host returns; setAccessible allows a non-public onHandleIntent
            // to be called.
            Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<Service> service = Robolectric.buildService(type, intent).create();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service.get(), intent);
            // Each started intent gets its own fresh instance, destroyed once it has been handled.
            service.destroy();
        }
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 200 times at 25 ms each, about five seconds in all, idling the main looper
        // between polls so broadcasts posted meanwhile arrive; fails if done is still false.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Collects one string extra from each received broadcast of one kind, in order, e.g. the
     * downloaded URIs for ("DOWNLOADED", "FROM_URI"); a broadcast without that extra adds null.
     */
    private List<String> received(String event, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + event)) {
                values.add(intent.getStringExtra(X + "extra." + extra));
            }
        }
        return values;
    }

    /**
     * The STATUS values broadcast for one URI, in order, e.g. QUEUED, DOWNLOADING, DOWNLOADED for
     * a successful fetch.
     */
    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (uri.equals(intent.getStringExtra(X + "extra.FILE")) && intent.getAction().endsWith("STATUS_CHANGE")) {
                states.add(intent.getStringExtra(X + "extra.STATUS"));
            }
        }
        return states;
    }

    /**
     * An explicit intent like the ones a screen sends through onStartCommand, carrying one string
     * extra.
     */
    private Intent action(String action, String extra, String value) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra." + extra, value);
    }

    @Test
    public void downloadsTracksIntoTheCacheFolderAndAutoPlays() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        String one = url("/one.mp3");
        String two = url("/two.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Only the first track carries the play PendingIntent, so two downloads must send exactly
        // one "play" broadcast.
        cache.enqueueDownload(one, false, true, play);
        cache.download(two);
        host();

        for (String uri : Arrays.asList(one, two)) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
            File file = new File(cache.getCachedFilePath(uri));
            assertEquals(cache.getCacheDirectory(), file.getParent());
            // The server's body is "track " plus the path, so the file must read e.g. "track
            // /one.mp3".
            assertEquals("track " + uri.substring(uri.lastIndexOf('/')), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            assertTrue(cache.isCached(uri));
        }
        // DOWNLOADED broadcasts arrive in queue order: one, then two.
        assertEquals(Arrays.asList(one, two), received("DOWNLOADED", "FROM_URI"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "play".equals(intent.getAction())).count());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        String one = url("/one.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        cache.enqueueDownload(one, false, true, play);
        // The switch comes before host(), so the download runs after the service has left
        // audio_cache.dat, and its result must still land in that file, not in other.dat.
        cache.setCurrentFile("other.dat");
        host();

        assertFalse(cache.hasItem(one));
        // Reads the saved file directly, because the service no longer holds this item in memory.
        CacheItem item = AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat")).get(one);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The item is recorded as pinned, and its local file exists in the cache folder.
        assertTrue(item.pinned && new File(cache.getCachedFilePath(item.localPath)).exists());
        assertEquals(Collections.singletonList(one), received("DOWNLOADED", "FROM_URI"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "play".equals(intent.getAction())));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cachedTrackIsNotFetchedAgainAndAnHtmlAnswerIsAnError() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        String one = url("/one.mp3");
        String page = url("/page.html");
        cache.download(one);
        host();
        cache.onStartCommand(action("DOWNLOAD", "FROM_URI", one), 0, 1);
        cache.onStartCommand(action("DOWNLOAD", "FROM_URI", page), 0, 2);
        host();

        assertEquals(Collections.singletonList(cache.getCachedFilePath(one)), received("ALREADY_IN_CACHE", "TO_PATH"));
        // Only the first download and the html page reached the server, so the repeated request
        // for one.mp3 was answered from the cache.
        assertEquals(Arrays.asList("/one.mp3", "/page.html"), requested);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertTrue(received("ERROR", "ERROR_MESSAGE").contains(app.getString(R.string.download_refused_type, "text/html")));
        assertFalse(cache.isCached(page));
        // The refused html body leaves no file behind: the cache folder holds only one.mp3's file.
        assertEquals(Collections.singletonList(new File(cache.getCachedFilePath(one)).getName()),
                Arrays.asList(new File(cache.getCacheDirectory()).list()));
        // No download is left running, so the service is no longer in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsADownloadAndDeletesACachedTrack() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        String one = url("/one.mp3");
        String slowTrack = url("/slow.mp3");
        cache.download(one);
        host();
        String path = cache.getCachedFilePath(one);

        // Both calls are made before anything runs, so the download and the cancel sit queued as
        // two started intents.
        cache.download(slowTrack);
        cache.cancelDownload(slowTrack);
        // The two queued intents, download then cancel, go to the same FileDownloader instance
        // through onStartCommand, so the cancel reaches the instance that was given the slow
        // download.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releases the blocked /slow response; the download must still end as CANCELLED, not
        // DOWNLOADED.
        slow.countDown();
        waitFor(() -> cache.getItem(slowTrack).state == CacheItem.CacheState.CANCELLED);
        downloader.destroy();
        // A cancelled download keeps no file at its cache path.
        assertFalse(new File(cache.getCachedFilePath(slowTrack)).exists());

        // The delete is awaited through its DELETED broadcast, whose TO_PATH names the removed
        // file.
        cache.onStartCommand(action("DELETE", "FROM_URI", one), 0, 3);
        waitFor(() -> received("DELETED", "TO_PATH").contains(path));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(one));
        // With both tracks gone, the cache folder is left empty.
        assertEquals(Collections.emptyList(), Arrays.asList(new File(cache.getCacheDirectory()).list()));
    }

    @Test
    public void savesLoadsSwitchesAndPreloadsCacheFiles() throws Exception {
        AudioCacheService first = bind("audio_cache.dat");
        String one = url("/one.mp3");
        first.download(one);
        host();
        // The end of the last download saved the cache once already.
        File saved = app.getFileStreamPath("audio_cache.dat");
        // The file is deleted first, so its existence afterwards proves SAVE_CACHE wrote it.
        assertTrue(saved.delete());
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
        host();
        assertTrue(saved.exists());
        assertTrue(received("SAVED", "FILENAME").contains("audio_cache.dat"));

        // A new process: the registry is empty and the cache comes from the file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // bind(null) leaves the service with no current file; LOAD_CACHE fills the registry before
        // setCurrentFile picks that file.
        AudioCacheService second = bind(null);
        second.onStartCommand(action("LOAD_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
        host();
        second.setCurrentFile("audio_cache.dat");
        assertTrue(second.isCached(one));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(one).state);

        // Switching away writes the current file out, so the PAUSED state can be read back from
        // disk, and the item leaves the in-memory cache.
        second.setItemStatus(one, CacheItem.CacheState.PAUSED);
        second.setCurrentFile("other.dat");
        host();
        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheMap.readFrom(saved).get(one).state);
        assertFalse(second.hasItem(one));

        // Preloading brings the saved item back with its PAUSED state and sends a LOADED
        // broadcast.
        second.preloadFile("audio_cache.dat");
        host();
        assertEquals(CacheItem.CacheState.PAUSED, second.getItem(one).state);
        assertTrue(received("LOADED", "FILENAME").contains("audio_cache.dat"));
        // After the load the saved file goes away, and the poll waits for that.
        waitFor(() -> !saved.exists());
        // A second preload of a file that is already loaded starts no service.
        second.preloadFile("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
