/*
 * Shows the tags read for one AudioItem in the track info dialog of an Audio625828. Title and
 * description come from the item; artist, album and year come from the result when there is one.
 */
package com.mivorio.dev842139.app1073262;

final class Audio625828TrackDetailsListener implements TrackDetailsListener {
	final Audio625828 audio;
	final AudioItem item;

	Audio625828TrackDetailsListener(Audio625828 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackDetails trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. Reset comes first so fields from an
		// earlier track don't linger.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo gives blank artist, album and year; the Shoutcast field is always
			// cleared.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.applyTrackInfoViews();
		// Set before updateTrackInfoDisplay, so the display is refreshed for the shown state.
		this.audio.showingTrackInfo = true;
		this.audio.updateTrackInfoDisplay();
		this.audio.showDialog(2);
	}
}
