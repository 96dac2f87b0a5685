/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the latest playlist in a static field that outlives any one service instance and is
 * reachable through the static accessors. Each step records a status both in memory and in private
 * SharedPreferences, so other components can read progress with getStatus without holding the
 * service. Outcomes go out as local broadcasts: loaded, failed, expanded, saved, or a generic
 * error that carries the status name. Cancel requests are handled at once on the main thread by
 * flagging the shared volatile fields, which the worker checks after its load or build returns.
 * Expanding starts from currentPlaylist, so a load or setCurrentPlaylist call must come first.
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

public class Audioplayer_1619987865_349227b455_PlaylistManager extends IntentService {

    /**
     * Request actions and broadcast actions share this prefix, while extras use the shorter
     * INTENT_PREFIX below.
     */
    private static final String ACTION_PREFIX = "com.obvavik.moalmanshawi.Audioplayer_1619987865_349227b455.PlaylistManager.";
    private static final String INTENT_PREFIX = "com.obvavik.moalmanshawi.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_LOADING_PLAYLIST_FINISHED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_LOADING_PLAYLIST_FAILED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_SAVE_PLAYLIST_FINISHED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Cancel is consumed in onStartCommand on the main thread, so it takes effect while an earlier
     * request is still running on the worker.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPANDING_PLAYLIST_FINISHED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    //extras
    public static final String EXTRA_STATUS = INTENT_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = INTENT_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = INTENT_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Strips the suffix from ACTION_LOAD, which leaves ACTION_PREFIX; every request action and
     * broadcast action starts with it, so a receiver can match them all by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_LOAD.replace("action.LOAD", "");
    }

    /**
     * Preferences file and key under which setStatus persists the status name.
     */
    private static final String SHARED_PREFS_NAME = "com.obvavik.moalmanshawi.Audioplayer_1619987865_349227b455.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Static so a result survives after the service stops and can be read by getCurrentPlaylist;
     * it is replaced only on a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker, hence
     * volatile. The same field holds the loader for a load and for a save.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never reset, so once a cancel reaches an instance, every later load or expand that instance
     * handles is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1619987865_349227b455_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1619987865_349227b455_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast helper relies on it, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The loader is cancelled by setting its state directly, and the builder through
            // cancel(). The worker notices either one when its current step returns.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, including CANCEL, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result. A cancelled expander left over
                    // from an earlier request in this instance also counts.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent myintent = new Intent();
                            myintent.setAction(ACTION_LOADING_PLAYLIST_FINISHED);
                            myintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            myintent.putExtra(EXTRA_FILENAME, filename);
                            myintent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(myintent);
                        }
                        return;
                    }
                    else {
                        // The status sent here is whatever loadPlaylist left, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent myintent = new Intent();
                        myintent.setAction(ACTION_LOADING_PLAYLIST_FAILED);
                        myintent.addCategory(Intent.CATEGORY_DEFAULT);
                        myintent.putExtra(EXTRA_STATUS, status.name());
                        myintent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(myintent);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = currentPlaylist;
                // Expansion only adds tracks to the playlist already held; nothing is read from
                // disk here.
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String playlistId = existingPlaylist.id;
                // Each of the four array ids falls back to 0 when absent, and all four are passed
                // to getStringArray, so callers must supply every one.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this check when the flag is set. savePlaylist then
                // rejects it, so a successful expansion is followed by an ERROR_SAVING broadcast.
                boolean save =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, existingPlaylist.id);
                    return;
                }
                else if (existingPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the existing id and title, and the next lines copy the
                        // other metadata, so only the track list changes.
                        playlistExpander =
                                new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
                        if (playlistExpander != null) {
                            String[] fileArray = res.getStringArray(filesResId);
                            String[] titleArray = res.getStringArray(titlesResId);
                            String[] descArray = res.getStringArray(descsResId);
                            String[] typeArray = res.getStringArray(typesResId);
                            Playlist.PlaylistBuilder builder = playlistExpander;
                            builder.description = existingPlaylist.description;
                            builder.artwork = existingPlaylist.artwork;
                            builder.author = existingPlaylist.author;
                            builder.category = existingPlaylist.category;
                            newPlaylist =
                                    builder
                                            .addTracks(fileArray, titleArray, descArray, typeArray)
                                            .build();
                        }
                    }
                }
                // The id was captured before building, so the error names the playlist that was
                // being expanded.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent myintent = new Intent();
                        myintent.setAction(ACTION_EXPANDING_PLAYLIST_FINISHED);
                        myintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        myintent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(myintent);
                    }
                    // The save runs afterwards on the same worker thread, so the status moves on
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently held; if none is held, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancel a pending load unless a save is in progress; cancel a pending expansion in any case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null &&
                    (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned before open so that a cancel arriving from the main thread during open reaches
        // this loader.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            PlaylistStatus errStatus = PlaylistStatus.UNKNOWN;
            try {
                // Taken before open, so the time spent opening does not add to the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStorage.open(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long fileAgeMillis = currentTimeMillis - playlistStorage.timestamp;
                    boolean checkFileAge = maxAgeMillisecs > 0;
                    // Example: with a one-day maximum of 86,400,000 ms and a file written two days
                    // ago, the age is 172,800,000 ms, so the result is STALE and null. A timestamp
                    // in the future gives a negative age and is also stale.
                    if (checkFileAge && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Reached only when open neither cancelled nor failed; null is returned in
                    // those cases, with the status left LOADING after a cancel and set to
                    // ERROR_LOADING after a failure.
                    playlist = playlistStorage.readPlaylist(this);
                    // FRESH and the AudioService notice happen before onHandleIntent checks for
                    // cancellation. A cancel arriving after this point is still broadcast as
                    // CANCELLED_LOADING, even though AudioService already has the playlist.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStorage.hasFailed()) {
                    errStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it has to be caught first to get its
                // own NOT_FOUND status.
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // UNKNOWN marks that no error occurred, so the FRESH or STALE status set above is not
            // overwritten.
            if (errStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errStatus);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader with one that wraps the playlist to write. onDestroy's
            // SAVING check protects this one.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Keeps the field, which sendError reads, and the persisted copy, which getStatus reads, in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PLAYLIST_STATUS, status);
    }

    private void sendError(String filename, String playlistId) {
        Intent myintent = new Intent();
        myintent.setAction(ACTION_PLAYLIST_ERROR);
        myintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so the status must be set first; every caller calls setStatus
        // immediately before sendError.
        myintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            myintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            myintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(myintent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent myintent = new Intent();
        myintent.setAction(ACTION_SAVE_PLAYLIST_FINISHED);
        myintent.addCategory(Intent.CATEGORY_DEFAULT);
        myintent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(myintent);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller seed the playlist that ACTION_EXPAND and ACTION_SAVE work on without loading a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value, which stays at its last setting after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PLAYLIST_STATUS)) {
            // Stored values come only from PlaylistStatus.name() in persistStatus; a missing key
            // yields UNKNOWN.
            status = PlaylistStatus.valueOf(
                    sharedPref.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1619987865_349227b455_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check, so any existing file is loaded.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
}
