/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and keeps it as the static current playlist. EXPAND rebuilds the current playlist
 * with tracks from four string-array resources and can then save it, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus in a volatile field and, by name, under
 * the key STATUS in a private preferences file, so static helpers such as getStatus can check
 * progress from any ContextWrapper. Results go out as local broadcasts, and a CANCEL intent is
 * acted on in onStartCommand, before it is queued, by flagging the running loader or expander.
 */
package com.obvavik.moalmanshawi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227461_PlaylistManager extends IntentService {

    private final static String PACKAGE = "com.obvavik.moalmanshawi";
    private final static String CLASS = "PlaylistManager";

    /**
     * The trailing dot lets action names be appended directly. Dropping it gives the preferences
     * file name, "com.obvavik.moalmanshawi.Audio227461.PlaylistManager".
     */
    private final static String ACTION_PREFIX = PACKAGE + ".Audio227461." + CLASS + ".";
    /**
     * Unlike ACTION_PREFIX this has no "Audio227461." segment, so extra keys look like
     * "com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME".
     */
    private final static String EXTRA_PREFIX = PACKAGE + "." + CLASS + ".";

    /**
     * Expands to "com.obvavik.moalmanshawi.Audio227461.PlaylistManager.action.LOAD"; the broadcast
     * actions below follow the same pattern.
     */
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Set only in onStartCommand on the main thread; volatile so the worker thread running
     * onHandleIntent sees the change.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and the broadcasts read it,
     * while the static helpers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; a CANCEL sets its state directly, and the load path
     * checks that state after open returns.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Holds the builder of the most recent expand so onStartCommand and onDestroy can call cancel
     * on it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast stays
     * inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every service instance and by callers of setCurrentPlaylist; LOAD
     * and EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio227461_PlaylistManager() {
        super("Audio227461_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so the file is read however
     * old it is; without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String audioPlaylistFilename) {
        final Intent playlistLoadIntent = new Intent(Audio227461_PlaylistManager.ACTION_LOAD, null, context, Audio227461_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, audioPlaylistFilename);
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistLoadIntent;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, or when an
     * IOException occurs. Only the cancel path leaves the status at LOADING (a failed loader sets
     * ERROR_LOADING); the caller then checks for cancellation.
     */
    private Playlist loadPlaylist(final String audioPlaylistFilename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from when this load began.
                final long now = System.currentTimeMillis();
                playlistLoader.open(Audio227461_PlaylistManager.this, audioPlaylistFilename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    // Example: with a max age of AlarmManager.INTERVAL_DAY (86,400,000 ms), a
                    // timestamp two hours old gives age 7,200,000 and is read as FRESH. A
                    // timestamp 25 hours old, or one later than now (negative age), is STALE and
                    // no playlist is returned.
                    final long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistLoader.readPlaylist(Audio227461_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException notFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service instance. It returns
     * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
     * text is not a constant name. The file name is ACTION_PREFIX without its trailing dot, the
     * same name saveStatus writes to.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio227461_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. On success the
     * method returns early after the SAVED broadcast, and an IOException falls through to the same
     * error path. The new loader replaces playlistLoader, and onDestroy leaves it alone while the
     * status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String audioPlaylistFilename) {
        if (playlist != null && audioPlaylistFilename != null && !"".equals(audioPlaylistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Audio227461_PlaylistManager.this, audioPlaylistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(audioPlaylistFilename);
                    return;
                } catch (final IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(audioPlaylistFilename, null);
    }

    /**
     * Every status change updates both the field and the preferences, keeping the instance view
     * and the static helpers in step.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String preferenceName, final PlaylistStatus playlistStatus) {
        final SharedPreferences preferences = Audio227461_PlaylistManager.this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(preferenceName, playlistStatus.name());
                // commit writes synchronously on the worker thread before the next step of the job
                // runs.
                preferencesEditor.commit();
            }
        }
    }

    private void sendPlaylistSavedBroadcast(final String audioPlaylistFilename) {
        final Intent playlistSavedBroadcastIntent = new Intent();
        playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, audioPlaylistFilename);
        broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
    }

    /**
     * Carries the current status name, so receivers can tell a cancellation from an error.
     * Filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(final String audioPlaylistFilename, final String playlistId) {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (audioPlaylistFilename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, audioPlaylistFilename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go through getStatus, so they see the persisted status written by whichever
     * instance ran last.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            // IntentService delivers intents here one at a time on its worker thread, so jobs
            // never overlap.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing or empty name
                // moves from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String audioPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (audioPlaylistFilename != null && !"".equals(audioPlaylistFilename)) {
                    final Playlist playlist = loadPlaylist(audioPlaylistFilename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, using the flag, the
                    // loader state and the expander. A cancelled load reports CANCELLED_LOADING
                    // even if a playlist was read, and by then AudioService has already been told
                    // of it.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(audioPlaylistFilename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistReadyIntent = new Intent();
                            playlistReadyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            setCurrentPlaylist(playlist);
                            playlistReadyIntent.putExtra(EXTRA_FILENAME, audioPlaylistFilename);
                            playlistReadyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistReadyIntent);
                        }
                    } else {
                        final Intent playlistNotReadyIntent = new Intent();
                        playlistNotReadyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE or
                        // NOT_FOUND.
                        playlistNotReadyIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotReadyIntent.putExtra(EXTRA_FILENAME, audioPlaylistFilename);
                        broadcastManager.sendBroadcast(playlistNotReadyIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(audioPlaylistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on whatever getCurrentPlaylist holds; with none set it ends at
                // ERROR_EXPANDING, and the error broadcast has no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String basePlaylistId = null;
                if (playlist != null) {
                    basePlaylistId = playlist.id;
                    // Callers must supply all four ids, because the 0 default is not a valid
                    // resource id for getStringArray.
                    final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int audioTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String audioPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing (null) filename still passes
                    // this test, and savePlaylist then ends at ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(audioPlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the build starts is reported with the base
                    // playlist id and nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the base id and title, takes the description,
                            // author, category and artwork from the base playlist, and then
                            // appends tracks from the four arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] audioFiles = resources.getStringArray(audioFilesResId);
                                final String[] audioTitles = resources.getStringArray(audioTitlesResId);
                                final String[] audioDescriptions = resources.getStringArray(audioDescriptionsResId);
                                final String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(audioFiles, audioTitles, audioDescriptions,
                                        audioTrackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over any result build returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylistId);
                        return;
                    }
                    // On success the status becomes EXPANDED, AudioService is told, the current
                    // playlist is replaced and the new id is broadcast. If asked, the save then
                    // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedPlaylistIntent = new Intent();
                            expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedPlaylistIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, audioPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; whichever playlist was last loaded or expanded
                // is the one written.
                setStatus(PlaylistStatus.SAVING);
                final Playlist latestPlaylist = getCurrentPlaylist();
                final String audioPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(latestPlaylist, audioPlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled during SAVING, so a save already under way can finish; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

}
