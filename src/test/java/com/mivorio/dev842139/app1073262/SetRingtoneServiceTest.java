/*
 * Checks SetRingtoneService end to end on Robolectric. FakeMediaStore stands in for MediaStore:
 * every insert returns the same sound URI, and any bytes the service writes to that URI land in
 * written. Remote tracks are served by a JDK HttpServer on a free loopback port. run builds the
 * screens' intent, handles it on the test thread, idles the main looper and expects exactly one
 * local broadcast. Tests then compare the bytes written, the values inserted and the default sound
 * that RingtoneManager reports for each type.
 */
package com.mivorio.dev842139.app1073262;

import static com.mivorio.dev842139.app1073262.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A track set as a sound with the Intent the screens send: its bytes reach MediaStore as a sound
 * of that type, which becomes the default, and the answer is RINGTONE_SET, or ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** MediaStore as the device plays it: it takes one sound and tells its type. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Every insert returns this URI; setUp routes writes to it into written.
         */
        static final Uri SOUND = Uri.parse("content://media/external/audio/media/7");
        /**
         * Values from the latest insert; null means the service never inserted anything.
         */
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return SOUND;
        }

        @Override
        public String getType(Uri uri) {
            // Reports the MIME type of the latest insert, and null before any insert.
            return inserted != null ? inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries, updates and deletes find nothing and change nothing.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private FakeMediaStore media;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Registers the fake under the media authority, so MediaStore inserts reach it.
        media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // RingtoneManager asks for the sound's type with the user's id in the authority.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // Makes openOutputStream on SOUND return written, which captures the exact bytes the
        // service stores.
        shadowOf(app.getContentResolver()).registerOutputStream(FakeMediaStore.SOUND, written);

        // Only the service's two answers are collected; their default category must be listed for
        // them to match.
        IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);

        // Port 0 picks any free port on the loopback address, and a backlog of 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        // Stops without waiting for open exchanges, so no test is held up.
        server.stop(0);
    }

    @Test
    public void setsAssetTrackInPlaylistFolderAsNotificationSound() throws Exception {
        // With folder "audio", the asset is read from the audio folder, as the byte comparison
        // with src/main/assets/audio/silence.wav shows.
        Intent answer = run(new AudioItem("silence.wav", AudioItem.Source.ASSET, "Morning intro", ""), "audio",
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(BROADCAST_RINGTONE_SET, answer.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, answer.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/audio/silence.wav")), written.toByteArray());
        assertTrue(media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // RELATIVE_PATH follows the type: Notifications here, Ringtones for a ringtone.
        assertEquals("Notifications", media.inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(FakeMediaStore.SOUND, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Only the requested type's default changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setsRemoteTrackAsRingtoneFromItsAddress() throws Exception {
        final byte[] track = "ID3 remote episode".getBytes("UTF-8");
        server.createContext("/episode_1.mp3", exchange -> {
            // Sends the exact body length, so the client reads the whole track and then sees the
            // end of the stream.
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(track);
            }
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode_1.mp3";

        Intent answer = run(new AudioItem(url, AudioItem.Source.REMOTE, "Episode 1", ""), "audio",
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(BROADCAST_RINGTONE_SET, answer.getAction());
        assertArrayEquals(track, written.toByteArray());
        // The display name is the last segment of the track's address.
        assertEquals("episode_1.mp3", media.inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Ringtones", media.inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(FakeMediaStore.SOUND, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void answersErrorAndSetsNothingWhenTrackCannotBeRead() {
        // No folder and an asset that does not exist make the read fail before any insert.
        Intent answer = run(new AudioItem("missing.wav", AudioItem.Source.ASSET, "Gone", ""), null,
                RingtoneManager.TYPE_ALARM);

        assertEquals(BROADCAST_ERROR, answer.getAction());
        assertNull(media.inserted);
        // A failed read leaves the alarm default unset as well.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Starts the service with the Intent the screens build and returns its one answer. */
    private Intent run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(EXTRA_AUDIO_ITEM, item);
        intent.putExtra(EXTRA_AUDIO_FOLDER, folder);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // Handles the intent on the test thread, then idles the main looper so the local broadcast
        // is delivered before answers is checked.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        return answers.get(0);
    }
}
