package com.mivorio.dev842139.app1073262;

final class ItemInfoCallback implements TrackDetailsListener  {
    final Audio625822 audio;
    final AudioItem item;
    
    ItemInfoCallback(Audio625822 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackDetails details) {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        audio.removeDialog(3);
        audio.cleanupTrackImage();
        audio.trackTitle = item.title;
        TrackDetails _details = details;
        // Null details clear artist, album and image, so values from an earlier track are not
        // shown.
        if(_details != null) {
            audio.trackArtist = _details.artist;
            audio.trackAlbum = _details.album;
            audio.trackImageUrl = _details.imageUrl;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackImageUrl = "";
        }
        audio.trackLink = "";
        audio.trackDescription = item.description;
        audio.setTrackImageIntents();
        audio.showTrackInfo = true;
        audio.setTrackInfoUrls();
        audio.showDialog(2);
    }
}
