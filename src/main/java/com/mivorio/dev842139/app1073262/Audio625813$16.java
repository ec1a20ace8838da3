package com.mivorio.dev842139.app1073262;

final class Audio625813$16 implements RemoteMetadataTask.TrackCallback {
    final Audio625813 this$0;
    final AudioItem val$audioItem;

    Audio625813$16(Audio625813 audio625813, AudioItem audioitem)
    {
        this$0 = audio625813;
        val$audioItem = audioitem;
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only result codes -3 and -1 keep the stream's URL in lastBadHtml. Other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onResolved(ShoutcastInfo shoutcastinfo)
    {
        Audio625813.access$3300(this$0, val$audioItem, shoutcastinfo);
    }
}
