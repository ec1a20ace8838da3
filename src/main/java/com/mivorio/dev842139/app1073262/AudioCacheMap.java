/*
 * Keeps a map from track URI to CacheItem in insertion order, so the first item added is the
 * eldest, and LinkedHashMap's removeEldestEntry enforces the size cap after each put. Public
 * methods lock on the map object. setStatus calls statusListener after releasing that lock, while
 * deleteListener is called from inside a put and so under it. Items are created on demand by item,
 * so any setter on an unknown URI adds an item and can evict another. writeTo and readFrom turn
 * the whole map into one JSON object and back.
 */
package com.mivorio.dev842139.app1073262;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's bookkeeping: one CacheItem per track URI, the folder the downloads go to, and
 * a unique local file name for each download. At most maxSize items are kept: adding one more
 * drops the eldest and deletes its file, which deleteListener hears of. Every state change is
 * told to statusListener. AudioCacheSaver and AudioCacheLoader keep a map in a JSON file.
 */
public class AudioCacheMap {
    /** Stands for "no cache yet"; AudioCacheService replaces it by a real map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each file deleted for an evicted item: its URI, the file's path and whether the
     * delete succeeded.
     */
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean result);
    }

    /**
     * Volatile so a listener set on one thread is seen on others; each is read once into a local
     * before use.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * Used only under this object's lock, except in readFrom before the new map is shared.
     */
    private final Map<String, CacheItem> items;

    /**
     * With maxSize 0, as in EMPTY, an item is evicted by the very put that adds it, since a size
     * of 1 is already above 0.
     */
    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put, those of putAll included; returning true removes the
                // eldest, so the size never stays above maxSize.
                if (size() <= maxSize) {
                    return false;
                }
                File file = new File(getCacheDirectory(), eldest.getValue().localPath);
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                // An item with no local name, or whose file is already gone, is dropped with no
                // delete and no call to the listener.
                if (eldest.getValue().localPath.length() > 0 && file.exists()) {
                    boolean result = file.delete();
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), file.getPath(), result);
                    }
                }
                return true;
            }
        };
    }

    /** The folder of the downloaded tracks: the app's cache folder on external storage. */
    public String getCacheDirectory() {
        // Recomputed on every call; this method does not create the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev842139.app1073262/cache/audio").getPath();
    }

    /**
     * Looks up or creates the item; callers hold the lock. Creating one is a put, so it can evict
     * the eldest item and delete its file.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean containsKey(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem get(String uri) {
        // An unknown URI gets an empty item that is not added, so reads never grow the map or
        // evict.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return get(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        // The lock covers only the change, and the listener runs after it is released, so other
        // threads are not held while it runs. Setting the state an item already has notifies
        // nobody.
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int percent) {
        item(uri).progress = percent;
    }

    /** Sets the progress and the state of an item in one go. */
    public void setProgressAndStatus(String uri, int percent, CacheItem.CacheState status) {
        // Progress is stored before the state, so a status listener reading the item sees the new
        // progress.
        setProgress(uri, percent);
        setStatus(uri, status);
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    /** A track is cached while its downloaded file is kept (pinned). */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An unpinned item counts as not cached even when its file exists.
        return item != null && item.pinned && item.localPath.length() > 0;
    }

    public synchronized void setLocalName(String uri, String name) {
        item(uri).localPath = name;
    }

    public synchronized String getLocalName(String uri) {
        return get(uri).localPath;
    }

    /**
     * The path of the cached file of a track. Given a name that is no track URI (the screens pass
     * an item's localPath), the path of that name in the cache folder.
     */
    public synchronized String getCachedFilePath(String uri) {
        CacheItem item = items.get(uri);
        String name = item != null ? item.localPath : uri;
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * A file name for the track's download, taken from the last segment of its URI, that no other
     * item uses and no file in the cache folder has: "a.mp3", else "a-1.mp3", "a-2.mp3", ...
     */
    public synchronized String makeUniqueFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Example: a last segment "b c.mp3" is cleaned to "b_c.mp3", giving base "b_c" and
        // extension ".mp3"; if that name is taken, "b_c-1.mp3" is tried, then "b_c-2.mp3". A URI
        // with no last segment starts from "audio".
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // The check dot > 0 keeps a leading dot in the base: ".mp3" gets base ".mp3" and no
        // extension, so ".mp3-1" is tried next.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String unique = name;
        // Each i gives a new name and only finitely many names can be taken, so the loop ends.
        for (int i = 1; isNameTaken(uri, unique); i++) {
            unique = base + "-" + i + extension;
        }
        return unique;
    }

    /**
     * Caller holds the lock. A name is taken when another URI's item uses it or a file of that
     * name is in the folder; a file there blocks the name even when it belongs to this track's own
     * item.
     */
    private boolean isNameTaken(String uri, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().localPath)) {
                return true;
            }
        }
        return new File(getCacheDirectory(), name).exists();
    }

    /** Takes in all items of the other map; where both hold a track, the other map's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            // The other map is copied under its own lock and then put in under this one, so the
            // two locks are never held together and two maps merging into each other cannot
            // deadlock. The copy is shallow, so both maps share the same CacheItem objects.
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // URIs new to this map are added as its newest items, and each such put may evict this
            // map's eldest.
            items.putAll(taken);
        }
    }

    /** Writes the items to a file as one JSON object keyed by track URI. */
    public synchronized void writeTo(File file) throws IOException, JSONException {
        // The lock is held for the whole write, so the file gets one consistent snapshot; an
        // existing file is overwritten.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("pinned", item.pinned)
                    .put("localPath", item.localPath)
                    .put("progress", item.progress));
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map written by writeTo. */
    public static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // The whole file is read into one array sized by its length.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        // The cap comes from the current default, not from the file: a file with more items than
        // that evicts the surplus as they are read, and deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            // An unknown state name makes valueOf throw IllegalArgumentException, and a missing
            // key makes the JSON getter throw JSONException.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.pinned = entry.getBoolean("pinned");
            item.localPath = entry.getString("localPath");
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
