/*
 * Puts the tags read for one AudioItem into the track info fields of an Audio625813 and shows them
 * in dialog 2. The dialog always pairs the item's own title and description with whatever artist,
 * album and year came back.
 */
package com.mivorio.dev842139.app1073262;

final class Audio625813TrackDetailsListener implements TrackDetailsListener {
    final Audio625813 owner;
    final AudioItem item;

    Audio625813TrackDetailsListener(Audio625813 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result empties artist, album and year, so values from an earlier track are not
        // shown.
        if(details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared. Title and description come from the audio item, not from details.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The view is refreshed only after every field holds the new track.
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        // Buttons are updated after showingTrackInfo is set, so they match the shown state.
        owner.updateTrackInfoButtons();
        owner.showDialog(2);
    }
}
