package com.mivorio.dev842139.app1073262;

final class TrackMetadataListener implements TrackDetailsListener {
    final Audio625813 owner;
    final AudioItem item;

    TrackMetadataListener(final Audio625813 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails result) {
        TrackDetails details;

        owner.removeDialog(3);

        Audio625813.access$5300(owner);

        owner.trackInfoTitle = item.title;
        if (result != null) {
            details = result;
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio625813.access$5100(owner);
        // showingTrackInfo is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        Audio625813.access$5500(owner);
        owner.showDialog(2);
    }
}
