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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: assets, downloaded files of the audio cache,
 * and remote files and live streams. Screens start it with the audio actions and bind to it; it
 * reports to them through local broadcasts, and shows an ongoing notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names travel as the STATE extra and are parsed with valueOf. */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "com.obvavik.moalmanshawi.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obvavik.moalmanshawi.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obvavik.moalmanshawi.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.obvavik.moalmanshawi.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.obvavik.moalmanshawi.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.obvavik.moalmanshawi.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obvavik.moalmanshawi.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.obvavik.moalmanshawi.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.obvavik.moalmanshawi.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.obvavik.moalmanshawi.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obvavik.moalmanshawi.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_TO = "com.obvavik.moalmanshawi.extra.SEEK_TO";

    private static final String BROADCAST_STATE_CHANGED = "com.obvavik.moalmanshawi.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.obvavik.moalmanshawi.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obvavik.moalmanshawi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obvavik.moalmanshawi.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obvavik.moalmanshawi.broadcast.ERROR";

    /** The download cache's shared file, whose map tells which tracks are downloaded. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The channel AudioCacheService also posts on. */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * The playlist a manager loaded last. Managers set it from their worker thread just before
     * their LOADED broadcast, which then hands it to a PLAY that waits for it.
     */
    private static volatile Playlist loadedPlaylist;

    /** The track a PLAY waiting for its playlist starts at. */
    public int startIndex;

    /** PLAYER_TYPE of the last PLAY: 0 audio, 2 podcast. */
    public int playerType;

    /** Index of the loaded track in the playlist; -1 when none. */
    public int trackIndex = -1;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer mediaPlayer;
    private boolean streaming;
    private int seekOnStart = -1;
    private String title;

    /** False while a PLAY waits for its playlist; a screen that sets a playlist sets it true. */
    private boolean active = true;
    private String pendingPlaylistId;
    private int pendingSeek = -1;
    private BroadcastReceiver loadReceiver;

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Managers pass the playlist that was expanded; it waits like a loaded one. */
    public static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                load(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                load(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A PLAY for a playlist the service doesn't hold (a download's auto-play) first has the
     * manager load it, and plays once the manager's LOADED broadcast hands it over.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (intent.hasExtra(EXTRA_TITLE)) {
            title = intent.getStringExtra(EXTRA_TITLE);
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            startIndex = index;
            pendingSeek = seek;
            active = false;
            if (loadReceiver == null) {
                loadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcast) {
                        onPlaylistHandedOver();
                    }
                };
            } else {
                broadcastManager.unregisterReceiver(loadReceiver);
            }
            IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadReceiver, filter);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The track already loaded carries on, or resumes when paused.
        if (index == trackIndex && state != PlayerState.Stopped && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == PlayerState.Paused) {
                mediaPlayer.start();
                setState(PlayerState.Playing);
                showNotification();
            }
            return;
        }
        load(index, seek);
    }

    /** A screen that has set a playlist in the meantime (setActive(true)) keeps it. */
    private void onPlaylistHandedOver() {
        Playlist loaded = loadedPlaylist;
        if (active || loaded == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        broadcastManager.unregisterReceiver(loadReceiver);
        loadReceiver = null;
        active = true;
        setPlaylist(loaded);
        load(startIndex, pendingSeek);
    }

    /** Starts the track at index from its beginning, or at seek (ms) when that is not -1. */
    private void load(int index, int seek) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        seekOnStart = seek;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                streaming = false;
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder == null ? item.uri : playlist.folder + "/" + item.uri)) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                String file = findCachedFile(item.uri);
                streaming = file == null;
                mediaPlayer.setDataSource(streaming ? item.uri : file);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        sendNowPlayingText();
        mediaPlayer.prepareAsync();
    }

    /** The downloaded file of a url, or null when the cache has none. */
    static String findCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null && cache.isReady(uri)) {
            String path = cache.getPath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (seekOnStart > 0) {
            player.seekTo(seekOnStart);
        }
        player.start();
        setState(PlayerState.Playing);
        showNotification();
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS goes round, OFF stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            load(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        String name = currentItem.title != null ? currentItem.title : currentItem.uri;
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        sendError(getString(R.string.unable_to_play, name));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Opens the playlist's screen on the playing track. Without a class name, the screen is the
     * one the playlist id names ("Audio227461/playlist_4": Audio227461).
     */
    private void showNotification() {
        Intent screen = new Intent();
        screen.setClassName(this, playlist.activityClassName != null ? playlist.activityClassName
                : getPackageName() + "." + playlist.classNamePart);
        screen.putExtra("AutoPlayTrack", trackIndex);
        screen.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_player_notification, notification);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.obvavik.moalmanshawi.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra("com.obvavik.moalmanshawi.extra.CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.obvavik.moalmanshawi.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** A track is prepared in the player: playing or paused. */
    public boolean hasTrackLoaded() {
        return isPlaying() || isPaused();
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isLoading() {
        return state == PlayerState.Preparing;
    }

    /** The track plays from the network, not from an asset or a downloaded file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** In ms; -1 while no track is prepared. */
    public int getPosition() {
        return hasTrackLoaded() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In ms; -1 while no track is prepared. */
    public int getDuration() {
        return hasTrackLoaded() ? mediaPlayer.getDuration() : -1;
    }

    /** While the track is still preparing, it starts at that position. */
    public void seekTo(int position) {
        if (hasTrackLoaded()) {
            mediaPlayer.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.obvavik.moalmanshawi.extra.SEEK_POSITION", position);
            intent.putExtra("com.obvavik.moalmanshawi.extra.FILE", currentItem.uri);
            broadcastManager.sendBroadcast(intent);
        } else if (isLoading()) {
            seekOnStart = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
