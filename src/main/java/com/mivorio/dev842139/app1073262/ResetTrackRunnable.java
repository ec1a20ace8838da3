package com.mivorio.dev842139.app1073262;

/**
 * Shows only the item's own title and description. The track detail fields are set to empty
 * strings.
 */
final class ResetTrackRunnable implements Runnable {
    final Audio625822 audio;
    final AudioItem item;
    
    ResetTrackRunnable(Audio625822 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Show only the item's title and description, without track details
        audio.removeDialog(3);
        audio.cleanupTrackImage();
        audio.setTrackInfoUrls();
        audio.trackTitle = item.title;
        // Clearing these keeps an earlier track's artist, album, image and link out of the dialog.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackImageUrl = "";
        audio.trackLink = "";
        audio.trackDescription = item.description;
        audio.setTrackImageIntents();
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
