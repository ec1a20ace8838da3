/*
 * Links a RemoteMetadataTask to one Audio625813 screen and the AudioItem it was made for. A
 * resolved status goes straight to the owner's showTrackInfo together with that item, and a
 * failure may record the item on the owner.
 */
package com.mivorio.dev842139.app1073262;

final class ShoutcastTrackInfoListener implements RemoteMetadataTask.TrackCallback {
    final Audio625813 owner;
    final AudioItem item;

    ShoutcastTrackInfoListener(final Audio625813 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(final ShoutcastInfo track) {
        owner.showTrackInfo(item, track);
    }

    /**
     * Only error codes -3 and -1 (a page that can't be read) store the stream's URL on the owner,
     * which fetches no status page for that URL again. Other codes are ignored, and the earlier
     * value is kept.
     */
    @Override
    public final void onFailure(final String url, final int code) {
        switch (code) {
            case -3:
            case -1:
                // The item's own URL is stored here, not the url argument that the task passed in.
                owner.lastBadHtml = item.url;
                break;
            default:
                break;
        }
    }
}
