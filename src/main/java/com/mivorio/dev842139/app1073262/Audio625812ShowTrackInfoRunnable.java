/*
 * Runnable bound to one AudioItem of an Audio625812. Its run fills the screen's track info fields
 * from the item alone, with every tag field empty, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev842139.app1073262;

final class Audio625812ShowTrackInfoRunnable
  implements Runnable {

  final Audio625812 outer;
  final AudioItem item;

  Audio625812ShowTrackInfoRunnable(Audio625812 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows only the item's title and description. As in the details listener, the buttons are
    // updated once the fields and showingTrackInfo are set.
    outer.removeDialog(3);
    // Cleared first, so a field this run does not set keeps nothing from an earlier track.
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoView();
    outer.showingTrackInfo = true;
    outer.updateTrackInfoButtons();
    // Shown last, once the view and buttons match the new fields.
    outer.showDialog(2);
  }
}
