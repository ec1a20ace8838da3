/*
 * Routes the result of a RemoteMetadataTask lookup back to an Audio625812. A resolved
 * ShoutcastInfo goes to showTrackInfo together with the bound item, while a failure can at most
 * set lastBadHtml.
 */
package com.mivorio.dev842139.app1073262;

/**
 * Track lookup callback bound to one AudioItem of the enclosing Audio625812.
 */
final class Audio625812TrackCallback implements RemoteMetadataTask.TrackCallback {
  final Audio625812 outer;
  final AudioItem item;

  Audio625812TrackCallback(Audio625812 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResolved(ShoutcastInfo info) {
    outer.showTrackInfo(item, info);
  }

  @Override
  public final void onFailure(String url, int code) {
    // Only failure codes -3 and -1 keep the returned text in lastBadHtml. Other failures are
    // ignored.
    if (code == -3 || code == -1) {
      outer.lastBadHtml = url;
    }
  }
}
