package com.mivorio.dev842139.app1073262;

/**
 * Passes the resolved track to audio together with the item it was requested for.
 */
final class ItemLoadCallback implements TrackResolver.TrackCallback  {
    final Audio625822 audio;
    final AudioItem item;
    
    ItemLoadCallback(Audio625822 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final ResolvedTrack rt) {
        audio.handleItemLoaded(item, rt);
    }
        
        @Override
    public final void onLoadError(final String track, final int code) {
        // Only codes -3 and -1 record the failed track. Other codes are ignored.
        if(code == -3 || code == -1) {
            audio.failedTrack = track;
        }
    }
}
