/*
 * Handles one action on the IntentService worker thread, in the foreground like AudioCacheSaver.
 * It prefers the map registered under the file's name, so a map in use is updated in place.
 * Otherwise it loads the file, or starts a fresh map when the file is missing. It then writes the
 * result back to that same file.
 */
package com.mivorio.dev842139.app1073262;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one: the track KEY is marked DOWNLOADED and kept, its file being PATH. The map
 * registered under that name is updated if there is one, else the file's own. The answer, SAVED
 * or ERROR, carries the request's extras back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * @noinspection deprecation
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no answer broadcast.
        if (intent == null
                || !"com.mivorio.dev842139.app1073262.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the file's name is kept, because the map resolves names inside its cache
            // folder: a PATH ending in "/audio/a.mp3" stores "a.mp3".
            cache.setLocalName(key, new File(path).getName());
            cache.setPinned(key, true);
            // The local name and the pin are set before the state, so a status listener of a
            // registered map sees a complete cached item.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.writeTo(file);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // answered with ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(
                "com.mivorio.dev842139.app1073262.AudioCacheUpdater.broadcast." + result, intent));
    }
}
