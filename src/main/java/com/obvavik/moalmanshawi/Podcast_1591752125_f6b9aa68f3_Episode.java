/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services: an audio service that plays a playlist, and a cache service that downloads
 * files, stores seek positions and reports a status for each file URI. The activity holds a
 * playlist and the index of the shown track; loadTrack fills the views for that index, and most
 * controls compare this pair with the service's playlist and track index before acting. onStart
 * binds both services and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them, so the service fields are null outside the started state. Broadcasts from the
 * audio service, the file downloader and the cache keep buttons, seek bar, status text and menu
 * items in step, each filtered to the shown file's URI.
 */
package com.obvavik.moalmanshawi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvavik.moalmanshawi.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast_1591752125_f6b9aa68f3_Episode extends AndromoActivity {
    
    /**
     * Position of this podcast's entry in the activity_000_classes array, searched once in
     * onCreate. It stays -1 when no entry matches, and loadTrack passes it to
     * AppUtils.getClassLabel.
     */
    int parentClassIndex = -1;
    
    /**
     * The view fields are looked up lazily by the setters below; onStop clears statusView and
     * seekBar, so those two are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private MenuItem gotoTrackItem;
    /**
     * Holds the last swatch color other than -1 from onToolbarSwatchReady, which also paints the
     * controls and the header with it.
     */
    private int toolbarColor;
    
    private ProgressBar downloadProgress;
    /**
     * Index of the shown episode in playlist, -1 until loadTrack accepts an index. It is saved
     * under "Track" and read back in onCreate. It can differ from playlist.getCurrentIndex(),
     * which is the index the goto_current_track item jumps to.
     */
    private int trackIndex = -1;
    /**
     * Read only by onCreateOptionsMenu: true keeps the share item as an always-shown action with
     * its icon, false removes the item from the menu.
     */
    private boolean shareEnabled = true;
    
    /**
     * Receivers go through the local broadcast manager, so they get only broadcasts sent inside
     * this app's process through the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    
    /**
     * A bound flag is true only after a connection delivered a service; each pending flag marks a
     * bind that is in progress.
     */
    private boolean audioServiceBound;
    /**
     * Set true when a bind starts; only onStop sets it back to false. While it is true, onStart
     * does not bind again.
     */
    private boolean audioBindPending;
    
    /**
     * Used by the play button and the CONTEXT_PLAY entry, and reread from PodcastPreferences in
     * each onStart. With STREAM, playEpisode plays an uncached file at once; with any other mode
     * it starts a download instead when canDownload allows it.
     */
    private com.obvavik.moalmanshawi.PlaybackMode playbackMode = com.obvavik.moalmanshawi.PlaybackMode.STREAM;
    /**
     * Static, so it is shared by every instance. It gates the two download entries of the context
     * menu and all three cache items of the options menu.
     */
    private static boolean downloadEnabled = true;
    
    /**
     * Unlike the audio connection, the cache connection sets this true even when the binder yields
     * no service, so onStart then neither binds again nor reloads the cache files.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * One static checker is shared by all instances; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Created with the activity, so posted tasks run on the activity's thread; used to restore the
     * status text 4500 ms after a file is deleted.
     */
    private final Handler handler = new Handler();
    
    /**
     * Color applied to the play and pause icons and the time, status, track and date texts;
     * applyTintColor replaces it.
     */
    private int tintColor = TINT_COLOR_LIGHT;
    private static final int TINT_COLOR_LIGHT = 0xDFFFFFFF;
    
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    private SeekBar seekBar;
    /**
     * After the audio service connects, this may be replaced by the service's own playlist
     * instance when isSameAs matches, so both refer to one object and the activity sees the
     * service's current index.
     */
    private Playlist playlist;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * Both listeners are kept as fields so updatePlayPauseButtons can swap the click handler of
     * buttonsView between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Both service references come from ServiceBinder.serviceReference in the connections and are
     * set to null on disconnect and in onStop; every use checks them for null first.
     */
    private com.obvavik.moalmanshawi.AudioService audioService;
    private com.obvavik.moalmanshawi.AudioCacheService audioCacheService;
    
    /**
     * Posted on the seek bar with a 1000 ms delay. updateProgress posts it again only while the
     * service is playing, so the loop ends when playback pauses or stops, or once onStop clears
     * seekBar.
     */
    private java.lang.Runnable progressUpdater = (new java.lang.Runnable() {
        public void run() {
            com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3_Episode.this.updateProgress();
        }
    })
    ;
    
    /**
     * On connect this reconciles the activity's playlist with the service's, refreshes the seek
     * bar and, if the activity has no playlist yet, takes over the service's list when it was
     * started for this podcast.
     */
    private android.content.ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service; if it yields null, the connection
            // is left unmarked. audioBindPending stays true, so onStart will not bind again
            // until onStop has unbound it.
            Podcast_1591752125_f6b9aa68f3_Episode.this.audioService = (com.obvavik.moalmanshawi.AudioService) ((ServiceBinder) service).serviceReference.get();
            if (Podcast_1591752125_f6b9aa68f3_Episode.this.audioService == null) return;
            Podcast_1591752125_f6b9aa68f3_Episode.this.audioServiceBound = true;
            // The seek bar can show the live position only now that a service exists; setupSeekBar
            // does nothing while audioService is null.
            Podcast_1591752125_f6b9aa68f3_Episode.this.setupSeekBar();
            // With a playlist of its own, the activity hands it to the service when the service
            // has none or an empty one, adopts the service's instance when both describe the same
            // list, and otherwise replaces the service's list only when that list is not
            // preparing, playing or paused, so a running playback of another list is left alone.
            if (Podcast_1591752125_f6b9aa68f3_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.setPlaylist(Podcast_1591752125_f6b9aa68f3_Episode.this.playlist);
                    Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.playerType = 2;
                } else if(Podcast_1591752125_f6b9aa68f3_Episode.this.playlist.isSameAs(servicePlaylist)) {
                    Podcast_1591752125_f6b9aa68f3_Episode.this.playlist = servicePlaylist;
                } else if(servicePlaylist.playerState != com.obvavik.moalmanshawi.AudioService.PlayerState.Preparing && servicePlaylist.playerState != com.obvavik.moalmanshawi.AudioService.PlayerState.Playing && servicePlaylist.playerState != com.obvavik.moalmanshawi.AudioService.PlayerState.Paused) {
                    Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.setPlaylist(Podcast_1591752125_f6b9aa68f3_Episode.this.playlist);
                    Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.playerType = 2;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the goto item
                // against the now known service playlist.
                Podcast_1591752125_f6b9aa68f3_Episode.this.supportInvalidateOptionsMenu();
                // When the service is paused on the very track shown here, the current time starts
                // blinking, as syncPlayerState does for a paused player.
                if (Podcast_1591752125_f6b9aa68f3_Episode.this.audioService != null && Podcast_1591752125_f6b9aa68f3_Episode.this.playlist.getCurrentIndex() == Podcast_1591752125_f6b9aa68f3_Episode.this.trackIndex && Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.getPlayerState() == com.obvavik.moalmanshawi.AudioService.PlayerState.Paused) {
                    com.obvavik.moalmanshawi.AudioItem pausedItem = Podcast_1591752125_f6b9aa68f3_Episode.this.playlist.getCurrentItem();
                    if (pausedItem != null && pausedItem.isSameTrack(Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.getCurrentItem())) {
                        Podcast_1591752125_f6b9aa68f3_Episode.this.startBlink();
                    }
                }
            } else {
                // Take over the playlist of the audio service if it belongs to this podcast
                Playlist servicePlaylist = Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.getPlaylist();
                // Only a non-empty playlist the service runs with player type 2 is taken over, and
                // only when its stored activity class name equals this class or this class name
                // contains its stored name part; the list's current index is then loaded.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.playerType == 2) {
                    final String currentClass = Podcast_1591752125_f6b9aa68f3_Episode.this.getClass().getName();
                    if(currentClass.equals(servicePlaylist.activityClassName) || currentClass.contains(servicePlaylist.classNamePart)) {
                        Podcast_1591752125_f6b9aa68f3_Episode.this.playlist = servicePlaylist;
                        Podcast_1591752125_f6b9aa68f3_Episode.this.loadTrack(Podcast_1591752125_f6b9aa68f3_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the reference are cleared; audioBindPending keeps its value,
            // so onStop still unbinds this connection and onStart does not bind a second time
            // meanwhile.
            Podcast_1591752125_f6b9aa68f3_Episode.this.audioServiceBound = false;
            Podcast_1591752125_f6b9aa68f3_Episode.this.audioService = null;
        }
    }
    ;
    
    /**
     * On connect this loads the cache files, then shows the status and, where the service is not
     * already on this track, the saved position of the shown file, and refreshes the cache menu
     * items.
     */
    private android.content.ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Podcast_1591752125_f6b9aa68f3_Episode.this.audioCacheService = (com.obvavik.moalmanshawi.AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast_1591752125_f6b9aa68f3_Episode.this.cacheServiceBound = true;
            if (Podcast_1591752125_f6b9aa68f3_Episode.this.audioCacheService != null) {
                // Loads audio_cache.dat, then calls mergeAndDelete with this podcast's own cache
                // file name; onStart runs the same pair when the cache service is already bound.
                Podcast_1591752125_f6b9aa68f3_Episode.this.audioCacheService.loadCache("audio_cache.dat");
                Podcast_1591752125_f6b9aa68f3_Episode.this.audioCacheService.mergeAndDelete("Podcast_1591752125_f6b9aa68f3_cache.dat");
                if (Podcast_1591752125_f6b9aa68f3_Episode.this.playlist != null) {
                    com.obvavik.moalmanshawi.AudioItem item = Podcast_1591752125_f6b9aa68f3_Episode.this.playlist.getItem(Podcast_1591752125_f6b9aa68f3_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast_1591752125_f6b9aa68f3_Episode.this.updateCacheStatus(item.uri);
                        // The stored position is restored only when the audio service is not
                        // already on this track of this list; otherwise setupSeekBar has shown the
                        // live position, which the stored one must not replace.
                        boolean trackIsLoaded = (Podcast_1591752125_f6b9aa68f3_Episode.this.audioService != null && Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.hasTrackLoaded() && (Podcast_1591752125_f6b9aa68f3_Episode.this.playlist.isSameAs(Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.getPlaylist()) && Podcast_1591752125_f6b9aa68f3_Episode.this.audioService.trackIndex == Podcast_1591752125_f6b9aa68f3_Episode.this.trackIndex));
                        if (!trackIsLoaded) Podcast_1591752125_f6b9aa68f3_Episode.this.restoreProgress(item.uri);
                    }
                    Podcast_1591752125_f6b9aa68f3_Episode.this.updateMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast_1591752125_f6b9aa68f3_Episode.this.cacheServiceBound = false;
            Podcast_1591752125_f6b9aa68f3_Episode.this.audioCacheService = null;
        }
    }
    ;
    
    /**
     * Flipped on every blink tick; it holds the visibility the next tick applies.
     */
    private boolean currentTimeVisible;
    /**
     * Each tick sets the current time view to the stored visibility and flips it, so the time
     * alternates between shown and hidden while the timer runs.
     */
    private java.lang.Runnable blinkUpdater = (new java.lang.Runnable() {
        public void run() {
            if (com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3_Episode.this.currentTimeView != null) {
                com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3_Episode.this.currentTimeView.setVisibility((com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3_Episode.this.currentTimeVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE));
                com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3_Episode.this.currentTimeVisible = !com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3_Episode.this.currentTimeVisible;
            }
        }
    })
    ;
    /**
     * Started by startBlink when the player pauses and stopped by stopBlink, which also forces the
     * time view visible again.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(blinkUpdater);
    
    
    /**
     * Builds the controls, wires the buttons, finds the parent class index and tries to load the
     * restored or requested track; the services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1591752125_f6b9aa68f3_activity_title);
        // Inflates episode_controls into the music_controls stub; NO_ID leaves the inflated root
        // with the id it has in its own layout, and the stub is hidden when nothing was inflated.
        android.view.ViewStub musicStub = (android.view.ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.episode_controls);
            musicStub.setInflatedId(View.NO_ID);
            android.view.View inflated = musicStub.inflate();
            if(inflated == null) {
                musicStub.setVisibility(android.view.View.GONE);
            }
        }
        // Each button is looked up only if not set yet, gets its click listener and is registered
        // for the context menu, so a long press opens the episode actions built in
        // onCreateContextMenu.
        if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) this.buttonsView = findViewById(R.id.buttons);
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        // Only one array is searched; the loop runs from the last array down, and the labelled
        // break leaves both loops at the first match, so j is the position inside that array.
        // Example: with package name com.obvavik.moalmanshawi and an array of two names whose
        // second is Podcast_1591752125_f6b9aa68f3, the prefix plus that entry equals the fixed
        // name and parentClassIndex becomes 1.
        if (parentClassIndex == -1) {
            int[] classArrays = new int[] { R.array.activity_000_classes };
            search: for (int i = classArrays.length-1; i >= 0; i--) {
                String[] classes = getResources().getStringArray(classArrays[i]);
                String packagePrefix = getPackageName() + ".";
                for (int j = 0; j < classes.length; j++) {
                    if ("com.obvavik.moalmanshawi.Podcast_1591752125_f6b9aa68f3".equals(packagePrefix + classes[j])) {
                        parentClassIndex = j; break search;
                    }
                }
            }
        }
        // A restored index is kept in trackIndex even when no playlist is set yet; onStart, which
        // runs after this, fetches the playlist and loads trackIndex then.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
        }
        // The intent's TRACK_INDEX is used only while no track is known, and the manager's current
        // playlist replaces the field before loading.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1591752125_f6b9aa68f3_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Makes the hardware volume keys change the music stream the episode plays on while this
        // screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyTintColor take the text color of the toolbar theme; onToolbarSwatchReady
        // later applies the swatch's text color.
        applyTintColor(-1);
    }
    
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    
    /**
     * Fetches the playlist, loads the track, binds both services and registers the receivers;
     * onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The manager's playlist is taken only if none is held, so a list adopted from the audio
        // service in an earlier start is kept.
        if (playlist == null) {
            playlist = Podcast_1591752125_f6b9aa68f3_PlaylistManager.getCurrentPlaylist();
        }
        // A known trackIndex, restored or shown earlier, wins over the intent's TRACK_INDEX; the
        // intent index is used only while nothing has been shown, and -1 there loads nothing.
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) loadTrack(index);
                }
            }
        }
        // Read on each start, so a mode changed in the preferences screen applies when the user
        // comes back here.
        this.playbackMode = com.obvavik.moalmanshawi.PodcastPreferences.getPlaybackMode(this);
        // audioBindPending stops onStart from binding a second time while the first
        // connection is still pending. The audio service is only bound here; startAudioService
        // starts it when playback begins.
        if(!this.audioServiceBound && !this.audioBindPending) {
            this.audioBindPending = true;
            Intent intent = new Intent("com.obvavik.moalmanshawi.audio.action.START", null, this.getApplicationContext(), com.obvavik.moalmanshawi.AudioService.class);
            intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; when it is already bound with a service, the two cache files are loaded and merged
        // again instead.
        if(!this.cacheServiceBound && !this.cacheBindPending) {
            this.cacheBindPending = true;
            Intent intent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.START", null, this.getApplicationContext(), com.obvavik.moalmanshawi.AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.loadCache("audio_cache.dat");
            this.audioCacheService.mergeAndDelete("Podcast_1591752125_f6b9aa68f3_cache.dat");
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field to null, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obvavik.moalmanshawi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obvavik.moalmanshawi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obvavik.moalmanshawi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) broadcastManager.registerReceiver(downloadReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.DELETED");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);

        }
        // Does nothing until the audio service has connected; the connection calls setupSeekBar
        // again at that point.
        setupSeekBar();
    }
    
    
    @Override
    public void onStop() {
        super.onStop();
        // Saving is requested while audioCacheService still holds the bound service; the reference
        // is cleared a few steps below.
        com.obvavik.moalmanshawi.AudioCacheService.requestSave(this, audioCacheService);
        // A binding still pending, or whose service disconnected, is registered too and is
        // released as well; onStart binds again.
        if(this.audioServiceBound || this.audioBindPending) {
            this.unbindService(audioConnection);
            this.audioServiceBound = false;
            // Clearing audioBindPending lets the next onStart bind again.
            this.audioBindPending = false;
            this.audioService = null;
        }
        // Same release as for the audio service: a pending or bound cache connection is unbound
        // and both flags are cleared, so the next onStart starts and binds it again.
        if(this.cacheServiceBound || this.cacheBindPending) {
            this.unbindService(cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindPending = false;
            this.audioCacheService = null;
        }
        // Unregistering here means no broadcast updates the views of a stopped activity; the
        // nulled fields let onStart register fresh receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping the cached views makes the lazy getters find them again; with seekBar null,
        // updateProgress returns at once, which ends a pending progress loop.
        statusView = null;
        seekBar = null;
    }
    
    
    @Override
    protected void onToolbarSwatchReady(int color, int primaryTextColor) {
        // A color of -1 means no swatch, so only the tint changes; with primaryTextColor also -1,
        // applyTintColor falls back to the toolbar theme's text color.
        if(color != -1) {
            toolbarColor = color;
            LinearLayout buttons = (LinearLayout)findViewById(R.id.music_controls);
            if (buttons != null) buttons.setBackgroundColor(toolbarColor);
            LinearLayout titles = (LinearLayout)findViewById(R.id.episode_header);
            if (titles != null) titles.setBackgroundColor(toolbarColor);
        }
        applyTintColor(primaryTextColor);
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same layout once the base class signals a delayed ad
        // load.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    
    @Override
    public void onNewIntent(Intent intent) {
        // The loop runs at most once; each break is an early exit. setIntent lets later getIntent
        // calls see the new extras, the manager's playlist replaces the current one only when it
        // is non-null, and a TRACK_INDEX of -1 leaves the shown track as it is.
        while(true) {
            if (intent == null) {
                break;
            }
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1591752125_f6b9aa68f3_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index == -1) {
                break;
            }
            loadTrack(index);
            break;
        }
    }
    
    
    @Override
    public void onBackPressed() {
        // The activity is finished before the base handling runs.
        finish();
        super.onBackPressed();
    }
    
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1591752125_f6b9aa68f3_activity_title);
    }
    
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    
    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is left to the shared checker with the key
        // "material".
        return parentChecker.isAllowed(this, "material");
    }
    
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Nothing is added until both the cache service and a playlist exist. A shown file that is
        // downloadable and not ready in the cache gets download, cancel, stream, pause and stop
        // choices; otherwise play, pause and stop are offered. Rewind and delete can be added in
        // both cases.
        if(menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isReady(getCurrentFileUri())) {
                if(downloadEnabled && canDownload(getCurrentFileUri())) { // Download enabled?
                    addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                CacheStatus status = getCacheStatus(getCurrentFileUri());
                // Stream is offered only when the shown file's status is none of streaming,
                // downloading, downloaded, playing or paused.
                if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
                    addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_STREAM, R.string.audio_context_menu_stream);
                }
                if (isTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no audio service isTrackActive() is false, so the short-circuit adds play
                // without touching audioService.
                if (audioService == null) {
                    if (!isTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only when the bar is past zero, and delete only when the cache
            // reports the shown file as ready.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_REWIND, R.string.audio_context_menu_rewind);
            }
            if(audioCacheService.isReady(getCurrentFileUri())) {
                addMenuItem(menu, Podcast_1591752125_f6b9aa68f3.CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case Podcast_1591752125_f6b9aa68f3.CONTEXT_DOWNLOAD_AND_PLAY:
            {
                AudioItem currentItem = null;
                if(playlist != null) currentItem = playlist.getItem(trackIndex);
                if(currentItem == null) return true;
                // A fresh request code from IdGenerator is passed with each pending play intent,
                // so it can differ from the codes of earlier ones.
                final int requestCode = IdGenerator.next();
                PendingIntent playPendingIntent = Podcast_1591752125_f6b9aa68f3.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                // With the cache bound, the download with autoplay goes to it directly; otherwise
                // the same request is sent as a DOWNLOAD intent carrying the URI, AUTOPLAY true
                // and the pending intent, which starts the cache service.
                if(audioCacheService != null) {
                    audioCacheService.downloadWithOptions(getCurrentFileUri(), false, true, playPendingIntent);
                } else {
                    Intent cacheIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), com.obvavik.moalmanshawi.AudioCacheService.class);
                    cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", getCurrentFileUri());
                    cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(cacheIntent);
                }
                break;
            }
            case Podcast_1591752125_f6b9aa68f3.CONTEXT_DOWNLOAD:
            {
                if(audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent cacheIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), com.obvavik.moalmanshawi.AudioCacheService.class);
                    cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", getCurrentFileUri());
                    cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }
            case Podcast_1591752125_f6b9aa68f3.CONTEXT_CANCEL_DOWNLOAD:
            {
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case Podcast_1591752125_f6b9aa68f3.CONTEXT_STREAM:
            {
                // Forces streaming whatever playbackMode the preferences set; CONTEXT_PLAY below
                // uses the preferred mode.
                playEpisode(com.obvavik.moalmanshawi.PlaybackMode.STREAM);
                break;
            }
            case Podcast_1591752125_f6b9aa68f3.CONTEXT_PLAY:
            {
                playEpisode(playbackMode);
                break;
            }
            case Podcast_1591752125_f6b9aa68f3.CONTEXT_PAUSE:
            {
                // Pause acts only when the service is on this very track, while stop below acts
                // whenever the service runs this playlist, whichever track it is on.
                if(isTrackActive()) {
                    pausePlayback();
                }
                return true;
            }
            case Podcast_1591752125_f6b9aa68f3.CONTEXT_STOP:
            {
                if(isPlaylistActive()) {
                    Intent intent = new Intent("com.obvavik.moalmanshawi.audio.action.STOP", null, this.getApplicationContext(), com.obvavik.moalmanshawi.AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case Podcast_1591752125_f6b9aa68f3.CONTEXT_REWIND:
            {
                // Seeks the service to 0 and stores 0 as the saved position of the playlist's
                // current item, which need not be the shown one; the bar shows 0:00 only when the
                // shown track is the active one.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) audioCacheService.setCachePosition(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case Podcast_1591752125_f6b9aa68f3.CONTEXT_DELETE:
            {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent cacheIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DELETE", null, this.getApplicationContext(), com.obvavik.moalmanshawi.AudioCacheService.class);
                    cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", getCurrentFileUri());
                    startService(cacheIntent);
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        getActivityTitleForAnalytics();
        
        return true;
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The three cache items and the goto item are kept in fields so onPrepareOptionsMenu,
        // updateMenuItems and updateGotoTrackItem can toggle them without a menu reference.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The inner null check repeats the outer one; with share enabled the item is always shown
        // as an action with the black share icon.
        if(shareEnabled) { // Share enabled?
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item is visible when the service runs this playlist, the list has a current
        // index and that index differs from the shown one. Example: shown trackIndex 2 while the
        // service's list stands at index 5 makes it visible, and choosing it loads track 5.
        if(gotoTrackItem != null) {
            if(playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download shows for a downloadable, not yet ready file whose status allows a download;
        // cancel shows for such a file while it is queued or downloading; delete shows once the
        // cache reports the file ready.
        if(downloadEnabled && audioCacheService != null && playlist != null) { // Download enabled?
            final String currentFileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = (currentItem != null && currentItem.isDownloadable() && audioCacheService.isReady(currentFileUri) == false);
            if(downloadItem != null) downloadItem.setVisible(downloadable && canDownload(currentFileUri));
            if(cancelDownloadItem != null) cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileUri));
            if(deleteItem != null) deleteItem.setVisible(audioCacheService.isReady(getCurrentFileUri()));
        } else {
            if(downloadItem != null) downloadItem.setVisible(false);
            if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if(deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download:
            {
                if(audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent cacheIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), com.obvavik.moalmanshawi.AudioCacheService.class);
                    cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", getCurrentFileUri());
                    cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            }
            case R.id.cancel_download:
            {
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            }
            case R.id.delete:
            {
                if(audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent cacheIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DELETE", null, this.getApplicationContext(), com.obvavik.moalmanshawi.AudioCacheService.class);
                    cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", getCurrentFileUri());
                    startService(cacheIntent);
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // Without a playlist, or with a current index of -1, a toast explains why nothing
                // happens; otherwise the list's current track is loaded.
                int index = (playlist != null ? playlist.getCurrentIndex() : -1);
                if(playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (index == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    loadTrack(index);
                }
                break;
            }
            case R.id.rewind:
            {
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) audioCacheService.setCachePosition(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop:
            {
                if(isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.obvavik.moalmanshawi.audio.action.STOP", null, this.getApplicationContext(), com.obvavik.moalmanshawi.AudioService.class);
                    startService(stopIntent);
                }
                break;
            }
            case R.id.share:
            {
                // The text starts as the activity title and, once a playlist exists, becomes the
                // episode title, an optional parenthesised part, a space and the file URI, passed
                // into R.string.listening_to. With a playlist but no item at trackIndex, the
                // message is the empty shareText.
                String shareText = "";
                String message = getTitle().toString();
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null) {
                        String title = currentItem.title;
                        String author = currentItem.author;
                        String album = currentItem.album;
                        String date = currentItem.pubDate;
                        boolean authorExists = (author != null && author.length() > 0);
                        boolean albumExists = (album != null && album.length() > 0);
                        boolean dateExists = (date != null && date.length() > 0);
                        // Example: title T, author A, no album and a parsable date gives "T (A, d)
                        // uri", where d is the short formatted date; a date DateParser cannot
                        // parse is left out while the parentheses stay.
                        if(authorExists || albumExists || dateExists) {
                            title += " (";
                            if(authorExists) {
                                title += author;
                                if(albumExists) title += ", " + album;
                                if(dateExists) {
                                    Date pubDate = DateParser.parse(date);
                                    if(pubDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(albumExists) {
                                title += album;
                                if(dateExists) {
                                    Date pubDate = DateParser.parse(date);
                                    if(pubDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(dateExists) {
                                Date pubDate = DateParser.parse(date);
                                if(pubDate != null) {
                                    title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += currentItem.uri;
                        shareText = title;
                    }
                    message = shareText;
                }
                // An ACTION_SEND intent with a plain text body, started directly without a
                // chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(intent);
                break;
            }
            case R.id.preferences:
            {
                intent = new Intent(this, com.obvavik.moalmanshawi.PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the track index is saved; onCreate reads it back, and onStart reloads it once the
        // playlist is known.
        outState.putInt("Track", trackIndex);
    }
    
    
    private void startBlink() {
        if(blinkTimer != null) blinkTimer.start();
    }
    
    
    private void stopBlink() {
        // Stops the timer only when the time view exists, then forces it visible so a stopped
        // blink never leaves the time hidden.
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }
    
    
    private void playEpisode(PlaybackMode playbackMode) {
        // Playback needs a playlist and a valid shown index; the playlist is then handed to the
        // service and marked active before any branch is chosen, so the service holds this list
        // even when nothing is started below.
        boolean isValidTrack = (playlist != null && playlist.isValidIndex(trackIndex));
        if(!isValidTrack) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;
        // Completed or failed items are played again from the bar position without any cache
        // check, and their status shows as playing.
        if (item.isCompleted() || item.isFailed()) {
            // This takes the seek bar position; an earlier drag or a restored cache position can make
            // it non-zero.
            int position = getSeekPosition();
            Intent intent = new Intent("com.obvavik.moalmanshawi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 2);
            intent.putExtra("com.obvavik.moalmanshawi.extra.SEEK_TO", position);
            if (audioCacheService != null) audioCacheService.setCachePosition(item.uri, position);
            showCacheStatus(CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }
        if (item.isStreamOnly() || !item.isDownloadable()) {
            // Stream-only or not downloadable: nothing is started here
        } else if (audioCacheService != null) {
            // A cached file plays at once from the bar position. Its status shows streaming only
            // when the service's current item is this file and the service is streaming; in every
            // other case it shows playing.
            if (audioCacheService.isReady(item.uri)) {
                // File is available in the cache -> Start playing the podcast
                Intent intent = new Intent("com.obvavik.moalmanshawi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("com.obvavik.moalmanshawi.extra.SEEK_TO", position);
                audioCacheService.setCachePosition(item.uri, position);
                showCacheStatus(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                startAudioService(intent);
                return; // After here the file is not available yet in the cache
            } else if (playbackMode == PlaybackMode.STREAM) {
                // Start playing the podcast
                Intent intent = new Intent("com.obvavik.moalmanshawi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("com.obvavik.moalmanshawi.extra.SEEK_TO", position);
                audioCacheService.setCachePosition(item.uri, position);
                // Show the cache status at this position to provide instant feedback to the user when pressing the Play button
                showCacheStatus(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                startAudioService(intent);
                return;
            } else if (canDownload(item.uri)){
                // Start downloading the file in the background only
                final String fromUri = item.uri;
                if(fromUri == null || fromUri.length() <= 0) return;
                // Without a network connection a toast is shown and nothing is downloaded; a
                // download the cache refuses to start gets its own toast.
                if (NetworkState.isConnected()) {
                    // Remember the current seek position for this file
                    audioCacheService.setCachePosition(item.uri, getSeekPosition());
                    
                    // Start the download
                    boolean downloadStarted = audioCacheService.download(fromUri, true);
                    if (!downloadStarted) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Error: Cache service not available
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Starts the service first so it runs beyond the binding. When not bound, it binds and marks
     * the bind pending; when already bound, it only refreshes the seek bar.
     */
    private void startAudioService(Intent intent) {
        this.startService(intent);
        if(!audioServiceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }
    
    
    private void pausePlayback() {
        // Acts only on the service's current track of this same playlist; the cache status is set
        // to PAUSED before the PAUSE intent is sent.
        boolean trackActive = (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex));
        if (trackActive) {
            if (audioCacheService != null) audioCacheService.setCacheStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            Intent intent = new Intent("com.obvavik.moalmanshawi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    
    
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }
    
    
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }
    
    
    private void applyTintColor(int newColor) {
        // -1 takes the text color of the toolbar_theme attribute; when that attribute resolves to
        // 0, tintColor keeps its earlier value, TINT_COLOR_LIGHT at first.
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                tintColor = newColor;
            }
        } else {
            tintColor = newColor;
        }
        // SRC_IN paints each icon fully in tintColor inside the icon's own shape; the texts take
        // the same color.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.date_text);
        if(textView != null) textView.setTextColor(tintColor);
    }
    
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        // Exactly one of play and pause is visible, and a click anywhere on the buttons area calls
        // the listener that matches the shown button.
        if (buttonsView != null) buttonsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
    }
    
    
    private void syncPlayerState() {
        // Maps the service's player state to the views, with the same steps the STATE_CHANGED
        // broadcast takes; the status comes from the cache first and falls back to the given
        // state.
        if(audioService == null) return;
        final boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
        AudioService.PlayerState state = audioService.getPlayerState();
        if(state == AudioService.PlayerState.Playing) {
            setupSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
        } else if(state == AudioService.PlayerState.Paused) {
            startBlink();
            showCacheStatus(CacheStatus.PAUSED);
        } else if(state == AudioService.PlayerState.Stopped) {
            resetProgress();
            stopBlink();
            showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
        } else if(state == AudioService.PlayerState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // "Buffering" shows only for a downloadable file the cache has not made ready; a
                // cached file keeps the text it already had.
                if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isReady(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }
    
    
    private SeekBar getSeekBar() {
        // Looks the bar up again after onStop cleared it; callers still check for null, since the
        // layout may lack it.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    
    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    
    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    
    private void resetProgress() {
        // Puts the bar and the current time back to zero; the bar's max and the total time are
        // left unchanged.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    
    private void loadTrack(int index) {
        // An index with no item leaves everything, trackIndex included, as it was; only an index
        // that yields an item is shown.
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        this.trackIndex = index;
        String title = item.title;
        String description = item.description;
        String date = "";
        // A parsable pubDate becomes a relative span measured in minutes or coarser units with
        // abbreviated forms; an unparsable one is shown as the raw string, and an empty one hides
        // the date view.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date pubDate = DateParser.parse(item.pubDate);
            Date now = new Date();
            if(pubDate != null) {
                date = (android.text.format.DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH)).toString();
            } else {
                date = item.pubDate;
            }
        }
        TextView tv = (TextView)findViewById(R.id.title_text);
        if(tv != null) tv.setText(title);
        tv = (TextView)findViewById(R.id.track_text);
        // The track text passes trackIndex + 1 and the playlist size to x_of_y. Example: index 0
        // of a list of 12 passes 1 and 12.
        if (trackIndex != -1 && playlist != null) {
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if(tv != null) {
                tv.setText(trackText);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if(tv != null) tv.setVisibility(View.GONE);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if(date != null && date.length() > 0) {
            if(tv != null) {
                tv.setText(date);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if(tv != null) tv.setVisibility(View.GONE);
        }
        tv = (TextView)findViewById(R.id.description_text);
        if(tv != null) {
            // A missing description is replaced by the no_description text, so the view never
            // keeps the previous track's text.
            if(description == null) description = getString(R.string.no_description);
            tv.setText(description);
        }
        TextView heading = (TextView)findViewById(R.id.artist_heading);
        View rule = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        boolean authorExists = ("".length() > 0);
        if (authorExists) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (rule != null) rule.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText("");
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (rule != null) rule.setVisibility(View.GONE);
            if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }
        // Cache status comes first so the download bar is hidden unless this file is downloading.
        // The total time and the bar's max (ms, as the positions) are set before the saved
        // position is restored, so the bar does not clamp it to the previous track's max.
        updateCacheStatus(item.uri);
        boolean isDownloading = (getCacheStatus(item.uri) == CacheStatus.DOWNLOADING);
        if(!isDownloading) hideDownloadProgress();
        // item.duration is multiplied by 1000 for the bar's max; example: 245 gives a max of
        // 245000. A duration of 0 or less leaves the total time and the max as they were.
        if(item.duration > 0) {
            setTotalTime(TimeFormat.formatDuration(item.duration));
            if(getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The saved position, the goto item and the cache menu items follow, and syncPlayerState
        // then shows the player's own state; its status text can replace the cache status shown
        // above.
        restoreProgress(item.uri);
        updateGotoTrackItem();
        updateMenuItems();
        syncPlayerState();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getClassLabel(this, parentClassIndex)).append(")");
    }
    
    
    private void setupSeekBar() {
        // Always looks the bar up again, since onStop cleared it; nothing happens until both the
        // bar and the audio service exist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistActive = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean trackActive = (playlistActive && audioService.trackIndex == trackIndex);
            // For the service's own track the bar takes the service's duration as max and its live
            // position; 0 or less shows as 0:00.
            if (audioService.hasTrackLoaded() && trackActive) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                setTotalTime(totalTime > 0 ? TimeFormat.format(totalTime) : "0:00");
                // Only a playing service starts the 1000 ms progress loop; a paused one keeps a
                // fixed position.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // For any other track the bar shows the position saved in the cache for the shown
                // file, or 0 when there is none or no cache service; the max is not changed here.
                AudioItem item = null;
                if (playlist != null) item = playlist.getItem(trackIndex);
                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getCachePosition(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A user drag seeks the service only when it is on this track, but always updates the
            // time label and stores the position in the cache. Example: dragging an inactive track
            // to 60000 stores 60000, which playEpisode later sends as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playlistActive = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                        boolean trackActive = (playlistActive && audioService.trackIndex == trackIndex);
                        if(trackActive) audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                        if (audioCacheService != null) audioCacheService.setCachePosition(getCurrentFileUri(), progress);
                    }
                }
                
                public void onStartTrackingTouch(SeekBar seekBar) {}
                
                public void onStopTrackingTouch(SeekBar seekBar) {}
            }
            );
            // The pause button shows only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && trackActive);
        }
    }
    
    
    private void updateProgress() {
        // Runs from progressUpdater; it needs both the bar and the service, and moves the bar only
        // for the active track while playing or paused.
        if (seekBar == null || audioService == null) return;
        if(audioService.isPlaying() || audioService.isPaused()) {
            boolean playlistActive = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean trackActive = (playlistActive && audioService.trackIndex == trackIndex);
            if(trackActive) {
                int pos = audioService.getPosition();
                if(pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // Re-posting only while playing ends the loop on pause, stop or a track change away
            // from playing.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    }
    
    
    private void setStatusMessage(String message) {
        if(statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if(statusView != null) {
            statusView.setText(message);
        }
    }
    
    
    private void updateCacheStatus(String fileUri) {
        if(audioCacheService != null) {
            showCacheStatus(audioCacheService.getCacheStatus(fileUri));
        }
    }
    
    
    private CacheStatus getCacheStatus(String fileUri) {
        CacheStatus status = CacheStatus.NONE;
        if(audioCacheService != null) {
            status = audioCacheService.getCacheStatus(fileUri);
        }
        return status;
    }
    
    
    private void showCacheStatus(CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY show an empty text; every other status shows its own label.
            String statusText = (status == CacheStatus.STOPPED || status == CacheStatus.READY ? "" : status.getLabel(this));
            statusView.setText(statusText);
        }
    }
    
    
    private CacheStatus resolveCacheStatus(String fileUri, CacheStatus fallbackStatus) {
        // The cache's status wins unless it is NONE; without a cache service it is always NONE, so
        // the fallback is used. Example: no cache service and fallback PLAYING shows the playing
        // label.
        CacheStatus result = (audioCacheService != null ? audioCacheService.getCacheStatus(fileUri) : CacheStatus.NONE);
        if (result != CacheStatus.NONE) return result;
        return fallbackStatus;
    }
    
    
    private int getSeekPosition() {
        // Returns 0 when there is no bar, so playEpisode then starts from the beginning.
        return (getSeekBar() != null ? seekBar.getProgress() : 0);
    }
    
    
    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    
    private void restoreProgress(String fileUri) {
        if(audioCacheService != null) {
            // Only a positive saved position is applied; 0 leaves the bar where it was instead of
            // resetting it.
            int progress = audioCacheService.getCachePosition(fileUri);
            if(progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            }
        }
    }
    
    
    private String getCurrentFileUri() {
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) return item.uri;
        }
        // Callers compare broadcast URIs with this value only after checking them for non-empty,
        // so the empty result matches no broadcast.
        return "";
    }
    
    
    private boolean isCurrentFile(String fileUri) {
        // Empty or null URIs never count as the shown file, even when no item is shown.
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
    }
    
    
    private boolean isPlaylistActive() {
        // Three levels of match: playlist active means the service runs this list; current track
        // means the list's current index equals the shown index; track active needs the same list
        // and the service's own track index equal to the shown one.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    
    
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    
    
    private boolean isTrackActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }
    
    
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getCacheStatus(fileUri);
        // Without a cache service this is false; with one, a download is allowed unless the file
        // is queued, downloading, downloaded or playing.
        return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
    }
    
    
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getCacheStatus(fileUri);
        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
    }
    
    
    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getCacheStatus(fileUri);
        return (status == CacheStatus.DOWNLOADING);
    }
    
    
    private void updateMenuItems() {
        // Each cache item is set only when its visibility actually changes, and the menu is
        // rebuilt only then, so repeated progress broadcasts cause no needless rebuilds.
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            final String currentFileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = (currentItem != null && currentItem.isDownloadable() && audioCacheService.isReady(currentFileUri) == false);
            // Download needs a downloadable item that is not ready in the cache and a status that
            // allows downloading; cancel here needs the downloading status, where
            // onPrepareOptionsMenu also accepts a queued file.
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = (downloadable && canDownload(currentFileUri));
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = (downloadable && isDownloading(currentFileUri));
                if(visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isReady(getCurrentFileUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        // supportInvalidateOptionsMenu makes onPrepareOptionsMenu run again, which recomputes the
        // same items against the current state.
        if(invalidate) {
            supportInvalidateOptionsMenu();
        }
    }
    
    
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        // An id already in the menu is not added twice.
        if(menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }
    
    
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            boolean visible = this.gotoTrackItem.isVisible();
            // Visible only with a known shown index, an active playlist and a current track other
            // than the shown one; the menu is rebuilt only when this changes.
            boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if(visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless its FROM_URI is non-empty and equals the shown file's
            // URI.
            String action = intent.getAction();
            if ("com.obvavik.moalmanshawi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri())) return;
                long bytes = intent.getLongExtra("com.obvavik.moalmanshawi.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.obvavik.moalmanshawi.extra.TOTAL_BYTES", 0);
                // With a known total the text shows bytes of total and the bar uses
                // TimeFormat.progressUnits for both values, hiding itself once progress reaches
                // max; with no total only the byte count is shown.
                if (totalBytes > 0) {
                    String message = TimeFormat.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                    setStatusMessage(message);
                    int progress = TimeFormat.progressUnits(bytes);
                    int max = TimeFormat.progressUnits(totalBytes);
                    if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null) {
                        downloadProgress.setMax(max);
                        downloadProgress.setProgress(progress);
                        downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // Both paths end by refreshing the cache menu items, since a running download
                    // changes which of them apply.
                    String message = TimeFormat.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize));
                    setStatusMessage(message);
                }
                updateMenuItems();
            } else if ("com.obvavik.moalmanshawi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri())) return;
                showCacheStatus(CacheStatus.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
            } else if("com.obvavik.moalmanshawi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri())) return;
                String errorMessage = intent.getStringExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    showCacheStatus(CacheStatus.ERROR);
                }
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }
    
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change counts for this screen only with player type 2, a current index equal
            // to the shown one and a broadcast item that is the same track as the list's current
            // item; any other state change resets the controls here.
            if ("com.obvavik.moalmanshawi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.moalmanshawi.extra.STATE");
                int playerType = intent.getIntExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.obvavik.moalmanshawi.extra.CURRENT_ITEM");
                // Enum.valueOf throws when STATE is missing or not a PlayerState name. The
                // branches match syncPlayerState, and a change to playing also refreshes the goto
                // item.
                if(playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameTrack(playlist.getCurrentItem())) {
                    AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
                    final boolean isPlaying = (newState == AudioService.PlayerState.Playing);
                    updatePlayPauseButtons(isPlaying);
                    if (newState == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
                    } else if (newState == AudioService.PlayerState.Paused) {
                        startBlink();
                        showCacheStatus(CacheStatus.PAUSED);
                    } else if (newState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
                    } else if (newState == AudioService.PlayerState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem loadingItem = playlist.getItem(trackIndex);
                            if (loadingItem != null && loadingItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isReady(loadingItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if(AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // The state change is not for this episode: reset the controls
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if("com.obvavik.moalmanshawi.broadcast.POSITION_CHANGED".equals(action)) {
                // A position for the shown file moves the bar and the label and is stored in the
                // cache as the file's saved position.
                String fileUri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FILE");
                if(isCurrentFile(fileUri)) {
                    int newPosition = intent.getIntExtra("com.obvavik.moalmanshawi.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormat.format(newPosition));
                    }
                    if(audioCacheService != null) {
                        audioCacheService.setCachePosition(fileUri, newPosition);
                    }
                }
            } else if("com.obvavik.moalmanshawi.broadcast.TRACK_CHANGED".equals(action)) {
                // A new index is loaded only when it differs from the shown one; loadTrack ignores
                // an index that yields no item.
                int newTrackIndex = intent.getIntExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", -1);
                if(newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if("com.obvavik.moalmanshawi.broadcast.ERROR".equals(action)) {
                // Errors from the audio service show as the ERROR status only while the service is
                // bound.
                if(audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }
    
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A reload of either cache file refreshes the menu items, since ready and downloading
            // states may have changed.
            if("com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FILENAME");
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1591752125_f6b9aa68f3_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.obvavik.moalmanshawi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri())) return;
                updateMenuItems();
            } else if("com.obvavik.moalmanshawi.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.obvavik.moalmanshawi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download of the shown file hides the bar and marks
                // it DOWNLOADED; the service's position is stored with it, except without a bound
                // service, when only the status is set.
                final String fromUri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri())) return;
                hideDownloadProgress();
                updateMenuItems();
                showCacheStatus(CacheStatus.DOWNLOADED);
                AudioCacheService cache = audioCacheService;
                if(fromUri != null && cache != null && playlist != null) {
                    int position = -1;
                    if(audioService != null) position = audioService.getPosition();
                    if(position != -1) {
                        cache.setCachePositionWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
                    } else {
                        cache.setCacheStatus(fromUri, CacheStatus.DOWNLOADED);
                    }
                }
            } else if("com.obvavik.moalmanshawi.AudioCache.broadcast.DELETED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FROM_URI");
                if(fileUri == null || fileUri.length() <= 0 || !fileUri.equals(getCurrentFileUri())) return;
                setStatusMessage(context.getString(R.string.status_deleted));
                // The deleted text shows for 4500 ms, then the status is shown again from the
                // player if it plays or pauses, else from the cache, and the menu items are
                // refreshed.
                if(handler != null) {
                    handler.postDelayed((new
                    Runnable() {
                        public void run() {
                        if(audioService != null) {
                            if (audioService.isPlaying()) {
                                showCacheStatus(CacheStatus.PLAYING);
                            } else if (audioService.isPaused()) {
                                showCacheStatus(CacheStatus.PAUSED);
                            } else if(audioCacheService != null) {
                                showCacheStatus(audioCacheService.getCacheStatus(getCurrentFileUri()));
                            }
                        } else if(audioCacheService != null) {
                            showCacheStatus(audioCacheService.getCacheStatus(getCurrentFileUri()));
                        }
                        updateMenuItems();
                    }
                    }
                    ), 4500);
                }
                Toast.makeText(Podcast_1591752125_f6b9aa68f3_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            } else if ("com.obvavik.moalmanshawi.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled load or save of a cache file, named in FILENAME (a cancelled download
                // comes as FileDownloader CANCELLED): the status is read again from the cache.
                final String filename = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FILENAME");
                if (filename == null || !(filename.equals("audio_cache.dat") || filename.equals("Podcast_1591752125_f6b9aa68f3_cache.dat"))) return;
                updateCacheStatus(getCurrentFileUri());
                updateMenuItems();
            } else if ("com.obvavik.moalmanshawi.AudioCache.broadcast.ERROR".equals(action)) {
                // The cache names the file of an error in FILE (empty when the error is not a file's).
                final String fileUri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FILE");
                if (fileUri == null || fileUri.length() <= 0 || !fileUri.equals(getCurrentFileUri())) return;
                String errorMessage = intent.getStringExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    showCacheStatus(CacheStatus.ERROR);
                }
                updateMenuItems();
            } else if("com.obvavik.moalmanshawi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fileUri = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FILE");
                if(fileUri == null || fileUri.length() <= 0 || !fileUri.equals(getCurrentFileUri())) return;
                String statusString = intent.getStringExtra("com.obvavik.moalmanshawi.extra.STATUS");
                if(statusString != null) {
                    // Enum.valueOf throws for a STATUS that is not a CacheStatus name; a missing
                    // STATUS is ignored.
                    CacheStatus status = CacheStatus.valueOf(statusString);
                    showCacheStatus(status);
                    updateMenuItems();
                }
            }
        }
    }
    
}
