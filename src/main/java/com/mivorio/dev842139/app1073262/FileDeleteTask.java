/*
 * Deletes the given paths on a worker thread, then hands one combined result to an optional
 * callback on the main thread.
 */
package com.mivorio.dev842139.app1073262;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them were deleted.
 * @noinspection deprecation
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The &= keeps going after a failed delete, so every path is tried; one failure makes
            // the result false, and no paths gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the files are still deleted.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
