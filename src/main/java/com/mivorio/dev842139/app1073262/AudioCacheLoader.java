/*
 * An IntentService that handles each request on its worker thread, one at a time. The map is
 * parsed from the file, registered so other components find it by name, and the outcome is
 * broadcast locally for the requester.
 */
package com.mivorio.dev842139.app1073262;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the file FILENAME of the app's files folder, registers it under
 * that name (AudioCacheService.registerCache) and answers with LOADED, FILE_NOT_FOUND or ERROR.
 * The answer carries the request's extras back, FILENAME and MERGE_AND_DELETE among them.
 * @noinspection deprecation
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder.
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(
                "com.mivorio.dev842139.app1073262.AudioCacheLoader.broadcast." + result, intent));
    }
}
