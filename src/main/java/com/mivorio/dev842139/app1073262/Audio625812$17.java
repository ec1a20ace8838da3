package com.mivorio.dev842139.app1073262;

final class Audio625812$17
  implements TrackDetailsListener {

  final Audio625812 outer;
  final AudioItem item;

  Audio625812$17(Audio625812 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackDetails trackdetails) {
    // Dialog 3 is removed before dialog 2 is shown with the track info.
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null result still shows the info: the item's own title and description, with empty artist,
    // album and year.
    if (trackdetails != null) {
      outer.trackInfoArtist = trackdetails.artist;
      outer.trackInfoAlbum = trackdetails.album;
      outer.trackInfoYear = trackdetails.year;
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
    outer.showDialog(2);
  }
}
