/*
 * Runs a track-list screen with player controls that hands a Playlist to AudioService and keeps
 * the rows, seek bar, title and mode indicators in step with it. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes each of
 * these. The playlist is either built straight from resource arrays in onCreate or loaded,
 * expanded and saved by Audio625813_PlaylistManager. The manager passes the object through its
 * static setLoadedPlaylist/getLoadedPlaylist slot and reports back by broadcast. Player state
 * broadcasts update the controls and start a CacheSyncTask that brings each track's cache record
 * in line with files on disk and with the player. Row context menus set sounds, share, show track
 * info through managed dialogs 3 and 2, control playback and manage downloads, while shuffle and
 * repeat modes persist in shared preferences.
 */
package com.mivorio.dev842139.app1073262;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev842139.app1073262.AudioService.PlaybackState;
import com.mivorio.dev842139.app1073262.Playlist.RepeatMode;
import com.mivorio.dev842139.app1073262.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for taps on the controls bar (onClick) and on track rows (onTrackClick,
 * onCreateTrackContextMenu), and resolves row positions against the field playlist. Most player
 * commands go to AudioService as startService Intents built from the bound instance's action
 * strings and class; seeking and handing over the list call the bound instance directly.
 */
public class Audio625813 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {



    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
       return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Resource id of the app label used as the share text fallback. It is -1 until onCreate fills
     * it from AppLabels.getLabelId, and onCreate only looks it up while it is still -1, so a value
     * set earlier is kept.
     */
    int labelId = -1;

    /**
     * Receives colors picked for the toolbar. A mutedColor of -1 means none was found, so the
     * controls bar keeps its background. vibrantColor goes to applyThemeColors, where -1 likewise
     * falls back to the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout linear = (LinearLayout)findViewById(R.id.music_controls);
            if (linear != null) {
                linear.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Last muted toolbar swatch; written and used only in onToolbarSwatchReady to paint the
     * music_controls bar.
     */
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker
            = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;


    /**
     * Background pass over the field playlist that brings each track's AudioCacheService record in
     * line with files on disk and, when a player is bound, with what the player is doing. The
     * caller must set activity before execute(), because the pass reads the activity's playlist,
     * cacheService and audioService from the worker thread. doInBackground returns true when any
     * record changed, and onPostExecute then redraws all rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio625813 activity;

        @Override
        protected final Boolean doInBackground(Object[] args) {
            boolean modified = false;

            // Without a list or a bound cache there is nothing to reconcile; returning false also
            // skips the redraw.
            if (activity.playlist == null || activity.cacheService == null) {
                return false;
            }

            // Both settings are read once, so the whole pass uses the same values even if they
            // change midway.
            final boolean cacheEnabled = DownloadSettings.isDownloadDataEnabled();
            final boolean downloadEnabled = DownloadSettings.isAutoDownload();

            // With a bound player the pass also corrects play-state markers; the else branch
            // further down only checks files.
            if (activity.audioService != null) {
                // playing is true only when the player holds this screen's list. Otherwise each
                // row is compared with AudioItem.empty() rather than the player's track, so the
                // player's own item is not consulted for another list.
                boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();

                // isCancelled() is checked for each track, so a newer state broadcast or onStop,
                // which both cancel this task, ends the loop early.
                for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                    AudioItem item = activity.playlist.getItem(itemIndex);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.url;
                    boolean currentTrack = item.matches(currentItem);
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A pinned record keeps its pin only while its file is found. fileExists
                        // stays false when caching is off or the local path is empty, so, for
                        // example, turning cache data off unpins every pinned track of the list on
                        // the next pass.
                        if (cacheItem.pinned) {
                            boolean fileExists = false;
                            if (cacheEnabled && activity.cacheService != null
                                    && cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                // getCachedFilePath turns the record's stored localPath into the
                                // path that is checked on disk.
                                fileExists = new File(activity.cacheService.getCachedFilePath(cacheItem.localPath)).exists();
                            }

                            if (!fileExists) {
                                activity.cacheService.setItemPinned(uri, false);
                                modified = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;
                            if (cacheEnabled && activity.cacheService != null
                                    && cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                fileExists = new File(activity.cacheService.getCachedFilePath(cacheItem.localPath)).exists();
                            }

                            if (fileExists) {
                                activity.cacheService.setItemPinned(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            modified = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued tracks start downloading here only when auto-download is on, the
                        // item allows downloading and its source is not live.
                        if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                activity.cacheService.download(item.url);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                            if (!playing || !currentTrack) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }

                    // The current track's record is then set from the player: STREAMING or PLAYING
                    // while playing, PAUSED while paused. Any other player state hits continue and
                    // leaves the record as it is. This step runs whether or not hasItem found a
                    // record for the URL.
                    if (playing && currentTrack) {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                            newState = activity.audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.cacheService.setItemStatus(uri, newState);
                        modified = true;
                    }
                }
            } else {
                int itemCount = activity.playlist.size();
                for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                    AudioItem item = activity.playlist.getItem(itemIndex);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.url;
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            boolean fileExists = false;
                            if (cacheEnabled && activity.cacheService != null
                                    && cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                fileExists = new File(activity.cacheService.getCachedFilePath(cacheItem.localPath)).exists();
                            }

                            // Pinned and present: nothing changes, and continue skips setting
                            // modified.
                            if (fileExists) {
                                continue;
                            }

                            activity.cacheService.setItemPinned(uri, false);
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;
                            if (cacheEnabled && activity.cacheService != null
                                    && cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                fileExists = new File(activity.cacheService.getCachedFilePath(cacheItem.localPath)).exists();
                            }

                            if (fileExists) {
                                activity.cacheService.setItemPinned(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }

                        // Reached only after an unpin, a pin or a reset to NONE in this iteration.
                        modified = true;
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task, or one that changed nothing, leaves the rows as
         * they are; otherwise every row is rebound.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (isCancelled() || !result) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * At most one sync is kept: each STATE_CHANGED broadcast cancels it and starts a new one, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Negative positions are ignored; any other position is played through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each added item encodes its action (6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. Nothing is added for an invalid index. The track-info item is
     * added only when the row has an item, and the ringtone item only when the device can make
     * calls.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && canMakeCalls()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track position. An item id of -1
     * and unknown groups go to super. Actions that end in a break send the Intent left in
     * actionIntent to startService; the other actions return at once.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent actionIntent = null;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        switch (type) {
            // Cases 1 to 3 share one path: with write-settings access the sound is set at once
            // through setSoundWithPermission; otherwise the user is first sent to the system
            // settings screen and the request resumes in onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Sharing starts an ACTION_SEND activity with plain text directly and returns true, so
            // this case never reaches the service call after the switch.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                            }

                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                return true;

            // Track info is fetched lazily: the item is parked in pendingTrackInfoItem, and
            // showing progress dialog 3 makes onPrepareDialog start the metadata task for it.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row, just like a plain tap.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when the player holds this playlist and the track is
                    // the current one. Otherwise the menu item is consumed without effect.
                    boolean playing = playlist.matches(audioService.getPlaylist());
                    boolean currentTrack = playlist.isCurrentTrack(position);
                    if (!playing || !currentTrack) {
                        return true;
                    }

                    // Before the pause intent the player's startIndex is reset and auto-play
                    // turned off, the same preparation playTrack makes before it plays.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    actionIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                }
                // With no bound player actionIntent stays null here, so nothing is sent.
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist());
                    boolean currentTrack = playlist.isCurrentTrack(position);
                    if (!playing || !currentTrack) {
                        return true;
                    }

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    actionIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                }
                break;
            case 18:
                // Rewinds the row. If the player is on this exact track it seeks to 0 and the
                // stored progress is cleared; otherwise only the cache's stored progress for the
                // URL is cleared, which needs a bound cache. Rows are redrawn only when something
                // was reset.
                boolean modified = false;
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist());
                    boolean currentTrack = playlist.isCurrentTrack(position);
                    if (playing && currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        modified = true;
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(position), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(position), 0);
                            modified = true;
                        }
                    }

                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(position);
                    if (itemToDownload != null && itemToDownload.isDownloadable()
                            && !itemToDownload.source.isLive()) {
                        // Download-then-play: a PLAY intent for this row is wrapped in an
                        // immutable PendingIntent and handed to the cache as its auto-play intent.
                        // Each PendingIntent gets its own code from RequestCodes.next(), because
                        // PendingIntents whose request code and Intent match are treated as the
                        // same one and would share extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = itemToDownload.title;

                        Intent intent = new Intent("com.mivorio.dev842139.app1073262.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev842139.app1073262.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio625813_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app1073262.extra.TITLE", title);
                        }

                        // A second PendingIntent, built by the playlist manager for the saved
                        // playlist file, travels as an extra of the play intent.
                        Intent loadIntent = Audio625813_PlaylistManager.createLoadIntent(this, "Audio625813_playlist.json");
                        PendingIntent loadPi = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);

                        intent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYLIST_LOAD_INTENT", loadPi);

                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                        if (pi != null) {
                            // A bound cache takes the request directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with auto-play on.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(itemToDownload.url, false, true, pi);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev842139.app1073262.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", itemToDownload.url);
                                serviceIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY_INTENT", pi);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with auto-play off. Live streams and items that don't allow
            // downloading are skipped, and an unbound cache gets the request as a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(position);
                    if (itemToDownload != null && itemToDownload.isDownloadable()
                            && !itemToDownload.source.isLive()) {
                        if (cacheService == null) {
                            actionIntent = new Intent("com.mivorio.dev842139.app1073262.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", itemToDownload.url);
                            actionIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY", false);
                        } else {
                            cacheService.download(itemToDownload.url);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache; without one the menu item is consumed with no
            // effect.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(position);
                    if (itemToCancel != null) {
                        cacheService.cancelDownload(itemToCancel.url);
                    }
                }
                break;

            // Deletes the cached copy, directly on a bound cache or through a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(position);
                    if (itemToDelete != null) {
                        if (cacheService == null) {
                            actionIntent = new Intent("com.mivorio.dev842139.app1073262.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", itemToDelete.url);
                        } else {
                            cacheService.deleteItem(itemToDelete.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (actionIntent != null) {
            startService(actionIntent);
        }

        return true;
    }


    /**
     * Always yields "audio_event"; the calls in this class do not use the returned value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a row. With a title the text is the title, then a parenthesised
     * list of whichever of artist, album and year are set, then the URL when the item has a link.
     * Example: title Song, artist Band, no album, year 1999 and a link give "Song (Band, 1999) "
     * followed by the URL. Without a title the URL alone is used. The result always passes through
     * R.string.listening_to, with an empty argument when there is neither title nor URL.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemName = item.title;
            // A missing title skips the metadata and link logic entirely; the URL becomes the
            // whole text.
            if (itemName == null || itemName.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemName += " (";

                    if (hasArtist) {
                        itemName += artist;
                        if (hasAlbum) {
                            itemName += ", " + album;
                        }

                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemName += album;
                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    } else if (hasYear) {
                        itemName += year;
                    }

                    itemName += ")";
                }

                if (item.hasLink()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }
                    itemName += item.url;
                }

                text = itemName;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Write-settings access is a runtime grant from Android 6.0 (API 23) on; earlier versions have
     * no such check, so they get true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A device without telephony, such as a Wi-Fi-only tablet, reports PHONE_TYPE_NONE and gets
     * false; a missing TelephonyManager counts as able to call.
     */
    private boolean canMakeCalls() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Both buttons report to okListener, which tells them apart by its which argument;
     * cancelListener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the type and row, then asks the user. OK opens the system write-settings screen
     * for this package under request code 50, and onActivityResult resumes from the stored values;
     * Cancel, any other button and dismissal reset them to -1.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1073262"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Request code 50 is the write-settings screen. The grant is read from canWriteSettings rather
     * than from resultCode; if it was granted and a request is still stored, it moves on to the
     * storage-permission step, otherwise the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound types, since setSoundWithPermission passes the type as
     * the code, and each maps to its RingtoneManager constant. An empty grantResults, as for an
     * interrupted request, counts as denied. The stored request is cleared after any result,
     * including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second gate after write-settings: storage write permission. The request is stored first
     * because both the rationale dialog and requestPermissions finish later and
     * onRequestPermissionsResult reads pendingTrackIndex. With the permission already granted, the
     * type maps to a RingtoneManager constant, for example 2 to TYPE_NOTIFICATION, and the stored
     * request is cleared; unknown types do nothing.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, the permission is requested only after the user
            // accepts the explanation; otherwise it is requested at once, with the type as request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio625813.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, external storage, the playlist, the row, that the source is not live, and
     * for ringtones that the device can make calls, stopping with a toast at the first failure.
     * SetRingtoneService then gets the item, the playlist folder and the RingtoneManager type; its
     * outcome comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!canMakeCalls() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev842139.app1073262.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev842139.app1073262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev842139.app1073262.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625813_activity_title);

        // The controls bar is a ViewStub replaced by the music_controls layout; the button lookups
        // below only find their views after this inflate.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the other buttons only need listeners.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must be in the layout, since it is dereferenced here without a check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks labelId as not yet set.
        if (labelId == -1) {
            labelId = AppLabels.getLabelId(this);
        }

        // Set when the track-info dialog was open or a metadata fetch was pending at save time; it
        // forces a zero max age on the playlist load below.
        boolean trackInfoRestored = false;
        if (savedInstanceState != null) {
            trackInfoRestored = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once rather than waiting for the player.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track starts by itself. A value of 0 or more is played once a player and
            // a playlist are both available; a recreated screen has none, so a rotation does not
            // replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager is idle this screen decides where the list comes from; when it
        // is busy, the list arrives later through a PlaylistManagerReceiver broadcast.
        if (!Audio625813_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625813_track_types, R.array.Audio625813_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // An open or pending track-info view passes 0 as the manager's MAX_AGE_MILLISECS;
                // otherwise DateUtils.DAY_IN_MILLIS (86,400,000 ms) is passed. The answer comes
                // back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
                // expandPlaylist.
                long maxAge = showingTrackInfo || trackInfoRestored
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built straight from the resource arrays
                // with the current modes, and this class as its owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio625813/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio625813_track_files,
                        R.array.Audio625813_track_titles,
                        R.array.Audio625813_track_descriptions,
                        R.array.Audio625813_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                // Setting the adapter here also runs the auto-play check in
                // refreshPlaylistAdapter, which only acts once a player is bound.
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start recomputes expandability and whether the refresh item is needed; a
            // recreated screen keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625813_track_types, R.array.Audio625813_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already under way shows the refresh spinner.
            if (Audio625813_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Picks two tints and applies them to the controls bar: activeColor for play, pause, prev,
     * next, the title and both times, inactiveColor for the shuffle and repeat indicators. A value
     * of -1 means take the toolbar theme's primary color; with no toolbar theme, activeColor keeps
     * its previous value. inactiveColor is the theme's accent color, with activeColor passed as
     * the second argument, or activeColor itself when there is no theme.
     */
    private void applyThemeColors(int mutedColor) {
        if (mutedColor == -1) {
            int toolBarThemeRes = ThemeAttributes.getThemeResource(this,
                    R.attr.toolbar_theme);
            if (toolBarThemeRes != 0) {
                mutedColor = ThemeAttributes.getPrimaryColor(
                        ThemeAttributes.resolveStyle(this, toolBarThemeRes));
                activeColor = mutedColor;
            }
        } else {
            activeColor = mutedColor;
        }
        inactiveColor = activeColor;

        int toolBarThemeRes = ThemeAttributes.getThemeResource(this,
                R.attr.toolbar_theme);
        if (toolBarThemeRes != 0) {
            inactiveColor = ThemeAttributes.getAccentColor(
                    ThemeAttributes.resolveStyle(this, toolBarThemeRes), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * -1 & 0xDFFFFFFF leaves 0xDFFFFFFF, white with alpha 0xDF (223 of 255, about 87% opaque),
     * until applyThemeColors replaces it.
     */
    private int activeColor = -1 & 0xDFFFFFFF;
    private int inactiveColor = -1 & 0xDFFFFFFF;

    /**
     * The playlist object is put into the manager's static slot before the SAVE intent is sent,
     * with the file name as an extra; expandPlaylist uses the same slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.action.SAVE", null,
                                   this, Audio625813_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME", "Audio625813_playlist.json");
        Audio625813_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pairs with the restore block in onCreate: each key written here is read back there. The
     * track-info scroll offset is taken from the live scroll view only while the dialog is
     * showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A running metadata fetch is cancelled and the pending item and player reference dropped;
     * unbinding is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }



    /**
     * Creates the TrackListAdapter on first use, or swaps the playlist into the existing one, then
     * scrolls back to the saved row. With both a list and a player it runs any waiting auto-play,
     * which plays only if the player is stopped, or paused on another list. Example: AutoPlayTrack
     * 3 with a stopped player plays track 3, and autoPlayTrack goes back to -1 either way so it
     * runs once. Without a bound player the request waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        TrackListAdapter adapter;
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                                        R.layout.audio_list_row_audio625813));
        } else {
            // The cast assumes the only adapter ever set is a TrackListAdapter.
            adapter = (TrackListAdapter)recyclerAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    // autoPlayPending plays the first track under the same condition.
                    playTrack(0);
                }
            } else {
                // No auto-play is waiting, so this return skips clearing autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content banner into contentAdLayout, the same call onCreate makes.
        super.onDelayedAdLoad();

        AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Track-info text filled by showTrackInfo, read by onPrepareDialog for dialog 2 and saved
     * across recreation; an empty string hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched; non-null while a fetch is pending and saved as a
     * Parcelable across recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Managed dialogs: 2 shows track info in a freshly inflated trackInfoView, 3 is the
     * indeterminate progress shown while metadata loads. Both ways of closing dialog 2 clear
     * showingTrackInfo. Cancelling dialog 3 cancels the task and removes the dialog, so the next
     * showDialog(3) builds and prepares it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on each showDialog. For 2 it copies the stored strings into the view, showing each
     * optional section's heading, line and text only when its string is non-empty. For 3 it starts
     * the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while the info is meant to be visible and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout; a saved offset of 240 px, for
                    // example, scrolls back to 240 once the text is measured. Only a dialog with a
                    // description restores its offset.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live sources fetch Shoutcast data unless the URL equals lastBadHtml, in which case
            // the info shows at once with empty metadata. Other sources read tags from an asset
            // file or from the network. Each fetch is stored in metadataTask so dialog 3's cancel
            // can stop it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isDifferentFromLastHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        ShoutcastTrackInfoListener listener = new ShoutcastTrackInfoListener(this, item);
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackMetadataListener listener = new TrackMetadataListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;

                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String name;
                            // Assets sit under the playlist folder: folder tracks and url a.mp3
                            // open tracks/a.mp3, and no folder opens the url as given.
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + url;
                            } else {
                                name = url;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(name);
                            task.execute(new AssetFileDescriptor[]{fd});

                        } catch (IOException error) {
                            error.printStackTrace();

                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        NetworkMetadataTask task = new NetworkMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, the no-info notice is posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; either way the Shoutcast fetch is skipped.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows the result of a fetch. The fetch state is cleared at once and the dialog work is
     * posted to uiHandler. That work removes progress dialog 3, builds the title (item title, two
     * line separators, then the song title when Shoutcast gave one) and a Shoutcast block of
     * status, current and unique listeners, peak, maximum and bitrate lines, clears artist, album
     * and year, and shows dialog 2 from the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object,
                    // or null, means no Shoutcast data.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A metadata.status of 0 reads as offline, any other value as online.
                        shoutcastInfo =
                                getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline
                                        + getString(R.string.metadata_current_listeners,
                                                    metadata.currentListeners,
                                                    metadata.uniqueListeners) + newline
                                        + getString(R.string.metadata_peak_listeners,
                                                    metadata.peakListeners) + newline
                                        + getString(R.string.metadata_max_listeners,
                                                    metadata.maxListeners) + newline
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog(2) because onPrepareDialog fills the view only while
                    // it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /** The fetch is over, so no task or pending item is kept or restored. */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /** New track info is shown from its top. */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /** Dialog 2, with its button, is built anew for the new track info. */
    void updateTrackInfoButtons() {
        removeDialog(2);
    }

    /**
     * Hands the playlist to the player; when the player already holds the same tracks,
     * the player's current track stays selected.
     */
    private void attachPlaylistToPlayer(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                // Called before the sameAs and matches checks below.
                Playlist.prepareComparison();
                // When the player already holds the same list as the field playlist, no index is
                // carried over and only the player state is copied.
                if (!playing.sameAs(playlist)) {
                    // The player holds some other list, so it is left untouched and the new list
                    // is not handed over.
                    if (!playing.matches(newPlaylist)) {
                        return;
                    }

                    // The player's own index is kept when it still points at the player's current
                    // item; otherwise that item is looked up in the new list, first as an item,
                    // then by URL. Example: a player track that sits at index 4 of the new list
                    // gives setCurrentIndex(4), while no match leaves the index alone.
                    int newIndex = playing.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.isSameTrack(playing.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            newIndex = newPlaylist.indexOf(playerItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(playerItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A non-null receiver means it is registered: onStart registers each one while it is null, and
     * onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073262.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073262.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playerChanged is worked out before playlist is replaced: it is true when the
                // player has no list or holds the old one, and then the player is moved to the new
                // list below.
                boolean playerChanged = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    playerChanged = currentPlaylist == null || currentPlaylist.matches(playlist);
                }

                RepeatMode currentRepeat = getRepeatMode();
                ShuffleMode currentShuffle = getShuffleMode();

                // The manager passes the list through its static slot rather than inside the
                // Intent.
                Playlist loadedPlaylist = Audio625813_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes come from getRepeatMode and getShuffleMode, not from the file, so a
                    // loaded list follows the user's current shuffle and repeat settings.
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    attachPlaylistToPlayer(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the current modes, is written back through
                    // savePlaylist.
                    savePlaylist();

                    if (playerChanged) {
                        // audioService is non-null here, because playerChanged can only be true
                        // when it was set.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // A paused player on this list restarts the time blink, as after a fresh bind.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerChanged = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    playerChanged = currentPlaylist == null || currentPlaylist.matches(playlist);
                }

                RepeatMode currentRepeat = getRepeatMode();
                ShuffleMode currentShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio625813_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    attachPlaylistToPlayer(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playerChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The expansion is over, with or without a list, so the spinner goes.
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI, by ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created during construction on the main thread, so posted work runs there; showTrackInfo and
     * onPrepareDialog use it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Reacts to player broadcasts only while the player holds this screen's list; broadcasts about
     * another list are dropped before any action is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app1073262.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);

                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, the pause button, and a zeroed seek bar and
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows; recyclerView is used here without a null
                // check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // The cache records the rows show are brought in line with the new state.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio625813.this;
                cacheSyncTask.execute();
            } else if ("com.mivorio.dev842139.app1073262.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app1073262.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app1073262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                    intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A stopped player blanks the title
                // instead, unless the title already shows no-track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app1073262.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073262.broadcast.ERROR".equals(action)) {
                String message =
                    intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Phase flag for the blink runnable: each tick shows the time when it is true, hides it when
     * false, then flips. BlinkController decides the timing.
     */
    private boolean blinkVisible = false;
    private BlinkController blinker =
        new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    // Stops the blinking and leaves the current time visible.
    private void stopTimeBlink() {
        // Skipped while currentTimeView has not been looked up yet; the blink runnable changes
        // nothing in that case either.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Writes the first fully visible row, 0 when none is, into this activity's own preferences,
     * plus the list's player state and current index. commit() writes synchronously, so the values
     * are stored before onPause returns; restoreListIndex reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to 0 when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards.
     * An empty list built with the current modes and this class as owner is put into the manager's
     * static slot first, then the EXPAND intent is sent; the result arrives as PLAYLIST_EXPANDED
     * or ERROR, and the spinner shown here is hidden then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio625813_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio625813/playlist_2";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio625813_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625813_track_files);
        intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625813_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625813_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625813_track_types);
        intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME", "Audio625813_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to read Audio625813_playlist.json with the given MAX_AGE_MILLISECS;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.action.LOAD", null,
                                   this, Audio625813_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME", "Audio625813_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * statusText is stored even when the view is missing, so the text survives recreation through
     * onSaveInstanceState and steers later title updates.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows a ProgressBar in the refresh item if the menu exists; otherwise progressWhenReady is
     * set so onCreateOptionsMenu shows it once the menu is built. With a menu the flag goes false
     * because the spinner is already up.
     */
    private void showRefreshAction() {
        boolean animate = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            animate = false;
        }
        progressWhenReady = animate;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    private MenuItem refreshMenuItem;
    /**
     * True while a spinner must be shown as soon as the menu exists; saved across recreation.
     */
    private boolean progressWhenReady;
    private String statusText;
    /**
     * Keeps the refresh item in the options menu; set only for expandable lists.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * volatile, so a write on one thread is seen by reads on another; a Shoutcast fetch for a URL
     * equal to this is skipped.
     */
    volatile String lastBadHtml;
    /**
     * The single running metadata fetch, if any; cancelled by dialog 3's cancel and by onDestroy.
     */
    MetadataLoadTask metadataTask;
    /**
     * Ticks the submenu entries that match the current modes: shuffle on unless the mode is
     * SEQUENTIAL, and one of off, single or all for repeat, with off also covering any other
     * value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleItem =
                    shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean shareActionEnabled = true;
    /**
     * Pins share to the action bar or removes it, and keeps the refresh item only when
     * refreshNeeded, applying a spinner that was waiting for the menu. refreshMenuItem is null
     * whenever the item is absent, which showRefreshAction and hideRefreshAction rely on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items that leave handled false, such as the shuffle entries, still reach
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // With a track in the player the share text is its now-playing text, unless that
                // is the no-track string, plus the URL for linked items; otherwise it comes from
                // the list's current item. An empty result falls back to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String itemName = audioService.getNowPlayingText();
                    if (itemName != null && itemName.length() > 0
                            && !itemName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, itemName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else {
                    // A current index of -1 means no track is selected, so nothing is built.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a list; without one the item falls through to super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is stored before the list is rebuilt.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retained configuration change; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int autoPlayTrack = -1;
    private boolean retainingConfig;
    private TextView trackTitleView;
    /**
     * Only expandable lists are refreshed on return. The manager's last status picks the step:
     * EXPANDED expands again from resources, SAVED reloads the file with a one-day max age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }

        AdBannerLoader.reset();
        PlaylistStatus status = Audio625813_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    private int displayRotation = -1;
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first connection is still pending;
        // both flags are cleared in onStop.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1073262.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache flag takes bindService's result, so a failed bind is retried on the next
        // start.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so repeated starts
        // don't register it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073262.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073262.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073262.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073262.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev842139.app1073262.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev842139.app1073262.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev842139.app1073262.Audio625813.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls up to date; before the player connects this shows the idle state.
        updatePlayerUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, both services unbound, the receivers unregistered,
     * and cached views cleared so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio625813_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but never connected is still unbound, since bindService
        // registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625813_activity_title);
    }


    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheItem pendingCacheItem;
    /**
     * Takes the service object from ServiceBinder.serviceRef on connect and points it at its cache
     * files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio625813_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is left in place on disconnect; only the flag and
            // pendingCacheItem are cleared.
            cacheServiceBound = false;
            pendingCacheItem = null;
        }
    };


    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioService audioService;

    /**
     * One named preferences file holds the shuffle and repeat modes, unlike getPreferences in
     * saveListState, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1073262.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing entry reads as OFF, so this returns null only when prefs is null; an unknown
     * stored name makes valueOf throw.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName =
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the player and the list, updates the indicator, stores it under
     * REPEAT_MODE and shows message when one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this list, shuffling it for SHUFFLE, then on the player's list. The
     * player's list is shuffled again only when its order differs from this list's, so when both
     * are the same object it is not shuffled twice. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist == null || !playerPlaylist.hasSameOrder(playlist))) {
                playerPlaylist.shuffle();
            }
        }

        // The rows show the list in its shuffled order.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences win; the list, then the player, then OFF are used only when no preferences are
     * available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName =
                prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Same order as getRepeatMode: preferences first, then the list, the player and SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws.
     */
    private String getSoundTypeName(int type) {
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(typeName);
    }


    private TextView totalTimeView;

    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no sound request is waiting for a permission.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Play hands this list to the player and starts its current index. Pause and stop go straight
     * to the player. Prev and next drive the player when it holds this list, otherwise they only
     * move this list's selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getActionPlay(),
                                           null, this, audioService.getClass());
                // Without a list, index 0 is sent.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev842139.app1073262.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(),
                                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(),
                                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getActionPrevious(),
                                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getActionNext(),
                                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect the controls are synced and a paused player on this list blinks. When the
     * player's list matches this one it is adopted, so the rows show the player's current index;
     * an empty or missing player list gets this one instead, and a different non-empty list is
     * left as is. A waiting auto-play then runs and the mode indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.matches(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((TrackListAdapter)adapter).setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    // The waiting track plays now that the player is bound, and both auto-play
                    // markers are cleared so it runs once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * matches decides whether the player holds this screen's list; most player-facing UI updates
     * check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }


    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the player
     * holds this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ by
     * tint, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeAttributes.getThemeColor(this,
                                R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever icon is set; other modes reset the icon and
     * use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Polls the player once a second while it plays, rescheduling itself on the seek bar; it stops
     * once the player is not playing or the seek bar has been cleared.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // A position of -1 shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Looks the seek bar up afresh, then either resets the controls to the idle state when the
     * player is missing or holds another list, or syncs them with the player: max and total time
     * from the duration, the current position, the title only if none or the no-track text is
     * shown, and polling while playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            if (trackTitleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags seek the player only while it holds this list, but the time label
                // follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Selects the row in this list, then plays it only when the adapter has an item there and a
     * player is bound. The title view is cleared so it is looked up again. If the player is not
     * bound yet the play intent also binds it; otherwise the controls are refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getActionPlay(),
                                           null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app1073262.extra.TRACK_INDEX", position);
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }
}
