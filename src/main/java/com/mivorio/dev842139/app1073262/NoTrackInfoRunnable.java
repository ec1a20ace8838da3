/*
 * Closes dialog 3 of the owning screen and shows a long toast saying no track info was found. Run
 * it on the main thread, since it touches dialogs and toasts.
 */
package com.mivorio.dev842139.app1073262;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
    final Audio625813 owner;

    NoTrackInfoRunnable(final Audio625813 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
