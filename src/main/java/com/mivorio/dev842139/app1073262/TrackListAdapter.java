/*
 * Binds rows from whatever Playlist is current. The playlist may be null, which shows an empty
 * list, or it may be swapped through setPlaylist. The cache entry for a track is looked up again
 * each time a row is bound and each time a menu opens, so labels and offered actions follow the
 * cache as it is at that moment. A menu is built in two steps on the holder: the screen's
 * TrackMenuListener adds its items, then addTrackActions appends the cache and playback items, all
 * keyed by the adapter position.
 */
package com.mivorio.dev842139.app1073262;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, one a track, in the row layout the screen names. A row
 * shows the track's title and its state in the audio cache. A tap plays the track through
 * TrackClickListener; a long press opens the track menu: the screen's own items from
 * TrackMenuListener, then the cache and playback items that fit the row's state. Each item's id
 * is the track's position and its group id the action, as the screens' onContextItemSelected
 * decode them.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        /** position is RecyclerView.NO_POSITION (-1) when the row left the list meanwhile. */
        void onTrackClick(int position);
    }

    /**
     * Called first while a row's menu is built, so the screen's items come before the cache and
     * playback ones. position may also be RecyclerView.NO_POSITION here.
     */
    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** The cache file the audio screens make current in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Not final, because setPlaylist replaces it. While it is null, getItemCount is 0 and getItem
     * returns null for every position.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound. Without this call the RecyclerView
        // would keep showing the old playlist's rows.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // With a playlist present, the position is passed unchanged to Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the layout params.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            // When there is no item at the position, the holder's views are not touched at all.
            return;
        }

        // A null or empty title falls back to the track's URL.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);

        CacheItem cacheItem = cacheItem(item);
        // The string array is indexed by the state's ordinal, so its entries must match
        // CacheItem.CacheState's constants in order and count. A constant without a matching
        // string throws ArrayIndexOutOfBoundsException.
        String state = context.getResources().getStringArray(R.array.track_cache_states)[cacheItem.state.ordinal()];
        // A kept download is told even while the track plays or stopped.
        if (cacheItem.pinned && cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
            // The state text becomes the format argument of the kept string. For example, the test
            // expects a playing kept track to read "Playing (downloaded)".
            state = context.getString(R.string.track_cache_state_kept, state);
        }
        holder.cacheState.setText(state);
    }

    /** What the cache knows about the track; an empty item while no cache is loaded. */
    private static CacheItem cacheItem(AudioItem item) {
        // The cache is looked up by file name on every call, so one registered after this adapter
        // was built is still found.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null ? cache.get(item.url) : CacheItem.empty();
    }

    /**
     * The row's cache and playback actions. A playing row can be paused and stopped, a paused one
     * resumed and stopped, any other played; a playing or paused track, or a saved position, can
     * be taken back to the start. Downloads are offered for downloadable tracks that are no live
     * stream: download (and play) when there is no file, cancel while queued or downloading,
     * delete once downloaded.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }

        CacheItem cacheItem = cacheItem(item);
        CacheItem.CacheState state = cacheItem.state;
        // STREAMING gets the same pause and stop items as PLAYING.
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            menu.add(16, position, 0, R.string.track_menu_pause);
            menu.add(17, position, 0, R.string.track_menu_stop);
        } else if (state == CacheItem.CacheState.PAUSED) {
            menu.add(15, position, 0, R.string.track_menu_resume);
            menu.add(17, position, 0, R.string.track_menu_stop);
        } else {
            menu.add(14, position, 0, R.string.track_menu_play);
        }

        // progress > 0 covers a stopped track that has a saved position. A PLAYING track at
        // progress 0 still gets restart through the state checks.
        if (cacheItem.progress > 0 || state == CacheItem.CacheState.PLAYING
                || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED) {
            menu.add(18, position, 0, R.string.track_menu_restart);
        }

        // Live sources get no download items in any state. Because the QUEUED/DOWNLOADING check
        // comes first, a pinned track that is downloading is offered cancel, not delete.
        if (item.isDownloadable() && !item.source.isLive()) {
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.track_menu_cancel_download);
            } else if (cacheItem.pinned || state == CacheItem.CacheState.DOWNLOADED) {
                menu.add(19, position, 0, R.string.track_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.track_menu_download_and_play);
                menu.add(12, position, 0, R.string.track_menu_download);
            }
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Both views are found once per holder and then reused on every rebind.
         */
        final TextView title;
        final TextView cacheState;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            // The holder itself is the click listener, so the position is read when the click
            // happens, not when the row was bound.
            row.setOnClickListener(this);
            // Makes the row long-clickable; a long press opens the track menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Both steps receive the same position. The screen's items are added first, which
            // fixes their place at the top of the menu.
            menuListener.onCreateTrackContextMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
