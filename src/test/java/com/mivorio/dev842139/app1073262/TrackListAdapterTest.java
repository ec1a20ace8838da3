/*
 * Binds TrackListAdapter to the Audio625812 playlist inside a plain Activity and registers a local
 * AudioCacheMap as the cache the rows read. It lays the RecyclerView out at a fixed 480x1600 so
 * that all four rows are bound. The test changes cache states, rebinds, and checks row text, tap
 * positions and the group ids in each row's long-press menu. forgetCache unregisters the cache
 * afterwards.
 */
package com.mivorio.dev842139.app1073262;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The audio screens' playlist rows, their taps and their track menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {
    private final List<Integer> taps = new ArrayList<>();
    private final AudioCacheMap cache = new AudioCacheMap(10, null);
    private RecyclerView recycler;

    @After
    public void forgetCache() {
        AudioCacheService.registerCache(TrackListAdapter.CACHE_FILE, null);
    }

    @Test
    public void rowsShowCacheStateTapPlaysAndTrackMenuOffersActionsThatFit() throws Exception {
        Playlist playlist = show();
        // Rows are addressed by playlist index through urlAt, the same key the rows read their
        // state by.
        cache.setStatus(playlist.urlAt(1), CacheItem.CacheState.DOWNLOADING);
        cache.setStatus(playlist.urlAt(2), CacheItem.CacheState.PLAYING);
        cache.setPinned(playlist.urlAt(2), true);
        // Progress alone, with no status set, still leaves row 0's state text empty.
        cache.setProgress(playlist.urlAt(0), 42);
        // Rows read the cache only when bound, so the changes show only after this rebind and the
        // layout pass.
        recycler.getAdapter().notifyDataSetChanged();
        layout();

        assertEquals(4, recycler.getChildCount());
        assertRow(0, "Morning intro", "");
        assertRow(1, "Morning episode 1", "Downloading");
        assertRow(2, "Morning episode 2", "Playing (downloaded)");
        row(3).performClick();
        assertEquals("[3]", taps.toString());

        // The screen's own item first; an asset and a live stream are never downloaded.
        assertEquals("[5, 14, 18]", groups(0));
        assertEquals("[5, 14, 13]", groups(1));
        assertEquals("[5, 16, 17, 18, 19]", groups(2));
        assertEquals("[5, 14]", groups(3));
        // The menu is built again on each long press from the current cache state, so no rebind is
        // needed to see row 1 change.
        cache.setStatus(playlist.urlAt(1), CacheItem.CacheState.PAUSED);
        assertEquals("[5, 15, 17, 18, 11, 12]", groups(1));
    }

    /** Shows Audio625812's tracks in a screen, with cache as the current cache. */
    private Playlist show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // Registered before the adapter is built and rows are bound.
        AudioCacheService.registerCache(TrackListAdapter.CACHE_FILE, cache);
        Playlist playlist = new Playlist.PlaylistExpander(activity).addTracks(activity,
                R.array.Audio625812_track_files, R.array.Audio625812_track_titles,
                R.array.Audio625812_track_descriptions, R.array.Audio625812_track_types).build();
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new TrackListAdapter(activity, new TrackListAdapter.TrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                taps.add(position);
            }
        }, new TrackListAdapter.TrackMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                // Group 5 with the position as item id, so the groups check can require every
                // item's id to equal its position.
                menu.add(5, position, 0, "screen's item");
            }
        }, playlist, R.layout.audio_list_row_audio625812));
        activity.setContentView(recycler);
        layout();
        return playlist;
    }

    private void layout() {
        // Exact specs give the RecyclerView a real size; without a layout pass, no rows would be
        // bound.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
    }

    private View row(int position) {
        // A position that was never laid out gives no holder and throws NullPointerException here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void assertRow(int position, String title, String cacheState) {
        assertEquals(title, ((TextView) row(position).findViewById(R.id.row_title)).getText().toString());
        assertEquals(cacheState, ((TextView) row(position).findViewById(R.id.row_cache_state)).getText().toString());
    }

    /** The group ids of the menu a long press on the row opens, each item's id the position. */
    private String groups(int position) throws Exception {
        View row = row(position);
        assertTrue(row.isLongClickable());
        // ContextMenuBuilder is hidden from the SDK, so it is built by reflection with its Context
        // constructor.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(row.getContext());
        // This calls the row's context-menu listeners, the adapter's items and the screen's alike.
        row.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }
}
