/*
 * Holds one fixed snapshot of a stream's status page: six counts and flags set once by the
 * package-private constructor, plus the song title, which only the getter exposes. No field can
 * change after construction, so instances can be shared freely between threads and screens.
 */
package com.mivorio.dev842139.app1073262;

/**
 * What the status page of a Shoutcast server tells about its live stream: listener counts, the
 * bitrate in kbit/s, whether a source is on the air (status 1) or not (0), and the song playing.
 */
public class ShoutcastInfo {
    /**
     * Built once when the class loads, and every call to empty() returns this same object, so an
     * instance built elsewhere with the same zero values is still a different object under ==.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no stream information" value. The screens compare with it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
