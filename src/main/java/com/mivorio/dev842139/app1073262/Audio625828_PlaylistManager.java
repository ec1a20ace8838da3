/*
 * Runs playlist jobs on a background worker: loading a playlist file, expanding the last playlist
 * from string-array resources, and saving a playlist. onHandleIntent dispatches each queued intent
 * by action to loadPlaylist, the expansion block or savePlaylist, and reports results as local
 * broadcasts. Every step writes a status through setStatus into shared preferences, so other
 * components can poll it with readStatus and the is* helpers without binding. Expansion and the
 * plain save both work on the static lastPlaylist, which an earlier load, expansion or
 * setLastPlaylist must have filled. Cancellation comes through onStartCommand and reaches the
 * running job through the volatile fields.
 */
package com.mivorio.dev842139.app1073262;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625828_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance; the loaded and expanded broadcasts and
   * setLastPlaylist write it, and EXPAND and SAVE read it.
   */
  private static Playlist lastPlaylist = null;

  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread; nothing resets it, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled = false;
  /**
   * Mirrors the value last written to preferences; error and not-loaded broadcasts send its name
   * as the reason.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields rather than locals so onStartCommand and onDestroy can cancel whichever loader
   * or expander is running.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;

  private LocalBroadcastManager broadcastManager = null;

  public Audio625828_PlaylistManager()
  {
    super("Audio625828_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, which only applies a positive limit;
   * an intent without this extra gets the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String aFileName)
  {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio625828_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, aFileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null for a stale, failed, missing or cancelled file, with the status set to say which;
   * only a fresh playlist is returned and passed to AudioService.
   */
  private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs)
  {
    Playlist ret = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Taken before loading, so the time spent reading does not count toward the file's age.
        final long now = System.currentTimeMillis();
        loader.load(this, aFilename);

        if (!loader.isCancelled() && !loader.hasError())
        {
          // Age of the file in milliseconds, compared with maxAgeMillisecs
          long fileAge = (now - loader.timestamp);
          // Example: now 10000, timestamp 4000, limit 5000 gives an age of 6000, which is over the
          // limit, so the result is STALE and null. A negative age, meaning a timestamp in the
          // future, is also treated as stale.
          if (aMaxAgeMillisecs > 0 && (fileAge < 0 || fileAge > aMaxAgeMillisecs))
          {
            // File is older than maxAgeMillisecs, don't use
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            ret = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Inform Audio Service that we parsed the playlist
            AudioService.onPlaylistLoaded(ret);
          }
        }
        else if (loader.hasError())
        {
          // A cancelled open leaves the status at LOADING for the caller's check; a failed one
          // ends it here.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException aEx)
      {
        // This catch must come before the IOException catch; FileNotFoundException is a subclass,
        // so the other order would not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException aEx)
      {
        aEx.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return ret;
  }

  /**
   * Reads the persisted value rather than the instance field, so it works from any component and
   * even when no service instance exists.
   */
  static PlaylistStatus readStatus(ContextWrapper aContextWrapper)
  {
    PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPref = aContextWrapper.getSharedPreferences(
      PREFERENCES, Context.MODE_PRIVATE);

    if (sharedPref != null && sharedPref.contains(PREFERENCE_STATUS))
    {
      // The stored string must be a PlaylistStatus constant name, since valueOf throws on any
      // other name.
      aStatus = PlaylistStatus.valueOf(sharedPref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return aStatus;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setLastPlaylist(Playlist aLastPlaylist)
  {
    lastPlaylist = aLastPlaylist;
  }

  /**
   * Null or empty input skips the loader entirely and reports ERROR_SAVING; otherwise a new loader
   * wraps the playlist and writes it, ending in SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist aPlaylist, String aFilename)
  {
    if (aPlaylist == null || aFilename == null || "".equals(aFilename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aFilename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field, but onDestroy does not cancel it while the status is SAVING.
      loader = new Playlist.PlaylistLoader(aPlaylist);
      if (loader == null)
        return;

      try
      {
        loader.save(this, aFilename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(aFilename);
      }
      catch (IOException aEx)
      {
        aEx.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFilename, null);
      }
    }
  }

  /**
   * Always goes through storeStatus, so the field and the preference never disagree after this
   * returns.
   */
  private void setStatus(PlaylistStatus aStatus)
  {
    status = aStatus;
    storeStatus(PREFERENCE_STATUS, aStatus);
  }

    private void storeStatus(String aKey, PlaylistStatus aStatus)
    {
        SharedPreferences sharedPref = getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(aKey, aStatus.name());
                // commit writes synchronously, so a reader polling readStatus after setStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  // Helper functions that check the stored status
  static boolean isExpanding(ContextWrapper aContextWrapper)
  {
    return readStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper)
  {
    final PlaylistStatus status = readStatus(aContextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper aContextWrapper)
  {
    final PlaylistStatus status = readStatus(aContextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void broadcastPlaylistSaved(String aFileName)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, aFileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status name is read at send time, so each caller sets the failure status first. Filename
   * and playlist id are optional and are added only when non-null.
   */
  private void broadcastError(String aFileName, String aPlaylistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (aFileName != null)
      intent.putExtra(EXTRA_FILENAME, aFileName);
    if (aPlaylistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any broadcast; onCreate runs before onHandleIntent, so every broadcast
    // method can use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled here. Only a loader that is still reading or writing
    // gets cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
    {
      // Setting the state directly is the only way this loader is cancelled, here and in
      // onStartCommand.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action))
      {
        // Set before the filename is checked, so even a bad request passes through LOADING before
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the sender omits the extra.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        Playlist aPlaylist = null;
        if (filename != null && !"".equals(filename))
        {
            aPlaylist = loadPlaylist(filename, maxAgeMillisecs);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // A cancelled load leaves the status at LOADING and returns null, and this check turns
        // that into CANCELLED_LOADING. Because cancelled is never cleared, any load queued after a
        // cancel also ends here.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Broadcast whether the playlist has been loaded
        if (aPlaylist == null)
        {
          // The status extra tells receivers why nothing came back: STALE, NOT_FOUND or
          // ERROR_LOADING.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
        else
        {
          // Normal path
          broadcastPlaylistLoaded(filename, aPlaylist);
        }
      }
      else if (ACTION_EXPAND_PLAYLIST.equals(action))
      {
        // A playlist is cached in the service, and the expansion process is applied to that
        setStatus(PlaylistStatus.EXPANDING);

        // A local snapshot, so a concurrent setLastPlaylist or broadcast cannot swap the playlist
        // in the middle of expansion.
        final Playlist originalPlaylist = lastPlaylist;
        Playlist expandedPlaylist = null;

        if (originalPlaylist != null)
        {
          final String originalPlaylistId = originalPlaylist.id;

          // Use resource IDs to pass file names etc - a bit ugly, but works.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saves only when the flag is set and the filename is not empty. A missing filename with
          // the flag set still passes, and savePlaylist then reports ERROR_SAVING.
          final boolean save = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);

          // Catches a cancel that arrived before expansion began; a cancel during expansion is
          // caught after expand returns.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          }
          else if (originalPlaylist != null)
          {
            final Resources resources = this.getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

              if (expander != null)
              {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.author = originalPlaylist.author;
                expander.description = originalPlaylist.description;
                expander.link = originalPlaylist.link;
                expander.imageUrl = originalPlaylist.imageUrl;
                // Runs synchronously on the worker thread; onStartCommand can interrupt it through
                // expander.cancel.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          if (expander != null && expander.isCancelled())
          {
            // Cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
            return;
          }

          if (expandedPlaylist != null)
          {
            // Order matters. The status becomes EXPANDED, then AudioService is told, then the
            // broadcast replaces lastPlaylist. Only after that can the optional save move the
            // status on to SAVING and SAVED.
            setStatus(PlaylistStatus.EXPANDED);

            // Inform AudioService about the expanded playlist
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Normal path
            broadcastPlaylistExpanded(expandedPlaylist);

            if (save)
            {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE_PLAYLIST.equals(action))
      {
        // Saves whatever lastPlaylist holds, which is the most recent loaded, expanded or
        // externally set playlist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL_LOADING.equals(action))
      {
        // This case is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent joins the queue, so a cancel takes effect while
    // the current job is still running instead of waiting behind it. The cancel intent itself is
    // still queued, and onHandleIntent ignores it.
    if (intent != null && ACTION_CANCEL_LOADING.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastPlaylistLoaded(String aFilename, Playlist aPlaylist)
  {
    if (aPlaylist != null)
    {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Makes this playlist the source for later EXPAND and SAVE requests.
      lastPlaylist = aPlaylist;
      intent.putExtra(EXTRA_FILENAME, aFilename);
      intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistExpanded(Playlist aPlaylist)
  {
    if (aPlaylist != null)
    {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      lastPlaylist = aPlaylist;
      intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }


  /**
   * Preference file shared by storeStatus and readStatus; both must use the same name and the same
   * key.
   */
  public static final String PREFERENCES     = "com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager";
  public static final String PREFERENCE_STATUS  = "STATUS";

  public static final String ACTION_PREFIX               = "com.mivorio.dev842139.app1073262.Audio625828.PlaylistManager.";
  /**
   * Differs from ACTION_PREFIX, so senders must build extras from these constants rather than from
   * the action prefix.
   */
  public static final String EXTRA_PREFIX                = "com.mivorio.dev842139.app1073262.PlaylistManager.";

  // Action codes
  public static final String ACTION_LOAD_PLAYLIST        = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_CANCEL_LOADING       = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_EXPAND_PLAYLIST      = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE_PLAYLIST        = ACTION_PREFIX + "action.SAVE";

  // Broadcast codes
  public static final String ACTION_BROADCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";
  public static final String ACTION_BROADCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_BROADCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  // Extras
  public static final String EXTRA_FILENAME           = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANSION  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS             = EXTRA_PREFIX + "extra.STATUS";
}
