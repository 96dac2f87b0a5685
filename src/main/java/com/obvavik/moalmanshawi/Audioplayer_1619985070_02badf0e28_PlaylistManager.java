/*
 * Runs playlist work on a background worker: it loads a saved playlist from a file, expands the
 * current playlist with tracks from resource string arrays, and saves a playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static query helpers can read it from any context. Results go out as local broadcasts whose
 * action is the action prefix plus a short suffix, carrying the filename, the playlist id or the
 * status name as extras. The static currentPlaylist links the requests: a successful load or
 * expand sets it, and expand and save read it, so they need an earlier load or a
 * setCurrentPlaylist call. Cancel requests are caught in onStartCommand, ahead of queued work, and
 * mark the running loader and builder cancelled.
 */
package com.obvavik.moalmanshawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <code>PlaylistManager</code> is a service that loads a previously saved playlist,
 * expands a playlist into one built from track resource arrays, and saves a 
 * playlist. The service sends local broadcasts to inform listeners of 
 * success or failure, as any of the operations the service performs can take 
 * some time.
 */
public class Audioplayer_1619985070_02badf0e28_PlaylistManager extends IntentService {
	// See onHandleIntent for the action types.
	static private final String Action_Load = "com.obvavik.moalmanshawi.Audioplayer_1619985070_02badf0e28.PlaylistManager.action.LOAD";
	static private final String Action_Expand = "com.obvavik.moalmanshawi.Audioplayer_1619985070_02badf0e28.PlaylistManager.action.EXPAND";
	static private final String Action_Save = "com.obvavik.moalmanshawi.Audioplayer_1619985070_02badf0e28.PlaylistManager.action.SAVE";
	static private final String Action_Cancel = "com.obvavik.moalmanshawi.Audioplayer_1619985070_02badf0e28.PlaylistManager.action.CANCEL";

	// Action intent data extras
	static private final java.lang.String Extra_Filename = "com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME";
	/**
	 * Resource ids of string arrays read by expand with a default of 0, so a caller must supply
	 * all four for the builder to get its parallel arrays.
	 */
	static private final java.lang.String Extra_FilesResId = "com.obvavik.moalmanshawi.PlaylistManager.extra.FILES_RES_ID";
	static private final java.lang.String Extra_TitlesResId = "com.obvavik.moalmanshawi.PlaylistManager.extra.TITLES_RES_ID";
	static private final java.lang.String Extra_DescriptionsResId = "com.obvavik.moalmanshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final java.lang.String Extra_TrackTypesResId = "com.obvavik.moalmanshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final java.lang.String Extra_SaveAfterExpanding = "com.obvavik.moalmanshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long; when absent the load uses 24 * 1000 * 60 * 60 = 86,400,000 ms (one day), and
	 * 0 or any negative value turns the age check off.
	 */
	static private final java.lang.String Extra_MaxAgeMilliseconds = "com.obvavik.moalmanshawi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast intent actions
	static private final String Broadcast_PlaylistSaved = "broadcast.PLAYLIST_SAVED";
	/**
	 * These suffixes are appended to getActionPrefix(), so a receiver must filter on the full
	 * string, for example the prefix followed by broadcast.PLAYLIST_LOADED.
	 */
	static private final String Broadcast_PlaylistLoaded = "broadcast.PLAYLIST_LOADED";
	static private final String Broadcast_PlaylistNotLoaded = "broadcast.PLAYLIST_NOT_LOADED";
	static private final String Broadcast_PlaylistExpanded = "broadcast.PLAYLIST_EXPANDED";
	static private final String Broadcast_Error = "broadcast.ERROR";

	// Broadcast intent data extras
	static private final java.lang.String Extra_Status = "com.obvavik.moalmanshawi.PlaylistManager.extra.STATUS";
	static private final java.lang.String Extra_PlaylistId = "com.obvavik.moalmanshawi.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preference file holding the last status under Status_Pref; it outlives the service instance,
	 * which lets the static helpers answer without a reference to the running service.
	 */
	static private final String Prefs_Name = "com.obvavik.moalmanshawi.Audioplayer_1619985070_02badf0e28.PlaylistManager";
	static private final String Status_Pref = "STATUS";

	/**
	 * Assigned in onCreate; every broadcast method depends on it, so none can run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	// The last playlist loaded or expanded; the source for expanding and saving.
	static private Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError and the not-loaded broadcast read this field, so
	 * setStatus must come before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by load and save: savePlaylist replaces it with a loader wrapping the playlist, and
	 * onDestroy checks status to leave a running save alone.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	public static android.content.Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 accepts a saved playlist of any age.
		android.content.Intent load = new android.content.Intent(Action_Load, null, context, Audioplayer_1619985070_02badf0e28_PlaylistManager.class);
		load.putExtra(Extra_Filename, filename);
		load.putExtra(Extra_MaxAgeMilliseconds, 0L);
		return load;
	}

	/**
	 * Opens the file, checks the saved timestamp against max_age_millis, then reads the tracks;
	 * returns null when cancelled, failed, stale, not found or on an I/O error, with the status
	 * set for each case except cancellation.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long systemTime = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load returns null without setting a status, so the status stays at
				// whatever the caller set, LOADING from onHandleIntent. A failed one sets
				// ERROR_LOADING.
				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.hasFailed()) 
					return playlist;
				// With the default max age, a file saved one hour ago gives age 3,600,000, which
				// passes; a timestamp ahead of the clock gives a negative age and counts as STALE.
				long age = systemTime - loader.timestamp;
				if(max_age_millis > 0 && (age < 0 || age > max_age_millis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told before onHandleIntent stores the playlist in
				// currentPlaylist and sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch(FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get the status last recorded by this PlaylistManager
	 * @param caller A non-null running context, such as the one passed into 
	 * onCreate, onHandleIntent, startService, or bindService. 
	 * @return PlaylistStatus.UNKNOWN if there is no recorded status; 
	 * otherwise the recorded PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		// Stays UNKNOWN unless a status was stored; valueOf throws IllegalArgumentException if the
		// stored string is not the name of a PlaylistStatus constant.
		String stored_status = PlaylistStatus.UNKNOWN.name();
		SharedPreferences app_prefs = caller.getSharedPreferences(Prefs_Name, MODE_PRIVATE);
		if(app_prefs != null && app_prefs.contains(Status_Pref))
			stored_status = app_prefs.getString(Status_Pref, stored_status);
		return PlaylistStatus.valueOf(stored_status);
	}

	public static String getActionPrefix() {
		return "com.obvavik.moalmanshawi.Audioplayer_1619985070_02badf0e28.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast; otherwise status moves SAVING, then SAVED or ERROR_SAVING, each with its own
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch(IOException x) {
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(Status_Pref, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(getActionPrefix() + Broadcast_PlaylistSaved);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(Extra_Filename, filename);
		broadcastManager.sendBroadcast(broadcast_intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences app_prefs = getSharedPreferences(Prefs_Name, MODE_PRIVATE);
		if(app_prefs != null) {
			SharedPreferences.Editor app_prefs_editor = app_prefs.edit();
			if(app_prefs_editor != null) {
				app_prefs_editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after a setStatus
				// sees the new value.
				app_prefs_editor.commit();
			}
		}
	}

	/**
	 * Takes the status name from the field, so callers set the error status first; a null filename
	 * or id is simply left out of the extras.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(getActionPrefix() + Broadcast_Error);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(Extra_Status, status.name());
		if(filename != null)
			broadcast_intent.putExtra(Extra_Filename, filename);
		if(playlist_id != null)
			broadcast_intent.putExtra(Extra_PlaylistId, playlist_id);
		broadcastManager.sendBroadcast(broadcast_intent);
	}

	// Set when a cancel request arrives.
	private volatile boolean cancelled;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * The name given to super is used for the worker thread that runs onHandleIntent.
	 */
	public Audioplayer_1619985070_02badf0e28_PlaylistManager() {
		super("Audioplayer_1619985070_02badf0e28_PlaylistManager");
	}
	/**
	 * This and the next two helpers read the stored status, so any context can ask whether work is
	 * in progress.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled, so a file being written is left to finish; loads and
		// builds still pending or running are marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(builder != null && (builder.isPending() || builder.isRunning() )) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Process an intent requesting a service action: load, save, or expand a 
	 * playlist
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(Action_Load.equals(action)) {
				// LOADING is recorded before the filename is checked, so a missing filename goes
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extra_Filename);
				final long max_age_millis = intent.getLongExtra(Extra_MaxAgeMilliseconds, 24 * 1000 * 60 * 60);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, max_age_millis);
					// Stop here if the load was cancelled.
					if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Listeners tell the reasons apart by Extra_Status: STALE, NOT_FOUND or
					// ERROR_LOADING.
					if(playlist == null) {
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(getActionPrefix() + Broadcast_PlaylistNotLoaded);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra(Extra_Status, status.name());
						broadcast_intent.putExtra(Extra_Filename, filename);
						broadcastManager.sendBroadcast(broadcast_intent);
					} else if(playlist != null) {
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(getActionPrefix() + Broadcast_PlaylistLoaded);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success; after a not-loaded broadcast
						// the previous playlist stays current.
						currentPlaylist = playlist;
						broadcast_intent.putExtra(Extra_Filename, filename);
						broadcast_intent.putExtra(Extra_PlaylistId, playlist.id);
						broadcastManager.sendBroadcast(broadcast_intent);
					}
				}
			} else if(Action_Expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the shared playlist once, so the whole expand works on one playlist even
				// if setCurrentPlaylist runs meanwhile.
				Playlist loaded_playlist = currentPlaylist;
				if(loaded_playlist != null) {
					final String playlist_id = loaded_playlist.id;
					final int files_res_id = intent.getIntExtra(Extra_FilesResId, 0);
					final int titles_res_id = intent.getIntExtra(Extra_TitlesResId, 0);
					final int descriptions_res_id = intent.getIntExtra(Extra_DescriptionsResId, 0);
					final int track_types_res_id = intent.getIntExtra(Extra_TrackTypesResId, 0);
					final String filename = intent.getStringExtra(Extra_Filename);
					// A missing filename gives null, and !"".equals(null) is true, so with the
					// save flag set savePlaylist runs and reports ERROR_SAVING; an empty filename
					// disables the save whatever the flag.
					boolean save = !"".equals(filename);
					save = save && intent.getBooleanExtra(Extra_SaveAfterExpanding, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded_playlist.id);
						return;
					} else if(loaded_playlist != null) {
						Resources res = getResources();
						if(res != null) {
							// The expanded playlist keeps the loaded id, title, description,
							// artwork, author and category, and takes its tracks from the four
							// parallel resource arrays.
							builder = new Playlist.PlaylistBuilder(loaded_playlist.id, loaded_playlist.title);
							if(builder != null) {
								String[] filenames = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								builder.description = loaded_playlist.description;
								builder.artwork = loaded_playlist.artwork;
								builder.author = loaded_playlist.author;
								builder.category = loaded_playlist.category;
								playlist = builder
									.addTracks(filenames, titles, descriptions, track_types)
									.build();
							}
						}
					}
					// Stop here if the expansion was cancelled.
					if(builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					if(playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service hears of the new playlist before the expanded
						// broadcast and before any save.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(getActionPrefix() + Broadcast_PlaylistExpanded);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast_intent.putExtra(Extra_PlaylistId, playlist.id);
							broadcastManager.sendBroadcast(broadcast_intent);
						}
						// Save directly from within the service, returning its 
						// own broadcasts.
						if(save) {
							// Runs after the EXPANDED broadcast, so listeners see EXPANDED first
							// and then SAVED or an error from the save.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(Action_Save.equals(action)) {
				// Saves whatever the last load, expand or setCurrentPlaylist left; with none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Extra_Filename);
				savePlaylist(playlist, filename);
			} else if(Action_Cancel.equals(action)) {
				// The cancel itself is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives, ahead of the intents 
	 * queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request, before the intent is queued, so a
		// cancel takes effect while an earlier request is still being handled.
		if(intent != null && Action_Cancel.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
