/*
 * Keeps one audio cache map current for a named cache file and coordinates helper services that
 * load, save, update and download for it through local broadcasts. Callers reach it through start
 * intents in onStartCommand or through the binder, and loadCache or downloadWithOptions picks the
 * current file. Saving and loading each allow one file in flight, tracked in savingFileName and
 * loadingFileName, and saver results also start any load named in pendingFileName. Status changes
 * stamp lastChangeTime, so saveIfChanged writes only when something changed after the last
 * confirmed save started. Downloads raise activeDownloadCount and hold a foreground notification
 * until the count of tracked results brings it back to zero.
 */
package com.obvavik.moalmanshawi;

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

/**
 * Implements ActiveTransfer so callers can query status and position through this service; every
 * cache accessor falls back to an empty value once currentCacheMap is null, which it is after
 * onDestroy.
 */
public class AudioCacheService extends Service implements ActiveTransfer {

	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM are matched but do nothing beyond
	 * starting the service.
	 */
	public static final String AUDIO_CACHE_ACTION_START = "com.obvavik.moalmanshawi.AudioCache.action.START";
	public static final String AUDIO_CACHE_ACTION_SAVE_CACHE = "com.obvavik.moalmanshawi.AudioCache.action.SAVE_CACHE";
	public static final String AUDIO_CACHE_ACTION_LOAD_CACHE = "com.obvavik.moalmanshawi.AudioCache.action.LOAD_CACHE";
	public static final String AUDIO_CACHE_ACTION_SET_ITEM = "com.obvavik.moalmanshawi.AudioCache.action.SET_ITEM";
	public static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.obvavik.moalmanshawi.AudioCache.action.DOWNLOAD";
	public static final String AUDIO_CACHE_ACTION_DELETE = "com.obvavik.moalmanshawi.AudioCache.action.DELETE";

	/**
	 * Extras shared with loader, saver and downloader intents; FILENAME names a cache file and
	 * FROM_URI names a download key.
	 */
	public static final String AUDIO_CACHE_EXTRA_FILENAME = "com.obvavik.moalmanshawi.extra.FILENAME";
	public static final String AUDIO_CACHE_EXTRA_FROM_URI = "com.obvavik.moalmanshawi.extra.FROM_URI";
	public static final String AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED = "com.obvavik.moalmanshawi.extra.ONLY_IF_CHANGED";
	public static final String AUDIO_CACHE_EXTRA_MERGE_AND_DELETE = "com.obvavik.moalmanshawi.extra.MERGE_AND_DELETE";

	/**
	 * Sent to local listeners after the current file is loaded or a save is confirmed.
	 */
	public static final String AUDIO_CACHE_BROADCAST_LOADED = "com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED";
	public static final String AUDIO_CACHE_BROADCAST_SAVED = "com.obvavik.moalmanshawi.AudioCache.broadcast.SAVED";

	/**
	 * Holds only the notfound_ flags written by markNotFound and read by isNotFound.
	 */
	private static final String PREFS_NAME = "AudioCacheService";

	private NotificationManager notificationManager;
	/**
	 * Built lazily and reused, so progress updates change one notification instead of creating new
	 * ones.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Counts downloads started with the foreground notification; each result for a tracked key
	 * lowers it, and reaching zero saves if changed and leaves the foreground. It is clamped back
	 * to zero so extra results cannot leave it negative.
	 */
	private int activeDownloadCount;

	/**
	 * The channel id audio_cache matches the channel created in onCreate; setOnlyAlertOnce keeps
	 * repeated progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading))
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
	 * Each call counts one more active download; all calls share one notification id, so one
	 * notification shows however many downloads run.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves through a bound instance directly when one is given; otherwise sends a SAVE_CACHE
	 * start intent with ONLY_IF_CHANGED, which onStartCommand honors by checking hasPendingChanges
	 * and falling back to currentFileName.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null)
			service.saveIfChanged();
		else {
			Intent intent = new Intent(AUDIO_CACHE_ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

	/**
	 * Static registry of maps keyed by cache file name, created on first put; startSaver registers
	 * a map here before sending only its file name in the intent.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null cache removes the entry, so this also unregisters; empty or null names are ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMaps == null)
			return;
		if (cache != null)
			cacheMaps.put(filename, cache);
		else
			cacheMaps.remove(filename);
	}

	/**
	 * Records under notfound_ plus the file name that a cache file is gone, so mergeAndDelete
	 * skips it later; apply writes the flag asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;

		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}

	}

	/**
	 * Defaults to false when the name is empty or no flag was ever written.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean notFound = false;
		if (filename == null || filename.length() <= 0)
			return false;

		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			notFound = preferences.getBoolean("notfound_" + filename, false);
		}
		return notFound;
	}

	/**
	 * Returns null for an empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}

	/**
	 * Empty until loadCache or downloadWithOptions makes a file current; while empty, saves do
	 * nothing because startSaver rejects empty names.
	 */
	private String currentFileName = "";
	/**
	 * Millisecond stamps: saveStartTime is set when a saver starts and copied to lastSaveTime only
	 * when that save reports SAVED, while lastChangeTime is set by stampChange.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;

	/**
	 * Given to every map this service owns, so deletions the map performs are reported as DELETED
	 * or as an error with a message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * This initializer runs before onCreate, so the status listener is attached there rather than
	 * here.
	 */
	private AudioCacheMap currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	/**
	 * Obtained in onCreate; every broadcast helper and receiver registration uses it, so none may
	 * run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * A file whose load is deferred; any saver result starts it, and startLoader or a LOADED
	 * result for it clears it.
	 */
	private String pendingFileName = "";

	/**
	 * Keys of downloads this service tracks; reset to null when emptied, so every reader checks
	 * for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * A change is pending while the last status change is newer than the start of the last
	 * confirmed save, so a change made while that save ran is still owed. Both stamps come from
	 * System.currentTimeMillis, so a change at 5000 with a save started at 4000 means a save is
	 * still owed. A change made in the millisecond a save started is stamped one millisecond
	 * later, so it is owed too.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private void stampChange() {
		lastChangeTime = Math.max(System.currentTimeMillis(), saveStartTime + 1);
	}

	/**
	 * Capacity given to every AudioCacheMap built here.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Writes the current file only when hasPendingChanges holds; with no current file startSaver
	 * returns at once.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaver(currentFileName, currentCacheMap);
		}
	}

	/**
	 * Re-registers the current map under its name before saving, so the registry holds it even if
	 * its entry was removed.
	 */
	private void saveCurrent() {
		putCacheMap(currentFileName, currentCacheMap);
		saveNow(currentFileName);
	}

	/**
	 * Name of the file a saver runs for, or empty; used to skip duplicate saves and to ignore
	 * results for other files.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFileName;

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file an ordinary load runs for, or empty; merge-and-delete loads do not set it.
	 */
	private String loadingFileName;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Optional extra observer, called after the status broadcast when non-null.
	 */
	private ActiveTransfer.StatusListener listener;

	/**
	 * Attached to each map the service makes current; every status change stamps a pending change
	 * so the next saveIfChanged writes it, then broadcasts STATUS_CHANGE.
	 */
	private ActiveTransfer.StatusListener statusListener = new ActiveTransfer.StatusListener() {
		@Override
		public final void onStatusChange(String key, CacheItem.CacheStatus status) {
			stampChange();
			broadcastStatusChange(key, status);
			if (listener != null)
				listener.onStatusChange(key, status);
		}
	};

	private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Sets the static directory used for audio files, under the app's private files directory.
		AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; on older versions NotificationCompat
		// ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, with no badge, lights or vibration, so
			// frequent progress updates stay quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a null map or the shared EMPTY instance before the listener is attached, so the
		// listener never lands on EMPTY.
		if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY)
			currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		currentCacheMap.statusListener = statusListener;

		// Each receiver is registered at most once here and unregistered and nulled in onDestroy.
		if (downloaderReceiver == null) {
			// Downloader results are filtered to the current map in FileDownloaderReceiver.
			IntentFilter intentFilter = new IntentFilter("com.obvavik.moalmanshawi.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.obvavik.moalmanshawi.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.obvavik.moalmanshawi.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.obvavik.moalmanshawi.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.obvavik.moalmanshawi.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		// Saver results clear savingFileName and may start a pending load.
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obvavik.moalmanshawi.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.obvavik.moalmanshawi.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.obvavik.moalmanshawi.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}

		// Loader results install loaded maps or merge them into the current one.
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obvavik.moalmanshawi.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.obvavik.moalmanshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.obvavik.moalmanshawi.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.obvavik.moalmanshawi.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		// Updater results finish downloads that were stored into another cache file.
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obvavik.moalmanshawi.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.obvavik.moalmanshawi.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.obvavik.moalmanshawi.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action is read without a null check, so every start intent must carry one.
		String action = intent.getAction();
		if (action.equals(AUDIO_CACHE_ACTION_START)) {
		} else if (action.equals(AUDIO_CACHE_ACTION_SAVE_CACHE)) {
			// A missing FILENAME falls back to the current file; if both are empty the name stays
			// null or empty and startSaver ignores it.
			String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0))
				filename = currentFileName;
			// Saves unconditionally unless ONLY_IF_CHANGED is set, and then only when a change is
			// pending.
			if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, false) == false || hasPendingChanges())
				saveNow(filename);
		} else if (action.equals(AUDIO_CACHE_ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0))
				filename = currentFileName;
			// startLoader ignores empty names and a file already loading.
			startLoader(filename);
		} else if (action.equals(AUDIO_CACHE_ACTION_SET_ITEM)) {
		} else if (action.equals(AUDIO_CACHE_ACTION_DOWNLOAD)) {
			// The autoplay PendingIntent travels as a Parcelable extra and is passed through to
			// FileDownloader.
			downloadWithOptions(
					intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI),
					intent.getBooleanExtra("com.obvavik.moalmanshawi.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals(AUDIO_CACHE_ACTION_DELETE)) {
			// FROM_URI here is the download key whose file is deleted, not a cache file name.
			deleteCache(intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI));
		}
		// Not sticky, so the system does not recreate the service after killing it unless a new
		// start intent arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

	}

	/**
	 * Returning true makes later binds call onRebind instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first so no late result touches the map after it is detached
		// below.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// startSaver registers the map in cacheMaps before the reference here is cleared.
		saveIfChanged();

		// Unhooking callbacks keeps a map still held in cacheMaps from calling into this destroyed
		// service.
		if (currentCacheMap != null) {
			currentCacheMap.statusListener = null;
			currentCacheMap.deleteCallback = null;
		}
		currentCacheMap = null;

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		//note: currently binds for any intent, regardless of specific action being intended
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Always saves currentCacheMap, even under a different name, and startSaver registers it under
	 * that name.
	 */
	private void saveNow(String filename) {
		startSaver(filename, currentCacheMap);
	}

	private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.obvavik.moalmanshawi.AudioCache.broadcast.STATUS_CHANGE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status travels as its enum name string and the key as FILE.
		localIntent.putExtra("com.obvavik.moalmanshawi.extra.STATUS", status.name());
		localIntent.putExtra("com.obvavik.moalmanshawi.extra.FILE", key);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void startSaver(String filename, AudioCacheMap cache) {
		// skip when this file is already being saved
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFileName))
			return;

		// The map is registered under filename before the intent goes out, since the intent
		// carries only the name.
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, cache);
		intent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, filename);
		// Marks the save in flight so duplicate requests return early until a result for this name
		// arrives.
		savingFileName = filename;
		// The start time, not the finish time, becomes lastSaveTime on success, so changes made
		// during the save stay pending.
		saveStartTime = System.currentTimeMillis();

		// ContextCompat picks startForegroundService on Android O and later and startService
		// before that.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Handles saver results only for the name in savingFileName; results for other files are
	 * ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.obvavik.moalmanshawi.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {

					// Confirms the save by copying its start stamp. Example: a save starts at
					// 4000, a change is stamped at 4500, SAVED arrives at 5000 and sets
					// lastSaveTime to 4000; 4500 > 4000, so a save is still owed.
					lastSaveTime = saveStartTime;

					Intent localIntent = new Intent();
					localIntent.setAction(AUDIO_CACHE_BROADCAST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(localIntent);

					// Cleared before the pending load so a new save of this file can start.
					savingFileName = "";

					// now we can load the pending if any
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.obvavik.moalmanshawi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// lastSaveTime is not advanced, so any pending change is still owed.
					broadcastCancelled(filename);
					savingFileName = "";

					// now we can load the pending if any
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.obvavik.moalmanshawi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// lastSaveTime is not advanced here either; the error broadcast carries an
					// empty FILE extra.
					broadcastError();
					savingFileName = "";

					// now we can load the pending if any
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Error broadcast without a message, with FILE set to an empty string.
	 */
	final void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction("com.obvavik.moalmanshawi.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.obvavik.moalmanshawi.extra.FILE", "");
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Uses the FILENAME extra rather than FILE.
	 */
	final void broadcastCancelled(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.obvavik.moalmanshawi.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	final void startLoader(String filename) {
		// skip when this file is already being loaded
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, filename);
		// Set before starting so the loader receiver can match results to this request.
		loadingFileName = filename;

		this.startService(intent);

		// Starting a load fulfils any deferred request for the same file.
		if (filename.equals(pendingFileName))
			pendingFileName = "";

	}

	/**
	 * Separates merge-and-delete loads, which fold another file into the current map, from
	 * ordinary loads of the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.obvavik.moalmanshawi.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				if (filename == null || filename.length() <= 0)
					return;

				// These loads come from mergeAndDelete and never set loadingFileName.
				if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, false)) {
					// merge the loaded cache into the current one and delete its file
					boolean cacheLoaded = false;
					// The current file is never merged into itself.
					if (filename.length() > 0 && filename.equals(currentFileName) == false) {
						AudioCacheMap cache = getCacheMap(filename);
						if (cache != null) {
							cache.deleteCallback = deleteCallback;
							cache.statusListener = statusListener;
							// The loaded map takes in the current entries, then replaces
							// currentCacheMap and is registered under currentFileName, so the
							// current name now points at the merged contents.
							if (cache != currentCacheMap && currentCacheMap != null)
								cache.merge(currentCacheMap);

							currentCacheMap = cache;
							putCacheMap(currentFileName, currentCacheMap);

							// The source file is deleted by a background FileDeleter whose result
							// is ignored.
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists())
								new FileDeleter(new FileDeleter.Callback() {
									@Override
									public final void onResult(boolean success) {
									}
								}).execute(path);

							// The flag keeps later mergeAndDelete calls from loading this file
							// again, and removing the registry entry drops the source map.
							markNotFound(AudioCacheService.this, filename);
							if (cacheMaps != null)
								cacheMaps.remove(filename);
							cacheLoaded = true;
						}
					}
					if (cacheLoaded) {
						// Stamping a change makes the next saveIfChanged write the merged map to
						// the current file.
						stampChange();
						broadcastLoaded(filename);
					}
					return;
				}

				// An ordinary result is applied only when its file is still current.
				if (filename.equals(currentFileName)) {

					// If the loader registered a new map under filename, switchCurrentFile merges
					// the current map into it and installs it; if the registry still holds the
					// current map, nothing changes.
					switchCurrentFile(filename, true);

					if (filename.equals(pendingFileName))
						pendingFileName = "";

					// The load counts as a change so the combined entries get saved.
					stampChange();

					broadcastLoaded(filename);
					loadingFileName = "";
				}

			} else if ("com.obvavik.moalmanshawi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.obvavik.moalmanshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, false)) {
					// A missing merge source is flagged so mergeAndDelete skips it from now on.
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.obvavik.moalmanshawi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				// Merge errors are dropped without a broadcast, as no loadingFileName was set for
				// them.
				if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, false))
					return;
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	final void broadcastLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(AUDIO_CACHE_BROADCAST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * A result concerns the current map when its AUDIO_CACHE_FILENAME is the current file or its
	 * key is already in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename = intent.getStringExtra("com.obvavik.moalmanshawi.extra.AUDIO_CACHE_FILENAME");
			boolean current = filename != null && filename.equals(currentFileName);

			if ("com.obvavik.moalmanshawi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
						(current || currentCacheMap.contains(fromUri))) {
					String path = intent.getStringExtra("com.obvavik.moalmanshawi.extra.TO_PATH");
					currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, path);
				}
			}
			if ("com.obvavik.moalmanshawi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (current || currentCacheMap.contains(fromUri)) {
						String path = intent.getStringExtra("com.obvavik.moalmanshawi.extra.TO_PATH");
						// Flags the item before marking it DOWNLOADED, then fires any autoplay
						// PendingIntent; a cancelled PendingIntent is ignored.
						currentCacheMap.setFlag(fromUri, true);
						currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						if (intent.getBooleanExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
						}
						// For the current file every result counts; otherwise only a key in
						// pendingDownloads does. The check runs before the key is removed below.
						boolean containsKey = (current) ? true : isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, path);
						if (containsKey) {
							activeDownloadCount--;
							// When the last tracked download ends the map is saved if changed and
							// the foreground notification removed.
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// A download stamped with another cache file is forwarded to AudioCacheUpdater
					// with all original extras plus file name, key and path; this runs even when
					// the key also exists in the current map.
					if (current == false) {
						// the download belongs to another cache file, let the updater store it there
						String path = intent.getStringExtra("com.obvavik.moalmanshawi.extra.TO_PATH");
						if (filename != null && filename.length() > 0 &&
								fromUri != null && fromUri.length() > 0 &&
								path != null && path.length() > 0) {
							Intent updaterIntent = new Intent("com.obvavik.moalmanshawi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());

							updaterIntent.putExtra("com.obvavik.moalmanshawi.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.obvavik.moalmanshawi.extra.KEY", fromUri);
							updaterIntent.putExtra("com.obvavik.moalmanshawi.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}

					}
				}


			} else if ("com.obvavik.moalmanshawi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
						(current || currentCacheMap.contains(fromUri))) {
					long progressBytes = intent.getLongExtra("com.obvavik.moalmanshawi.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.obvavik.moalmanshawi.extra.TOTAL_BYTES", 0);

					String path = intent.getStringExtra("com.obvavik.moalmanshawi.extra.TO_PATH");

					// show only the file name part of the path
					String name = (path != null) ? path : "";
					if (path != null) {
						int slashIndex = name.lastIndexOf('/');
						if (slashIndex < 0)
							slashIndex = name.lastIndexOf('\\');
						if (slashIndex >= 0)
							name = name.substring(slashIndex + 1);
					}

					// Byte counts are narrowed to int for setProgress.
					Notification notification = getNotificationBuilder().setContentText(name)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();

					// Uses the id given to startForeground, so the foreground notification itself
					// shows this progress.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}

			} else if ("com.obvavik.moalmanshawi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
						(current || currentCacheMap.contains(fromUri))) {
					currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

					// Unlike DOWNLOADED, the key leaves pendingDownloads only when it is counted.
					boolean containsKey = (current) ? true : isPendingDownload(fromUri);
					if (containsKey) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if ("com.obvavik.moalmanshawi.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
						(current || currentCacheMap.contains(fromUri))) {
					currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE");
					// Sends the downloader's message when one is present, otherwise the generic
					// error.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else
						broadcastError();
					boolean containsKey = (current) ? true : isPendingDownload(fromUri);
					if (containsKey) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}

				}
			}
		}
	}

	/**
	 * Created on first use; a set, so adding a key twice leaves one entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	final boolean isPendingDownload(String fromUri) {
		// False for a null key and when nothing is tracked.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Finishes downloads that AudioCacheUpdater stored into another cache file; only keys in
	 * pendingDownloads lower activeDownloadCount.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.obvavik.moalmanshawi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String key = intent.getStringExtra("com.obvavik.moalmanshawi.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				String path = intent.getStringExtra("com.obvavik.moalmanshawi.extra.PATH");

				// Fires autoplay when the result carries AUTOPLAY and an AUTOPLAY_INTENT; a
				// cancelled PendingIntent is ignored.
				if (intent.getBooleanExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				// DOWNLOADED is broadcast in both branches; only a tracked key also lowers the
				// count.
				boolean containsKey = (pendingDownloads != null) ? isPendingDownload(key) : false;
				if (containsKey) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, path);
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				} else
					broadcastDownloaded(key, path);
			} else if ("com.obvavik.moalmanshawi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.obvavik.moalmanshawi.extra.KEY");
				boolean containsKey = (key != null && key.length() > 0) ? isPendingDownload(key) : false;
				if (containsKey) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			} else if ("com.obvavik.moalmanshawi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.obvavik.moalmanshawi.extra.KEY");
				boolean containsKey = (key != null && key.length() > 0) ? isPendingDownload(key) : false;
				if (containsKey) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Same ERROR action as broadcastError, but with the key in FILE and a message.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.obvavik.moalmanshawi.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE", errorMessage);
		localIntent.putExtra("com.obvavik.moalmanshawi.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Download broadcasts carry the key as FROM_URI and the local path as TO_PATH.
	 */
	void broadcastDownloading(String key, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.obvavik.moalmanshawi.AudioCache.broadcast.DOWNLOADING");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, key);
		localIntent.putExtra("com.obvavik.moalmanshawi.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.obvavik.moalmanshawi.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, key);
		localIntent.putExtra("com.obvavik.moalmanshawi.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.obvavik.moalmanshawi.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, key);
		localIntent.putExtra("com.obvavik.moalmanshawi.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Sent when a non-overwrite download finds the file already on disk.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.obvavik.moalmanshawi.AudioCache.broadcast.ALREADY_IN_CACHE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, key);
		localIntent.putExtra("com.obvavik.moalmanshawi.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Makes filename current. When cacheMaps has no map for it, an empty one is installed and
	 * published at once, and the loader is started to fill it. With merge set, the new or already
	 * loaded map takes in the entries of the map it replaces. Callbacks are always rebound to this
	 * service.
	 */
	private void switchCurrentFile(String filename, boolean merge) {

		AudioCacheMap cache = getCacheMap(filename);
		if (cache == null) {
			AudioCacheMap previous = currentCacheMap;
			currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			if (merge && previous != null)
				currentCacheMap.merge(previous);
			currentCacheMap.statusListener = statusListener;
			putCacheMap(filename, currentCacheMap);
			startLoader(filename);
		} else {
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusListener;
			if (merge && currentCacheMap != null && cache != currentCacheMap)
				cache.merge(currentCacheMap);
			currentCacheMap = cache;
		}

		// Set after the map is installed; a LOADED result applies only while this name stays
		// current.
		currentFileName = filename;
	}

	@Override
	public final CacheItem.CacheStatus getCacheStatus(String key) {
		// NONE once the map has been detached in onDestroy.
		return (currentCacheMap != null) ? currentCacheMap.getStatus(key) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Never overwrites and passes no autoplay PendingIntent.
	 */
	public final boolean download(String url, boolean autoplay) {
		return downloadWithOptions(url, false, autoplay, null);
	}

	/**
	 * Returns true when the download is already tracked, was started, or the file is already
	 * cached; false for a null map, empty url or no network.
	 */
	public final boolean downloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// check if the download is already in progress
		if (isPendingDownload(url))
			return true;

		if (currentCacheMap == null || url == null || url.length() <= 0)
			return false;

		// Without a current file (no screen called loadCache yet) the download would never be
		// saved, so the shared cache file is made current first.
		if (currentFileName.length() <= 0)
			loadCache("audio_cache.dat");

		boolean alreadyDownloaded = false;

		// Without overwrite, a ready entry whose file exists is reported ALREADY_IN_CACHE; a ready
		// entry whose file is gone falls through and downloads again.
		if (!overwrite) {
			if (currentCacheMap.isReady(url)) {
				final String path = currentCacheMap.getPath(url);
				final File file = new File(path);
				if (file.exists()) {
					currentCacheMap.setStatus(url, CacheItem.CacheStatus.READY);
					alreadyDownloaded = true;
					broadcastAlreadyInCache(url, path);
				}
			}

		}

		if (!alreadyDownloaded) {

			// Offline requests return false without changing the entry's status.
			if (NetworkState.isConnected()) {
				currentCacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);

				// mkdirs returns false when the directory already exists, so its result is not
				// checked.
				new File(currentCacheMap.getDirectory()).mkdirs();

				// The temp path is recorded on the entry while TO_PATH carries the final path.
				final String path = currentCacheMap.getTempPath(url);
				currentCacheMap.setTempPath(url, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, url);
				intent.putExtra("com.obvavik.moalmanshawi.extra.TO_PATH", currentCacheMap.getPath(url));
				intent.putExtra("com.obvavik.moalmanshawi.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", autoplay);
				// The file name lets FileDownloaderReceiver route the result to this map or, if
				// the current file changed meanwhile, to the updater.
				intent.putExtra("com.obvavik.moalmanshawi.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.obvavik.moalmanshawi.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.obvavik.moalmanshawi.extra.OVERWRITE", overwrite);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.obvavik.moalmanshawi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				this.startService(intent);

				// The foreground notification is started only for a download that was handed to
				// FileDownloader, whose result lowers activeDownloadCount again.
				NotificationCompat.Builder builder = getNotificationBuilder();

				if (builder != null) {
					startForegroundNotification(builder.setContentText("")
							.build());
				}

				// Tracked after the count is raised, matching the decrement each tracked result
				// performs.
				addPendingDownload(url);

				return true;

			}
		} else
			return true;

		return false;
	}

	@Override
	public final int getCachePosition(String key) {
		return (currentCacheMap != null) ? currentCacheMap.getPosition(key) : -1;
	}

	public final void setCachePosition(String key, int position) {
		if (currentCacheMap != null)
			currentCacheMap.setPosition(key, position);
	}

	public final void setCacheStatus(String key, CacheItem.CacheStatus status) {
		if (currentCacheMap != null)
			currentCacheMap.setStatus(key, status);
	}

	public final void setCachePositionWithStatus(String key, int position, CacheItem.CacheStatus status) {
		if (currentCacheMap != null)
			currentCacheMap.setPositionWithStatus(key, position, status);
	}

	public final void setCacheFlag(String key, boolean flagged) {
		if (currentCacheMap != null)
			currentCacheMap.setFlag(key, flagged);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries send a cancel; tracking and the count change when the
	 * downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String key) {
		if (currentCacheMap != null && key != null && key.length() > 0) {

			CacheItem.CacheStatus status = currentCacheMap.getStatus(key);
			if (status == CacheItem.CacheStatus.QUEUED ||
					status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.obvavik.moalmanshawi.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, key);
				intent.putExtra("com.obvavik.moalmanshawi.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.obvavik.moalmanshawi.extra.AUDIO_CACHE_FILENAME", currentFileName);
				this.startService(intent);
			}
		}
	}

	/**
	 * Requires a network connection and a ready entry; returns true once deletion is under way,
	 * the file was already gone, or the entry had no path, before the background delete finishes.
	 */
	public final boolean deleteCache(final String key) {

		if (currentCacheMap != null && key != null && key.length() > 0
				&& NetworkState.isConnected() && currentCacheMap.isReady(key)) {
			final String path = currentCacheMap.getPath(key);
			if (path != null && path.length() > 0) {
				final File file = new File(path);
				if (file.exists()) {
					FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
						@Override
						public final void onResult(boolean success) {
							// After a successful delete the entry is unflagged but kept READY.
							if (success) {
								currentCacheMap.setFlag(key, false);
								currentCacheMap.setStatus(key, CacheItem.CacheStatus.READY);
								broadcastDeleted(key, path);
							} else
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					});
					deleter.execute(path);
				} else {
					currentCacheMap.setFlag(key, false);
					currentCacheMap.setStatus(key, CacheItem.CacheStatus.READY);
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Each accessor returns an empty default once the map has been detached.
	 */
	public final String getCacheDirectory() {
		return (currentCacheMap != null) ? currentCacheMap.getDirectory() : "";
	}

	public final CacheItem getCacheItem(String key) {
		return (currentCacheMap != null) ? currentCacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean isCached(String key) {
		return (currentCacheMap != null) ? currentCacheMap.contains(key) : false;
	}

	public final boolean isReady(String key) {
		return (currentCacheMap != null) ? currentCacheMap.isReady(key) : false;
	}

	public final String getCachedPath(String key) {
		return (currentCacheMap != null) ? currentCacheMap.getPath(key) : "";
	}

	public final String getCacheStatusText(String url) {
		return (currentCacheMap != null) ? currentCacheMap.getStatusText(url) : "";
	}

	/**
	 * Skips empty names, files already marked not found and the current file; filename must not be
	 * null. The result is handled by the MERGE_AND_DELETE branch of the loader receiver.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() <= 0 || isNotFound(this, filename) || filename.equals(currentFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, filename);
		intent.putExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, true);
		this.startService(intent);

	}

	/**
	 * Switching between named files saves the old one and does not merge. The first switch from
	 * the unnamed start state merges, so entries made before any file was chosen carry over.
	 * Example: with no current file, loadCache("a") merges into a; a later loadCache("b") saves a
	 * and switches to b without merging.
	 */
	public final void loadCache(String filename) {
		if (filename.length() <= 0)
			return;

		if (currentCacheMap != null) {
			if (filename.equals(currentFileName))
				return;

			if (currentFileName == null || currentFileName.length() <= 0) {
				switchCurrentFile(filename, true);
				return;
			}
			saveCurrent();
		}

		// Reached with a null map after onDestroy, or after the previous file has been saved.
		switchCurrentFile(filename, false);
	}
}
