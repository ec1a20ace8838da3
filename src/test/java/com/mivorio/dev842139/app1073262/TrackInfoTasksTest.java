/*
 * Checks three MetadataLoadTask subclasses against a local HttpServer and Robolectric's metadata
 * retriever shadow. serve adds a handler to the server and returns its base URL. finish runs a
 * task, waits for its background work, then idles the main looper so the result callback runs on
 * the test thread before the asserts. Every callback appends to heard in order, so each test
 * checks both which callbacks ran and what they received.
 */
package com.mivorio.dev842139.app1073262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info lookups on their own: a Shoutcast status page from a local server, and the tags
 * of a remote track and of an asset (the retriever is Robolectric's shadow).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final List<String> heard = new ArrayList<>();
    private TrackDetails details;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so serve reads the real one back; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Serves body at path, as a Shoutcast server does only for a browser. */
    private String serve(String path, final String body) {
        server.createContext(path, exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // A client that sends no Mozilla-like User-Agent reads only the ICY line, which the
            // status tests expect to fail parsing.
            byte[] page = (agent != null && agent.startsWith("Mozilla") ? body : "ICY 200 OK")
                    .getBytes("UTF-8");
            // The exact length is sent rather than chunked, and the try-with-resources close
            // completes the exchange.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // Only the base address is returned; callers append the stream path, while the handler
        // answers at the given path.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private ShoutcastInfo status(String streamUrl) throws Exception {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; it stays null unless onResolved hands over info.
        final ShoutcastInfo[] result = new ShoutcastInfo[1];
        RemoteMetadataTask task = new RemoteMetadataTask(new RemoteMetadataTask.TrackCallback() {
            @Override
            public void onResolved(ShoutcastInfo info) {
                heard.add("resolved");
                result[0] = info;
            }

            @Override
            public void onFailure(String html, int code) {
                heard.add(code + " " + html);
            }
        });
        finish(task, new String[] {streamUrl});
        return result[0];
    }

    /** Runs the task as the screens do: a typed array through the raw MetadataLoadTask. */
    @SuppressWarnings("unchecked")
    private void finish(MetadataLoadTask task, Object[] sources) throws Exception {
        // The raw type makes the String[] itself the varargs array, so the task receives a
        // String[] at run time.
        task.execute(sources);
        // get() blocks until the background work ends; the idle that follows runs what the task
        // posted to the main thread, which is where the callbacks are expected.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records the last details, which may be null, as the failing asset test shows.
     */
    private final TrackDetailsListener listener = d -> {
        heard.add("details");
        details = d;
    };

    @Test
    public void statusPageGivesListenersBitrateAndStatus() throws Exception {
        // Per the asserts, the six leading numbers fill current listeners, status, peak, max,
        // unique and bitrate in that order. Everything after the sixth comma, commas included,
        // becomes the title, with &amp; decoded to &.
        String base = serve("/7.html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><body>12,1,30,100,9,128,Band &amp; Co - Song, Part 2</body></html>");

        ShoutcastInfo info = status(base + "/;stream.mp3");

        assertEquals("[resolved]", heard.toString());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band & Co - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void unreadableStatusPageGoesToOnFailureWithTheStreamUrl() throws Exception {
        String login = "<html><body>Invalid password</body></html>";
        // The x in the third field makes this page fail with -3 instead of the login page's -1.
        String garbled = "<html><body>12,1,x,100,9,128,Song</body></html>";
        String base = serve("/7.html", login);

        assertNull(status(base + "/stream"));
        // The failure callback gets code -1 and the stream URL in its html argument, and
        // onResolved still follows with null.
        assertEquals("[-1 " + base + "/stream, resolved]", heard.toString());

        // The context is removed and added again to change the body at the same path.
        server.removeContext("/7.html");
        serve("/7.html", garbled);
        heard.clear();
        assertNull(status(base + "/stream"));
        assertEquals("[-3 " + base + "/stream, resolved]", heard.toString());

        // No page at all: code -2, which the screens don't keep.
        server.removeContext("/7.html");
        heard.clear();
        // With no context, the server answers 404.
        assertNull(status(base + "/stream"));
        assertEquals("[-2 " + base + "/stream, resolved]", heard.toString());
    }

    @Test
    public void remoteTrackTags() throws Exception {
        String url = serve("/a.mp3", "") + "/a.mp3";
        // The shadow keys tags by the exact URL string; tags that were never added come back null,
        // hence the null title below.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR,
                "1999");

        finish(new NetworkMetadataTask(listener), new String[] {url});

        assertEquals("[details]", heard.toString());
        assertEquals("Artist", details.artist);
        assertEquals("Album", details.album);
        assertEquals("1999", details.year);
        assertNull(details.title);
    }

    /**
     * 64 zero bytes, described from offset 16 for 32 bytes; the shadow answers by data source, so
     * the content is never read.
     */
    private AssetFileDescriptor asset() throws Exception {
        File file = folder.newFile("a.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
    }

    /**
     * Metadata is found only if the task hands the retriever this same descriptor, with offset 16
     * and length 32.
     */
    private static DataSource source(AssetFileDescriptor fd) {
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Test
    public void assetTrackTags() throws Exception {
        AssetFileDescriptor fd = asset();
        ShadowMediaMetadataRetriever.addMetadata(source(fd),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source(fd),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");

        finish(new AssetMetadataTask(listener), new AssetFileDescriptor[] {fd});

        assertEquals("[details]", heard.toString());
        assertEquals("Song", details.title);
        assertEquals("Artist", details.artist);
        assertNull(details.album);
    }

    @Test
    public void assetTheRetrieverCannotOpenGivesNoDetails() throws Exception {
        AssetFileDescriptor fd = asset();
        // Makes the retriever fail for this source; the listener is still called once, with null.
        ShadowMediaMetadataRetriever.addException(source(fd), new IllegalArgumentException());

        finish(new AssetMetadataTask(listener), new AssetFileDescriptor[] {fd});

        assertEquals("[details]", heard.toString());
        assertNull(details);
    }
}
