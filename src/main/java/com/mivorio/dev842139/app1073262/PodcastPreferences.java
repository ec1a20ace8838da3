/*
 * Gives the audio screens' playback settings. The player type is fixed and does not depend on the
 * context.
 */
package com.mivorio.dev842139.app1073262;

import android.content.Context;

/**
 * The audio screens' playback settings.
 */
public class PodcastPreferences {
    /**
     * The player the screens start: AudioService, which streams a track or plays it from the
     * assets or the cache.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
