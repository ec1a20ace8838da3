/*
 * Runs MediaMetadataRetriever against the first URL passed to the task, with an empty header map,
 * and hands the resulting TrackDetails to the listener in onPostExecute. If the data source fails
 * to open, the exception goes to unreadable; otherwise readTags reads the tags from the opened
 * retriever.
 */
package com.mivorio.dev842139.app1073262;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at an http(s) URL.
 */
public class NetworkMetadataTask extends MetadataLoadTask<String, TrackDetails> {
    private final TrackDetailsListener listener;

    public NetworkMetadataTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Only urls[0] is read. A RuntimeException here means the source could not be opened,
            // so no tags are read from this retriever.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            return unreadable(retriever, e);
        }

        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }
}
