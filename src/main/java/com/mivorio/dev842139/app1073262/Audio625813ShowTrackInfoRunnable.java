/*
 * Runnable bound to one AudioItem of an Audio625813; its run shows dialog 2 with only the item's
 * title and description, in place of dialog 3.
 */
package com.mivorio.dev842139.app1073262;

final class Audio625813ShowTrackInfoRunnable implements Runnable {
    final Audio625813 owner;
    final AudioItem item;

    Audio625813ShowTrackInfoRunnable(Audio625813 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as a null track info result: title and description from the item,
        // all others emptied, then dialog 2.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Called here, before the fields and showingTrackInfo are set, so the buttons are updated
        // from the reset state.
        owner.updateTrackInfoButtons();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
