/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A finished load or expand puts its Playlist in
 * the static currentPlaylist. Later expand and save requests read that playlist, so a load or
 * setCurrentPlaylist must come first. Every status change goes into a volatile field, which the
 * error broadcasts copy, and into private shared preferences, which the static getStatus and is...
 * helpers read from any ContextWrapper. Cancel intents skip the queue: onStartCommand, on the main
 * thread, sets a flag and cancels the active loader and builder, and the worker checks these after
 * each step.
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
 *  Loads a Playlist from a file, expands a loaded Playlist with the metadata of its tracks,
 *  and saves a Playlist to a file. These operations run on the background worker of this
 *  IntentService.
 */
public class Podcast_1591752125_f6b9aa68f3_PlaylistManager extends IntentService {
    /** Actions for the intent filter */
    private static final String ACTION_PREFIX =
            "com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3" + '.';
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    /**
     * Only this action takes effect before earlier queued intents finish, because onStartCommand
     * reads it on the main thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    /** Extra data tags for intents */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.moalmanshawi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into a status with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.obvavik.moalmanshawi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras hold string-array resource ids; any one that is absent reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obvavik.moalmanshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Default maximum age of a loaded Playlist: one day */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /** Actions for broadcasts */
    private static final String BROADCAST_PREFIX =
            "com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3" + '.';
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "PlaylistManager.broadcast.ERROR";


    /** Keys for shared preferences */
    private static final String SHARED_PREF_FILENAME =
            "com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3" + '.' + "PlaylistManager";
    /**
     * The value stored under this key is a PlaylistStatus name, which getStatus parses back.
     */
    private static final String STATUS = "STATUS";

    /** Playlist management */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them in order to cancel.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * broadcastError and the not-loaded broadcast copy this field, so the status must be set
     * before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and not cleared here; the service stops itself right after
     * setting it.
     */
    private volatile boolean cancelled;

    /** Support for broadcast messages */
    private LocalBroadcastManager broadcastManager;

    /**
     * Null until a load, an expand or setCurrentPlaylist stores a playlist; it is static, so every
     * instance shares it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Prefix shared by the names used by this service.
     */
    public static String getActionPrefix() {
        // Example: "com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.", which
        // begins every action and broadcast name; extra keys do not use it.
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * Create an Intent to load the Playlist from a file.
     * @receives:
     *     EXTRA_FILENAME
     *     EXTRA_MAX_AGE_MILLISECS
     * @broadcasts:
     *     success: BROADCAST_PLAYLIST_LOADED {EXTRA_FILENAME, EXTRA_PLAYLIST_ID}
     *     error: BROADCAST_PLAYLIST_NOT_LOADED {EXTRA_STATUS, EXTRA_FILENAME}
     *            BROADCAST_ERROR {EXTRA_STATUS, EXTRA_FILENAME}
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent for this service class, so only this service receives it.
        Intent result = new Intent(
                ACTION_LOAD, null, context, Podcast_1591752125_f6b9aa68f3_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, because loadPlaylist tests age only when the limit is above
        // 0; the one-day default applies only when this extra is missing.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Expand the currently loaded Playlist with the tracks, titles, descriptions and track
     * types read from the resource arrays whose IDs the intent carries, and save it afterwards
     * if the intent asks for it.
     * @receives:
     *     EXTRA_FILES_RES_ID
     *     EXTRA_TITLES_RES_ID
     *     EXTRA_DESCRIPTIONS_RES_ID
     *     EXTRA_TRACK_TYPES_RES_ID
     *     EXTRA_FILENAME
     *     EXTRA_SAVE_AFTER_EXPANDING
     * @broadcasts:
     *     success: BROADCAST_PLAYLIST_EXPANDED {EXTRA_PLAYLIST_ID}
     *     error: BROADCAST_ERROR {EXTRA_STATUS, EXTRA_PLAYLIST_ID}
     */
    private void expandPlaylist(final Intent intent) {
        // Set first so that isExpanding and the combined status helpers report the work while it
        // runs.
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the playlist
        // partway through.
        final Playlist playlist = currentPlaylist;
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // With nothing loaded, the error broadcast carries only the status ERROR_EXPANDING.
            broadcastError(null, null);
            return;
        }
        final String id = playlist.id;
        boolean saveAfterExpanding = false;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test; savePlaylist then rejects it and broadcasts
        // ERROR_SAVING after the expanded broadcast has gone out.
        if (!"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
        }
        Playlist newPlaylist = null;
        // A cancel received earlier ends the request here, before anything is built.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        }
        else {
            final Resources resources = getResources();
            if (resources != null) {
                // Stored in the field before any work, so a cancel or onDestroy can reach it; the
                // new playlist keeps the old id and title.
                playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (playlistBuilder != null) {
                    // An id that names no string array, such as the default 0, makes
                    // getStringArray throw Resources.NotFoundException.
                    final String[] filenames = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    final Playlist.PlaylistBuilder builder = playlistBuilder;
                    // The playback range is copied from the loaded playlist, so expanding keeps
                    // the same start and end indexes and seconds.
                    builder.startIndex = playlist.startIndex;
                    builder.endIndex = playlist.endIndex;
                    builder.startInSeconds = playlist.startInSeconds;
                    builder.endInSeconds = playlist.endInSeconds;
                    newPlaylist =
                            builder.addTracks(filenames,
                                              titles,
                                              descriptions,
                                              trackTypes)
                                   .build();
                }
            }
        }
        // The builder may have been cancelled from the main thread while tracks were being added;
        // a cancel found here wins over a built playlist, which is then dropped.
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
        }
        // Order matters: the status becomes EXPANDED and AudioService receives the playlist before
        // the broadcast, which also makes it current, and only after that is it saved.
        if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);
            broadcastPlaylistExpanded(newPlaylist);
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
        }
    }

    /**
     * Load, on a background worker, the Playlist from a file. A positive maxAgeMillisecs
     * rejects a file whose timestamp is older than that or lies in the future.
     * @return
     *     the loaded Playlist or null if no Playlist could be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Assigned to the field before open, so a cancel that arrives during the read can mark
        // this loader CANCELLED.
        fileLoader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = fileLoader;
        Playlist result = null;
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before open, so time spent opening the file does not count as age.
                final long now = System.currentTimeMillis();
                fileLoader.open(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    final long ageMillisecs = now - fileLoader.timestamp;
                    // Example with the one-day limit 86400000: now 1000000 and timestamp 900000
                    // give an age of 100000, which passes. Timestamp 1100000 gives -100000, a file
                    // dated in the future, which is STALE.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        // Returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    // The FRESH status and the AudioService call both come before onHandleIntent
                    // makes the playlist current and broadcasts it.
                    result = fileLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If open was cancelled, null is returned and the status is left unchanged; if it
                // failed, the status is ERROR_LOADING.
                return result;
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; it gives the separate NOT_FOUND status.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return result;
    }

    /**
     * Save the Playlist to a file and notify local listeners of the result.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps this playlist. onDestroy leaves it
            // alone while the status is SAVING, but a cancel intent still marks it CANCELLED.
            final Playlist.PlaylistLoader loader = fileLoader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // A failed save falls through to the shared error path.
            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // This error broadcast carries the filename but no playlist id.
        broadcastError(filename, null);
    }

    /**
     * Each change is kept in memory for broadcasts and persisted for getStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        // One private preferences file holds the single STATUS key, which each change overwrites.
        SharedPreferences sharedPref =
                getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPref != null ? sharedPref.edit() : null;
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so getStatus sees the new status as soon as setStatus
            // returns.
            editor.commit();
        }
    }

    /**
     * Reads the persisted value rather than the field, so it works without a running service
     * instance. It returns UNKNOWN if nothing was written, and valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref =
                contextWrapper.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS)) {
            result = PlaylistStatus.valueOf(
                    sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /*********************************************************************************
     * Constructors
     *********************************************************************************
     */
    public Podcast_1591752125_f6b9aa68f3_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1591752125_f6b9aa68f3_PlaylistManager");
    }

    /**
     * Notify local listeners of new Playlist metadata after it is expanded.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        // A null playlist sends nothing and leaves currentPlaylist as it was.
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get the expanded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Notify local listeners that a Playlist has been saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify local listeners of an error, with the current status and, when known,
     * the filename and the playlist id.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, which callers set just before this, e.g. ERROR_SAVING from
        // savePlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a persisted EXPANDING makes both this and isLoadingOrExpanding true, while SAVING
     * makes only this one true.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    /**
     * Lets other code supply the playlist that the next expand or save request works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Podcast_1591752125_f6b9aa68f3_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Lifecycle methods
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app's own process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is under way; the builder is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            final Playlist.PlaylistLoader loader = fileLoader;
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        final Playlist.PlaylistBuilder builder = playlistBuilder;
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, in order of
        // arrival.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // Null and empty filenames are rejected with ERROR_LOADING before any file is
                // touched.
                if ("".equals(filename) || filename == null) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load and overrides its result, so a loaded
                // playlist is dropped and never becomes current. A cancelled open leaves the
                // status at LOADING, and this is where CANCELLED_LOADING gets set.
                if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast, so receivers can read it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left behind, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion checks its own cancel state and sends its own broadcasts.
                expandPlaylist(intent);
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a load or expansion that is already running on the worker.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
