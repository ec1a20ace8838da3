/*
 * Receives the tags read for one AudioItem and shows them in the track info dialog of the
 * enclosing Audio625812, pairing the result's artist, album and year with the item's own title and
 * description.
 */
package com.mivorio.dev842139.app1073262;

final class Audio625812TrackDetailsListener
  implements TrackDetailsListener {

  final Audio625812 outer;
  final AudioItem item;

  Audio625812TrackDetailsListener(Audio625812 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details) {
    // Dialog 3 is removed before dialog 2 is shown with the track info.
    outer.removeDialog(3);
    // Cleared first, so fields this method does not set keep nothing from an earlier track.
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null result still shows the info: the item's own title and description, with empty artist,
    // album and year.
    if (details != null) {
      outer.trackInfoArtist = details.artist;
      outer.trackInfoAlbum = details.album;
      outer.trackInfoYear = details.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoView();
    // Set before updateTrackInfoButtons, so the buttons reflect the shown state.
    outer.showingTrackInfo = true;
    outer.updateTrackInfoButtons();
    // Shown only after the view and the buttons are up to date.
    outer.showDialog(2);
  }
}
