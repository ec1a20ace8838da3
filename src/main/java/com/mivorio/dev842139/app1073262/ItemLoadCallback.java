/*
 * Implements RemoteMetadataTask.TrackCallback for one AudioItem: resolved info goes to
 * audio.showTrackInfo, failures with code -3 or -1 record the URL in audio.lastBadHtml, and other
 * failure codes are ignored.
 */
package com.mivorio.dev842139.app1073262;

final class ItemLoadCallback implements RemoteMetadataTask.TrackCallback  {
    final Audio625812 audio;
    final AudioItem item;
    
    ItemLoadCallback(Audio625812 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(final ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onFailure(final String url, final int code) {
        if(code == -3 || code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
