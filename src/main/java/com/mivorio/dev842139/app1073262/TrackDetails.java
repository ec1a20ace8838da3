/*
 * A plain holder whose four tag strings are set once by the package-private constructor and then
 * read directly as final fields.
 */
package com.mivorio.dev842139.app1073262;

/**
 * The tags of one track that the track-info dialog shows. A tag the track doesn't carry is null.
 */
public class TrackDetails {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackDetails(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
