/*
 * Callback of a RemoteMetadataTask for one AudioItem of an Audio625813: a resolved ShoutcastInfo
 * is passed with that item to showTrackInfo.
 */
package com.mivorio.dev842139.app1073262;

final class Audio625813TrackCallback implements RemoteMetadataTask.TrackCallback {
    final Audio625813 owner;
    final AudioItem item;

    Audio625813TrackCallback(Audio625813 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only result codes -3 and -1 keep the stream's URL in lastBadHtml. Other codes are ignored.
        if(code == -3 || code == -1)
            owner.lastBadHtml = url;
    }

    @Override
    public final void onResolved(ShoutcastInfo info)
    {
        // The item comes from construction; the callback itself carries only the info.
        owner.showTrackInfo(item, info);
    }
}
