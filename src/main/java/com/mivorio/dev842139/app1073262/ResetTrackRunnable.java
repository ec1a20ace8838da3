package com.mivorio.dev842139.app1073262;

/**
 * Shows only the item's own title and description. The track detail fields are set to empty
 * strings.
 */
final class ResetTrackRunnable implements Runnable {
    final Audio625812 audio;
    final AudioItem item;
    
    ResetTrackRunnable(Audio625812 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Show only the item's title and description, without track details
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Clearing these keeps an earlier track's artist, album, year and stream info out of the
        // dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoView();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoButtons();
        audio.showDialog(2);
    }
}
