/*
 * Points a MediaMetadataRetriever at one asset's byte range, then hands the retriever to the base
 * class's readTags. A retriever that cannot take the source goes to unreadable instead. Whichever
 * result comes back is delivered to the TrackDetailsListener in onPostExecute.
 */
package com.mivorio.dev842139.app1073262;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets. The screen opens the asset and hands
 * over its descriptor, which is closed here once read.
 */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsListener listener;

    public AssetMetadataTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Offset and length are needed because an asset's descriptor is one for the whole
            // packaged file; the asset is only the range inside it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
        } catch (RuntimeException e) {
            return unreadable(retriever, e);
        } finally {
            // The finally runs on both paths, after unreadable has been evaluated for a throwing
            // setDataSource, so the descriptor is always closed before any tags are read; a close
            // error does not change the result.
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }

        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }
}
