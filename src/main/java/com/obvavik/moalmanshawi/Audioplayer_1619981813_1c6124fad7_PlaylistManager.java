/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static status queries can answer without
 * a service instance. A load reads a file into the static currentPlaylist. An expand rebuilds
 * currentPlaylist with tracks from four string-array resources and may then save it, and a save
 * writes currentPlaylist to a file. Cancel requests are acted on in onStartCommand on the main
 * thread, which flags and cancels the active loader or builder that the worker thread checks after
 * its work returns.
 */
package com.obvavik.moalmanshawi;

import android.app.AlarmManager;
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audioplayer_1619981813_1c6124fad7_PlaylistManager extends IntentService {
    /**
     * Also names the SharedPreferences file that holds the persisted status.
     */
    private static final String ACTIONPREFIX = "com.obvavik.moalmanshawi.Audioplayer_1619981813_1c6124fad7.PlaylistManager";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRAPREFIX = "com.obvavik.moalmanshawi.PlaylistManager";

    // Intent action names for action requests
    private static final String ACTION_LOAD = ACTIONPREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTIONPREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTIONPREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTIONPREFIX + ".action.CANCEL";

    // Broadcast action names
    private static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTIONPREFIX + ".broadcast.ERROR";

    // Extra names for intent action requests
    private static final String EXTRA_FILES_RES_ID = EXTRAPREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRAPREFIX + ".extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; a load intent without
     * this extra gets one day instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + ".extra.SAVE_AFTER_EXPANDING";

    // Extra names for status broadcasts
    private static final String EXTRA_STATUS = EXTRAPREFIX + ".extra.STATUS";
    /**
     * Carries the id of the loaded or expanded playlist, or of the source playlist on expand
     * errors.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + ".extra.PLAYLIST_ID";

    // Preference keys
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance and is what the static getter, expand and
     * save all read.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the value in preferences; broadcastError and the not-loaded broadcast read this
     * field, so status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds whichever loader is active, for loading or for saving, so cancel and onDestroy can
     * reach it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audioplayer_1619981813_1c6124fad7_PlaylistManager() {
        super(Audioplayer_1619981813_1c6124fad7_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1619981813_1c6124fad7_PlaylistManager.class);
        // Add extras to the intent
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check, so a file made with this intent loads however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed. In the cancelled case no status is set here, so it stays LOADING; a failed loader
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open so the time spent opening does not count towards the file's
                // age.
                long startedAt = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // the file exists, so now check if it is stale
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long lastModified = playlistLoader.timestamp;
                    long fileAge = startedAt - lastModified;
                    // With maxAgeMillis 86400000 and a file written 172800000 ms before startedAt,
                    // fileAge exceeds the limit and the result is STALE; a timestamp later than
                    // startedAt gives a negative age and is also STALE.
                    if ((maxAgeMillis > 0L) && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null; // returns null when playlist is stale
                    } else {
                        // AudioService hears of the playlist here, before onHandleIntent runs its
                        // cancel check, stores currentPlaylist or broadcasts.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus statusValue = null;
        SharedPreferences prefs = null;

        // Same file name as saveStatusToPrefs writes to, so this reads what the most recent
        // setStatus stored.
        prefs = context.getSharedPreferences(
                ACTIONPREFIX,
                Context.MODE_PRIVATE);


        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // the only writer shown stores value.name().
            statusValue = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, defaultStatus.name()));
        } else {
            statusValue = defaultStatus;
        }
        return statusValue;
    }

    /**
     * Returned with a trailing dot, the form every action and broadcast name here begins with.
     */
    public static String getActionPrefix() {
        return ACTIONPREFIX + ".";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist to keep as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the static playlist that later expand and save requests work on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null || "".equals(filename)) {
            // Reached before any loader is made; the error broadcast carries ERROR_SAVING and the
            // filename only if it is not null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist to write; onDestroy leaves it alone because status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preference are updated together so in-service and static readers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusToPrefs(STATUS_KEY, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not the field, so it reflects whatever a service instance last
     * stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True from the moment a load or expand request starts until its outcome status is set.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return (current == PlaylistStatus.LOADING
                || current == PlaylistStatus.EXPANDING);
    }

    /**
     * A save started by an expand shows SAVING here once savePlaylist begins.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return (current == PlaylistStatus.SAVING
                || current == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipping this while SAVING lets a save in progress run to completion.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // The loader is marked cancelled through its state field; the worker thread sees
                // this through isCancelled after open returns.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(ACTIONPREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status, which each caller sets just before, so receivers learn which
        // kind of failure occurred.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are checked, so a bad filename still passes
                // through it on the way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here; only intents lacking the extra get
                // the one-day limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: even a playlist that was read is dropped,
                    // and currentPlaylist keeps its old value.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the source playlist is checked, so a missing source
                // still passes through it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each resource id falls back to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes the first test true, so the boolean extra alone
                    // decides and savePlaylist then reports ERROR_SAVING; an empty filename always
                    // gives false.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    Playlist playlist;
                    // A cancel that arrived before this point ends the request with the source id
                    // in the error broadcast and no builder made.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while tracks are being added.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // id and title came through the constructor; the remaining
                                // metadata is copied from the source playlist.
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = sourcePlaylist.description;
                                builder.category = sourcePlaylist.category;
                                builder.author = sourcePlaylist.author;
                                builder.artwork = sourcePlaylist.artwork;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, matching the resource ids read above.
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Check if the expansion process was cancelled and if so
                    // broadcast a cancelled message
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the expanded
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread, moving status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast has neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set again inside savePlaylist, which changes it to ERROR_SAVING if the playlist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before IntentService queues the intent, so a
            // cancel takes effect while the worker is still busy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels a pending or running loader or
                // builder again.
                stopSelf();
            }
        }
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
