package com.mivorio.dev842139.app1073262;

final class Audio625813$18 implements Runnable {
    final Audio625813 this$0;
    final AudioItem val$item;

    Audio625813$18(Audio625813 audio625813, AudioItem audioitem)
    {
        this$0 = audio625813;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as a null track info result: title and description from the item,
        // all others emptied, then dialog 2.
        this$0.removeDialog(3);
        Audio625813.access$5300(this$0);
        Audio625813.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio625813.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
