/*
 * Ties a RemoteMetadataTask lookup to one AudioItem of an Audio625828: a resolved ShoutcastInfo is
 * passed with that item to showTrackInfo, and only some failures are kept.
 */
package com.mivorio.dev842139.app1073262;

final class Audio625828TrackCallback implements RemoteMetadataTask.TrackCallback {
	final Audio625828 audio;
	final AudioItem item;

	Audio625828TrackCallback(Audio625828 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(ShoutcastInfo shoutcastInfo) {
		this.audio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onFailure(String url, int errorCode) {
		// Only codes -3 and -1 keep the URL in lastBadHtml; other failures are dropped.
		if (errorCode == -3 || errorCode == -1) this.audio.lastBadHtml = url;
	}
}
