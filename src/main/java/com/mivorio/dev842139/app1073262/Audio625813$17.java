package com.mivorio.dev842139.app1073262;

final class Audio625813$17 implements TrackDetailsListener {
    final Audio625813 this$0;
    final AudioItem val$audioItem;

    Audio625813$17(Audio625813 audio625813, AudioItem audioitem)
    {
        this$0 = audio625813;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio625813.access$5300(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        // A null result empties artist, album and year, so values from an earlier track are not
        // shown.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared. Title and description come from the audio item, not from trackinfo.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio625813.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio625813.access$5500(this$0);
        this$0.showDialog(2);
    }
}
