/*
 * Runnable bound to one AudioItem of an Audio625828 that shows dialog 2 with the item's title and
 * description and empty tag fields, closing dialog 3 first.
 */
package com.mivorio.dev842139.app1073262;

final class Audio625828ShowTrackInfoRunnable implements Runnable {
	final Audio625828 audio;
	final AudioItem item;

	Audio625828ShowTrackInfoRunnable(Audio625828 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as the listener without track info, except the display is refreshed before
		// the fields are filled and before showingTrackInfo is set.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.updateTrackInfoDisplay();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.applyTrackInfoViews();
		this.audio.showingTrackInfo = true;
		// Dialog 2 is shown only after the fields and showingTrackInfo hold the new track.
		this.audio.showDialog(2);
	}
}
