/*
 * Failure runnable for an Audio625828; it uses the screen itself as the toast's Context.
 */
package com.mivorio.dev842139.app1073262;

import android.widget.Toast;

final class Audio625828UnableToGetTrackInfoRunnable implements Runnable {
	final Audio625828 audio;

	Audio625828UnableToGetTrackInfoRunnable(Audio625828 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
