/*
 * Closes dialog 3 on the Audio625812, used here as the Toast context, and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev842139.app1073262;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio625812 audio;

    TrackInfoErrorRunnable(Audio625812 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
