/*
 * Value object for a track with public, mutable fields: the constructor sets the four core fields,
 * while artist, album and year stay null until something fills them. For playback, two items are
 * the same track when matches says so (same source and url), not by object identity. The parcel
 * holds the seven fields in a fixed order that createFromParcel reads back in the same order.
 */
package com.mivorio.dev842139.app1073262;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist: where it comes from, its url, and what the screens show about it. It
 * travels in Intents and in saved instance state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. An asset url is a path in the app's assets, the others are web
     * addresses. The track_types resource arrays hold these names in lower case.
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a source name as written in a track_types array or a playlist file. Case does not
         * matter; an unknown name is taken as an asset.
         */
        static Source fromName(String name) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(name)) {
                    return source;
                }
            }
            // A null name ends here too, since equalsIgnoreCase(null) is false for every source.
            return ASSET;
        }
    }

    public String url;
    public Source source;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, Source source, String title, String description) {
        this.url = url;
        this.source = source;
        this.title = title;
        this.description = description;
    }

    /**
     * An item that stands for no track. It matches only another empty item.
     */
    static AudioItem empty() {
        return new AudioItem("", Source.ASSET, "", "");
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Remote files and live streams come over the network, so the cache service can fetch them.
     * Callers that need a file of finite length also rule out live streams.
     */
    boolean isDownloadable() {
        return source != Source.ASSET;
    }

    /**
     * Whether the item has a web address worth showing with its title. Assets have none.
     */
    boolean hasLink() {
        // A REMOTE item with url "" has no link, and an ASSET item has none whatever its url.
        return isDownloadable() && !TextUtils.isEmpty(url);
    }

    /**
     * Two items are the same track when they have the same source and url. Titles and metadata
     * may differ, for example after track info was loaded into one of them.
     */
    boolean matches(AudioItem other) {
        // TextUtils.equals treats two null urls as equal; a null other never matches.
        return other != null && source == other.source && TextUtils.equals(url, other.url);
    }

    static boolean isSameTrack(AudioItem item, AudioItem other) {
        // Null-safe on both sides: a null item gives false instead of throwing.
        return item != null && item.matches(other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        // The source goes as its enum name, which createFromParcel maps back with valueOf; a name
        // that is not a constant there would throw when read.
        out.writeString(source.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads follow the write order:
            // url, source, title, description.
            AudioItem item = new AudioItem(in.readString(), Source.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
