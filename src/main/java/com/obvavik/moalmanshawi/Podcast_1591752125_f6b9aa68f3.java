/*
 * Shows a podcast's episodes in a list and drives playback, downloads and track-info dialogs for
 * them through two bound services: an audio player and an audio cache. The playlist is built
 * directly from string-array resources, or, when it is expandable, comes from a playlist manager
 * service that loads a saved JSON file or rebuilds it and answers with local broadcasts. onStart
 * binds both services and registers four local receivers. onStop saves the playlist, cancels the
 * cache sync pass, unbinds and unregisters, so the service fields are null outside that window and
 * each use checks them. After a service connects, CacheSyncTask brings each item's cache flag and
 * status into line with the files on disk and the player's state, then redraws the list.
 * Context-menu actions carry the playlist index as the item id and the action as the group id.
 */
package com.obvavik.moalmanshawi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is the click listener for the player control buttons and the episode click and
 * context-menu listener for the list; refreshPlaylistView passes it as the first three arguments
 * of EpisodeAdapter.
 */
public class Podcast_1591752125_f6b9aa68f3
        extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListeners.EpisodeClickListener,
        EpisodeListeners.EpisodeMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Static switch read only by onCreateContextMenu: while true, the Download and
     * Download-and-play entries can be offered for remote items that are not cached yet.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Set in onCreate. All four receivers are registered in onStart and unregistered in onStop
     * through this manager, so they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /*
        Builds the PendingIntent that starts playback of a track.
        It is handed to AudioCacheService as the autoplay intent of a download.
     */
    static PendingIntent
    createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // Flags are 0, and Android treats PendingIntents as equal when their intents match apart
        // from extras and the request codes are equal. Callers therefore pass a fresh IdGenerator
        // value, so each download keeps its own track index and title rather than reusing an
        // earlier intent.
        return PendingIntent.getService(
                context,
                requestCode,
                createPlayIntent(context, playlist, index, title),
                0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id (only when a playlist is given), the manager's action prefix, the title
     * (only when non-empty), and a PendingIntent that lets the service reload the playlist from
     * the same JSON file that loadPlaylistFromStorage and savePlaylistState use.
     */
    private static Intent
    createPlayIntent(Context context, Playlist playlist, int index, String title) {

        Intent intent = new Intent("com.obvavik.moalmanshawi.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", index);
        intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1591752125_f6b9aa68f3_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
            intent.putExtra("com.obvavik.moalmanshawi.extra.TITLE", title);

        // The load intent names the same playlist file as the activity's own LOAD and SAVE
        // requests. It is wrapped below with a fresh IdGenerator request code so it does not match
        // a load PendingIntent created for an earlier track.
        Intent loadIntent =
                Podcast_1591752125_f6b9aa68f3_PlaylistManager.createLoadIntent(context, "Podcast_1591752125_f6b9aa68f3_playlist.json");

        // Lets the service reload the saved playlist
        intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context,
                        IdGenerator.next(),
                        loadIntent,
                        0));

        return intent;
    }

    /*
        SetRingtoneReceiver
        Listens for ringtone set broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.moalmanshawi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            }
            else if ("com.obvavik.moalmanshawi.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /*
        PlaylistManagerReceiver
        Listens for broadcasted playlist events
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's
         * current playlist. NOT_LOADED falls back to expanding from resources. ERROR only matters
         * when it reports a failed expansion, which stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so the service's playlist is
                // compared with the old list shown here. It is true when the service has no
                // playlist or already holds this one. It stays false with no bound service, which
                // also keeps the audioService call further down from running on null.
                boolean servicePlaylistIsValid = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    servicePlaylistIsValid = servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist);
                }
                // Each load resets repeat to OFF and takes the shuffle mode from getPlayOrder, so
                // the modes stored in the loaded file are not kept.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast_1591752125_f6b9aa68f3_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // If Player State was loaded, sync with service (Playing state)
                    syncPlaylistOnLoad(playlist);
                    // Redraws with the new playlist, then writes it back through the manager. Only
                    // the LOADED path saves here; the EXPAND request already asks the manager to
                    // save after expanding.
                    refreshPlaylistView();
                    savePlaylistState();
                    if (servicePlaylistIsValid) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Makes onPrepareOptionsMenu run again, so the go-to-current-track item
                    // reflects whether the service now holds this playlist.
                    supportInvalidateOptionsMenu();

                }
            }
            else if ("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so the playlist is rebuilt from the resource
                // arrays; expandPlaylist also starts the refresh spinner that the EXPANDED or
                // ERROR answer stops.
                expandPlaylist();
            }
            else if ("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the LOADED branch but with no save, since the manager was told
                // to save after expanding. The spinner is stopped below even when the manager has
                // no playlist to give.
                boolean servicePlaylistIsValid = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    servicePlaylistIsValid = servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast_1591752125_f6b9aa68f3_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // If Player State was loaded, sync with service (Playing state)
                    syncPlaylistOnLoad(playlist);
                    refreshPlaylistView();
                    if (servicePlaylistIsValid) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not in the enum. A null extra is
                // skipped.
                String statusVal = intent.getStringExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.STATUS");
                if (statusVal != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
                    // Only a failed expansion has an effect here, which clears the spinner that
                    // expandPlaylist started; other error statuses leave the screen as it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
        AudioCacheServiceReceiver
        Listens for broadcasts from AudioCacheService and refreshes the list
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache service broadcasts. STATUS_CHANGE redraws the rows, DELETED tells the
         * user when the file belonged to this playlist, LOADED of either cache file starts a new
         * sync pass, and ERROR shows the service's message. Each branch returns at once.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.moalmanshawi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The adapter is null until refreshPlaylistView first runs, so a broadcast
                // arriving before the playlist is shown redraws nothing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            else if ("com.obvavik.moalmanshawi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.obvavik.moalmanshawi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
                return;
            }
            else if ("com.obvavik.moalmanshawi.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        // indexOf returns -1 for a URI that is not in this playlist, so deletions
                        // made for other lists raise no toast here.
                        int index = playlist.indexOf(uri);
                        if (index != -1) {
                            Toast.makeText(
                                    Podcast_1591752125_f6b9aa68f3.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                return;
            }
            else if ("com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FILENAME");
                // Only the shared cache file and this activity's own cache file count; these are
                // the two names passed to loadCache and mergeAndDelete in onStart and in the cache
                // connection.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast_1591752125_f6b9aa68f3_cache.dat"))) {
                    // Each LOADED broadcast starts a new pass. The field keeps only the latest
                    // task, and that is the one onStop cancels.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.obvavik.moalmanshawi.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            else if ("com.obvavik.moalmanshawi.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(
                            Podcast_1591752125_f6b9aa68f3.this,
                            msg,
                            Toast.LENGTH_LONG)
                            .show();
                }
                return;
            }
        }
    }

    /**
     * Builds share text of the form "title (artist, album, date) uri", dropping each empty part,
     * and wraps it in the listening_to string. For example title "Ep 1", artist "Ann", album
     * "Talks" and no year give "Ep 1 (Ann, Talks) u". With no title, only a non-empty URI is used;
     * with neither, the empty result is still wrapped.
     */
    private String
    describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty. The year text goes through DateParser.parse and is shown as an
                // abbreviated date by DateUtils, not as the raw string.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    Date date;
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear) {
                        date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(
                                this,
                                date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The title was checked non-empty above, so a single space always separates the
                // description from the URI.
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
                result = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Yields "podcast_event": "Podcast" is lower-cased to "podcast" and "_event" is appended.
     */
    private static String
    getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Last status or error text shown in the track title view by showStatusText; it is saved in
     * the instance state and shown again in onCreate after recreation.
     */
    private String statusText;

    /**
     * One background pass over the playlist that brings each cached item's flag and status into
     * line with the files on disk and with what the audio service is doing. It returns whether it
     * changed anything, so onPostExecute only redraws when needed. Any number may be started;
     * cancellation only stops the loop between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public
        CacheSyncTask() {
        }

        @Override
        protected Boolean
        doInBackground(Void... params) {
            // The pass keeps the services it starts with: onStop and onDestroy null the fields on
            // the main thread while it may still run.
            final AudioCacheService cacheService = Podcast_1591752125_f6b9aa68f3.this.cacheService;
            final AudioService audioService = Podcast_1591752125_f6b9aa68f3.this.audioService;
            // Set whenever a cache entry is rewritten, so the list is redrawn only when at least
            // one row can look different.
            boolean changes = false;
            if (playlist != null && cacheService != null) {
                // The network flag is read once per pass, so every item in the pass is judged
                // against the same network state.
                final boolean networkOnline = NetworkState.isConnected();
                // playlistValid is true when the service plays this same playlist. Only then is
                // the service's current item used; otherwise a placeholder from AudioItem.empty()
                // is compared against each row instead.
                final boolean playlistValid;
                AudioItem playingItem;
                if (audioService != null) {
                    playlistValid = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistValid)
                        playingItem = audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();
                    int size = playlist.size();
                    // The isCancelled test lets onStop's cancel(true) end the pass between items
                    // instead of after the whole list.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A flagged entry keeps its flag only while its file is present on
                                // disk, whatever the network.
                                if (cacheItem.flagged) {
                                    // Flagged item whose file is missing or cannot be checked
                                    if (!cachedFileExists(cacheService, cacheItem.fileName)) {
                                        // The flag is cleared only when the file cannot be found
                                        // through the cache service's path, and that counts as a
                                        // change so the row is redrawn.
                                        cacheService.setCacheFlag(uri, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Downloaded item no longer flagged
                                    if (cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCacheFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changes = true;
                                }
                                // Fix cache status flags
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // A QUEUED entry is started again only while online and only for
                                // downloadable, non-live items, with autoplay off. This request
                                // does not set changes, because the cache service reports its own
                                // progress by broadcast.
                                if (networkOnline && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistValid || !isPlayingItem) {
                                        cacheService.setCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // Runs after the stale-status step, and even for items with no cache
                            // entry, so the item the service is on ends with its live status:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. Other
                            // player states leave the status untouched.
                            if (playlistValid && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setCacheStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changes = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setCacheStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // audio service is not running
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // With no audio service only the flag and file checks run; statuses
                            // and queued downloads are left as they are.
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // With the file present nothing changes, so the continue skips the
                                // changes flag.
                                if (cacheItem.flagged) {
                                    if (cachedFileExists(cacheService, cacheItem.fileName))
                                        continue;
                                    cacheService.setCacheFlag(uri, false);
                                } else {
                                    // Entries that are neither flagged nor DOWNLOADED have nothing
                                    // to bring into line, so they are skipped without marking a
                                    // change.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    // Downloaded item no longer flagged
                                    if (cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCacheFlag(uri, true);
                                    } else {
                                        cacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changes;
        }

        /**
         * Runs on the main thread after the pass. A cancelled pass or one that changed nothing
         * leaves the list alone, and the null check covers a pass that ends before the list
         * exists.
         */
        @Override
        protected void
        onPostExecute(Boolean changes) {
            if (!isCancelled()) {
                if (changes) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void
        onCancelled() {
        }
    }

    /**
     * The most recent sync pass. It is started by the cache LOADED broadcast and by both service
     * connections, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1591752125_f6b9aa68f3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Names of the classes that count as parents of this screen, read from the
     * activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key; nothing in this class stores
     * the result.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * -1 means not yet known. onCreate fills it once from the theme, and the share fallbacks pass
     * it to AppUtils.getAppLabel.
     */
    int defaultColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retainingInstance;
    /**
     * Points at the refresh action only while needRefreshAction keeps it in the menu; it is null
     * before the menu exists and when the item was removed, and startRefreshAnimation checks for
     * that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start that was requested before the menu existed; onCreateOptionsMenu
     * honours it and the instance state keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for an expandable playlist; it decides whether the refresh item stays in the options
     * menu.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources can be expanded through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;

    /**
     * Sets up the list and player controls, restores dialog and status state, then chooses where
     * the playlist comes from: the manager for an expandable playlist, the resource arrays
     * otherwise, or nothing new when the manager is already loading or expanding. A playlist from
     * the manager arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1591752125_f6b9aa68f3_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The rows do not change the RecyclerView's own size, so adapter updates can skip a full
        // relayout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The player controls: their buttons call onClick (android:onClick in music_controls).
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();

        // Only looked up when still -1, the unset marker.
        if (defaultColor == -1)
            defaultColor = AppUtils.getDefaultThemeColor(this);

        // Set when a track-info fetch was running when the state was saved. Together with an open
        // info dialog it makes the saved playlist load with a max age of 0 instead of the default.
        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);
            // A restored pending item means a fetch was in progress; when the managed progress
            // dialog is prepared again, onPrepareDialog starts a new fetch for it.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                fetchingTrackInfo = true;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // A restored status text is put straight back into the title view.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                showStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play index of -1 means none was requested; refreshPlaylistView or the audio
            // connection plays it once both the playlist and the service are ready.
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // Only when the manager is idle does onCreate choose the playlist source; while it is
        // busy, its pending broadcast supplies the playlist.
        if (!Podcast_1591752125_f6b9aa68f3_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1591752125_f6b9aa68f3_track_types, R.array.Podcast_1591752125_f6b9aa68f3_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh action, and the saved copy is requested
                // from the manager.
                needRefreshAction = true;
                // Load the saved playlist; a stale one is refreshed by the playlist manager
                loadPlaylistFromStorage(showingTrackInfo || fetchingTrackInfo ? 0 :
                        Podcast_1591752125_f6b9aa68f3_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            } else { // playlist is not expandable
                // Built with the same id, source, modes and episode activity that expandPlaylist
                // uses, but filled from the resource arrays right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1591752125_f6b9aa68f3/podcast_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Podcast_1591752125_f6b9aa68f3_track_files,
                        R.array.Podcast_1591752125_f6b9aa68f3_track_titles,
                        R.array.Podcast_1591752125_f6b9aa68f3_track_descriptions,
                        R.array.Podcast_1591752125_f6b9aa68f3_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3_Episode";
                // This path is synchronous and no manager broadcast follows, so the list is drawn
                // here.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else { // If playlist is loading or expanding
            // After recreation the flags come from the bundle, so they are only worked out on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1591752125_f6b9aa68f3_track_types, R.array.Podcast_1591752125_f6b9aa68f3_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while an expansion is running; the EXPANDED or ERROR
            // broadcast stops it.
            if (Podcast_1591752125_f6b9aa68f3_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Allow control of the volume when activity is visible
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout from audio_main; onDelayedAdLoad loads it into the
        // same layout again.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(Podcast_1591752125_f6b9aa68f3.this, adLayout);

        // Records the screen rotation at creation time; display can be null, in which case
        // lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    } // onCreate

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(Podcast_1591752125_f6b9aa68f3.this, adLayout);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it to the
     * JSON file afterwards. The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast to
     * PlaylistManagerReceiver.
     */
    private void
    expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1591752125_f6b9aa68f3_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1591752125_f6b9aa68f3/podcast_playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3_Episode";
        Playlist resourcePlaylist = builder.build();
        // An empty playlist carrying the id, modes and episode activity is set as the manager's
        // current playlist before the EXPAND request starts.
        Podcast_1591752125_f6b9aa68f3_PlaylistManager.setCurrentPlaylist(resourcePlaylist);
        serviceIntent.putExtra(EXTRA_FILES_RES_ID,
                R.array.Podcast_1591752125_f6b9aa68f3_track_files);
        serviceIntent.putExtra(EXTRA_TITLES_RES_ID,
                R.array.Podcast_1591752125_f6b9aa68f3_track_titles);
        serviceIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Podcast_1591752125_f6b9aa68f3_track_descriptions);
        serviceIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                R.array.Podcast_1591752125_f6b9aa68f3_track_types);
        serviceIntent.putExtra(EXTRA_FILENAME, "Podcast_1591752125_f6b9aa68f3_playlist.json");
        serviceIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(serviceIntent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast, or until onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the episode adapter the first time; after that it swaps in the current playlist and
     * the cache service when one is bound. It then restores the scroll position and serves a
     * pending auto-play. Without a recycler it does nothing.
     */
    private void
    refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService,
                    R.layout.audio_list_row_podcast_1591752125_f6b9aa68f3));
        }
        else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheService(cacheService);
            }
        }
        restoreListPosition();
        // Auto-play needs both the playlist and the service. Before the service binds, the audio
        // connection callback serves the same request instead.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is active, or paused on another playlist; the
                // request is used up either way. For example, a launch with AutoPlayTrack 4 and an
                // active service calls playTrackAt(4) and then resets the index to -1.
                if (audioService.isActive() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Always returns SEQUENTIAL, which every playlist build and load in this activity takes as its
     * shuffle mode.
     */
    private Playlist.ShuffleMode
    getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void
    restoreListPosition() {
        // getPreferences is private to this activity class. A missing listIndex gives position 0,
        // the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstPosition);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0.
     */
    private void
    saveListPosition() {
        if (layoutManager != null) {
            // Save position
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1)
                // If cannot find first completely visible item
                firstPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns or a refresh replaces the list.
                    editor.commit();
                }

            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist; the prev and next buttons and AudioServiceReceiver depend on it.
     */
    private boolean
    isCurrentPlaylistActive() {
        if (audioService != null) {
            if (playlist != null) {
                boolean playlistValid = playlist.isSameAs(audioService.getPlaylist());
                if (playlistValid)
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void
    setContentView() {
        // Supplies audio_main, which must contain the recycler, the music_controls stub and
        // contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A color of -1 means no swatch was found, and the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1)
            toolbarSwatch = color;
    }

    /**
     * Keeps the share action in the toolbar when shareMenuShown, otherwise removes it. The refresh
     * action stays only when needRefreshAction; a spinner that was requested before the menu
     * existed starts as soon as the item is found.
     */
    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The go-to-current-track item is shown only when the service holds this playlist and the
     * playlist has a current index other than -1.
     */
    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlistValid = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistValid && trackIndex != -1)
                    visible = true;
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Opens the episode screen for the current track with CLEAR_TOP, handing the playlist
            // over as the manager's static current playlist. Any other case falls through to the
            // no-current-track toast.
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null) {
                    boolean playlistValid = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playlistValid && trackIndex != -1) {
                        Intent episode = new Intent(this, Podcast_1591752125_f6b9aa68f3_Episode.class);
                        episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episode.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1591752125_f6b9aa68f3_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episode);
                        handled = true;
                        break;

                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences:
            {
                Intent preferences = new Intent(this, PodcastPreferences.class);
                startActivity(preferences);
                handled = true;
                break;
            }
            // The repeat menu items pass no message, so unlike the repeat button they show no
            // toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.refresh:
            {
                // The position is stored first so refreshPlaylistView can scroll back to it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Prefers the service's now-playing text, skipped when it equals the no_track string,
            // then adds the current item's URI. Without a track in the service it describes the
            // playlist's current item. If the text is still empty, it names the app instead. For
            // example, now playing "Ep 2" with URI "u2" gives listening_to("Ep 2") followed by "
            // u2".
            case R.id.share:
            {
                String trackName = "";
                String shareText = "";
                if (audioService != null &&
                        audioService.hasCurrentTrack()) {
                    trackName = audioService.getNowPlayingText();
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackName);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeTrack(currentItem);
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, defaultColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent targets the bound service's own class and uses the action
                    // that service reports.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // If we did not handle the menu item here, call super
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context-menu group ids. The three ringtone ids also serve as permission request codes, and
     * no group id here repeats another, so the switch in onContextItemSelected stays unambiguous.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;

    /**
     * shareEnabled adds and serves the Share entry of the context menu; shareMenuShown keeps the
     * share action in the toolbar menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Group ids 11 to 19 for cache and playback actions, kept apart from the private ids 1 to 4
     * and 6.
     */
    static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_DOWNLOAD = 12;
    static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    static final int CONTEXT_STREAM = 14;
    static final int CONTEXT_PLAY = 15;
    static final int CONTEXT_PAUSE = 16;
    static final int CONTEXT_STOP = 17;
    static final int CONTEXT_REWIND = 18;
    static final int CONTEXT_DELETE = 19;

    /**
     * The ringtone, notification and alarm actions in onContextItemSelected run only when their
     * flag is true; with false they are consumed without effect.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * A negative index is ignored. The playlist is handed over as the manager's current playlist,
     * and the episode screen is opened through IntentLauncher after AdHelper's interstitial step.
     */
    @Override
    public final void
    onItemClick(int index) {
        if (index < 0)
            return;
        Intent episode = new Intent(this, Podcast_1591752125_f6b9aa68f3_Episode.class);
        episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episode.putExtra("TRACK_INDEX", index);
        Podcast_1591752125_f6b9aa68f3_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new IntentLauncher(this, episode));
    }

    /**
     * Builds the menu for one row from its cache status and player state. Each entry's item id is
     * the row index and its group id is the action. An invalid index yields an empty menu. Without
     * a bound cache service only Share and Track info are offered.
     */
    @Override
    public final void
    onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // Downloadable remote item that is not cached yet
                if (item != null &&
                        item.isDownloadable() &&
                        !item.isAsset() &&
                        !cacheService.isReady(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheStatus status = cacheService.getCacheStatus(item.uri);
                        // Download options are hidden while the item is queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while streaming.
                        // For example, status NONE offers both, and STREAMING offers only
                        // Download.
                        if (status != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING) {
                            if (cacheService.getCacheStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(
                                        CONTEXT_DOWNLOAD_AND_PLAY,
                                        index,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            menu.add(
                                    CONTEXT_DOWNLOAD,
                                    index,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getCacheStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(
                                CONTEXT_CANCEL_DOWNLOAD,
                                index,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheStatus streamStatus = cacheService.getCacheStatus(item.uri);
                    if (streamStatus != CacheItem.CacheStatus.STREAMING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            streamStatus != CacheItem.CacheStatus.PLAYING)
                        menu.add(
                                CONTEXT_STREAM,
                                index,
                                0,
                                R.string.audio_context_menu_stream);
                    // An item counts as current only when the service holds this same playlist and
                    // the index is that playlist's current one.
                    boolean playlistValid = false;
                    boolean isCurrentTrack = false;
                    if (audioService != null) {
                        playlistValid = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistValid)
                            isCurrentTrack = playlist.isCurrentItem(index);
                    }
                    // isCurrentTrack can only be true inside the non-null service block above, so
                    // audioService is not null on these calls.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // A current item that is playing or paused gets Stop, and Rewind when the
                    // position is past 0. Any other item gets Rewind only when the cache has a
                    // saved position greater than 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else {
                        // Item is not current and not playing
                        if (cacheService.getCachePosition(item.uri) > 0)
                            menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Local, non-downloadable or already cached item
                    boolean isCurrentTrack = false;
                    // Local or cached items take their state from the playlist's own playerState
                    // rather than asking the service.
                    if (audioService != null) {
                        boolean playlistValid =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (playlistValid)
                            isCurrentTrack = playlist.isCurrentItem(index);
                    }
                    AudioService.PlayerState playerState = playlist.playerState;
                    // Play is offered unless this is the current item and it is already Playing.
                    // Pause is shown for Playing or Preparing, and Stop for anything but Stopped.
                    if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing)
                        menu.add(CONTEXT_PLAY, index, 0, R.string.audio_context_menu_play);
                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlayerState.Playing ||
                                playerState == AudioService.PlayerState.Preparing)
                            menu.add(CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        if (playerState != AudioService.PlayerState.Stopped)
                            menu.add(CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else {
                        // Item is not current and not playing
                        if (cacheService.getCachePosition(item.uri) > 0)
                            menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service says the item's file is ready.
                    if (item != null && cacheService.isReady(item.uri))
                        menu.add(CONTEXT_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
            // Track info is offered for every valid row.
            menu.add(CONTEXT_LOAD_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Group id for Track info; the value 6 keeps it apart from the other group ids.
     */
    private static final int CONTEXT_LOAD_INFO = 6;

    /**
     * Dispatches on group id with the row index as the item id. Every known action marks the item
     * handled even when a check stops it, so only unknown groups reach the superclass.
     */
    @Override
    public boolean
    onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the playlist index set in onCreateContextMenu, and the group id picks the
        // action.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // The fetch itself starts in onPrepareDialog, which reads pendingItem when the
                // progress dialog is prepared.
                case CONTEXT_LOAD_INFO: {
                    if (playlist != null) {
                        AudioItem itemAtIndex = playlist.getItem(index);
                        if (itemAtIndex != null) {
                            pendingItem = itemAtIndex;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }

                // Live or non-downloadable items are ignored. A bound cache service is called
                // directly; otherwise a DOWNLOAD intent with autoplay off starts
                // AudioCacheService, so the download still happens before binding.
                case CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem itemAtIndex = playlist.getItem(index);
                        if (itemAtIndex != null &&
                                itemAtIndex.isDownloadable() &&
                                !itemAtIndex.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(itemAtIndex.uri, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.obvavik.moalmanshawi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", itemAtIndex.uri);
                                serviceIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem itemAtIndex = playlist.getItem(index);
                        if (itemAtIndex != null &&
                                itemAtIndex.isDownloadable() &&
                                !itemAtIndex.type.isLive()) {
                            // A fresh request id keeps this download's play intent from matching
                            // an earlier one, which would reuse its extras.
                            int requestId = IdGenerator.next();
                            PendingIntent autoplayIntent = createPlayPendingIntent(
                                    this,
                                    playlist,
                                    index,
                                    itemAtIndex.title,
                                    requestId);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    // Download with autoplay: the cache service receives the
                                    // PendingIntent and can start playback of this index once the
                                    // file is ready.
                                    cacheService.downloadWithOptions(
                                            itemAtIndex.uri, false, true, autoplayIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.obvavik.moalmanshawi.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", itemAtIndex.uri);
                                    serviceIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound service; without it the choice is consumed with no
                // effect.
                case CONTEXT_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem itemAtIndex = playlist.getItem(index);
                        if (itemAtIndex != null) {
                            cacheService.cancelDownload(itemAtIndex.uri);
                        }
                    }
                    handled = true;
                    break;
                }

                // Play and Stream take the same path; playTrackAt sends the cached resume position
                // with the play request.
                case CONTEXT_PLAY:
                case CONTEXT_STREAM:
                {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                // Pause is sent only when the row is the current item of the playlist the service
                // holds; the service is marked active and told its player type first.
                case CONTEXT_PAUSE:
                {
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        boolean playlistValid = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistValid)
                            isCurrentTrack = playlist.isCurrentItem(index);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                }
                break;

                case CONTEXT_STOP:
                {
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        boolean playlistValid = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistValid)
                            isCurrentTrack = playlist.isCurrentItem(index);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                }
                break;

                // On the current item the player seeks to 0 and the cached position is cleared. On
                // any other item only the cached position is reset. The list is redrawn only when
                // something was reset.
                case CONTEXT_REWIND:
                {
                    boolean playlistValid;
                    boolean isCurrentTrack = false;
                    boolean rewound = false;
                    if (audioService != null && playlist != null) {
                        playlistValid = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistValid)
                            isCurrentTrack = playlist.isCurrentItem(index);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setCachePosition(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setCachePosition(playlist.getUri(index), 0);
                                rewound = true;
                            }
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                }
                break;

                // A bound service deletes the file directly; otherwise a DELETE intent starts the
                // service. The DELETED broadcast then shows the toast.
                case CONTEXT_DELETE:
                {
                    if (playlist != null) {
                        AudioItem itemAtIndex = playlist.getItem(index);
                        if (itemAtIndex != null) {
                            if (cacheService != null)
                                cacheService.deleteCache(itemAtIndex.uri);
                            else {
                                Intent deleteIntent = new Intent(
                                        "com.obvavik.moalmanshawi.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", itemAtIndex.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Writing system settings is checked first. When it is allowed, the storage
                // permission flow follows; when not, the settings screen is opened and
                // onActivityResult resumes the request.
                case CONTEXT_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings())
                            setRingtoneWithPermission(CONTEXT_SET_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(CONTEXT_SET_RINGTONE, index);
                    }
                    handled = true;
                    break;

                case CONTEXT_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSystemSettings())
                            setRingtoneWithPermission(CONTEXT_SET_NOTIFICATION_SOUND, index);
                        else
                            requestWriteSettingsPermission(CONTEXT_SET_NOTIFICATION_SOUND, index);
                    }
                    handled = true;
                    break;

                case CONTEXT_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSystemSettings())
                            setRingtoneWithPermission(CONTEXT_SET_ALARM_SOUND, index);
                        else
                            requestWriteSettingsPermission(CONTEXT_SET_ALARM_SOUND, index);
                    }
                    handled = true;
                    break;

                case CONTEXT_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        AudioItem itemAtIndex = null;
                        if (playlist != null) {
                            itemAtIndex = playlist.getItem(index);
                            if (itemAtIndex != null) {
                                // Share text comes from describeTrack for this row; the app-name
                                // fallback applies when it is empty.
                                String shareText = describeTrack(itemAtIndex);
                                if (shareText.length() == 0)
                                    shareText = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppLabel(this, defaultColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
        }
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, kept in
     * the instance state, and cleared by showTrackInfo, by cancelling the dialog, by an asset open
     * failure and by onDestroy.
     */
    AudioItem pendingItem;

    /**
     * Dialog id of the progress dialog; id 2 is the track info dialog itself.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Contents of the info dialog. showTrackInfo writes them, onPrepareDialog shows them, and
     * onSaveInstanceState keeps them across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Scroll offset of the description; it is read from the live view when the state is saved and
     * applied again after layout.
     */
    int infoScrollY;
    /**
     * The running info fetch; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Root of the info dialog layout, inflated once in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState find the child views through it.
     */
    private View infoView;
    /**
     * A live stream whose URI equals this value is not probed again; isNewUrl compares against it,
     * and it is kept in the instance state.
     */
    volatile String lastBadUrl;
    /**
     * True while the info dialog is meant to be on screen. The OK button and cancel clear it, and
     * onCreate restores it.
     */
    boolean showingTrackInfo;
    /**
     * Keys for the instance state bundle; onSaveInstanceState writes them and onCreate reads them
     * back.
     */
    private final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final String LAST_BAD_URL = "LastBad7Html";
    private final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final String TRACK_INFO_YEAR = "TrackInfoYear";
    private final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final String STATUS_TEXT = "StatusText";

    /**
     * Creates each managed dialog once per id; onPrepareDialog fills it every time it is shown.
     * Unknown ids go to the superclass.
     */
    @Override
    protected Dialog
    onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a fresh one instead of reusing this instance.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void
                    onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case 2:
            {
                // The layout is kept in infoView so onPrepareDialog can fill it before each
                // showing.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // use the builder to create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void
                            onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops a recreated activity from restoring the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void
                            onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Returns true only for a non-null value that differs from lastBadUrl. A null value counts as
     * not new.
     */
    private boolean
    isNewUrl(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadUrl))
                result = true;
        }
        return result;
    }

    /**
     * Called with the fetch result. It clears the task and pending item at once, then posts to the
     * handler, which was created with the activity on the main thread, so dialog work runs there.
     * Without listener stats only the title and description are shown.
     */
    void
    showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void
                run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // The current song is placed after a blank line; for example title "Live"
                        // and song "Song A" give "Live", an empty line, then "Song A".
                        if (stats.getCurrentSong().length() > 0) {
                            infoTitle = item.title + lineSep + lineSep + stats.getCurrentSong();
                        }
                        else {
                            infoTitle = item.title;
                        }
                        // A nonzero stream status reads as online; current and unique listeners,
                        // peak, maximum and bitrate follow on separate lines.
                        shoutcast = getString(
                                stats.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        shoutcast += lineSep + getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) +
                                lineSep + getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) +
                                lineSep + getString(R.string.metadata_max_listeners,
                                stats.maxListeners) +
                                lineSep + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    }
                    else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcast;
                    // Artist, album and year are cleared so that values from a previous track are
                    // not shown.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which fills the views from the
                    // fields set above.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The pending ringtone action and row kept across the permission dialog and the settings
     * screen; -1 means none, and every path that ends the flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Request code for the write-settings screen; it differs from the ringtone codes 1 to 3 used
     * for permission requests.
     */
    private static final int REQUEST_SETTINGS = 50;

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE in a private preferences file. A non-empty message is shown in the single reused
     * toast, so quick taps replace the text instead of queuing new toasts.
     */
    private void
    setRepeatMode(Playlist.RepeatMode repeatMode, String completionMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        String prefName = "REPEAT_MODE";
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.obvavik.moalmanshawi.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(prefName, repeatMode.name());
                editor.commit();
            }
        }
        if (completionMessage != null && completionMessage.length() > 0) {
            if (completionMessage != null && completionMessage.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(Podcast_1591752125_f6b9aa68f3.this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(completionMessage);
                    toast.show();
                }
            }
        }
    }

    private int seekMask = -0x20000001;
    private int playMask = -0x20000001;

    /**
     * Before Android M no runtime check exists and writing is allowed; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean
    canWriteSystemSettings() {
        boolean canWriteSettings = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWriteSettings = true;
        }
        else {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /*
        requestCode is one of CONTEXT_SET_RINGTONE, CONTEXT_SET_NOTIFICATION_SOUND
        or CONTEXT_SET_ALARM_SOUND and doubles as the permission request code
     */
    private void
    setRingtoneWithPermission(int requestCode, int itemIndex) {
        // Stored before any dialog so the rationale callbacks and onRequestPermissionsResult can
        // find the action and row.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionRationale(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingPermissionRequest equals requestCode here, so
                                        // onRequestPermissionsResult can pick the ringtone type
                                        // from it.
                                        ActivityCompat.
                                                requestPermissions(Podcast_1591752125_f6b9aa68f3.this,
                                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingPermissionRequest);
                                        break;

                                    // Declining the rationale drops the pending action; a later
                                    // attempt starts the flow again.
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void
                            onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No rationale needed; the request code names the ringtone type that
                // onRequestPermissionsResult will apply.
                ActivityCompat.
                        requestPermissions(this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                requestCode);
            }
        }
        else {
            // permission to write external storage already granted
            switch (requestCode) {
                case CONTEXT_SET_RINGTONE:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_SET_NOTIFICATION_SOUND:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_SET_ALARM_SOUND:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void
    showPermissionRationale(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code names the ringtone type and pendingItemIndex names the row. An empty result
     * array, as after an interrupted request, counts as denied. The pending state is cleared on
     * every outcome.
     */
    @Override
    public void
    onRequestPermissionsResult(int requestCode,
                               String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains, then opens the system write-settings screen for this package; onActivityResult
     * resumes the pending action when the user comes back.
     */
    private void
    requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        String requestMessage = getString(R.string.write_settings_permission_request);
        showPermissionRationale(requestMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void
                    onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI has to match the app's package, or the settings
                                // screen shows a different app's switch.
                                intent.setData(Uri.parse("package:com.obvavik.moalmanshawi"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void
                    onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The result code is ignored and canWrite is checked again. A granted permission continues to
     * the storage permission step through setRingtoneWithPermission, and a denied one drops the
     * pending action.
     */
    @Override
    public void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SETTINGS: {
                if (canWriteSystemSettings()) {
                    // WRITE_SETTINGS permission is granted
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                }
                else {
                    // WRITE_SETTINGS permission is not granted
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE;
     * setRingtoneForItem uses it to refuse the phone ringtone type.
     */
    private boolean hasTelephony() {
        boolean telephonyAvailable = false;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephonyAvailable = true;
        }
        return telephonyAvailable;
    }

    /**
     * Brings a freshly loaded playlist into line with the service. If the service holds a
     * different playlist, nothing happens. If it holds this same playlist as another object, the
     * loaded copy takes over the index of the track being played and the player state. With no
     * playlist in the service, the loaded one is handed over as it is.
     */
    private void
    syncPlaylistOnLoad(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist curList = audioService.getPlaylist();
            if (curList != null) {
                if (!curList.isSameObject(playlist)) {
                    if (curList.isSameAs(loadedPlaylist)) {
                        // Check if currently playing track is at the same index in restored list
                        int curTrackIndex = curList.getCurrentIndex();
                        // The service's index is trusted only when its item is still what the
                        // player is on; otherwise the loaded list is searched by item, then by
                        // URI. For example, if a new episode was added at the top, the playing
                        // track moves from index 2 to index 3.
                        if (curTrackIndex == -1 ||
                                !AudioItem.isSame(
                                        curList.getItem(curTrackIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                int currentItemIndex = loadedPlaylist.indexOf(currentItem);
                                if (currentItemIndex == -1) {
                                    currentItemIndex = loadedPlaylist.indexOf(currentItem.uri);
                                    curTrackIndex = currentItemIndex;
                                } else
                                    curTrackIndex = currentItemIndex;
                            }
                            else
                                curTrackIndex = -1;
                        }
                        // An index of -1 leaves the loaded playlist's current index unchanged.
                        if (loadedPlaylist.isValidIndex(curTrackIndex))
                            loadedPlaylist.setCurrentIndex(curTrackIndex);
                    }
                    else {
                        // Do not sync loaded playlist
                        return;
                    }
                }
                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and telephony
     * for the phone ringtone type. Each failure shows its own toast. Otherwise it starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void
    setRingtoneForItem(int index, int ringtoneType) {
        if (isExternalStorageReady()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.obvavik.moalmanshawi.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra(
                                    "com.obvavik.moalmanshawi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra(
                                    "com.obvavik.moalmanshawi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label used in the toasts; any type other than alarm, ringtone or notification throws
     * IllegalArgumentException.
     */
    private String
    getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(labelId);
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage that is mounted read-only is reported as not ready.
     */
    private static boolean
    isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout, or records the request when the menu
     * item does not exist yet.
     */
    private void
    startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // The menu is not created yet; onCreateOptionsMenu starts the animation later
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any recorded start, so a later menu creation does not
     * show the spinner again.
     */
    private void
    stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age; the answer
     * arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void
    loadPlaylistFromStorage(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.action.LOAD", null, Podcast_1591752125_f6b9aa68f3.this, Podcast_1591752125_f6b9aa68f3_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, "Podcast_1591752125_f6b9aa68f3_playlist.json");
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Fills managed dialogs before each showing. For the info dialog each section's heading,
     * divider and text are hidden when its value is empty. For the progress dialog it starts the
     * fetch that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                if (showingTrackInfo) {
                    if (infoView != null) {
                        TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (infoTitle != null && infoTitle.length() > 0)
                                titleView.setText(infoTitle);
                            else
                                titleView.setText(getString(R.string.track_has_no_title));
                        }
                        View artistHeading = infoView.findViewById(R.id.artist_heading);
                        View artistLine = infoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistView != null) {
                                artistView.setText(infoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistView != null)
                                artistView.setVisibility(View.GONE);
                        }
                        View albumHeading = infoView.findViewById(R.id.album_heading);
                        View albumLine = infoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumView != null) {
                                albumView.setText(infoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumView != null)
                                albumView.setVisibility(View.GONE);
                        }
                        View yearHeading = infoView.findViewById(R.id.year_heading);
                        View yearLine = infoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearView != null) {
                                yearView.setText(infoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearView != null)
                                yearView.setVisibility(View.GONE);
                        }
                        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastView != null) {
                                shoutcastView.setText(infoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastView != null)
                                shoutcastView.setVisibility(View.GONE);
                        }

                        View descriptionHeading = infoView.findViewById(R.id.description_heading);
                        View descriptionLine = infoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionView != null) {
                                descriptionView.setText(infoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after layout, when the description
                                    // has its height and the saved offset can be reached.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionView != null)
                                descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // stream item
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            Podcast_1591752125_f6b9aa68f3_ProbeCallback callback =
                                    new Podcast_1591752125_f6b9aa68f3_ProbeCallback(Podcast_1591752125_f6b9aa68f3.this, item);
                            StreamProbeTask task = new StreamProbeTask(callback);
                            infoTask = task;
                            task.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        // file item
                        pendingItem = item;
                        Podcast_1591752125_f6b9aa68f3_TrackInfoCallback callback =
                                new Podcast_1591752125_f6b9aa68f3_TrackInfoCallback(Podcast_1591752125_f6b9aa68f3.this, item);
                        if (item.isAsset()) {
                            AssetProbeTask task = new AssetProbeTask(callback);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                // Assets live under the playlist folder when one is set; for
                                // example folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1591752125_f6b9aa68f3_TrackInfoFallback(Podcast_1591752125_f6b9aa68f3.this, item));
                                }
                            }
                        }
                        else {
                            FetchTask task = new FetchTask(callback);
                            infoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                    }
                }
                else {
                    // Without a pending item, for example after a restore that kept none, an error
                    // toast runnable is posted.
                    if (handler != null) {
                        handler.post(new Podcast_1591752125_f6b9aa68f3_TrackInfoErrorToast(Podcast_1591752125_f6b9aa68f3.this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles the player control buttons inflated from music_controls. Play, pause and stop go to
     * the bound service. Prev and next use the service when it holds this playlist and otherwise
     * move the playlist's own current index. Repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // The service is given this playlist before playing; the index is the playlist's
                // current one, or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                String toastMsg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMsg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMsg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }

        }
    }

    /**
     * Toolbar color from onToolbarSwatchReady; it is only replaced by colors other than -1.
     */
    private int toolbarSwatch;

    /**
     * Reads the playback mode, then binds each service only when it is neither bound nor pending.
     * The cache service is also started, so it outlives this binding. Each receiver is registered
     * only when its field is null, and onStop clears the fields so the next onStart registers them
     * again.
     */
    @Override
    public void
    onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!audioBound && !audioBindPending) {
            audioBindPending = true;

            Intent startIntent = new Intent("com.obvavik.moalmanshawi.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent startIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else {
            // With the cache service still bound, the shared cache is reloaded and this activity's
            // cache merged into it, as the connection callback does on a first bind.
            if (cacheBound && cacheService != null) {
                cacheService.loadCache("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast_1591752125_f6b9aa68f3_cache.dat");
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.DELETED");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.moalmanshawi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Intent extra keys read in onCreate; an AutoPlayTrack index requests playback of that row.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * -1 means no auto-play index; autoPlayPending instead asks for row 0. Both are consumed by
     * refreshPlaylistView or the audio connection.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;

    /**
     * Only for expandable playlists: EXPANDED status runs the expansion again, SAVED loads the
     * saved file with the default max age, and other statuses do nothing.
     */
    @Override
    protected void
    onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Podcast_1591752125_f6b9aa68f3_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromStorage(Podcast_1591752125_f6b9aa68f3_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Set by audioConnection and cleared in onDestroy; it is not cleared in onStop, so code that
     * runs after onStop can still reach it.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    /**
     * The list being shown. It is replaced by manager broadcasts, and by the service's own
     * instance on connect when both are the same playlist.
     */
    private Playlist playlist;
    private boolean cacheBound = false;
    private boolean cacheBindPending = false;
    /**
     * Set when the cache service connects and cleared in onStop after the save request.
     */
    private AudioCacheService cacheService;
    private ActiveTransfer activeTransfer;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;

    /**
     * Looked up lazily when playback starts and cleared in onStop, which stops seekUpdater from
     * updating it.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView titleView;

    private boolean currentTimeVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Hands the playlist to the manager as its current playlist, then starts SAVE to the JSON
     * file; PLAYLIST_SAVED reports the result.
     */
    private void
    savePlaylistState() {
        Intent serviceIntent = new Intent(
                "com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3.PlaylistManager.action.SAVE",
                null,
                Podcast_1591752125_f6b9aa68f3.this,
                Podcast_1591752125_f6b9aa68f3_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, "Podcast_1591752125_f6b9aa68f3_playlist.json");
        Podcast_1591752125_f6b9aa68f3_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void
    onStop() {
        super.onStop();

        // Saves only expandable playlists, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast_1591752125_f6b9aa68f3_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Cancels the latest sync pass so it stops between items; the pass keeps its own copies of
        // the services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still pending or whose service disconnected is registered too, so it is
        // released as well; onStart binds again.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }
        // The adapter is detached from the cache service before it is unbound, so rows stop asking
        // a service that is going away.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheService(null);
        // The save is requested while cacheService still holds the service, before the field is
        // cleared below.
        AudioCacheService.requestSave(Podcast_1591752125_f6b9aa68f3.this, cacheService);
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        // Each receiver is unregistered and its field cleared, so onStart registers a fresh one.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped; showStatusText and AudioServiceReceiver look them up again
        // when needed.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    } // onStop

    /**
     * On connect it takes the service from the binder. If the service has no playlist, it is given
     * this one; if it holds the same playlist, that instance replaces ours so the states match.
     * Either way a sync pass starts and a pending auto-play is served.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder playbackBinder = (ServiceBinder) binder;
            audioService = (AudioService) playbackBinder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Sync loaded playlist with AudioService state
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Use audioService playlist state to update status
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (episodeAdapter != null)
                        episodeAdapter.setPlaylist(servicePlaylist);

                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The options menu is recomputed even when there is no playlist yet.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; onStop still unbinds because the binding stays
        // registered.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * Loads the shared cache and merges this activity's cache file into it, marks the player
     * active when it plays this playlist, hands the service to the adapter and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;

            // Load the shared cache and merge this activity's cache into it
            cacheService.loadCache("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast_1591752125_f6b9aa68f3_cache.dat");
            if (audioService != null &&
                    playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(cacheService);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // The adapter loses the service and the transfer is forgotten; cacheService keeps its
        // reference until onStop.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            activeTransfer = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(null);
        }
    };

    // Toggles the visibility of the current time view
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if it was hidden and hides it if shown; the flag starts
            // false, so the first tick hides it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still sent to the bar, which SeekBar clamps to 0, and
                    // the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself every second only while the service plays; the Playing state
                    // broadcast starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast_1591752125_f6b9aa68f3.this.seekUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void
    onPause() {
        super.onPause();
        // The scroll position is written on every pause so restoreListPosition can return to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void
    onResume() {
        super.onResume();
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending item, the last bad URL, the dialog fields, the refresh flags and the
     * status text. The info scroll offset is read from the live view only while the info dialog is
     * showing.
     */
    @Override
    public void
    onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scroller = infoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    infoScrollY = scroller.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Extra keys for the playlist manager's LOAD, EXPAND and SAVE intents.
     */
    private static final String EXTRA_FILENAME = "com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.moalmanshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.moalmanshawi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.moalmanshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Ignores all player broadcasts unless the service holds this playlist. A Playing state sets
     * the bar's maximum to the track duration and starts seekUpdater. Every state change redraws
     * the rows. Position changes move the bar once it has been found, and errors appear as status
     * text.
     */
    public class
    AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive())
                return;

            if ("com.obvavik.moalmanshawi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.moalmanshawi.extra.STATE");
                intent.getIntExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0);
                // While the service plays, the bar and the time follow it.
                if (AudioService.PlayerState.Playing.name().equals(state)) {
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setMax(audioService.getDuration());
                        seekUpdater.run();
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.obvavik.moalmanshawi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.moalmanshawi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.obvavik.moalmanshawi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.obvavik.moalmanshawi.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.obvavik.moalmanshawi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    showStatusText(errorMessage);
            }
        }
    }

    /**
     * Cancels any running info fetch and drops the item and service references before the
     * superclass tears the activity down.
     */
    @Override
    public void
    onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Makes the row current and reads its item from the adapter. Playback starts only when both
     * the item and the service exist: the service gets this playlist, and the play intent carries
     * the index and the cached resume position. The service is bound again if it is not bound.
     */
    private void
    playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // The cache position is the resume position. For example 42000 is sent as
                // SEEK_TO 42000, and below 0 no seek is sent.
                int pos = cacheService.getCachePosition(item.uri);
                if (pos >= 0)
                    playIntent.putExtra("com.obvavik.moalmanshawi.extra.SEEK_TO", pos);
            }
            startService(playIntent);
            // The title view is looked up again on the next status update.
            titleView = null;
            if (!audioBound) {
                audioBindPending = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the text as well as showing it, so onSaveInstanceState can keep it.
     */
    private void
    showStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * The time view is looked up on first use; a layout without it is skipped.
     */
    private void
    setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * False when there is no cache service, or when the name is null or empty.
     */
    private boolean
    cachedFileExists(AudioCacheService cacheService, String fileName) {
        // The file is checked at the path the cache service maps the name to, so entries whose
        // file was removed from disk report false.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }
}
