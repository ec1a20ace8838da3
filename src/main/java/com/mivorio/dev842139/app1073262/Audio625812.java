/*
 * Runs a music-list screen that shows a playlist in a RecyclerView with play, pause, previous,
 * next, shuffle and repeat controls, and leaves the actual playback to a bound AudioService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio625812_PlaylistManager to load or expand it. onStart binds the audio and cache services and
 * registers local broadcast receivers, and onStop undoes all of that. When the service connects,
 * its playlist and the activity's are reconciled; from then on, service broadcasts drive the seek
 * bar, title, buttons and cache states. Shuffle and repeat modes persist in shared preferences,
 * and the track-info lookup runs through a progress dialog and a result dialog.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so taps on controls and on rows both arrive in this class's own methods.
 */
public class Audio625812 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether a parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Assigned in onCreate; onStart registers all three receivers with it and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when the field is null, and onStop unregisters it and nulls the field, so a second
     * onStart never registers it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it survives recreation through
     * the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
     * can show the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays mark the playlist as expandable; the list then comes from the
     * playlist manager service, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;

    /**
     * Assigned in onCreate; several methods call recyclerView.getAdapter() without a null check,
     * so they must not run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TaskLoader pendingLoader;
    /**
     * At most one cache sync runs at a time: a new STATE_CHANGED broadcast cancels the previous
     * task, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * The activity's list. It can be replaced by the service's equivalent list when the service
     * connects, or by the manager's list when a load or expand broadcast arrives.
     */
    private Playlist playlist;

    /**
     * -1 means no ringtone request is pending. Codes 1, 2 and 3 select ringtone, notification
     * sound and alarm sound, and every exit path resets this value and pendingItemIndex together.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Consumed by whichever of onServiceConnected and refreshPlaylistView first sees both a
     * playlist and a service; both reset it to -1.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused so that each new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * activeColor tints the play controls, the texts and the indicators that are on; inactiveColor
     * tints the indicators that are off. applyThemeColor recomputes both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * When true and no auto-play track is set, track 0 starts once the service and the list are
     * both ready.
     */
    private boolean playFirstPending;
    /**
     * True while dialog 2 is showing. The OK and cancel handlers clear it, and a restored true
     * makes onCreate reload the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * serviceBindPending is set as soon as bindService is called and serviceBound once the
     * connection arrives; onStop unbinds when either is set, so a bind that never connected is
     * still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Controls whether the toolbar share item is pinned as an action or removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * These views are looked up lazily by id on first use; onStop nulls trackTitleView and seekBar
     * so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on every blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created with the activity on the UI thread, so task callbacks post dialog work through it
     * back to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate looks it up; the share paths use it to name the app when there is no track
     * text.
     */
    int labelId = -1;

    private int displayRotation = -1;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; most callers check it
     * for null, because a tap can come before the service connects.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, so a failed bind leaves it false and the
     * bind is tried again on the next start.
     */
    private boolean cacheBound;

    /**
     * Mirrors the title text even when the title view is missing; it is saved across recreation
     * and compared with the no_track string to tell a placeholder from real text.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields feed dialog 2. Each section whose text is null or empty is hidden, and all of
     * them are saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while dialog 3 is looking up a track's information; it is saved as a parcelable, so
     * a recreated activity resumes the lookup.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; cancelling dialog 3 or destroying the activity cancels it.
     */
    MetadataLoadTask infoTask;
    /**
     * Holds the URL of the last live stream whose status lookup returned null; dialog 3 skips the
     * network lookup for that same URL. volatile makes a write on one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is a ServiceBinder whose serviceRef yields the service; later code still
            // checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first, so the seek bar and buttons show the service's state, and
            // the blink starts only when the service is paused on this screen's list.
            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svc = audioService.getPlaylist();
                // An empty service list receives the activity's list with auto-play off, so
                // nothing starts on its own. An equivalent list is adopted instead, so the screen
                // and the service share one object and one current index. A different list leaves
                // both sides unchanged.
                if (svc == null || svc.size() == 0) {
                    // Empty playlist.  Use Activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(svc)) {
                        // Service has an equivalent list, so the Activity adopts it.
                        playlist = svc;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The rows are pointed at the adopted object as well, so their
                        // current-track marks follow the service.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svc);
                        }
                    }
                }

                // Auto-play runs only after the lists are reconciled, so the service already holds
                // the list it is asked to play. An explicit track takes precedence over
                // play-first, and both requests are cleared so a later connect does not replay
                // them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // The indicators read the saved preferences, so they match what the toolbar menu will
            // check.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until the next
            // connect replaces it or onDestroy drops it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The cache connection is set up like the audio one: it takes the service from the
            // binder, marks it bound and then names the cache files to use.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.preloadFile("Audio625812_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Also drops any pending loader when the cache service goes away.
            pendingLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles visibility; stopStatusBlink stops the ticks and forces the view
            // back to VISIBLE, because the blink can stop while the text is hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second. Each run reschedules itself through
            // seekBar.postDelayed only while the service is playing, so the loop ends by itself on
            // pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    // A position of -1 means the service has none; the time text then shows 0:00
                    // instead of a formatted -1.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one track. For example, title Song, artist A and year 1999 give
     * Song (A, 1999); if the item has a link, a space and its url follow. With no title the url
     * alone is used, and with neither the text is empty. The text is always wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);

                // Only the non-empty parts go inside the parentheses, joined by comma and space in
                // artist, album, year order; when all three are empty, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += item.artist;

                        if (hasAlbum) {
                            details += ", " + item.album;
                        }

                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        details += item.album;

                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    } else if (hasYear) {
                        details += item.year;
                    }

                    title = details + ")";
                }

                if (item.hasLink()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone chain, after write-settings access. It stores the code and index
     * first, because the dialog callbacks and onRequestPermissionsResult read them later. It then
     * asks for storage permission, or, if that is already granted, starts the ringtone service for
     * the requested type at once.
     */
    private void setRingtoneAfterPermission(int permissionRequestCode, int itemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The negative button shares this listener (see showPermissionDialog), so
                        // the switch tells OK from Cancel; any other button also clears the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio625812.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio625812.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio625812.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap abandons the request the same
                // way Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio625812.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, positiveListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
            // any other code starts nothing, but still clears the pending state below.
            switch (permissionRequestCode) {
                case 1:
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step of the ringtone chain on devices that require a write-settings grant. After the
     * user agrees, it opens the system screen for this package; its result returns to
     * onActivityResult under request code 50, which rechecks the grant and continues with
     * setRingtoneAfterPermission.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int itemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app1073262"));
                        Audio625812.this.startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio625812.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio625812.this.permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, positiveListener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.action.LOAD",
                null, this, Audio625812_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME", "Audio625812_playlist.json");
        loadIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the dialog-2 fields for a live stream. With a song title X, the title becomes the item
     * title, two line separators and X. The status line reads online for any non-zero status and
     * offline for zero, followed by listener, peak, maximum and bitrate lines. Artist, album and
     * year are cleared, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // empty() is compared by identity as the no-information marker, the same as null.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString((info.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSep;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) + lineSep;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the lookup before posting, so a recreation in between does not restart it. The dialog
     * work is posted to the handler because callers include task callbacks that may not run on the
     * UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next showDialog(3) creates
                    // it afresh and runs onPrepareDialog again.
                    Audio625812.this.removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio625812.this.showDialog(2);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * The lookup that dialog 3 waits for is over: nothing is pending any more.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Dialog 2 shows newly filled fields from the top of its scroll view.
     */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * The toolbar's items are prepared again once the track-info state has changed.
     */
    void updateTrackInfoButtons() {
        supportInvalidateOptionsMenu();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false, so
     * dialog 3 then shows empty information without a lookup.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Maps a cache record's path to the cache service's file path and checks that the file exists
     * on disk; it is false when the cache service is unbound or the path is null or empty.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCacheFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    // Points the service at the given playlist, keeping the current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                // Keep this call ahead of the sameAs and matches checks below.
                Playlist.prepareComparison();

                // When the service already holds a list equal to the activity's, it is replaced
                // without carrying anything over. When its list is a different list altogether
                // (not matching the new one), the method returns early and the service keeps
                // playing its own list untouched.
                if (!svcPlaylist.sameAs(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Finds the current track's position in the new list. The service list's index
                    // is kept when it still points at the service's current item; otherwise that
                    // item is searched in the new list by identity and then by URL. For example,
                    // if the item was rebuilt with the same URL, indexOf gives -1 and indexOfUrl
                    // finds it.
                    int trackIndex = svcPlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An invalid index, such as -1 when the track is not found, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied onto the new list, so its rows show the
                // state of the running player.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // A service that had no list at all also receives the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The view is looked up on first use; if the layout has no such view, the call does nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so the text is still saved across recreation when the
        // view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (btnShuffle != null) {
            // SEQUENTIAL, and any other value through the default branch, sets the shuffle icon
            // with the inactive tint; SHUFFLE only changes the tint and keeps the drawable already
            // on the button.
            switch (mode) {
                default:
                case SEQUENTIAL:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btnShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, then refreshes
     * the rows and the indicator, saves the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist localPlaylist = playlist;
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            // The service list is shuffled only when its order differs from the local list that
            // was just shuffled, which avoids a second shuffle that would leave playback and rows
            // in different orders.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same;
                if (localPlaylist != null) {
                    same = svcPlaylist.hasSameOrder(localPlaylist);
                } else {
                    same = false;
                }

                if (!same) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // The rows show the list in its shuffled order.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE as the constant's name, the exact form loadSavedShuffleMode
        // gives to valueOf. commit writes synchronously, so a getShuffleMode call right after sees
        // the new mode.
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null, so changes made from the toolbar menu happen without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imgRepeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (imgRepeat != null) {
            // OFF, and any unknown value through the default branch, shows the plain repeat icon
            // with the inactive tint; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain
            // icon, both with the active tint.
            switch (mode) {
                default:
                case OFF:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    imgRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its setter and the local list through its field; the mode
     * is then saved under REPEAT_MODE, so getRepeatMode and the toolbar menu agree.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons get positiveListener, whose switch on the button id separates OK from Cancel;
     * cancelListener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the player is playing and
     * the service holds this screen's list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes trackNumber current, takes that row's item from the adapter, and if there is an item
     * and a service, hands the list over and sends a PLAY intent with the index. If there is no
     * item or no service, only the list's current index changes.
     */
    private void playTrackAt(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackNumber) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev842139.app1073262.extra.TRACK_INDEX", trackNumber);
            // startService, not only the binding, carries the play command, and it keeps the
            // service running after the activity unbinds in onStop.
            startService(serviceIntent);

            // Nulling the cached title view makes the next refreshPlayerUi look it up again, and
            // so replace the old title with the new track's text.
            trackTitleView = null;
            // Not yet bound: the bind is requested here, and onServiceConnected refreshes the UI
            // when the connection arrives; already bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The intent carries only the file name; the list itself goes through the manager's static
     * setter, so that setter must run before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.action.SAVE",
                null, this, Audio625812_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME", "Audio625812_playlist.json");
        Audio625812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forces the time text back to VISIBLE, because the blink may stop during a hidden phase.
     */
    private void stopStatusBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the control colors. A color of -1 takes the primary color of the toolbar theme, and
     * any other value is used directly. The inactive color is that theme's accent, falling back to
     * the active color, and equals the active color when no toolbar theme is set. onCreate passes
     * -1 and onToolbarSwatchReady passes the swatch accent.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int dialogThemeRes = ThemeAttributes.getThemeResource(this, R.attr.toolbar_theme);

            if (dialogThemeRes != 0) {
                activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.resolveStyle(this, dialogThemeRes));
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts equal to the active color and changes only if a toolbar theme
        // supplies an accent.
        inactiveColor = activeColor;
        int dialogThemeRes = ThemeAttributes.getThemeResource(this, R.attr.toolbar_theme);

        if (dialogThemeRes != 0) {
            inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.resolveStyle(this, dialogThemeRes), activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, index valid and
     * item found, item not a live stream, and telephony present when a ringtone is requested. Each
     * failing check shows its own toast, and only when all pass does SetRingtoneService receive
     * the item, the playlist folder and the ringtone type.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // A live stream is refused with a message naming the requested type.
                    if (item.source.isLive()) {
                        String title = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev842139.app1073262.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev842139.app1073262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev842139.app1073262.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String title = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value, so callers must pass only those constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Empty or null messages show nothing; otherwise the single cached toast gets the new text and
     * is shown again.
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

    @Override
    public final void onTrackClick(int trackIndex) {
        // A negative index, such as -1 for a row without a position, is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id to name the action and its item id to carry the track index,
     * which onContextItemSelected reads back; the header falls back to a generic title when the
     * item is missing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                // The track-info entry is added only when the item exists, because its handler
                // opens dialog 3 for that item.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same rule startSetRingtoneService
            // enforces.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625812_activity_title);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Request code 50 is the write-settings screen started by
            // requestWriteSettingsPermission. The grant is read from canWriteSettings, not from
            // resultCode; if it is granted and a request is still pending, the chain goes on to
            // the storage step, and otherwise the request is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneAfterPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the screen's list to the service and sends PLAY with the list's current
            // index, or 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getActionPlay(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev842139.app1073262.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, it moves to the previous track itself;
                // otherwise only the local list's cursor moves back and the rows are redrawn to
                // show it.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getActionPrevious(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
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
                if (isPlayingPlaylist()) {
                    Intent serviceIntent;
                    serviceIntent = new Intent(audioService.getActionNext(),
                            null, this, audioService.getClass());

                    startService(serviceIntent);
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
                // The shuffle button toggles between the two modes and announces the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                String message;
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateTrackContextMenu; -1 means no track,
        // so super handles the item.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int group = item.getGroupId();

            Intent shareIntent = null;
            switch (group) {
                case 1:
                    if (ringtoneEnabled) {
                        // On Android M and later, writing system sounds needs the write-settings
                        // grant first; only then does setRingtoneAfterPermission ask for storage
                        // access.
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {

                        // The share text is built from the selected row's item, with the app label
                        // as the fallback.
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(trackIndex);

                            if (audio != null) {
                                String text = buildListeningText(audio);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Group 11 downloads the track and starts it when the download finishes. The start
                // is wrapped in a PendingIntent that the cache service fires later. Live streams
                // and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            // Every PendingIntent gets its own request code. PendingIntent
                            // matching ignores extras, and without FLAG_UPDATE_CURRENT a match is
                            // returned with its old extras. A shared code could therefore start
                            // the wrong track after the download.
                            int reqCode = RequestCodes.next();
                            // The playlist field is read once into a local, so the id put into the
                            // intent and the null check use the same list.
                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;

                            Intent launchIntent = new Intent("com.mivorio.dev842139.app1073262.audio.action.PLAY",
                                    null, this, AudioService.class);
                            launchIntent.putExtra("com.mivorio.dev842139.app1073262.extra.TRACK_INDEX", trackIndex);
                            launchIntent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                launchIntent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYLIST_ID", playlist.id);
                            }

                            launchIntent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio625812_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                launchIntent.putExtra("com.mivorio.dev842139.app1073262.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent, with its own request code, wraps the
                            // playlist manager's load intent and travels inside the play intent.
                            // FLAG_IMMUTABLE keeps both intents from being altered by whoever
                            // later sends them.
                            Intent loadIntent = Audio625812_PlaylistManager.createLoadIntent(this, "Audio625812_playlist.json");
                            launchIntent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, reqCode, launchIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (autoPlayIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // service is started with a DOWNLOAD intent that carries the URL,
                                // the autoplay flag and the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(track.url, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev842139.app1073262.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Group 12 downloads the track with autoplay off, through the bound service or
                // through a started DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            Intent downloadIntent;

                            if (cacheService != null) {
                                cacheService.download(track.url);
                            } else {
                                downloadIntent = new Intent("com.mivorio.dev842139.app1073262.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        // Group 18 resets a track's progress. If it is the service's current track
                        // on this list, playback also seeks to 0; any other track can only be
                        // reset through the bound cache service.
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentTrack(trackIndex);
                        boolean changed = false;

                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.urlAt(trackIndex), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(trackIndex), 0);
                            changed = true;
                        }

                        // The rows are redrawn only when a reset actually happened.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 13 cancels a download and needs the bound cache service; without it
                // nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;

                // Group 19 deletes the cached file, through the bound service or through a started
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.url);
                            } else {
                                Intent deleteIntent;
                                deleteIntent = new Intent("com.mivorio.dev842139.app1073262.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", track.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play the selected track.
                    playTrackAt(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Group 16 pauses only when the selected row is the service's current
                        // track on this list; group 17 below applies the same rule to stop.
                        boolean canPause = (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentTrack(trackIndex);

                        if (canPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getActionPause(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean canStop = (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentTrack(trackIndex);

                        if (canStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getActionStop(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Group 6 records the item and shows dialog 3; onPrepareDialog for dialog 3 then
                // starts the lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);

                        if (audio != null) {
                            pendingInfoItem = audio;
                            Audio625812.this.showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

        } else {
            return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its checks led to no action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625812_activity_title);

        // The ViewStub is replaced by the music_controls layout; View.NO_ID keeps the inflated
        // root's own id rather than giving it a new one.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached; updatePlayPauseButtons reuses the same
        // fields.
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

        ImageButton button;

        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Let the RecyclerView know it has fixed content size to avoid unnecessary size recalculations
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only if still unset, so a value that is already set is kept.
        if (labelId == -1) {
            labelId = AppLabels.getLabelId(this);
        }

        boolean needPlaylistRefresh = false;
        // Restores the track-info state. An open info dialog or an unfinished lookup sets
        // needPlaylistRefresh, which makes the load below ignore the saved file's age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needPlaylistRefresh = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                needPlaylistRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title saved from the previous instance is shown at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request. The value is used and cleared once the service binds
            // or the list view refreshes; a recreated screen has none, so a rotation does not
            // replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // By default, don't auto-play first track.
        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, while a
        // fixed one is built here from the resource arrays and shown at once. When the manager is
        // busy, only the flags are set and the list arrives later through PlaylistManagerReceiver.
        if (!Audio625812_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio625812_track_types,
                    R.array.Audio625812_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                if (!(showingTrackInfo || needPlaylistRefresh)) {
                    // 86,400,000 milliseconds is a maximum age of 24 hours for the saved file; 0
                    // is used when restoring the info dialog.
                    loadPlaylistFile(86400000L);
                } else {
                    loadPlaylistFile(0);
                }
            } else {
                // The built list takes the current saved shuffle and repeat modes, so it matches
                // the indicators from the start.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio625812/playlist_1";
                expander = expander.addTracks(this,
                        R.array.Audio625812_track_files,
                        R.array.Audio625812_track_titles,
                        R.array.Audio625812_track_descriptions,
                        R.array.Audio625812_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Shows the list now; auto-play waits for onServiceConnected if the service is not
                // bound yet.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreated activity keeps the values
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio625812_track_types,
                        R.array.Audio625812_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner now, or remembers to show it once the refresh menu item exists.
            if (Audio625812_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result = null;

        // Dialogs are created once per id and kept until removeDialog; onPrepareDialog fills them
        // before each showing. Dialog 2 shows the track information and dialog 3 shows progress
        // during the lookup.
        switch (dialogId) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps a recreated activity
                                // from showing the dialog again.
                                Audio625812.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio625812.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                result = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog acts only while a task runs: it
                        // interrupts the task, forgets the item and discards the dialog so the
                        // next showing creates it fresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(dialogId);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when enabled and removed
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needRefreshAction is set, and it is remembered so
        // showRefreshAction can swap in a spinner; a spinner that was requested earlier is shown
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner load is repeated here as well as in onCreate.
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Stops a lookup still in flight and forgets its item.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        // Only the reference is dropped here; the unbind already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Repeat items count as handled only when a playlist exists; shuffle items are applied
            // but left unhandled, so super also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share prefers the service's now-playing text unless it is the no_track placeholder,
            // and appends the current item's URL when it has a link. Without a service track it
            // uses the local list's current item, and as a last resort the app label.
            case R.id.share:
                String text = "";
                AudioItem audio;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    audio = audioService.getCurrentItem();
                    if (audio != null && audio.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audio.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    text = buildListeningText(track);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppLabels.getLabel(this, labelId));
                }

                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt.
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and current track are saved every time the screen leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists. The
                // title falls back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textControl = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textControl != null) {
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        textControl.setText(title);
                    }

                    View heading;
                    View line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);

                    textControl = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    // Each section's heading, divider line and text are shown together when the
                    // text is non-empty and hidden together otherwise; the same pattern repeats
                    // for album, year, status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textControl != null) {
                            textControl.setText(trackInfoArtist);
                            textControl.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textControl != null) {
                            textControl.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textControl = (TextView) trackInfoView
                            .findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textControl != null) {
                            textControl.setText(trackInfoAlbum);
                            textControl.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textControl != null) {
                            textControl.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textControl = (TextView) trackInfoView
                            .findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textControl != null) {
                            textControl.setText(trackInfoYear);
                            textControl.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textControl != null) {
                            textControl.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textControl = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textControl != null) {
                            textControl.setText(trackInfoShoutcast);
                            textControl.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textControl != null) {
                            textControl.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textControl = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textControl != null) {
                            textControl.setText(trackInfoDescription);
                            textControl.setVisibility(View.VISIBLE);
                            // The scroll position is restored only when the description is shown,
                            // posted to the scroll view's queue so it runs after the new text is
                            // in place.
                            ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textControl != null) {
                            textControl.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case 3:
                // Dialog 3 starts a lookup each time it is prepared, including after recreation
                // with a restored pendingInfoItem.
                final AudioItem info = pendingInfoItem;

                if (info != null) {
                    // Live streams get a network status lookup unless their URL is the one whose
                    // last lookup came back null; in that case the empty information is shown
                    // straight away.
                    if (info.source.isLive()) {
                        if (isNewBadHtml(info.url)) {
                            pendingInfoItem = info;

                            RemoteMetadataTask.TrackCallback statusListener = new RemoteMetadataTask.TrackCallback() {
                                @Override
                                public void onResolved(ShoutcastInfo shoutcastInfo) {
                                    // A null result records the URL, so the next request for the
                                    // same stream skips the network.
                                    if (shoutcastInfo == null) {
                                        lastBadHtml = info.url;
                                    }

                                    showTrackInfo(info, shoutcastInfo);
                                }
                            };

                            RemoteMetadataTask task = new RemoteMetadataTask(statusListener);

                            infoTask = task;
                            task.execute(new String[]{info.url});
                        } else {
                            showTrackInfo(info, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingInfoItem = info;

                        // The callback clears the pending state at once and then posts the dialog
                        // swap to the UI thread through the handler.
                        TrackDetailsListener loadListener = new TrackDetailsListener() {
                            @Override
                            public void onTrackInfo(final TrackDetails details) {
                                Audio625812.this.infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio625812.this.removeDialog(3);

                                            // Title falls back to the item's own title when the
                                            // details have none; with no details at all, artist,
                                            // album and year become empty, so their sections hide.
                                            trackInfoTitle = (details != null && details.title != null
                                                    && details.title.length() > 0) ? details.title : info.title;
                                            trackInfoArtist = (details != null) ? details.artist : "";
                                            trackInfoAlbum = (details != null) ? details.album : "";
                                            trackInfoYear = (details != null) ? details.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = info.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            Audio625812.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        MetadataLoadTask task;

                        // Asset tracks are read through an AssetFileDescriptor. For example,
                        // folder audio and url a.mp3 open audio/a.mp3; with no folder, the url is
                        // used alone.
                        if (info.isAsset()) {
                            task = new AssetMetadataTask(loadListener);
                            infoTask = task;
                            try {
                                String fileName = info.url;
                                String dir = playlist != null ? playlist.folder : null;

                                if (dir != null && !"".equals(dir)) {
                                    fileName = dir + "/" + fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio625812.this.removeDialog(3);
                                            showTrackInfo(info, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            task = new NetworkMetadataTask(loadListener);

                            infoTask = task;
                            task.execute(new String[]{info.url});
                        }
                    }
                } else {
                    // With no item there is nothing to look up, so the progress dialog is simply
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio625812.this.removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat submenus check the entries that match
        // the saved modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = submenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the ones passed by setRingtoneAfterPermission. A cancelled request
        // arrives with empty results and starts nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted

                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted

                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted

                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not and for any request
        // code.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the stopped state, an expandable list is refreshed according to the manager's
        // stored status: EXPANDED expands again, SAVED reloads the file with a 24-hour limit, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdBannerLoader.reset();

            PlaylistStatus status = Audio625812_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys mirror the reads in onCreate. The item is stored only when a lookup is in
        // progress.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while dialog 2 shows; otherwise the key is absent and
        // onCreate's default of 0 applies.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * True when the service's list matches this screen's list, whatever the playback state; it
     * gates prev and next, the pause button and the service broadcasts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M no write-settings grant exists, so the check always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result;
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while the list scroll state
     * uses the activity's own getPreferences store.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app1073262.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            // A missing key gives SEQUENTIAL; valueOf needs an exact constant name, which
            // setShuffleMode always writes.
            String modeString = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeString);
        }

        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; the list, then the service, then SEQUENTIAL are used only
        // when no preferences object is available.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Default value.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            // A missing key gives OFF, with the same exact-name rule as the shuffle mode.
            String modeString = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeString);
        }

        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same precedence as getShuffleMode: preference, then list, then service, then OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Default value.
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void restoreListScroll() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // Scrolls back to the first fully visible row recorded by saveListState, or to row 0
            // when nothing was stored.
            int position = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {

            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state and current index are stored alongside the scroll
                    // position when a list exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a card mounted read-only reports a different state and fails
        // this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Swaps the refresh icon for a spinner; if the menu is not built yet,
        // startProgressWhenReady lets onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        // Clears the deferred request too, so a later menu build shows no spinner.
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to expand the list from the resource arrays and save it
     * afterwards. The template carries only the key, policy, modes and owner, while the track
     * arrays travel as resource ids in the intent. The result arrives as a PLAYLIST_EXPANDED
     * broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio625812_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio625812/playlist_1";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio625812_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625812_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625812_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625812_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625812_track_types);

        expandIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME", "Audio625812_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service, or a service playing another list, the controls are reset to an
            // idle state: the seek bar off at 0, the play button, 0:00 times, the no_track title
            // and no blink.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // With a loaded track, the bar's maximum is the duration, and the current and
                // total times are formatted, each -1 showing 0:00; the once-a-second poll starts
                // only while playing.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, nothing has been saved,
                    // or the placeholder is showing, so other text shown in the title view stays;
                    // playTrackAt nulls the view to force the new track's title.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int trackPosition = audioService.getPosition();

                    String formattedTime;
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        formattedTime = TimeFormatter.format(trackPosition);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);

                    int duration = audioService.getDuration();
                    formattedTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(formattedTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // No track is loaded, so just set it back to the beginning.

                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. User drags seek the service only while it
                // plays this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlayingPlaylist()) {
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
        }
    }

    /**
     * Brings the cache service's records for each row in line with the files on disk and with the
     * player's state, off the UI thread. The activity field must be set before execute. The
     * Boolean result says whether any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio625812 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // If it's true, the UI needs to refresh.
            boolean changed = false;

            Playlist playlist = activity.playlist;
            AudioService service = activity.audioService;
            AudioCacheService cacheService = activity.cacheService;

            if (playlist != null && cacheService != null) {
                boolean permitDownload = DownloadSettings.isDownloadDataEnabled();
                boolean permitQueueing = DownloadSettings.isAutoDownload();

                if (service != null) {
                    // The service is alive.  If the service is playing the active list, synchronize
                    // with its active track.

                    boolean isPlayingList = playlist.matches(service.getPlaylist());

                    // For another list, the active track is a placeholder item; the checks below
                    // that use isActiveTrack also require isPlayingList.
                    AudioItem activeTrack = isPlayingList ? service.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // The loop stops early once the task is cancelled, for example when a newer
                    // state broadcast replaces it.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isActiveTrack = item.matches(activeTrack);

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    // With downloads disabled, a pinned file counts as missing, so
                                    // the record is unpinned even if the file exists.
                                    boolean haveCache = permitDownload &&
                                            activity.isCacheFileAvailable(cacheItem.localPath);

                                    if (!haveCache) {
                                        cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Fix the state when the cache file no longer matches it.
                                    boolean haveCache = permitDownload &&
                                            activity.isCacheFileAvailable(cacheItem.localPath);

                                    // A DOWNLOADED record is pinned when its file exists and reset
                                    // to NONE when it does not; either way the rows need a redraw.
                                    if (haveCache) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are started only when auto-download is on and they
                                // are downloadable files rather than live streams.
                                if (permitQueueing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        // Already queued, so just tell it to download.

                                        cacheService.download(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {

                                    // A record left as playing or streaming that is not the active
                                    // track is marked stopped.
                                    if (!isPlayingList || !isActiveTrack) {
                                        // Not the track being played, so mark it stopped.

                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingList && isActiveTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (service.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service is dead.  Only fix cached items whose status doesn't match the
                    // external storage cache.

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean haveCache = permitDownload &&
                                            activity.isCacheFileAvailable(cacheItem.localPath);

                                    if (!haveCache) {
                                        cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Fix the state when the cache file no longer matches it.

                                    boolean haveCache = permitDownload &&
                                            activity.isCacheFileAvailable(cacheItem.localPath);

                                    if (haveCache) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean)result;
            // onPostExecute runs on the UI thread, so the adapter can be notified here; a
            // cancelled task does not redraw.
            if (!isCancelled() && changedResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter;
        // The adapter is created once, with this activity as both row-click and menu listener;
        // later calls only swap in the current list.
        if (recyclerView.getAdapter() == null) {
            adapter = new TrackListAdapter(this,
                    Audio625812.this,
                    Audio625812.this,
                    playlist,
                    R.layout.audio_list_row_audio625812);

            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            TrackListAdapter trackListAdapter = (TrackListAdapter)adapter;
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Auto-play fires only when the service is stopped, or paused on a different list, so
        // ongoing playback is not interrupted; the request is cleared either way. For example, a
        // service paused on this same list keeps its position and autoPlayTrack becomes -1.
        if (playlist != null && audioService != null) {
            boolean playListMatch;

            if (autoPlayTrack >= 0) {
                playListMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playListMatch)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                playListMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playListMatch)) {
                    playTrackAt(0);
                }

                playFirstPending = false;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this screen's list, so another
            // list's events do not touch these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app1073262.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Playing restarts the refresh and polling, Paused starts the time blink, Stopped
                // resets the bar, time and title, and Preparing shows the new title at 0:00.
                switch (state) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();

                        // A stopped player clears real title text but leaves the no_track
                        // placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // The cache records the rows show are brought in line with the new state.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio625812.this;
                cacheTask.execute();
            } else if ("com.mivorio.dev842139.app1073262.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the bar and time only after a refresh has cached the
                // seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1073262.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app1073262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.NOW_PLAYING_TEXT");

                // A stopped player clears any old text instead of showing it again.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app1073262.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073262.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.ERROR_MESSAGE");

                // Errors replace the title text; a broadcast without a message changes nothing.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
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

            // Receives the playlist manager's results. A loaded list replaces the screen's list
            // but takes the saved shuffle and repeat modes, is synced to the service, shown and
            // saved back. A missing file triggers an expansion.
            if ("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerUsingCurrentPlaylist;
                // Computed before playlist is replaced, so the comparison uses the list the screen
                // held until now; a service with no list also counts.
                playerUsingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio625812_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back right away, with the modes just applied.
                    savePlaylist();

                    if (playerUsingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without saving, since the expand request
                // already asked the manager to save; the spinner is hidden at the end.
                boolean playerUsingCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio625812_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerUsingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app1073262.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error hides the spinner; other error statuses change
                    // nothing.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service once per start with a START intent; serviceBindPending blocks a
        // second bind until the connection or onStop settles it.
        if (!serviceBound && !serviceBindPending) {
            Intent intent;
            serviceBindPending = true;
            intent = new Intent("com.mivorio.dev842139.app1073262.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1073262.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The cache bind's result becomes cacheBound, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073262.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073262.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073262.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1073262.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1073262.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes right away with whatever service reference is held; onServiceConnected
        // refreshes again when the connection arrives.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio625812_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, connected or not, and resets both flags so the
        // next onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary color of -1 leaves the controls bar unchanged; the accent goes to
        // applyThemeColor, where -1 means use the theme's colors.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen can be reached, passing the string
        // argument as it stands.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
