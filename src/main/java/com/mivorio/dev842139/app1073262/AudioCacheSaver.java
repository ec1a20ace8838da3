/*
 * Runs as an IntentService, one request at a time on its worker thread. Each start first puts the
 * service in the foreground, then queues the intent. The map is found by name in
 * AudioCacheService's registry rather than sent in the intent, so it must be registered before the
 * save is asked for.
 */
package com.mivorio.dev842139.app1073262;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.registerCache) to the file
 * of that name in the app's files folder, and answers with SAVED or ERROR, carrying FILENAME.
 * @noinspection deprecation
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The saver and the updater are started as foreground services: each start shows this. */
    static void showForeground(Service service) {
        // The saver and the updater share one notification id, so a start of either replaces the
        // notification rather than adding one.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // With no map registered under the name, nothing is written and ERROR is answered.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // answered with ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(
                "com.mivorio.dev842139.app1073262.AudioCacheSaver.broadcast." + result, intent));
    }
}
