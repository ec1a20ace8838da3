package com.mivorio.dev842139.app1073262;

/**
 * Track lookup callback bound to one AudioItem of the enclosing Audio625812.
 */
final class Audio625812$16 implements RemoteMetadataTask.TrackCallback {
  final Audio625812 outer;
  final AudioItem item;

  Audio625812$16(Audio625812 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void onResolved(ShoutcastInfo resolvedtrack) {
    outer.showTrackInfo(item, resolvedtrack);
  }

  @Override
  public final void onFailure(String s, int i) {
    // Only failure codes -3 and -1 keep the returned text in lastBadHtml. Other failures are
    // ignored.
    if (i == -3 || i == -1) {
      outer.lastBadHtml = s;
    }
  }
}
