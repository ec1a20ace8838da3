/*
 * Keeps the in-memory audio cache map for the selected cache file and coordinates the helper
 * services that fill and persist it: FileDownloader for the audio files, and AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater for the cache files. Requests arrive through
 * onStartCommand actions or bound calls, and every result comes back as a local broadcast. Each
 * result is applied to currentCache and re-sent under the AudioCache broadcast actions. Downloads
 * started by enqueueDownload raise a foreground notification and count up activeDownloads. The
 * receivers count it down and, at zero, save any unsaved changes and leave the foreground.
 * savingFileName and loadingFileName allow one save and one load per name at a time.
 * lastChangeTime against lastSaveTime marks unsaved work, and a static registry holds maps by file
 * name across service instances.
 */
package com.mivorio.dev842139.app1073262;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** @noinspection deprecation*/
public class AudioCacheService extends Service implements TaskLoader {
	/**
	 * Capacity argument for every AudioCacheMap this service builds: the field initializer,
	 * onCreate and selectFile.
	 */
	static int defaultCacheSize() { return 1024; }

	/**
	 * Name of the cache file whose save is in flight, or "" when none. startSaver refuses a second
	 * save of the same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the cache file whose plain load is in flight, or "" when none. The loader receiver's
	 * CANCELLED, FILE_NOT_FOUND and ERROR branches act only when the result names this file.
	 */
	private String loadingFileName;
	/**
	 * Cache file that currentCache belongs to; "" until setCurrentFile picks one. It is sent to
	 * FileDownloader as AUDIO_CACHE_FILENAME so the receivers can tell downloads for this file
	 * from downloads for others.
	 */
	private String currentFileName = "";
	/**
	 * Load waiting for a save to end; every saver outcome starts a loader for it and clears it,
	 * and startLoader clears it when it loads that same name.
	 */
	private String queuedFileName = "";
	/**
	 * Set when AudioCacheSaver reports SAVED for savingFileName; compared with lastChangeTime by
	 * hasUnsavedChanges.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by every status change in the current map and by every accepted load or merge, so
	 * the next saveIfChanged writes the map.
	 */
	private long lastChangeTime;
	/**
	 * Creates the channel on Android O and later, and posts progress updates under the foreground
	 * notification's id.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so text and progress set by one caller stay on the builder until
	 * another caller overwrites them.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs whose downloads are counted in activeDownloads; set to null instead of left empty, so
	 * isPending checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of overlapping downloads; keeps the foreground notification alive while >0.
	 */
	private int activeDownloads;

	/**
	 * Lazily builds the shared builder on the "audio_cache" channel that onCreate creates.
	 * Only-alert-once keeps the frequent progress updates from re-alerting the user, and ongoing
	 * keeps the user from dismissing the notification while downloads run.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Enters-or-bumps foreground mode for the notification, incrementing the
	 * active-download refcount. Each call is paired with a refcount
	 * decrement + {@code stopForeground(true)} once all downloads finish.
	 */
	private void startForegroundNotification(Notification notification) {
		// Counted before startForeground. Example: two enqueued downloads give 2. The first
		// terminal event drops it to 1 and the service stays in the foreground; the second drops
		// it to 0 and calls stopForeground.
		activeDownloads++;
		// Same id as the PROGRESS notify call, so progress updates replace this notification's
		// content instead of adding a second one.
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * The receivers are registered in onCreate and unregistered and nulled in onDestroy; the null
	 * checks in onCreate keep them from being registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * In-process broadcasts only, set in onCreate; every broadcast helper dereferences it, so none
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Handed to every map this service makes current. It reports a file removal by the map as
	 * DELETED, or as ERROR with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String uri, String path, boolean result) {
			if (result)
				broadcastDeleted(uri, path);
			else
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Built with no status listener, because the statusListener field below is not yet set when
	 * this initializer runs; onCreate attaches it. It is null after onDestroy, which is why the
	 * public accessors check for null.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * Static and shared across service instances; a ConcurrentHashMap created on the first
	 * registerCache.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Subscribed in onCreate to the DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR
	 * broadcasts of FileDownloader.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Stores a "notfound_" + name flag in the private "AudioCacheService" preferences, which
	 * preloadFile checks. No method here clears it, so a marked file is never preloaded again.
	 * apply writes the flag asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		// Null or empty names are ignored, so the bare "notfound_" key is never written.
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * False for a null or empty name and for a name never marked.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		return prefs != null && prefs.getBoolean("notfound_" + filename, false);
	}

	/**
	 * A null cache removes the name's entry instead of storing null, which ConcurrentHashMap would
	 * reject; null or empty names are ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
		if (cacheRegistry == null) return;
		if (cache != null)
			cacheRegistry.put(filename, cache);
		else
			cacheRegistry.remove(filename);
	}

	/**
	 * Null when the name is empty, when nothing has been registered yet, or when no map is stored
	 * under that name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || cacheRegistry == null) return null;
		return cacheRegistry.get(filename);
	}

	/** Observer passed into each AudioCacheMap — fires broadcast on any status change. */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev842139.app1073262.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev842139.app1073262.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev842139.app1073262.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			if (clientListener != null) clientListener.onStatusChanged(uri, status);
		}
	};
	/**
	 * Optional second observer, called after the STATUS_CHANGE broadcast is sent.
	 */
	private StatusListener clientListener;

	/**
	 * Hands each binding client a new ServiceBinder wrapping this instance, so clients call the
	 * public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Creates the low-importance channel before any notification is posted, because on Android O
	 * and later a notification on a missing channel is not shown. The channel is hidden on the
	 * lock screen and has no badge, lights or vibration. onCreate then registers the four
	 * receivers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replace a missing or placeholder cache.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		// Done here, not in the field initializer, because statusListener was still null when
		// currentCache was first built.
		currentCache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev842139.app1073262.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev842139.app1073262.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev842139.app1073262.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app1073262.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Listen for cache-save results.
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev842139.app1073262.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app1073262.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts at "" so the equals checks in the saver receiver and in startSaver never
				// compare against null.
				savingFileName = "";
			}
		}

		// Listen for cache-load results.
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev842139.app1073262.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev842139.app1073262.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app1073262.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Starts at "" for the same reason, for startLoader and the loader receiver.
				loadingFileName = "";
			}
		}

		// Listen for cache-updater results.
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073262.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev842139.app1073262.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app1073262.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * The item setters delegate to the current map and do nothing once onDestroy has nulled it;
	 * status changes then reach statusListener through the map.
	 */
	public void setItemProgress(String filename, int percent) {
		if (currentCache != null) currentCache.setProgress(filename, percent);
	}

	public void updateItem(String filename, int percent, CacheItem.CacheState status) {
		if (currentCache != null) currentCache.setProgressAndStatus(filename, percent, status);
	}

	public void setItemStatus(String filename, CacheItem.CacheState status) {
		if (currentCache != null) currentCache.setStatus(filename, status);
	}

	public void setItemPinned(String filename, boolean pinned) {
		if (currentCache != null) currentCache.setPinned(filename, pinned);
	}

	/**
	 * Returns false for a null or empty name, when there is no cache, or when DownloadSettings has
	 * downloads disabled. It returns true for any cached item, even if the path is empty. The
	 * deletion itself runs later, and its outcome arrives only as a DELETED or ERROR broadcast.
	 */
	public boolean deleteItem(String filename) {
		if (currentCache == null || filename == null || filename.length() <= 0
				|| !DownloadSettings.isDownloadDataEnabled()) return false;
		if (currentCache.isCached(filename)) {
			final String uri = filename;
			final String path = currentCache.getCachedFilePath(uri);
			if (path != null && path.length() > 0) {
				// An existing file is deleted on a background FileDeleteTask. On success the
				// callback resets the item to unpinned READY and broadcasts DELETED; on failure it
				// broadcasts an error.
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								currentCache.setPinned(uri, false);
								currentCache.setStatus(uri, CacheItem.CacheState.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// The file is already gone, so the item is reset without any broadcast.
					currentCache.setPinned(uri, false);
					currentCache.setStatus(uri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Expects a non-null name. Reselecting the current name does nothing. The first selection
	 * merges whatever the placeholder map gathered into the file's map. A later switch first
	 * registers and saves the old map under the old name, then selects the new one without
	 * merging.
	 */
	public void setCurrentFile(String filename) {
		if (filename.length() <= 0) return;

		if (currentCache != null) {
			if (filename.equals(currentFileName)) return;
			if (currentFileName == null || currentFileName.length() <= 0) {
				selectFile(filename, true);
				return;
			}
			saveCurrent();
		}
		selectFile(filename, false);
	}

	/**
	 * The read accessors return "", false or CacheItem.empty() when no cache exists, instead of
	 * null.
	 */
	public String getCacheDirectory() {
		return currentCache != null ? currentCache.getCacheDirectory() : "";
	}

	public CacheItem getItem(String filename) {
		return currentCache != null ? currentCache.get(filename) : CacheItem.empty();
	}

	public boolean hasItem(String filename) {
		return currentCache != null && currentCache.containsKey(filename);
	}

	public boolean isCached(String filename) {
		return currentCache != null && currentCache.isCached(filename);
	}

	public String getCachedFilePath(String filename) {
		return currentCache != null ? currentCache.getCachedFilePath(filename) : "";
	}

	public String getLocalName(String filename) {
		return currentCache != null ? currentCache.getLocalName(filename) : "";
	}

	/**
	 * Handles the cache actions sent to this service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects an intent with a non-null action. START_NOT_STICKY below means the system does
		// not restart a killed service with a null intent.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev842139.app1073262.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.mivorio.dev842139.app1073262.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
			// An empty FILENAME falls back to the current file; if both are empty, startSaver
			// ignores the request.
			if ((filename == null || filename.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// save; without it, the file is saved unconditionally.
			boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev842139.app1073262.extra.ONLY_IF_CHANGED", false);
			if (!ifChanged || hasUnsavedChanges()) {
				saveFile(filename);
			}
		} else if (action.equals("com.mivorio.dev842139.app1073262.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// startLoader ignores a repeat request for the name already loading.
			startLoader(filename);
		} else if (action.equals("com.mivorio.dev842139.app1073262.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.mivorio.dev842139.app1073262.AudioCache.action.DOWNLOAD")) {
			// Missing boolean extras default to false, and a missing autoplay PendingIntent
			// arrives as null.
			enqueueDownload(intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev842139.app1073262.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev842139.app1073262.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the framework call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * The receivers are unregistered first so no result arrives while currentCache is being
	 * nulled. Clearing savingFileName before saveIfChanged keeps startSaver from skipping the
	 * final save. The save must come before currentCache is nulled, because startSaver needs the
	 * map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null) {
			// The map stays in the static registry, so its listeners are cut loose here to keep it
			// from calling back into a destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each branch ignores events with no URI. Each also ignores downloads that belong neither to
	 * the current cache file nor to an item in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheFilename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.AUDIO_CACHE_FILENAME");
			// False when AUDIO_CACHE_FILENAME is missing or names another cache file.
			final boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFileName);

			if ("com.mivorio.dev842139.app1073262.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !currentCache.containsKey(fromUri)) return;

				final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.TO_PATH");
				currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
				// Downloads started by enqueueDownload are already tracked; adding to the set
				// again changes nothing.
				trackPending(fromUri);
				Intent fwd = new Intent();
				fwd.setAction("com.mivorio.dev842139.app1073262.AudioCache.broadcast.DOWNLOADING");
				fwd.addCategory(Intent.CATEGORY_DEFAULT);
				fwd.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", fromUri);
				fwd.putExtra("com.mivorio.dev842139.app1073262.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(fwd);
			}

			// A URI that is in the current map but was started for another cache file passes both
			// the block below and the !isCurrent block. Such a download is applied here and also
			// handed to AudioCacheUpdater.
			if ("com.mivorio.dev842139.app1073262.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;

				if (isCurrent || currentCache.containsKey(fromUri)) {
					final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.TO_PATH");
					currentCache.setPinned(fromUri, true);
					currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					// Launch the caller-supplied playback intent now that the file is cached.
					if (intent.getBooleanExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Read before untrackPending, which would make isPending false for this URI.
					final boolean wasActive = isCurrent || isPending(fromUri);
					untrackPending(fromUri);
					broadcastDownloaded(fromUri, toPath);
					if (wasActive) {
						activeDownloads--;
						// Clamping at zero keeps a surplus terminal event from leaving the count
						// negative, which would let a later download reach zero too soon.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// A download for another cache file is recorded by AudioCacheUpdater.
				if (!isCurrent) {
					// All of the downloader's extras are copied, including the autoplay flag and
					// intent. The key and path are added, and AudioCacheUpdater runs as a
					// foreground service to record the file in the other cache.
					final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.TO_PATH");
					if (cacheFilename != null && cacheFilename.length() > 0
							&& fromUri != null && fromUri.length() > 0
							&& toPath != null && toPath.length() > 0) {
						Intent updaterIntent = new Intent("com.mivorio.dev842139.app1073262.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUDIO_CACHE_FILENAME", cacheFilename);
						updaterIntent.putExtra("com.mivorio.dev842139.app1073262.extra.KEY", fromUri);
						updaterIntent.putExtra("com.mivorio.dev842139.app1073262.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}

			// Shows the last path segment as text, splitting on '/' or, if there is none, on '\'.
			// For example, "/cache/a1.mp3" shows "a1.mp3", and a bare "a1.mp3" is shown as is.
			if ("com.mivorio.dev842139.app1073262.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !currentCache.containsKey(fromUri)) return;
				long progress = intent.getLongExtra("com.mivorio.dev842139.app1073262.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev842139.app1073262.extra.TOTAL_BYTES", 0);
				final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.TO_PATH");
				String name = "";
				if (toPath != null) {
					int lastSlash = toPath.lastIndexOf('/');
					if (lastSlash < 0) lastSlash = toPath.lastIndexOf('\\');
					if (lastSlash >= 0)
						name = toPath.substring(lastSlash + 1);
					else
						name = toPath;
				}
				// setProgress takes ints, so the byte counts are cast. For example, 512000 of
				// 1024000 bytes shows a half-filled bar.
				Notification notification = getNotificationBuilder()
						.setContentText(name)
						.setProgress((int)total, (int)progress, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			// The status is set for any matching URI, but the count drops only for downloads this
			// service counted.
			if ("com.mivorio.dev842139.app1073262.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !currentCache.containsKey(fromUri)) return;

				currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

				if (isCurrent || isPending(fromUri)) {
					untrackPending(fromUri);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			// A message from the downloader is forwarded with its URI; without one, broadcastError
			// sends an ERROR whose FILE is empty.
			if ("com.mivorio.dev842139.app1073262.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !currentCache.containsKey(fromUri)) return;

				currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastErrorMessage(fromUri, errorMessage);
				} else
					broadcastError();

				if (isCurrent || isPending(fromUri)) {
					untrackPending(fromUri);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Receives results from AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * SAVED always runs the requested autoplay and forwards DOWNLOADED, but it lowers the
		 * count only for tracked URIs. CANCELLED and ERROR matter only for tracked URIs and are
		 * otherwise dropped.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app1073262.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.KEY");
				if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.PATH");

					// Start playback if it was requested.
					if (intent.getBooleanExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) { }
						}
					}

					// If this download was counted by activeDownloads, retire it.
					if (isPending(key)) {
						untrackPending(key);
						broadcastDownloaded(key, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Untracked download; just forward the event.
						broadcastDownloaded(key, toPath);
					}
				}
			} else if ("com.mivorio.dev842139.app1073262.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.KEY");
				if (key == null || key.length() <= 0 || !isPending(key)) return;
				untrackPending(key);
				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("com.mivorio.dev842139.app1073262.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.KEY");
				if (key == null || key.length() <= 0 || !isPending(key)) return;
				untrackPending(key);
				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * Each outcome counts only if it names savingFileName. Each clears savingFileName so that name
	 * can be saved again, then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app1073262.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// After this stamp, hasUnsavedChanges stays false until the next status change
					// or load.
					lastSaveTime = System.currentTimeMillis();
					Intent fwd = new Intent();
					fwd.setAction("com.mivorio.dev842139.app1073262.AudioCache.broadcast.SAVED");
					fwd.addCategory(Intent.CATEGORY_DEFAULT);
					fwd.putExtra("com.mivorio.dev842139.app1073262.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(fwd);
					savingFileName = "";
					// start any queued load
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev842139.app1073262.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					// start any queued load
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev842139.app1073262.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					// start any queued load
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE completes a preload. The map registered under that name absorbs
	 * the current map and becomes current. It is registered under currentFileName, its own cache
	 * file is deleted and marked not found, and its own registry entry is dropped, so its data
	 * lives on only in the current file. With no registered map, nothing changes and nothing is
	 * broadcast.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app1073262.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
				boolean merged = false;
				if (filename != null && filename.length() > 0) {
					// Preload path: merge the current cache into the loaded one, make it current,
					// then delete the loaded file and mark it as gone.
					if (intent.getBooleanExtra("com.mivorio.dev842139.app1073262.extra.MERGE_AND_DELETE", false)) {
						if (!filename.equals(currentFileName)) {
							AudioCacheMap preloaded = getCache(filename);
							if (preloaded != null) {
								merged = true;
								preloaded.deleteListener = deleteListener;
								preloaded.statusListener = statusListener;
								if (preloaded != currentCache && currentCache != null) {
									preloaded.merge(currentCache);
								}
								currentCache = preloaded;
								// Ignored by registerCache while currentFileName is still empty.
								registerCache(currentFileName, currentCache);
								File cacheFile = getFileStreamPath(filename);
								String toFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result) {
										}
									}).execute(toFilePath);
								}
								// Keeps preloadFile from requesting this file again now that its
								// content lives in the current file.
								markNotFound(AudioCacheService.this, filename);
								if (cacheRegistry != null) cacheRegistry.remove(filename);
							}
						}
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						return;
					}
					// Regular load path
					if (filename.equals(currentFileName)) {
						selectFile(filename, true);
						if (filename.equals(queuedFileName)) {
							queuedFileName = "";
						}
						// Marks the merged result as unsaved so the next saveIfChanged writes it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev842139.app1073262.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev842139.app1073262.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
				// A preload whose file is missing is marked so it is not retried, and nothing is
				// broadcast. The ERROR branch below likewise stays silent for preloads.
				if (intent.getBooleanExtra("com.mivorio.dev842139.app1073262.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev842139.app1073262.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app1073262.extra.FILENAME");
				if (!intent.getBooleanExtra("com.mivorio.dev842139.app1073262.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Example: selecting "a" with nothing registered builds an empty map M, registers it under "a"
	 * and starts a loader. The LOADED result later calls this again with the fast path. If the
	 * registry then holds a different map for "a", M's entries are merged into it. Without the
	 * fast path, the found map simply replaces the current one.
	 */
	private void selectFile(String filename, boolean allowSwapFastpath) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			currentCache.statusListener = statusListener;
			registerCache(filename, currentCache);
			startLoader(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			if (allowSwapFastpath) {
				if (currentCache != null && cache != currentCache) {
					cache.merge(currentCache);
				}
				currentCache = cache;
			} else {
				currentCache = cache;
			}
		}
		currentFileName = filename;
	}

	private void trackPending(String uri) {
		// Created on first use; untrackPending drops it again once it is empty.
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	private void untrackPending(String uri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty()) pendingDownloads = null;
		}
	}

	boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Plain download: keeps an existing cached file, with no autoplay.
	 */
	public boolean download(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when a cached file exists (READY plus
	 * ALREADY_IN_CACHE), or when a download starts. It returns false with no cache, with an empty
	 * URI, or when DownloadSettings has downloads disabled. fullRedownload only skips the
	 * cached-file check; OVERWRITE is always sent as false.
	 */
	public boolean enqueueDownload(String fromUri, boolean fullRedownload, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) return true;

		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			if (!fullRedownload && currentCache.isCached(fromUri)) {
				String cachedPath = currentCache.getCachedFilePath(fromUri);
				// A cached entry whose file has vanished falls through to a fresh download.
				if (new File(cachedPath).exists()) {
					currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
					// pre-cached: just notify the caller that they can play
					broadcastAlreadyCached(fromUri, cachedPath);
					return true;
				}
			}
			if (DownloadSettings.isDownloadDataEnabled()) {
				currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				// The directory is created before the unique local name is assigned, so the target
				// path exists when FileDownloader writes to it.
				File audioCacheDirectory = new File(currentCache.getCacheDirectory());
				audioCacheDirectory.mkdirs();
				String uniqueFilename = currentCache.makeUniqueFilename(fromUri);
				currentCache.setLocalName(fromUri, uniqueFilename);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.TO_PATH", currentCache.getCachedFilePath(fromUri));
				// only audio responses are wanted
				downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY", autoplay);
				// Tells the receivers which cache file the download belongs to; it is "" when no
				// file has been selected.
				downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.mivorio.dev842139.app1073262.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev842139.app1073262.extra.UNACCEPTABLE_MIME_TYPES", list);

				// put the static notification in the foreground while downloading
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				startService(downloadIntent);
				trackPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a cancel only for QUEUED or DOWNLOADING items. The count and state change later, when
	 * the downloader's CANCELLED broadcast arrives.
	 */
	public void cancelDownload(String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = currentCache.getStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.mivorio.dev842139.app1073262.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.mivorio.dev842139.app1073262.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.mivorio.dev842139.app1073262.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Expects a non-null name, and skips the current file and files marked not found. It does not
	 * set loadingFileName, so a preload never blocks a plain load of the same name.
	 */
	public void preloadFile(String filename) {
		if (filename.length() <= 0 || isMarkedNotFound(this, filename)) return;
		if (!filename.equals(currentFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev842139.app1073262.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev842139.app1073262.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Records loadingFileName before starting the loader, so a second request for that name while
	 * it runs is ignored.
	 */
	void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev842139.app1073262.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	/**
	 * Registers the outgoing map under its name before the switch replaces currentCache, so
	 * selecting that name later finds it.
	 */
	private void saveCurrent() {
		registerCache(currentFileName, currentCache);
		saveFile(currentFileName);
	}

	private void saveFile(String filename) {
		startSaver(filename, currentCache);
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, currentCache);
		}
	}

	/**
	 * Example: a change stamped at 5000 after a save at 4000 gives true; once SAVED stamps 6000,
	 * it gives false.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Requires a non-empty name and a map. It skips a name already being saved, and registers the
	 * map under the name before starting AudioCacheSaver.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0
				&& cache != null
						&& !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra("com.mivorio.dev842139.app1073262.extra.FILENAME", filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	void broadcastLoaded(String filename) {
		Intent fwd = new Intent();
		fwd.setAction("com.mivorio.dev842139.app1073262.AudioCache.broadcast.LOADED");
		fwd.addCategory(Intent.CATEGORY_DEFAULT);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(fwd);
	}

	void broadcastCancelled(String filename) {
		Intent fwd = new Intent();
		fwd.setAction("com.mivorio.dev842139.app1073262.AudioCache.broadcast.CANCELLED");
		fwd.addCategory(Intent.CATEGORY_DEFAULT);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(fwd);
	}

	/**
	 * Sends an empty FILE extra, so listeners learn only that some operation failed.
	 */
	void broadcastError() {
		Intent fwd = new Intent();
		fwd.setAction("com.mivorio.dev842139.app1073262.AudioCache.broadcast.ERROR");
		fwd.addCategory(Intent.CATEGORY_DEFAULT);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.FILE", "");
		broadcastManager.sendBroadcast(fwd);
	}

	void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent fwd = new Intent();
		fwd.setAction("com.mivorio.dev842139.app1073262.AudioCache.broadcast.ERROR");
		fwd.addCategory(Intent.CATEGORY_DEFAULT);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.ERROR_MESSAGE", errorMessage);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(fwd);
	}

	/**
	 * Tells the caller that the file is already on disk at toPath and can be played without
	 * downloading.
	 */
	private void broadcastAlreadyCached(String fromUri, String toPath) {
		Intent fwd = new Intent();
		fwd.setAction("com.mivorio.dev842139.app1073262.AudioCache.broadcast.ALREADY_IN_CACHE");
		fwd.addCategory(Intent.CATEGORY_DEFAULT);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", fromUri);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(fwd);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent fwd = new Intent();
		fwd.setAction("com.mivorio.dev842139.app1073262.AudioCache.broadcast.DELETED");
		fwd.addCategory(Intent.CATEGORY_DEFAULT);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", fromUri);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(fwd);
	}

	/**
	 * Sent from both receivers, for downloads into the current cache and for those recorded by
	 * AudioCacheUpdater.
	 */
	void broadcastDownloaded(String fromUri, String toPath) {
		Intent fwd = new Intent();
		fwd.setAction("com.mivorio.dev842139.app1073262.AudioCache.broadcast.DOWNLOADED");
		fwd.addCategory(Intent.CATEGORY_DEFAULT);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.FROM_URI", fromUri);
		fwd.putExtra("com.mivorio.dev842139.app1073262.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(fwd);
	}
}
