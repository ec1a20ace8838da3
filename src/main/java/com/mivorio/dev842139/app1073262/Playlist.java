/*
 * Keeps an ordered list of AudioItems with a current index, a position, and repeat and shuffle
 * modes, and moves currentTrack through that list. PlaylistExpander collects tracks from parallel
 * string arrays, and build copies its fields and tracks into a new Playlist. PlaylistLoader turns
 * a Playlist into one JSON object and back through a private app file. Both helpers keep a
 * volatile state that another thread can set to cancelled, and their loops check it between
 * tracks, so a cancelled job leaves a shorter list rather than throwing. Playlists are compared by
 * id in matches and track by track in hasSameOrder.
 */
package com.mivorio.dev842139.app1073262;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen with their play order, the current track and the playlist's own
 * details. A PlaylistExpander builds it from the screen's resource arrays, and a PlaylistLoader
 * keeps it as a JSON file in the app's files folder.
 */
public class Playlist {
    /**
     * Only ALL_TRACKS changes navigation in this class: previous and advance wrap around with it
     * and stop at the ends otherwise. The file stores the name, so renaming a constant makes old
     * files fail in valueOf.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * shuffle does not read this mode. The mode is only stored, and saved by name like RepeatMode.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * What moves the playlist on to its next track.
     */
    public enum AdvanceTrigger {
        MANUAL
    }

    /**
     * When a screen's list is expanded from its resource arrays.
     */
    public enum ExpandPolicy {
        AUTOMATIC
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /**
     * Asset urls are relative to this folder of the app's assets when it is set.
     */
    public String folder;
    /**
     * Class name of the screen the playlist belongs to.
     */
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * write leaves this out, so a playlist read from a file always starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Index of the current track; getCurrentIndex gives -1 when it points at no track.
     */
    public int currentTrack;
    /**
     * Playback position in the current track, in milliseconds.
     */
    public int currentPosition;

    /**
     * The list order is the play order; shuffle reorders it in place. Only the nested builder and
     * loader add tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();

    /**
     * A list is expanded by its playlist manager, in the background and kept in a file, when it
     * holds a remote track or a live stream. A list of assets only is built at once.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // count comes from the files array, but trackTypes is indexed with the same i, so
        // trackTypes must be at least as long as files. An empty files array gives false. Example:
        // if the entry at i = 1 is not an ASSET source, the method returns true at that step.
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        int count = resources.getStringArray(filesResId).length;

        for (int i = 0; i < count; i++) {
            if (AudioItem.Source.fromName(trackTypes[i]) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * The screens call this before comparing the service's playlist with their own. Playlists
     * keep no state between comparisons, so there is nothing to prepare.
     */
    static void prepareComparison() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        // An empty list has no valid index, so every lookup below returns null or -1 on it.
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // An index out of range gives null rather than an IndexOutOfBoundsException.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int indexOf(AudioItem item) {
        // Uses AudioItem.matches, not equals. With duplicate tracks it gives the first index; it
        // gives -1 when nothing matches.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, not even a track whose own url is null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    int getCurrentIndex() {
        // currentTrack can hold any int, because setCurrentIndex and read store it unchecked. An
        // index out of range is reported here as -1.
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    void setCurrentIndex(int index) {
        // No range check here. getCurrentIndex and getCurrentItem treat an out-of-range value as
        // no current track.
        currentTrack = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    /**
     * Steps back one track. Before the first track it goes to the last when all tracks repeat,
     * and stays at the first otherwise.
     */
    void previous() {
        if (!items.isEmpty()) {
            // With no valid current track, getCurrentIndex gives -1 and this gives -2, which falls
            // into the wrap-around branch. Example: 3 tracks, current 0, ALL_TRACKS gives -1, so
            // the last index, 2.
            int index = getCurrentIndex() - 1;
            if (index < 0) {
                index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
            }
            currentTrack = index;
        }
    }

    /**
     * Moves on one track. After the last track it goes back to the first when all tracks repeat;
     * otherwise it stays at the last track and returns false.
     */
    boolean advance(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // With no valid current track, this gives -1 + 1 = 0, so advance starts at the first
        // track. Example: 3 tracks, current 2, repeat OFF gives index 3 >= 3, so it returns false
        // and currentTrack stays 2.
        int index = getCurrentIndex() + 1;
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentTrack = index;
        return true;
    }

    /**
     * Puts the tracks in random order. The current track stays current at its new index.
     */
    void shuffle() {
        // The current item must be taken before the list is reordered. items.indexOf then finds it
        // by equals, not matches. With no current item, currentTrack keeps its old value.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentTrack = items.indexOf(current);
        }
    }

    /**
     * Whether both are the same playlist, perhaps loaded or expanded again, by their id.
     */
    boolean matches(Playlist other) {
        // A null id never matches, so two playlists without ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Whether the other is this very instance.
     */
    boolean sameAs(Object other) {
        return other == this;
    }

    boolean hasSameOrder(Playlist other) {
        // A size mismatch fails at once. After that, each position must hold matching tracks, so a
        // shuffled copy of the same tracks gives false.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads and writes a playlist file: one JSON object in the app's files folder that holds the
     * playlist's details, its tracks and the time it was saved. A playlist manager sets state to
     * CANCELLED from another thread to stop a read.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            READING,
            WRITING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * volatile, so read's loop sees a CANCELLED set from another thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Set by the constructor for save, or replaced by load. It stays null for a loader that
         * has not read successfully.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * True when the file was read but holds no playlist.
         */
        boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /**
         * Reads the file; getPlaylist then gives the playlist and timestamp its save time. A
         * missing file throws FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            // The whole file is read into memory first, because JSONObject parses complete text.
            // An IOException from opening or reading goes to the caller.
            state = LoaderState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            }

            try {
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                timestamp = json.getLong("timestamp");
                playlist = read(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.ERROR;
                return;
            }
            // A cancel during read keeps CANCELLED, but playlist still holds the tracks read so
            // far. Callers should check isCancelled before using getPlaylist.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            // The JSON is built before the file is opened. A JSONException then leaves the old
            // file untouched and reaches callers wrapped as an IOException.
            long now = System.currentTimeMillis();
            byte[] text;
            try {
                text = write(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces an existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text);
            }
            timestamp = now;
            state = LoaderState.DONE;
        }

        private static JSONObject write(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value stores no key. Null strings are therefore absent
            // from the file and come back as null through optString(name, null) in read.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentTrack", playlist.currentTrack);
            json.put("currentPosition", playlist.currentPosition);

            // Tracks are written in their current order, so a shuffled order survives a save and
            // load.
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("source", item.source.name());
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private Playlist read(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // optInt gives 0 when the key is missing.
            playlist.currentTrack = json.optInt("currentTrack");
            playlist.currentPosition = json.optInt("currentPosition");

            // A missing tracks array, or a track without url, throws JSONException, which load
            // turns into ERROR.
            JSONArray tracks = json.getJSONArray("tracks");
            // A cancel stops the loop between tracks and the playlist keeps the tracks added so
            // far.
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("url"),
                        AudioItem.Source.fromName(track.optString("source")),
                        track.optString("title", null), track.optString("description", null));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist: a screen sets its key, modes and owner and adds its tracks from resource
     * arrays; a playlist manager expands a playlist's id and details with the arrays' contents.
     * cancel may come from another thread and stops an expansion between two tracks.
     */
    public static class PlaylistExpander {
        private enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Becomes the playlist's id.
         */
        public String key;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String ownerClassName;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentTrack;
        public int currentPosition;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(Context owner) {
            // The runtime class of the context becomes the owner, for example the activity that
            // created the expander.
            ownerClassName = owner.getClass().getName();
        }

        PlaylistExpander(String key, String title) {
            // This constructor leaves ownerClassName null.
            this.key = key;
            this.title = title;
        }

        /**
         * Adds the tracks of four parallel string arrays, as in expand.
         */
        PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // The arrays are passed in expand's order: files, titles, descriptions, trackTypes.
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track for each file: its url, title, description and source name (see
         * AudioItem.Source) at the same index of the other arrays.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // moveTo does not override CANCELLED, so an expander cancelled beforehand adds no
            // tracks. Tracks are appended, so a second call adds to the first call's tracks. The
            // other arrays must be at least as long as files.
            moveTo(ExpanderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], AudioItem.Source.fromName(trackTypes[i]), titles[i],
                        descriptions[i]));
            }
            moveTo(ExpanderState.DONE);
            return this;
        }

        Playlist build() {
            // The tracks go into the new playlist's own list, so later calls to expand don't
            // change it, though both lists share the same AudioItem objects. folder is not set
            // here and stays null.
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            playlist.items.addAll(items);
            return playlist;
        }

        boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Synchronized with moveTo, so a concurrent moveTo cannot write over the cancel between
         * its check and its write.
         */
        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /**
         * A cancelled expander stays cancelled.
         */
        private synchronized void moveTo(ExpanderState next) {
            if (state != ExpanderState.CANCELLED) {
                state = next;
            }
        }
    }
}
