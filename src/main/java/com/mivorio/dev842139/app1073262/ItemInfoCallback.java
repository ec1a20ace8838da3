/*
 * Implements TrackDetailsListener for one AudioItem: it fills the Audio625812 track-info fields
 * from the item's title and description and from the returned details, then refreshes the view and
 * buttons and switches from dialog 3 to dialog 2.
 */
package com.mivorio.dev842139.app1073262;

final class ItemInfoCallback implements TrackDetailsListener  {
    final Audio625812 audio;
    final AudioItem item;
    
    ItemInfoCallback(Audio625812 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackDetails details) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null details clear artist, album and year, so values from an earlier track are not
        // shown.
        if(details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on every call, whatever the details hold.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoView();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoButtons();
        audio.showDialog(2);
    }
}
