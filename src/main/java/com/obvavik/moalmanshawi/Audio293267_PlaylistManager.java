/*
 * An IntentService that loads a playlist from a file, expands it with tracks from string-array
 * resources, and saves it back to a file. Each request runs on the service's worker thread, and
 * its outcome goes out as a local broadcast whose action starts with getActionPrefix(). Every step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so the static
 * helpers can report progress to other components. The loaded or expanded playlist lives in a
 * static field, and EXPAND and SAVE both work on it, so they need a successful LOAD or a
 * setCurrentPlaylist call first. CANCEL is handled in onStartCommand on the main thread, which
 * flags the active loader or builder; onHandleIntent checks those flags after its load and expand
 * steps.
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

public class Audio293267_PlaylistManager extends IntentService
{
	/**
	 * This preferences file holds only the status, stored under PREF_STATUS as the enum constant's
	 * name.
	 */
	private static final String PREFS_NAME = "com.obvavik.moalmanshawi.Audio293267.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Request actions. createLoadIntent builds LOAD requests; callers must fill in the extras for
	 * the other actions themselves.
	 */
	private static final String ACTION_LOAD = "com.obvavik.moalmanshawi.Audio293267.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.obvavik.moalmanshawi.Audio293267.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obvavik.moalmanshawi.Audio293267.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.obvavik.moalmanshawi.Audio293267.PlaylistManager.action.CANCEL";

	// Broadcast actions, appended to getActionPrefix()
	private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "broadcast.ERROR";

	/**
	 * Extra keys are shared between requests and broadcasts: FILENAME, STATUS and PLAYLIST_ID also
	 * appear on outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.moalmanshawi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.obvavik.moalmanshawi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.moalmanshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent uses them on the worker thread. Nothing in this class
	 * resets cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	public Audio293267_PlaylistManager()
	{
		super("Audio293267_PlaylistManager");
	}

	/**
	 * Builds an explicit intent aimed at this service. A max age of 0 turns off the staleness
	 * check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(Audio293267_PlaylistManager.ACTION_LOAD, null, context, Audio293267_PlaylistManager.class);
		intent.putExtra(Audio293267_PlaylistManager.EXTRA_FILENAME, fileName);
		// For convenience, default to no expiry when calling this method directly
		intent.putExtra(Audio293267_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
	 * without any save attempt.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Storing the loader in the field lets onDestroy and onStartCommand reach it. onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
		}
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, with the status set to
	 * match. On cancellation the status stays as the caller left it, and onHandleIntent detects
	 * the cancel itself.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}

		Playlist playlist = null;

		try
		{
			// The time is captured before open, so age is measured from when the request started.
			final long now = System.currentTimeMillis();
			loader.open(this, fileName);

			if (!loader.isCancelled() && !loader.hasFailed())
			{
				final long playlistAge = now - loader.timestamp;

				// With maxAge 86,400,000, a file stamped 90,000,000 ms ago is stale. A timestamp
				// in the future gives a negative age and is also stale. A maxAge of 0 or less
				// skips the check.
				if (maxAgeMillisecs > 0
					&& (playlistAge < 0 || playlistAge > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = loader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService gets the playlist here, before onHandleIntent stores it or sends
				// the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * commit() writes synchronously, so the stored status is up to date before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status stored by the last step, which persists after the service stops. Enum
	 * valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
		{
			return PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, defaultStatus.name()));
		}

		return defaultStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Only the status from the most recent step counts, so LOADING followed by STALE reports
	 * false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix()
	{
		return "com.obvavik.moalmanshawi.Audio293267.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly, and the builder through cancel().
	 */
	@Override
	public void onDestroy()
	{
		// A running save operation is never interrupted
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms. Intents from createLoadIntent
			// always carry 0, so this default only applies to intents built elsewhere.
			final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // By default, reload playlist daily

			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(fileName, null);

				return;
			}

			Playlist playlist = loadPlaylist(fileName, MAX_AGE_MILLISECS);

			// Cancellation is checked before the result, so a cancelled load reports
			// CANCELLED_LOADING even if loading returned nothing.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(fileName, null);

				return;
			}

			if (playlist == null)
			{
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// If the loader failed without throwing, the status is ERROR_LOADING here, as
				// after a read error.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

				localBroadcastManager.sendBroadcast(notLoadedIntent);

				return;
			}

			if (playlist != null)
			{
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before broadcasting, so receivers can fetch it through
				// getCurrentPlaylist().
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, fileName);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				localBroadcastManager.sendBroadcast(loadedIntent);
			}
		}//action.LOAD
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist expandedPlaylist = null;
			// A local snapshot keeps this request on one playlist even if setCurrentPlaylist is
			// called meanwhile.
			Playlist sourcePlaylist = currentPlaylist;

			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);

				return;
			}

			final String PLAYLIST_ID = sourcePlaylist.id;

			// Missing extras default to 0, and Resources.getStringArray throws
			// Resources.NotFoundException for an ID that doesn't exist.
			final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off. A null name still passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, PLAYLIST_ID);

				return;
			}
			else if (sourcePlaylist != null)
			{
				// Expand the current playlist from the files, titles, descriptions and track types resources
				Resources res = this.getResources();
				if (res != null)
				{
					// Assigned to the field so that a CANCEL arriving mid-expansion can reach the
					// builder.
					expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null)
					{
						String[] files = res.getStringArray(FILES_RES_ID);
						String[] titles = res.getStringArray(TITLES_RES_ID);
						String[] descriptions = res.getStringArray(DESCRIPTIONS_RES_ID);
						String[] trackTypes = res.getStringArray(TRACK_TYPES_RES_ID);
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.category = sourcePlaylist.category;
						expander.artwork = sourcePlaylist.artwork;

						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A builder cancelled during addTracks or build is reported as cancelled, even when
			// build returned a playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, PLAYLIST_ID);

				return;
			}

			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist replaces the current one before the broadcast, as with
				// LOAD.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null)
				{
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					localBroadcastManager.sendBroadcast(expandedIntent);
				}

				// If the user has requested so, save the newly expanded playlist
				if (saveAfterExpanding)
				{
					// savePlaylist replaces the EXPANDED status with SAVING and then SAVED or
					// ERROR_SAVING, so status readers see the save outcome.
					savePlaylist(expandedPlaylist, fileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, PLAYLIST_ID);
			}
		}//action.EXPAND
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever playlist is current. If none is set, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
		}//action.SAVE
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand()
		}//action.CANCEL
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel takes effect without
	 * waiting behind queued work. The CANCEL intent is still passed to super and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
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

				// Stopping the service also runs onDestroy, which cancels the loader and builder
				// again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Carries the current status name. The file name and playlist ID are added only when non-null,
	 * so receivers must allow for them being absent.
	 */
	private void sendError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Sent only after loader.save returns without an IOException.
	 */
	private void sendPlaylistSaved(String fileName)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);

		localBroadcastManager.sendBroadcast(savedIntent);
	}
}
