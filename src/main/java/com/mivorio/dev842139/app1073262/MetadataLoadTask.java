/*
 * Shared helpers for subclasses that read track tags in the background. A subclass points a
 * MediaMetadataRetriever at its source and then calls readTags on success or unreadable when
 * opening failed. Both release the retriever, so a subclass must not use it afterwards.
 */
package com.mivorio.dev842139.app1073262;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Base of the track-info lookups. Each reads one source in the background and hands its result
 * to its listener on the main thread. A screen keeps the running task, so that cancelling the
 * progress dialog or closing the screen cancels it; a cancelled task calls no listener.
 */
public abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    static final String TAG = "MetadataLoadTask";

    /**
     * Reads the tags of the track that the retriever was pointed at, and releases the retriever.
     */
    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        try {
            // extractMetadata gives null for a tag the file lacks, so any of the four values may
            // be null.
            return new TrackDetails(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // The finally releases the retriever even when an extraction throws, and the exception
            // still reaches the caller.
            release(retriever);
        }
    }

    /**
     * For a track the retriever could not open: logs why, releases the retriever and gives the
     * null result that the listeners take for "no track info".
     */
    static TrackDetails unreadable(MediaMetadataRetriever retriever, RuntimeException e) {
        Log.w(TAG, "Unable to read the track's tags", e);
        release(retriever);
        // Null is the only way a failed read reaches the listener.
        return null;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // A failed release is only logged, so it never hides the tags already read or the null
            // result.
            retriever.release();
        } catch (IOException e) {
            Log.w(TAG, "Unable to release the retriever", e);
        }
    }
}
