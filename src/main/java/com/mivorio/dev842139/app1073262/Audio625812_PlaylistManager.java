/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can report progress to other
 * components without holding the service. A playlist that loads or expands successfully becomes
 * the static current playlist, which later expand and save requests read, so a load normally comes
 * before them. Cancel requests are acted on in onStartCommand on the main thread, which flags the
 * loader or expander the worker is using.
 */
package com.mivorio.dev842139.app1073262;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625812_PlaylistManager extends IntentService
{

   ////////////
   // Fields //
   ////////////
   private volatile Playlist.PlaylistLoader            loader;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread.
    */
   private volatile Playlist.PlaylistExpander          expander;

   /**
    * Set by a CANCEL intent and checked by the load and expand branches; this class only ever sets
    * it to true, so it holds for the rest of this service instance.
    */
   private volatile boolean                   cancelled;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;

   /**
    * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
    * setCurrentPlaylist callers.
    */
   private static Playlist                    currentPlaylist;
   /**
    * Mirrors the persisted status; it stays UNKNOWN until the first setStatus, and its name is
    * copied into error and not-loaded broadcasts.
    */
   private        volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;

   ///////////////
   // Constants //
   ///////////////
   public static final String      EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILES_RES_ID";
   /**
    * These resource-ID extras name string arrays that EXPAND reads; an absent extra defaults to 0.
    */
   public static final String      EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.TITLES_RES_ID";
   public static final String      EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String      EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String      EXTRA_FILENAME = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.FILENAME";
   public static final String      EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.PLAYLIST_ID";
   public static final String      EXTRA_STATUS = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.STATUS";
   /**
    * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
    * absent, ACTION_LOAD uses one day.
    */
   public static final String      EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Only honoured when EXTRA_FILENAME is not the empty string.
    */
   public static final String      EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1073262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * getActionPrefix ends with '.', so this is
    * "com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager.action.LOAD".
    */
   public static final String      ACTION_LOAD = getActionPrefix() + "action.LOAD";
   public static final String      ACTION_SAVE = getActionPrefix() + "action.SAVE";
   public static final String      ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   public static final String      ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
   /**
    * Every broadcast action shares this prefix, so receivers can tell them apart from the request
    * actions.
    */
   public static final String      BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
   public static final String      BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String      BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String      BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String      BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String      BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   /**
    * One preferences file holds the status, so readStatus sees what setStatus wrote from any
    * context of the app.
    */
   private static final String     PREF_NAME = "com.mivorio.dev842139.app1073262.Audio625812.PlaylistManager";
   private static final String     PREFERENCE_STATUS = "STATUS";

   ////////////////////
   // Public Methods //
   ////////////////////

   public Audio625812_PlaylistManager()
   {
      // The name is passed to IntentService for its worker thread.
      super("Audio625812_PlaylistManager");
   }// end of Audio625812_PlaylistManager

   /**
    * Max age 0 disables the staleness check, so a saved playlist is accepted however old its
    * timestamp is.
    */
   static Intent createLoadIntent(final Context context, final String filename)
   {
      Intent intent = new Intent(Audio625812_PlaylistManager.ACTION_LOAD, null, context, Audio625812_PlaylistManager.class);

      intent.putExtra(Audio625812_PlaylistManager.EXTRA_FILENAME, filename);
      intent.putExtra(Audio625812_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }// end of createLoadIntent

   /**
    * Returns UNKNOWN when no status has been saved yet; it works from any ContextWrapper because
    * it opens the same private preferences file the service writes.
    */
   static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = contextWrapper.getSharedPreferences(getPrefName(), MODE_PRIVATE);

      if (preferences != null)
      {
         if (preferences.contains(getPreferenceStatus()))
         {
            // The stored string is the enum name written by saveStatus, so valueOf turns it back
            // into the constant.
            status = PlaylistStatus.valueOf(preferences.getString(getPreferenceStatus(), PlaylistStatus.UNKNOWN.name()));
         }
      }

      return status;
   }// end of readStatus

   private static String getPreferenceStatus()
   {
      return PREFERENCE_STATUS;
   }// end of getPreferenceStatus

   /**
    * Get the prefix for the actions and broadcasts of this service.
    *
    * @return the prefix, ending with a '.'
    */
   public static String getActionPrefix()
   {
      return "com.mivorio.dev842139.app1073262" + ".Audio625812" + ".PlaylistManager.";
   }// end of getActionPrefix

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }// end of getCurrentPlaylist

   static boolean isExpanding(final ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }// end of isExpanding

   /**
    * Each of these helpers reads the persisted value once, so the result can be out of date as
    * soon as the worker calls setStatus again.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);

      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }// end of isLoadingOrExpanding

   static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);

      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }// end of isSavingOrExpanding

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Every broadcast goes through this manager, so nothing may send before onCreate has run.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }// end of onCreate

   @Override
   public void onDestroy()
   {
      // While saving, the loader is not marked cancelled; a reading or writing loader at any other
      // time is.
      if (status != PlaylistStatus.SAVING)
         if (loader != null)
            if (loader.isReading() || loader.isWriting())
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      // An expander that has not started or is still running is cancelled when the service goes
      // away.
      if (expander != null)
         if (expander.isPending() || expander.isRunning())
            expander.cancel();

      super.onDestroy();
   }// end of onDestroy

   /**
    * Runs on the worker thread, one intent at a time, and dispatches on the action; any other
    * action does nothing.
    */
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (Audio625812_PlaylistManager.ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(Audio625812_PlaylistManager.EXTRA_FILENAME);
            // Falls back to one day when the extra is missing.
            long maxAgeMillis = intent.getLongExtra(Audio625812_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null or empty filename skips loading and reports ERROR_LOADING.
            if ((filename != null) && (!"".equals(filename)))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);

               // Cancellation wins over a result: even if a playlist came back, a cancelled flag,
               // loader or leftover cancelled expander reports CANCELLED_LOADING.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  final Intent broadcast = new Intent();

                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The current playlist is replaced before the broadcast is sent, so receivers
                  // can fetch it with getCurrentPlaylist.
                  Audio625812_PlaylistManager.currentPlaylist = playlist;
                  broadcast.putExtra(Audio625812_PlaylistManager.EXTRA_FILENAME, filename);
                  broadcast.putExtra(Audio625812_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                  broadcastManager.sendBroadcast(broadcast);
               }
               else
               {
                  final Intent broadcast = new Intent();

                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Here status holds the reason loadPlaylist set, such as STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  broadcast.putExtra(Audio625812_PlaylistManager.EXTRA_STATUS, status.name());
                  broadcast.putExtra(Audio625812_PlaylistManager.EXTRA_FILENAME, filename);

                  broadcastManager.sendBroadcast(broadcast);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (Audio625812_PlaylistManager.ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist_orig = getCurrentPlaylist();

            if (playlist_orig != null)
            {
               // Kept for the error broadcasts below, which still name the original playlist.
               String plist_id = playlist_orig.id;

               Playlist playlist_exp = null;
               final int files_res_id = intent.getIntExtra(Audio625812_PlaylistManager.EXTRA_FILES_RES_ID, 0);
               final int titles_res_id = intent.getIntExtra(Audio625812_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
               final int descriptions_res_id = intent.getIntExtra(Audio625812_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int track_types_res_id = intent.getIntExtra(Audio625812_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(Audio625812_PlaylistManager.EXTRA_FILENAME);
               // The flag needs both a true extra and a non-empty filename; savePlaylist rejects a
               // null filename later.
               final boolean save_after_expanding = (!"".equals(filename)) && (intent.getBooleanExtra(Audio625812_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

               // A cancel that arrived before expansion started reports CANCELLED_EXPANDING and
               // stops without touching resources.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist_orig.id);
                  return;
               }
               else
               {
                  final Resources resources = getResources();

                  if (resources != null)
                  {
                     // A fresh expander is made for each request and kept in the field so
                     // onStartCommand and onDestroy can cancel it.
                     expander = new Playlist.PlaylistExpander(playlist_orig.id, playlist_orig.title);

                     if (expander != null)
                     {
                        final String[] files = resources.getStringArray(files_res_id);
                        final String[] titles = resources.getStringArray(titles_res_id);
                        final String[] descriptions = resources.getStringArray(descriptions_res_id);
                        final String[] trackTypes = resources.getStringArray(track_types_res_id);
                        final Playlist.PlaylistExpander exp = expander;

                        // Playback state is copied from the original, so the expanded playlist
                        // keeps the same shuffle, repeat, track and position.
                        exp.shuffleMode = playlist_orig.shuffleMode;
                        exp.repeatMode = playlist_orig.repeatMode;
                        exp.currentTrack = playlist_orig.currentTrack;
                        exp.currentPosition = playlist_orig.currentPosition;
                        playlist_exp = exp.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // The expander is checked again after expand, because a cancel can arrive while it
               // runs.
               if ((expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, plist_id);
               }
               else if (playlist_exp != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is given the expanded playlist, before currentPlaylist is
                  // replaced.
                  AudioService.onPlaylistExpanded(playlist_exp);

                  if (playlist_exp != null)
                  {
                     final Intent broadcast = new Intent();

                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the current one only after AudioService has
                     // been given it.
                     Audio625812_PlaylistManager.currentPlaylist = playlist_exp;
                     broadcast.putExtra(Audio625812_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_exp.id);

                     broadcastManager.sendBroadcast(broadcast);
                  }

                  // The save runs on this same worker thread, so the status moves from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (save_after_expanding)
                  {
                     savePlaylist(playlist_exp, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, plist_id);
               }
            }
            else
            {
               // With no current playlist there is no ID to report, so the error broadcast carries
               // only the status.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (Audio625812_PlaylistManager.ACTION_SAVE.equals(action))
         {
            // A null current playlist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(Audio625812_PlaylistManager.EXTRA_FILENAME);

            savePlaylist(playlist, filename);
         }
         else if (Audio625812_PlaylistManager.ACTION_CANCEL.equals(action))
         {
            // nop: action handled in onStartCommand()
         }
      }
   }// end of onHandleIntent

   /**
    * Runs on the main thread before the intent is queued, so CANCEL reaches the running work at
    * once instead of waiting its turn behind it.
    */
   @Override
   public int onStartCommand(final Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (Audio625812_PlaylistManager.ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if (loader != null)
            {
               // Marking the loader CANCELLED is what loadPlaylist and onHandleIntent later detect
               // through isCancelled.
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels again whatever is still
            // pending or running.
            stopSelf();
         }
      }// end of if (intent != null)

      // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
      return super.onStartCommand(intent, flags, startId);
   }// end of onStartCommand

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status ends as
    * FRESH, STALE, NOT_FOUND or ERROR_LOADING. It is left unchanged when the loader is cancelled.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();

      if (loader != null)
      {
         PlaylistStatus status;
         long lastLoadMillis;
         long now;
         long age;

         try
         {
            // The time is taken before loading, so a slow read does not add to the file's age.
            now = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasError())
            {
               lastLoadMillis = loader.timestamp;
               age = now - lastLoadMillis;

               // For example, with maxAgeMillis 86,400,000 and a timestamp 100,000,000 ms before
               // now, the age exceeds the limit and null is returned as STALE; a timestamp later
               // than now gives a negative age and is stale as well.
               if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
               {
                  setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist here; onHandleIntent then sets it as the current
               // playlist.
               AudioService.onPlaylistLoaded(playlist);
            }
            else if (loader.hasError())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
         }// end of try
         catch (FileNotFoundException e)
         {
            // The local status is applied once after both catches, so each failure ends in a
            // single setStatus call.
            status = PlaylistStatus.NOT_FOUND;
         }// end of catch (FileNotFoundException)
         catch (IOException e)
         {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
         }// end of catch (IOException)

         setStatus(status);
      }// end of if (loader != null)

      return playlist;
   }// end of loadPlaylist

   private static String getPrefName()
   {
      return PREF_NAME;
   }// end of getPrefName

   /**
    * The extras always include the current status; the filename and playlist ID are added only
    * when they are non-null.
    */
   private void broadcastError(final String filename, final String playlistID)
   {
      final Intent intent = new Intent();

      intent.setAction(Audio625812_PlaylistManager.BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Audio625812_PlaylistManager.EXTRA_STATUS, status.name());

      if (filename != null)
         intent.putExtra(Audio625812_PlaylistManager.EXTRA_FILENAME, filename);

      if (playlistID != null)
         intent.putExtra(Audio625812_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);

      broadcastManager.sendBroadcast(intent);
   }// end of broadcastError

   /**
    * The filename is sent unchecked, but savePlaylist only calls this after a successful save with
    * a non-empty name.
    */
   private void broadcastSaved(final String filename)
   {
      final Intent intent = new Intent();

      intent.setAction(Audio625812_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Audio625812_PlaylistManager.EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
   }// end of broadcastSaved

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }// end of setCurrentPlaylist

   /**
    * A fresh loader wrapping the playlist replaces the field, so a later CANCEL marks this save
    * loader instead; invalid input and an IOException both fall through to ERROR_SAVING.
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      if ((playlist != null) && (filename != null) && (!"".equals(filename)))
      {
         // SAVING is set here as well because the expand path calls this method without going
         // through ACTION_SAVE.
         setStatus(PlaylistStatus.SAVING);

         loader = new Playlist.PlaylistLoader(playlist);

         if (loader == null)
         {
            return;
         }

         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }// end of savePlaylist

   /**
    * commit writes synchronously, so once setStatus returns, readStatus in another component sees
    * the new value.
    */
   private void saveStatus(final String preferenceKey, final PlaylistStatus status)
   {
      SharedPreferences preferences = getSharedPreferences(getPrefName(), MODE_PRIVATE);

      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null)
         {
            editor.putString(preferenceKey, status.name());
            editor.commit();
         }
      }
   }// end of saveStatus

   /**
    * The field is updated first for this instance's broadcasts, then persisted for the static
    * readers.
    */
   private void setStatus(final PlaylistStatus status)
   {
      this.status = status;
      saveStatus(getPreferenceStatus(), status);
   }// end of setStatus

}// end of class Audio625812_PlaylistManager
