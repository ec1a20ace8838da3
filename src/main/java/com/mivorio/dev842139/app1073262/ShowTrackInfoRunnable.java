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

        Audio625813.access$5300(owner);
        Audio625813.access$5500(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio625813.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
