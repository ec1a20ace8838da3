/*
 * Failure counterpart of the track info runnables of an Audio625812: it closes the same dialog 3
 * but shows a toast in place of dialog 2.
 */
package com.mivorio.dev842139.app1073262;

import android.widget.Toast;

final class Audio625812UnableToGetTrackInfoRunnable
  implements Runnable {

  final Audio625812 outer;

  Audio625812UnableToGetTrackInfoRunnable(Audio625812 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and reports the failure with a toast instead of showing track info.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
