package com.mivorio.dev842139.app1073262;

/**
 * Hears the result of an AssetMetadataTask or a NetworkMetadataTask, on the main thread.
 */
public interface TrackDetailsListener {
    /**
     * details is null when the track could not be read.
     */
    void onTrackInfo(TrackDetails details);
}
