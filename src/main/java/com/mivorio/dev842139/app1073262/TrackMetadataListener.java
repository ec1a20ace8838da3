/*
 * Takes the tags read for one AudioItem and shows them in the Audio625813 screen's track-info
 * dialog. It closes dialog 3, resets the owner's fields, fills them from the item and the tags,
 * refreshes the view and buttons, and opens dialog 2.
 */
package com.mivorio.dev842139.app1073262;

final class TrackMetadataListener implements TrackDetailsListener {
    final Audio625813 owner;
    final AudioItem item;

    TrackMetadataListener(final Audio625813 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        owner.removeDialog(3);

        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;
        // With non-null details, a tag the track lacks stays null on the owner; only a null result
        // turns all three into "". The view therefore receives either form.
        if (details != null) {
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

        owner.updateTrackInfoView();
        // showingTrackInfo is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.updateTrackInfoButtons();
        owner.showDialog(2);
    }
}
