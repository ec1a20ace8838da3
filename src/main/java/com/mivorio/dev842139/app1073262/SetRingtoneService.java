/*
 * onHandleIntent reads the track, folder and type, copies the sound into shared storage with
 * copyToSounds, sets the copy as the default, and reads it back to confirm. copyToSounds picks the
 * folder and MediaStore flag column from the type. It then writes through a new MediaStore entry
 * on Android 10 and later, or to a public file that is registered afterwards. openTrack chooses
 * assets or the network; copy streams the bytes and closes the output. Any IOException or
 * SecurityException along the way ends in the ERROR broadcast.
 */
package com.mivorio.dev842139.app1073262;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's types). The track, AUDIO_ITEM, is copied from the app's assets (under the
 * playlist's AUDIO_FOLDER when one is set) or from its web address into the device's sounds
 * through MediaStore, and RingtoneManager makes the copy the default. The answer is a local
 * RINGTONE_SET or ERROR broadcast that carries the request's extras.
 * @noinspection deprecation
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.mivorio.dev842139.app1073262.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the read-back matches, so a failure at any step,
        // or a silent refusal, reports ERROR.
        String answer = BROADCAST_ERROR;
        try {
            Uri sound = copyToSounds(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            // RingtoneManager passes over a sound whose type it can't tell is audio.
            if (sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                answer = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            // Answered with ERROR.
        }
        // Sent for every intent except null.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(answer, intent));
    }

    /** Copies the track into the sounds folder of its type and returns its MediaStore entry. */
    private Uri copyToSounds(AudioItem item, String folder, int type) throws IOException {
        // The name is the last segment of the track url, for example "bell.mp3" from
        // "tones/bell.mp3". The same name is used for the file and the entry.
        String name = Uri.parse(item.url).getLastPathSegment();
        // The type is guessed from the file extension. An unknown extension gives null, and
        // "audio/mpeg" is used instead.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        String directory = Environment.DIRECTORY_RINGTONES;
        String typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        // Any type other than notification or alarm uses the ringtones folder and the IS_RINGTONE
        // flag.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(typeColumn, true);

        ContentResolver resolver = getContentResolver();
        Uri sound;
        // The input stream is closed after either branch, even when a step throws.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the sound is written through its MediaStore entry.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                // copy closes the MediaStore output stream when it finishes.
                copy(in, resolver.openOutputStream(sound));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked. If the folder can't be made,
                // FileOutputStream throws FileNotFoundException, an IOException.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // The DATA path ties the entry to the file just written, and getContentUriForPath
                // picks the volume that holds that path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (sound == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
        }
        return sound;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "tones" and url "bell.mp3" open "tones/bell.mp3". A null or empty
            // folder opens the url as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // Any track that isn't an asset is opened as a web address.
        return new URL(item.url).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Takes ownership of out and closes it. The caller still owns and closes in.
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                target.write(buffer, 0, count);
            }
        }
    }
}
