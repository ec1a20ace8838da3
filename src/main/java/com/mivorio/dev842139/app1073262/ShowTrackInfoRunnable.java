/*
 * Runs on the owner screen and shows the track-info dialog from the item's own fields. It first
 * closes dialog 3, then resets the owner's track-info state and refreshes its buttons, writes the
 * fields, redraws the view, raises showingTrackInfo and finally opens dialog 2.
 */
package com.mivorio.dev842139.app1073262;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio625813 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio625813 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fallback that fills in only the title and description. Every other field is blanked so no
     * values from an earlier track remain.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.resetTrackInfo();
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
