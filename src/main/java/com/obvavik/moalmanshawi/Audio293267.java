/*
 * Shows a list of audio tracks and controls their playback. AudioService does the playing and
 * AudioCacheService keeps the download and cache state; the activity binds to both, and a
 * CacheSyncTask brings the cache flags and statuses into line with what the service is playing.
 * The playlist comes from one of two places. onCreate builds it synchronously from resource
 * arrays, or Audio293267_PlaylistManager loads or expands it and announces it through
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, which hand it to the service. Binding and the
 * local broadcast receivers are set up in onStart and released in onStop. Shuffle and repeat modes
 * are kept in a shared preferences file and copied onto both the activity's and the service's
 * playlist. Each context menu entry carries its playlist row as its item id, and its group id
 * picks the action.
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
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvavik.moalmanshawi.AudioService.PlayerState;
import com.obvavik.moalmanshawi.Playlist.AdvanceReason;
import com.obvavik.moalmanshawi.Playlist.PlaylistSource;
import com.obvavik.moalmanshawi.Playlist.RepeatMode;
import com.obvavik.moalmanshawi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * refreshList passes this activity to PlaylistAdapter for its listener arguments. Row taps
 * therefore arrive at onItemClick and row menus at onCreateContextMenu(ContextMenu, int), and both
 * act on a playlist position.
 */
public class Audio293267 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListeners.EpisodeClickListener,
        EpisodeListeners.EpisodeMenuListener
{
    /**
     * Sentinel meaning "no explicit color". Because it equals -1, any caller passing -1 to
     * applyThemeColors gets the toolbar-theme lookup instead of a literal color.
     */
    static final int THEME_DEFAULT = -1;
    /**
     * Replaced in onCreate by AppUtils.getDefaultThemeColor while it still holds THEME_DEFAULT.
     * Later it is only passed to AppUtils.getAppLabel for the fallback share text.
     */
    int themeColor = THEME_DEFAULT;

    /**
     * Group ids tag context menu entries, and onContextItemSelected switches on them while the
     * item id carries the row. onCreateContextMenu here adds entries for the info, ringtone,
     * notification, alarm and share groups; the remaining groups are still handled in
     * onContextItemSelected.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int ENQUEUE_GROUP_ID = 12;
    private static final int STOP_GROUP_ID = 13;
    private static final int PLAY_NOW_GROUP_ID = 14;
    private static final int PLAY_FROM_CACHE_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_PLAYING_GROUP_ID = 17;
    private static final int REWIND_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    /**
     * Managed dialog ids. onCreateDialog builds each dialog once, and onPrepareDialog runs before
     * every showing, which is where the info lookup actually starts.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Each value serves three purposes: it is the pendingPermissionRequest value, the runtime
     * permission request code, and the key that onRequestPermissionsResult maps back to a
     * RingtoneManager type. The three must stay distinct from each other and from
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * Request code for the system "modify settings" screen opened by
     * requestWriteSettingsPermission. onActivityResult matches it before retrying the ringtone
     * request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is passed to loadPlaylist as the maximum
     * age of the saved playlist file.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * The text last written to the title view by setTrackTitle. It is saved and restored with the
     * instance state, and several places compare it with the no_track string to decide whether a
     * real title is showing.
     */
    String statusText;

    /**
     * Set only when the service connects and cleared in onDestroy. Nearly every playback path
     * checks it for null first, because the bind is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    volatile boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection connects and again after onStop. The context-menu actions
     * fall back to sending intents to AudioCacheService when it is null.
     */
    AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only the most recent sync pass is held here, and that is the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated track-info layout. onCreateDialog creates it; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The track-info fields are filled by fillTrackInfo, shown by onPrepareDialog and carried
     * through recreation in onSaveInstanceState/onCreate, so a reopened dialog shows the same
     * values.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in progress. It is stored under "GettingTrackInfo", and
     * onCreate treats a restored non-null value as a lookup still in flight.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo and the callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl so a live stream whose location equals it skips the network query. It
     * is stored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Whether the playlist is built by expanding through the playlist manager. It decides loading
     * in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected start track 0 once and then clear it. onCreate
     * sets it to false.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists. onCreateOptionsMenu then starts
     * the spinner, and the flag survives recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh action. It is true only for an expandable playlist and is
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be showing. onPrepareDialog fills the dialog only
     * when it is set, and its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheRequest pendingCacheItem;

    /**
     * These view references are looked up lazily. onStop drops seekBar and trackTitleView so the
     * next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no request is waiting. Otherwise this holds one of the *_REQUEST codes, and
     * pendingTrackIndex holds the row it applies to, until the permission or settings answer
     * arrives.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /** Last toast that is shown. Also a flag indicating if we need to create a new toast. */
    private Toast toast = null;

    /**
     * Placeholders until applyThemeColors runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /** Flag indicating whether we have called bind on the service. */
    private boolean serviceBound = false;
    /**
     * True between bindService and the end of onStop, even before the connection arrives. onStart
     * uses it to avoid binding twice, and onStop uses it to unbind a bind that has not connected
     * yet.
     */
    private boolean serviceBindPending = false;
    private boolean cacheBindPending = false;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The ringtone, notification and alarm entries appear in the row menu only when their flags
     * are true, and share only while shareAllowed is true. onContextItemSelected checks the same
     * flags again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Together with showShareAction, this decides whether sharing is offered from the row menu and
     * from the toolbar respectively.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * The visibility the blink timer applies on its next tick, not the current one.
     */
    private boolean timeVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted from lookup callbacks
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display, captured once in onCreate.
     */
    int displayRotation = -1;

    /**
     * The track index from the launch intent extra "AutoPlayTrack", with -1 for none. Whichever of
     * refreshList or onServiceConnected first has both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;

    /** Called when the service is connected. */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs once the bind started in onStart or playTrack completes. If the service already
        // holds a non-empty playlist that isSameAs ours, the activity adopts the service's
        // instance, so both share one object and one current index. A different non-empty service
        // playlist is left alone. An empty or missing one is replaced with ours. In both handover
        // cases startIndex is reset to 0 and setActive(true) is called before any track is
        // started below.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // We've bound and connected to the service, get a reference to the service
            // so we can call its public methods
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            // Set here and not in onStart, so serviceBound means the connection has actually
            // arrived, while serviceBindPending covers the wait.
            serviceBound = true;

            // Redraws the seek bar, times, title and play/pause buttons now that the service's
            // state can be read.
            updateControls();

            // A service already paused on this playlist restarts the blinking time. This is how a
            // returning user sees that playback is paused.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == PlayerState.Paused)
            {
                startTimeBlink();
            }

            if (Audio293267.this.playlist != null && Audio293267.this.audioService != null)
            {
                // The playlist the service already holds, possibly left from an earlier visit to
                // this screen or another one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (Audio293267.this.playlist.isSameAs(servicePlaylist))
                    {
                        Audio293267.this.playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio293267.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(Audio293267.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setActive(true);
                }

                // An explicit launch track wins over the generic first-track autoplay. Both flags
                // are cleared so refreshList cannot start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Play statuses can only be reconciled once the service is known.
            startCacheSync();

            // The indicators read the modes from preferences, and the service may only now be
            // available as a fallback source.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so null
            // checks elsewhere do not catch a lost service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // We've bound and connected to the service, get a reference to the service
            // so we can call its public methods
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // Marks the connection as live; onStop reads it, together with cacheBindPending, to
            // decide whether to unbind.
            cacheServiceBound = true;

            // we need to load the cache
            audioCacheService.loadCache("audio_cache.dat");

            // if a cache from a previous version exists, merge it in and delete it
            audioCacheService.mergeAndDelete("Audio293267_cache.dat");

            // The rows show the cache state and offer the cache entries from now on.
            PlaylistAdapter adapter = (PlaylistAdapter)Audio293267.this.recyclerView.getAdapter();
            if (adapter != null)
            {
                // Until this call the rows cannot show cache state. refreshList also passes the
                // service when it creates the adapter after this point.
                adapter.setCacheService(audioCacheService);
            }
            // A new sync pass runs after every cache connection, because the freshly loaded cache
            // may disagree with the files on disk and the playing track.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag and the pending request are cleared. audioCacheService itself is
            // nulled in onStop.
            cacheServiceBound = false;
            Audio293267.this.pendingCacheItem = null;
        }
    };

    // toggles the visibility of the current time while playback is paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable()
    {
        // Each tick applies timeVisible and then flips it. Starting from false, the first tick
        // hides the time, the second shows it, and so on, at the RepeatingTimer's interval.
        @Override
        public void run()
        {
            // Nothing happens until the time view has been looked up by setCurrentTimeText.
            if (currentTimeView != null)
            {
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position while playing. A position of -1 means none is known; the bar
     * receives -1, which the progress bar clamps to its minimum, and the text shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // The next poll is scheduled only while the service reports playing, so pausing or
                // stopping ends the loop after one more update. updateControls starts it again.
                if (audioService.isPlaying())
                {
                    // repeat and show where we are in the track
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item. With title "Song", artist "A", album "B" and no
     * year, the text is "Song (A, B)". A web location is appended after a space. An item without a
     * title falls back to its location alone.
     */
    private String getShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The bracket is added only when at least one of artist, album or year is
                // non-empty. The fields are joined with ", " in the order artist, album, year.
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebLocation())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else
            {
                // With no title, the share text is the location. If both are empty the text stays
                // "".
                String location = item.uri;
                if (location != null && location.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // Every result goes through the listening_to format string, including an empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * THEME_DEFAULT takes the accent from the toolbar theme's primary color, if one is set; any
     * other value is used as the accent as is. onCreate calls this with THEME_DEFAULT, and
     * onToolbarSwatchReady calls it with the toolbar's text color.
     */
    private void applyThemeColors(int color)
    {
        // A toolbar theme id of 0 means the attribute is unset, and accentColor then keeps its
        // previous value.
        if (color == THEME_DEFAULT)
        {
            int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            this.accentColor = color;
        }
        // The secondary color, used for inactive mode indicators, defaults to the accent. When a
        // toolbar theme exists, ThemeUtils derives it from that theme and the accent.
        this.secondaryColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        // Every lookup is null-checked because the controls stub may have failed to inflate, in
        // which case onCreate hides it.
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(this.accentColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(this.accentColor);
        }

        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators start in the secondary color. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when their mode is active.
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(this.accentColor);
        }
    }

    /**
     * Yields "audio_event"; the callers in this class discard it.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * list-position file that getPreferences uses.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.obvavik.moalmanshawi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadShuffleMode returns SEQUENTIAL when the key is missing, so the fallbacks to the
     * playlist, the service or SEQUENTIAL apply only when getSharedPreferences returns null.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getModePreferences();
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the name and optionally shows a toast. Every switch to SHUFFLE reorders
     * again; switching to SEQUENTIAL only changes the mode field and leaves the current order.
     */
    private void setShuffleMode(ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            // isSameObject decides whether the service list needs its own shuffle. When the two
            // lists share their order, the shuffle above is relied on and the service list is not
            // shuffled a second time.
            if (newMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameObject(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        // The indicator is repainted before the preference write, so the screen follows the tap
        // even if the commit is slow.
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a following getShuffleMode already reads the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any unexpected mode show the plain icon in the secondary color. SHUFFLE keeps
     * whatever drawable is set and only switches to the accent color.
     */
    private void updateShuffleIndicator(ShuffleMode newMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (newMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode: preferences, then the playlist, then the service, then
     * OFF. The later sources are reached only when the preferences are null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getModePreferences();
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
        // constant.
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * The service is told through setRepeatMode, while the activity's playlist gets its field set
     * directly. Both end up with the same mode before the preference is written.
     */
    private void setRepeatMode(RepeatMode newMode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary color, ONE_TRACK shows the
     * repeat-one icon in the accent, and ALL_TRACKS shows the plain icon in the accent.
     */
    private void updateRepeatIndicator(RepeatMode newMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (newMode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    // setColorFilter replaces the previous filter, so this accent filter is the
                    // one the icon ends up with.
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Called after the service connects and after a playlist arrives, so the indicators match the
     * stored modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is reused. Rapid taps on the mode buttons replace its text instead of queuing
     * several toasts, and null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Remembers which sound type and row asked, then explains the need to write system settings.
     * OK opens the system screen for this package, and the answer returns through onActivityResult
     * with WRITE_SETTINGS_REQUEST_CODE. Cancel, back or any other button clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int rowIndex)
    {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = rowIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data URI makes the settings screen show this app's
                                // own toggle.
                                intent.setData(Uri.parse("package:com.obvavik.moalmanshawi"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Audio293267.this.pendingPermissionRequest = -1;
                                Audio293267.this.pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                Audio293267.this.pendingPermissionRequest = -1;
                                Audio293267.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio293267.this.pendingPermissionRequest = -1;
                        Audio293267.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) no runtime grant exists for writing settings, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second permission step for setting a sound. Without storage permission it asks, showing a
     * rationale dialog first when the platform says so, and returns; the answer arrives in
     * onRequestPermissionsResult with requestType as the code. With the permission it sets the
     * sound at once and clears the pending state.
     */
    private void setRingtoneWithPermission(int requestType, int rowIndex)
    {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = rowIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // need to prompt the user AND ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // We need to prompt the user with an explanation why permission is needed
                this.showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface d, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The stored request type is reused as the request code, so
                                    // the result callback can tell ringtone, notification and
                                    // alarm apart.
                                    ActivityCompat.requestPermissions(
                                            Audio293267.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            Audio293267.this.pendingPermissionRequest);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio293267.this.pendingPermissionRequest = -1;
                                    Audio293267.this.pendingTrackIndex = -1;
                                    break;
                                }
                                default:
                                {
                                    Audio293267.this.pendingPermissionRequest = -1;
                                    Audio293267.this.pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio293267.this.pendingPermissionRequest = -1;
                            Audio293267.this.pendingTrackIndex = -1;
                        }
                    });
                // The pending request stays set until the dialog is answered or the permission
                // result arrives.
                return;
            }

            // we can request the permission directly here
            ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestType);
            return;
        }

        // Only the three *_REQUEST codes lead anywhere; any other value just clears the pending
        // state.
        switch (requestType)
        {
            case RINGTONE_REQUEST:
            {
                setRingtone(rowIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_REQUEST:
            {
                setRingtone(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_REQUEST:
            {
                setRingtone(rowIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Used to hide and refuse the phone ringtone option on devices without a phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        // When the telephony service is unavailable, the ringtone option stays enabled.
        return true; // if we can't determine, assume we have telephony
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a plain ringtone needs telephony. Each failure shows a long
     * toast and stops. Success hands the item, its folder and the type to SetRingtoneService.
     */
    private void setRingtone(int index, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index))
                {
                    item = this.playlist.getItem(index);
                }

                if (item != null)
                {
                    // A live stream has no fixed file, so it cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.type.isLive())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // copy to external folder and set the ringtone
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.obvavik.moalmanshawi.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.obvavik.moalmanshawi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.obvavik.moalmanshawi.SetRingtoneService.RINGTONE_TYPE", type);
                    // The service does the copying in the background; its outcome comes back as a
                    // RINGTONE_SET or ERROR broadcast.
                    this.startService(serviceIntent);
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return Audio293267.this.getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return Audio293267.this.getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return Audio293267.this.getString(R.string.alarm_sound);
            }
        }

        // Only the three RingtoneManager types above are valid; any other value is a programming
        // error.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Back from the system settings screen. If writing is now allowed, the same request is
     * replayed, which may go on to ask for storage permission; otherwise it is dropped. Both
     * pending values must be set for the replay.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist if it is not older than maxAge.
     * onCreate passes 0 while track info is showing or being fetched, and one day otherwise. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        // reload the playlist
        Intent intent = new Intent("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.action.LOAD",
                null, this, Audio293267_PlaylistManager.class);
        intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME",
                "Audio293267_playlist.json");
        intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it
     * afterwards. The spinner runs until PLAYLIST_EXPANDED, or an ERROR whose status is
     * ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio293267_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the resource-built playlist in onCreate, so isSameAs comparisons can match
        // both kinds of playlist.
        builder.id = "Audio293267/playlist_5";
        builder.source = PlaylistSource.AUTOMATIC;
        // The modes come from preferences, so an expanded playlist starts with the user's current
        // choice.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = Audio293267.this.getClass().getName();
        Playlist playlistConfig = builder.build();
        // The playlist configuration travels through the static setCurrentPlaylist rather than the
        // intent. It is set before startService so the manager finds it when it handles the
        // intent.
        Audio293267_PlaylistManager.setCurrentPlaylist(playlistConfig);
        intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio293267_track_files);
        intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio293267_track_titles);
        intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio293267_track_descriptions);
        intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio293267_track_types);
        intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME",
                "Audio293267_playlist.json");
        // Because of this flag, the PLAYLIST_EXPANDED branch of the receiver does not call
        // savePlaylist itself.
        intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the same static slot used by expandPlaylist, then a SAVE
     * intent names the target file. onStop and the PLAYLIST_LOADED branch call it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.action.SAVE",
                null, this, Audio293267_PlaylistManager.class);
        intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME",
                "Audio293267_playlist.json");
        Audio293267_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. With both a playlist and a service present, it consumes any pending autoplay request.
     */
    private void refreshList()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            // The adapter gets the cache service that is current at this moment, possibly null.
            // cacheServiceConnection supplies it later if the cache binds afterwards.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio293267));
            ((PlaylistAdapter)this.recyclerView.getAdapter()).setCacheService(this.audioCacheService);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on a different
                // playlist. Example: paused on this same playlist, nothing restarts and the paused
                // position is kept; playing anything, nothing starts, yet the request is still
                // cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame)
                {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                if (!this.pendingAutoPlay)
                {
                    // Without a pending request there is nothing to start, so pendingAutoPlay does
                    // not need clearing.
                    return;
                }
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame)
                {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    // makes the service use the given playlist, keeping the service's current track when it is in that playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist, nothing changes.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // The receivers assign the loaded list to playlist before calling here, so this
                // compares the service's list with newPlaylist itself. When it is the same object,
                // no index needs carrying over.
                if (!servicePlaylist.isSameObject(this.playlist))
                {
                    // A service playing some other playlist is left alone, and its state is not
                    // copied.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item actually
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by its uri. Example: the service reports index 3 but plays the
                    // track now at row 5, so index becomes 5.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player state, so rows drawn from it show the same
                // playing or paused marker.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // Installed even when the service had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Shows the progress layout in place of the refresh action. Before the menu exists, it only
     * sets startProgressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            // the menu is not ready yet, start once it is created
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a spinner stopped before the menu is built never
     * appears.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // ParentChecker decides with the "material" argument whether a parent screen can be
        // reached.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio293267_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch color of -1 leaves the control panel background alone. textColor goes to
     * applyThemeColors, where a value of -1 is indistinguishable from THEME_DEFAULT and falls back
     * to the toolbar theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            this.toolbarColor = color;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs first, so the base class has installed the layout through setContentView before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio293267_activity_title);

        // inflate the control panel after the main content view so that the correct styles are applied
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        // The controls are inflated from a stub at runtime, which gives them the activity's
        // styling. If inflation yields nothing, the stub is hidden.
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared by the inflated layout instead of giving it the stub's id.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Each lookup is guarded because playButton and pauseButton may already be set, and the
        // controls may be absent.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must provide this view; it is used without a null check here and in
        // refreshList, playTrack and the receivers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip full layouts when the
        // adapter changes.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == THEME_DEFAULT)
        {
            this.themeColor = AppUtils.getDefaultThemeColor(this);
        }

        // True when a saved pending item shows that an info lookup was interrupted by recreation.
        boolean fetchingTrackInfo = false;

        // Restores the track-info dialog data, the title text and the refresh-spinner state from
        // before the recreation.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                fetchingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for incoming intent info
        Intent intent = getIntent();
        // A recreated activity does not read the launch track again, so it starts only once.
        if (intent != null && savedInstanceState == null)
        {
            // The launch track is read only on first creation. After a rotation the value is gone,
            // so the same track is not started again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded asynchronously and a fixed
        // playlist is built here from the resource arrays. When the manager is busy, its broadcast
        // will deliver the playlist once onStart has registered the receiver.
        if (!Audio293267_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio293267_track_types, R.array.Audio293267_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Example: with the info dialog open, maxAge is 0; otherwise it is one day
                // (86,400,000 ms).
                loadPlaylist(showingTrackInfo || fetchingTrackInfo ?
                        0 : PLAYLIST_MAX_AGE_MILLISECS);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio293267/playlist_5";
                builder = builder.withResources(this,
                        R.array.Audio293267_track_files,
                        R.array.Audio293267_track_titles,
                        R.array.Audio293267_track_descriptions,
                        R.array.Audio293267_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = Audio293267.this.getClass().getName();
                // A fixed playlist exists immediately, so refreshList can create the adapter and
                // possibly autoplay if the service is already bound.
                this.playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // After recreation the saved flags are kept; only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null)
            {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio293267_track_types, R.array.Audio293267_track_files);
            }
            // Resumes the spinner for an expand still running from before, for example one started
            // before a rotation.
            if (Audio293267_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream type to STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display of the window service.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // Runs after the controls are inflated so the color filters reach the buttons.
        // onToolbarSwatchReady may later repaint them with the swatch's text color.
        applyThemeColors(THEME_DEFAULT);
    }

    /**
     * Keeps the share action always visible when enabled and removes it otherwise. The refresh
     * item is kept only for expandable playlists and remembered in refreshMenuItem for the
     * spinner, and a deferred spinner is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            // Clearing the reference keeps startRefreshAnimation from touching an item that was
            // removed.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode currentShuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = subMenu.findItem(currentShuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode currentRepeatMode = getRepeatMode();
                int itemId;

                // Modes without their own entry check "off".
                switch (currentRepeatMode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId)
        {
            // Share text comes first from the service's now-playing text plus any web location,
            // then from the playlist's current item, and finally from the app label. Example: now
            // playing "X" with a web location gives listening_to("X") followed by a space and the
            // location.
            case R.id.share:
            {
                String text = "";
                String title;
                AudioService as = this.audioService;
                if (as != null && as.hasCurrentTrack())
                {
                    title = as.getNowPlayingText();
                    // A now-playing text equal to no_track is not shared. The track's web
                    // location, if any, is still appended on its own.
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem track = as.getCurrentItem();
                    if (track != null && track.hasWebLocation())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += track.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    text = getShareText(this.playlist.getCurrentItem());
                }

                // Empty when the service has no track and the playlist has no current index.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppLabel(this, this.themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;

                break;
            }

            case R.id.refresh:

                // The scroll position is saved first, so the rebuilt list reopens at the same row
                // through refreshList.
                saveListPosition();
                expandPlaylist();

                // analytics values (results unused)
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:

                // Scrolls to the current row while the service plays this playlist; otherwise
                // there is no current track.
                if (isPlayingThisPlaylist() && this.playlist.getCurrentIndex() != -1)
                {
                    // The current row is scrolled to the top of the list.
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                // Also shown when a current index exists but the service is playing a different
                // playlist.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:

                AudioService as = this.audioService;
                if (as != null)
                {
                    // The stop goes through startService with the service's stop action rather
                    // than a direct method call.
                    Intent intent = new Intent(as.getStopAction(), null, this, as.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            // The shuffle entries leave handled false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:

                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries apply only when a playlist exists; otherwise handled stays false and
            // super gets the item.
            case R.id.repeat_mode_off:

                if (this.playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (this.playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (this.playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup keeps its callback from showing dialogs for a destroyed activity.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        // Nulling the service makes every later null check skip playback calls. Binding itself was
        // released in onStop.
        this.audioService = null;
        // A pause left the time blinking; the timer would otherwise keep ticking on this screen.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Every pause saves the first fully visible row, so refreshList can restore it.
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is rebuilt when the manager's
     * status is EXPANDED, or reloaded with the one-day limit when it is SAVED. Other statuses
     * leave it as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio293267_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the stop as part of a configuration change; onPause resets it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is running, so onCreate can tell an interrupted lookup from
        // none.
        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog and written to the bundle only while the
        // dialog is showing; otherwise the last stored value is kept in the field.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read each start, so a change in the preferences screen applies on return.
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to the service if it exists
        if (!serviceBound && !serviceBindPending)
        {
            // The pending flag is set before bindService so a second onStart before the connection
            // does not bind twice.
            this.serviceBindPending = true;
            Intent intent = new Intent("com.obvavik.moalmanshawi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds it.
        if (!cacheServiceBound && !cacheBindPending)
        {
            // The cache service is started with the application context, so its started state does
            // not depend on this activity.
            this.cacheBindPending = true;
            Intent intent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering. Start and stop therefore pair up without duplicate registrations.
        if (this.cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        // Register to be notified of certain broadcast events
        if (this.audioServiceReceiver == null)
        {
            // Playback broadcasts from AudioService; AudioServiceReceiver ignores them unless this
            // playlist is the one playing.
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.moalmanshawi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to be notified of ringtone-specific events
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.moalmanshawi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to be notified of playlist-specific events
        if (this.playlistReceiver == null)
        {
            // Playlist manager results, each handled in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The service may still be unbound here, in which case the controls show the no-track
        // state until onServiceConnected.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saved only when the manager is not already saving or expanding.
        if (this.playlistExpandable && !Audio293267_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling stops the loop at its next item and suppresses onPostExecute's redraw.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The connection is released in onStop, also when the bind has not connected yet, so the
        // service is bound only between onStart and onStop.
        if (serviceBound || serviceBindPending)
        {
            // Unbinding also covers a bind that has not connected yet, so no connection leaks out
            // of the started state.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Asked before unbinding, while audioCacheService is still set. It may be null if the
        // cache never connected.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (cacheServiceBound || cacheBindPending)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            this.audioCacheService = null;
        }
        // The cache receiver goes first, so cache broadcasts stop before the playback receivers
        // are removed.
        if (this.cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Unregister from broadcast events
        if (this.audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The next updateControls and setTrackTitle look these views up again.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * "Playing" here means the service's playlist isSameAs ours, whatever the player state. It is
     * false without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (this.audioService != null && this.playlist != null)
        {
            result = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return result;
    }

    private void setPlayState(boolean enabled)
    {
        // The pause button shows only when enabled is true and the service holds this playlist; in
        // every other case the play button shows. Exactly one of the two is visible.
        boolean playing = enabled && isPlayingThisPlaylist();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (playing)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (playing)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface d, int which)
                                    {
                                        // Both closing paths clear the flag, so a later recreation
                                        // does not reopen the dialog.
                                        Audio293267.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        Audio293267.this.showingTrackInfo = false;
                                    }
                                })
                        .create();

                break;
            }

            case PROGRESS_DIALOG:
            {
                // Indeterminate, because the lookup reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the lookup and removes the dialog, so the next
                            // showDialog(PROGRESS_DIALOG) builds a fresh one and runs
                            // onPrepareDialog again.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    });
                break;
            }

            default:

                dialog = super.onCreateDialog(id);

            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView text = null;
        View heading = null;
        View line = null;
        String value;

        switch (id)
        {
            case TRACK_INFO_DIALOG:

                // Fills the dialog only while showingTrackInfo is set. Each optional section
                // (artist, album, year, station statistics, description) is hidden, heading and
                // divider included, when its text is null or empty.
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        // An empty title is replaced by the track_has_no_title text instead of
                        // hiding the row.
                        value = this.trackInfoTitle;
                        if (value == null || value.length() == 0)
                        {
                            value = this.getString(R.string.track_has_no_title);
                        }
                        text.setText(value);
                    }

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is restored only in this branch, so it happens only when
                            // a description exists.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling before layout would be limited by the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, Audio293267.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG:
            {
                // Every showDialog(PROGRESS_DIALOG) starts a lookup for pendingItem here. Live
                // streams query Shoutcast info unless their location equals lastBadUrl. Assets
                // are read through an AssetFileDescriptor, and anything else is fetched remotely.
                // Each result path removes the progress dialog and shows the track info dialog.
                final AudioItem infoItem = this.pendingItem;
                if (infoItem != null)
                {
                    if (infoItem.type.isLive())
                    {
                        // A location equal to lastBadUrl skips the network query and shows the
                        // item's own title and description.
                        if (isNewUrl(infoItem.uri))
                        {
                            this.pendingItem = infoItem;
                            // The probe callback receives the item, so the result is shown for
                            // that track even if another lookup starts later.
                            StreamProbeTask shoutcastTask = new StreamProbeTask(new Audio293267_ProbeCallback(this, infoItem));
                            this.trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { infoItem.uri });
                            break;
                        }
                        // ListenerStats.empty() makes fillTrackInfo show only the item's own title
                        // and description.
                        showTrackInfo(infoItem, ListenerStats.empty());
                        break;
                    }

                    this.pendingItem = infoItem;
                    TrackInfoListener listener = new Audio293267_TrackInfoCallback(this, infoItem);
                    // Assets are opened locally. Every other non-live item falls through to the
                    // remote fetch below.
                    if (infoItem.isAsset())
                    {
                        AssetProbeTask assetTask = new AssetProbeTask(listener);
                        this.trackInfoTask = assetTask;
                        try
                        {
                            String location = infoItem.uri;
                            String folder = this.playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                            // or empty folder uses the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                            // openFd throws IOException when the path is not in the assets, which
                            // leads to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            break;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null)
                            {
                                // The fallback is posted rather than run inline because it changes
                                // dialogs while onPrepareDialog is still running.
                                this.uiHandler.post(new Audio293267_TrackInfoFallback(this, infoItem));
                            }
                            break;
                        }
                    }
                    FetchTask remoteTask = new FetchTask(listener);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { infoItem.uri });
                    break;
                }
                // With no pending item, an error toast is posted and the progress dialog stays
                // until dismissed.
                if (this.uiHandler != null)
                {
                    this.uiHandler.post(new Audio293267_TrackInfoErrorToast(this));
                }
                break;
            }

            default:

                break;
        }
    }

    /**
     * False for a null url and for the url held in lastBadUrl. lastBadUrl is carried across
     * recreation in the saved state.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(this.lastBadUrl);
    }

    // fills the track info fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, ListenerStats info)
    {
        // Filled with the station statistics text, or left empty, and then stored for the dialog's
        // statistics section.
        String stats;
        // info is compared by reference with ListenerStats.empty(), which stands for no station
        // data. A status of 0 shows offline, any other value online.
        if (info != null && info != ListenerStats.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: title "T" with current song "Y" gives "T", two line separators, then "Y".
            // An empty current song leaves just "T".
            this.trackInfoTitle = info.getCurrentSong().length() > 0
                    ? item.title + separator + separator + info.getCurrentSong() : item.title;
            stats = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            stats = "";
        }
        this.trackInfoShoutcast = stats;
        // These are cleared so the dialog hides the artist, album and year sections for this
        // source.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * May be called from a lookup callback. The dialog work is posted to uiHandler so it runs on
     * the main thread, after the task and pending item are released.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats info)
    {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null)
        {
            this.uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // is visible.
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    // New information always opens at the top; onSaveInstanceState updates this
                    // offset while the dialog is showing.
                    Audio293267.this.trackInfoScrollY = 0;
                    Audio293267.this.showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    // The steps the track-info callbacks Audio293267_TrackInfoCallback and
    // Audio293267_TrackInfoFallback take on the screen.
    static void releaseTrackInfoTask(Audio293267 activity)
    {
        // the finished lookup is released
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio293267 activity)
    {
        // the new info starts at the top
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingItem(Audio293267 activity)
    {
        // nothing is pending any more
        activity.pendingItem = null;
    }

    /**
     * False without a service or with a null or empty file name. Otherwise true only when a file
     * exists at the path the service reports for that name.
     */
    private boolean cacheFileExists(AudioCacheService audioCacheService, String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * The seek bar, the service position and this text all use the same units, so values pass
     * through unconverted.
     */
    private static String formatTime(int position)
    {
        return TimeFormat.format(position);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            Intent intent = null;

            // Play hands this playlist to the service and asks it to start at the playlist's
            // current index, or 0 when there is no playlist. Nothing happens before the service is
            // bound.
            if (id == R.id.play)
            {
                AudioService as = this.audioService;
                if (as != null)
                {
                    as.setPlaylist(this.playlist);
                    as.startIndex = 0;
                    intent = new Intent(as.getPlayAction(), null, this, as.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", index);
                    intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    // analytics values (results unused)
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                AudioService as = this.audioService;
                if (as != null)
                {
                    intent = new Intent(as.getPauseAction(), null, this, as.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                AudioService as = this.audioService;
                if (as != null)
                {
                    intent = new Intent(as.getStopAction(), null, this, as.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist it does the skipping. Otherwise only the
                // local current index moves and the rows are redrawn; no playback starts.
                if (this.isPlayingThisPlaylist())
                {
                    intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingThisPlaylist())
                {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                ShuffleMode mode = getShuffleMode();
                switch (mode)
                {
                    case SEQUENTIAL:

                        mode = ShuffleMode.SHUFFLE;
                        setShuffleMode(mode, this.getString(R.string.audio_shuffle_is_on));
                        break;

                    default:

                        mode = ShuffleMode.SEQUENTIAL;
                        setShuffleMode(mode, this.getString(R.string.audio_shuffle_is_off));
                        break;
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step. Any other
                // mode leaves things unchanged.
                RepeatMode mode = getRepeatMode();
                String message = null;
                switch (mode)
                {
                    case OFF:

                        mode = RepeatMode.ONE_TRACK;
                        message = this.getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;

                    case ONE_TRACK:

                        mode = RepeatMode.ALL_TRACKS;
                        message = this.getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;

                    case ALL_TRACKS:

                        mode = RepeatMode.OFF;
                        message = this.getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        // analytics values (results unused)
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index to index, hands the playlist to the service and sends a
     * play intent for that index. If the adapter has no item there, nothing is sent, although the
     * current index has already moved.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null)
        {
            AudioService as = this.audioService;
            if (as != null)
            {
                // The service always receives this activity's playlist before the play request, so
                // the index refers to the right list.
                as.setPlaylist(this.playlist);
                as.startIndex = 0;
                as.setActive(true);
                Intent intent = new Intent(as.getPlayAction(), null, this, as.getClass());
                intent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", index);
                this.startService(intent);

                // The cached title view is dropped so updateControls or the broadcasts look it up
                // again.
                this.trackTitleView = null;
                // If the connection is lost, the play intent is reused to bind again, and
                // onServiceConnected refreshes the controls.
                if (!serviceBound)
                {
                    this.serviceBindPending = true;
                    this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    /**
     * Each entry carries the row as its item id. An invalid row adds nothing, and a null item
     * still gets the optional entries under a generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio.
            if (this.ringtoneAllowed && hasTelephony())
            {
                menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed)
            {
                menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed)
            {
                menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed)
            {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries from onCreateContextMenu carry the playlist position as item id. -1 marks
        // entries this activity did not add.
        int playlistPosition = item.getItemId();
        if (playlistPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action; the row comes from the item id read above.
        int groupId = item.getGroupId();
        Intent intent = null;

        switch (groupId)
        {
            case INFO_GROUP_ID:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(playlistPosition);
                    if (audioItem != null)
                    {
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // info lookup for this item.
                        this.pendingItem = audioItem;
                        this.showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case RINGTONE_GROUP_ID:
                if (this.ringtoneAllowed)
                {
                    // Writing system settings is checked first, then storage permission in
                    // setRingtoneWithPermission.
                    if (canWriteSettings())
                    {
                        this.setRingtoneWithPermission(RINGTONE_REQUEST, playlistPosition);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(RINGTONE_REQUEST, playlistPosition);
                    }
                }
                break;

            case NOTIFICATION_GROUP_ID:
                if (this.notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        this.setRingtoneWithPermission(NOTIFICATION_REQUEST, playlistPosition);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(NOTIFICATION_REQUEST, playlistPosition);
                    }
                }
                break;

            case ALARM_GROUP_ID:
                if (this.alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        this.setRingtoneWithPermission(ALARM_REQUEST, playlistPosition);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(ALARM_REQUEST, playlistPosition);
                    }
                }
                break;

            case SHARE_GROUP_ID:
                if (this.shareAllowed)
                {
                    Intent sendIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem track = this.playlist.getItem(playlistPosition);
                        if (track != null)
                        {
                            String text = getShareText(track);
                            // Kept in case the listening_to format yields an empty string.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppUtils.getAppLabel(this, this.themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(playlistPosition);
                    // Only downloadable, non-live items are fetched; other rows do nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // Two request codes from IdGenerator keep the play and load
                        // PendingIntents apart, so one does not replace the other.
                        int requestCode = IdGenerator.next();
                        Playlist useList = this.playlist;
                        String title = audioItem.title;
                        // The play intent carries everything the service needs to play the item
                        // once the download finishes: the row, the playlist id, the manager's
                        // action prefix, the title, and a PendingIntent that reloads the saved
                        // playlist.
                        Intent playIntent = new Intent("com.obvavik.moalmanshawi.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", playlistPosition);
                        playIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0);
                        if (useList != null)
                        {
                            playIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYLIST_ID", useList.id);
                        }
                        playIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio293267_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.obvavik.moalmanshawi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio293267_PlaylistManager.createLoadIntent(this,
                                "Audio293267_playlist.json");
                        playIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 means an existing PendingIntent with the same request code and
                        // intent would be reused; the fresh request code from IdGenerator keeps
                        // this one distinct.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // service.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(serviceIntent);
                            }

                            // analytics values (results unused)
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case ENQUEUE_GROUP_ID:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(playlistPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // The same fallback as download-and-play, but with AUTOPLAY false and no
                        // play intent.
                        if (this.audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else
                        {
                            this.audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;

            // A running download can be cancelled only through a bound cache service; otherwise
            // nothing happens.
            case STOP_GROUP_ID:
                if (this.playlist != null && this.audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(playlistPosition);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both entries play the row in the same way; the choice between cache and stream is
            // left to the service.
            case PLAY_NOW_GROUP_ID:
            case PLAY_FROM_CACHE_GROUP_ID:

                playTrack(playlistPosition);

                // analytics values (results unused)
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_GROUP_ID:
                // Pausing or stopping acts only on the row that is the current item of the
                // service's playlist.
                if (audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSameAs(audioService.getPlaylist()) &&
                        this.playlist.isCurrentItem(playlistPosition))
                {
                    audioService.startIndex = 0;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;

            case STOP_PLAYING_GROUP_ID:
                if (audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSameAs(audioService.getPlaylist()) &&
                        this.playlist.isCurrentItem(playlistPosition))
                {
                    audioService.startIndex = 0;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;

            case REWIND_GROUP_ID:
                if (audioService != null && this.playlist != null)
                {
                    boolean updated = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) &&
                            this.playlist.isCurrentItem(playlistPosition))
                    {
                        audioService.startIndex = 0;
                        audioService.setActive(true);
                        // The current track is rewound in the player, and its saved cache position
                        // is reset too when the cache is bound.
                        audioService.seekTo(0);
                        if (this.audioCacheService != null)
                        {
                            audioCacheService.setCachePosition(
                                    this.playlist.getUri(playlistPosition),
                                    0);
                        }
                        updated = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        // Rows that are not playing only have their saved cache position reset.
                        audioCacheService.setCachePosition(
                                this.playlist.getUri(playlistPosition),
                                0);
                        updated = true;
                    }
                    // The rows are redrawn only when a position was actually reset.
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_GROUP_ID:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(playlistPosition);
                    if (audioItem != null)
                    {
                        // The same two paths as downloading: a DELETE intent when the cache is not
                        // bound, a direct call otherwise.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                        else
                        {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group above counts as handled, even when its checks made it do nothing.
        return true;
    }

    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The time views are looked up once and kept. onStop does not drop them, unlike the seek bar
     * and title.
     */
    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String status)
    {
        // statusText is updated even when the view is missing, so the saved state and the no_track
        // comparisons stay correct.
        this.statusText = status;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(status);
        }
    }

    private void resetSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws the whole control panel from the service. When the service holds this playlist, the
     * seek bar, times, title and buttons follow the current track; otherwise everything resets to
     * the no-track state. If the layout has no seek bar, nothing is updated.
     */
    private void updateControls()
    {
        AudioService as = this.audioService;

        // The seek bar is always looked up again because onStop drops it.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (as != null && isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (as.hasCurrentTrack())
                {
                    int duration;
                    int time;
                    String text;
                    this.seekBar.setMax(as.getDuration());
                    // The title is replaced only when nothing real is showing. A title set by a
                    // broadcast, such as an error message, is kept.
                    if (this.trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        setTrackTitle(as.getNowPlayingText());
                    }
                    // Example: a position of -1 gives progress 0 and the text "0:00"; the same
                    // fallback applies to the duration below.
                    if ((time = as.getPosition()) != -1)
                    {
                        this.seekBar.setProgress(time);
                        text = TimeFormat.format(time);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    text = "0:00";
                    if ((duration = as.getDuration()) != -1)
                    {
                        text = TimeFormat.format(duration);
                    }
                    setTotalTimeText(text);

                    // Starts the once-a-second progress polling while playing.
                    if (as.isPlaying())
                    {
                        // show where we are in the track
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar v)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar v)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar v, int progress, boolean fromUser)
                    {
                        // Only user drags are acted on. The service seeks only when it holds this
                        // playlist, but the time text follows the thumb either way.
                        if (fromUser && Audio293267.this.audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                Audio293267.this.audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                });

                // Chooses between the play and pause buttons from the service's playing state.
                setPlayState(as.isPlaying());
            }
            else
            {
                // With no playlist of ours in the service, the bar is disabled so it cannot be
                // dragged.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                setPlayState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                this.stopTimeBlink();

                // The rows are redrawn so they drop any playing markers.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        // getPreferences uses this activity's own preferences file, separate from the mode
        // settings in getModePreferences. With nothing saved, the list starts at row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // restore the list index
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                // The restored row is scrolled into view, not aligned to the top.
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            // The first fully visible row is what restoreListPosition scrolls back to. When no row
            // is fully visible the result is -1, which is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex != -1 ? listIndex : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        // The player state and the current index are stored along with the row.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // stops blinking and leaves the current time visible
    private void stopTimeBlink()
    {
        // The stop and the visibility reset happen only when the time view has already been looked
        // up.
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (this.blinkTimer != null)
        {
            this.blinkTimer.start();
        }
    }

    /**
     * The request code is the *_REQUEST value passed to requestPermissions, and pendingTrackIndex
     * still holds the row. A grant sets that sound; a denial just drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_REQUEST:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_REQUEST:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including codes passed on to super.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the two set-ringtone broadcasts. onReceive reads the action and
     * changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.obvavik.moalmanshawi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.obvavik.moalmanshawi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the delivered playlist
     * and hand it to the service, NOT_LOADED falls back to expanding, and an expanding error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // updateService is worked out before playlist is replaced. It is true when a service
            // exists and either has no playlist or one that isSameAs the old one.
            if ("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the service follows the new playlist only if it was playing this one (or had none)
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences and override whatever the loaded file contained.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio293267_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, so the service's current track can set the new
                    // list's index before the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back with its current modes and index.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are redrawn after the service has the new list, so
                    // isPlayingThisPlaylist already sees it.
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == PlayerState.Paused)
                    {
                        startTimeBlink();
                    }
                }
                return;
            }

            if ("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is built from the resources instead.
                expandPlaylist();
                return;
            }

            if ("com.obvavik.moalmanshawi.Audio293267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sequence as the LOADED branch, but without savePlaylist, and the spinner is
                // stopped even when no playlist came back.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio293267_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts reach the status check; PLAYLIST_SAVED needs no handling.
            if (!"com.obvavik.moalmanshawi.Audio293267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.moalmanshawi.Audio293267.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING stops
                    // the spinner.
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
                    {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE and LOADED broadcasts. Both redraw the
     * rows; only LOADED also starts a sync pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A loaded cache map makes the flags stale, so a sync pass runs; a status change only
            // redraws the rows.
            if ("com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                startCacheSync();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * An AsyncTask can run only once, so every call builds a new pass. The field then points at
     * the newest one, and that is the one onStop cancels.
     */
    private void startCacheSync()
    {
        this.cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads it on the worker
        // thread.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Keeps the controls in line with AudioService's broadcasts. Every broadcast is ignored while
     * the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.obvavik.moalmanshawi.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.obvavik.moalmanshawi.extra.STATE");
                intent.getIntExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException if the extra is missing.
                PlayerState state = PlayerState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets the time to zero.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayState(true);

                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // Stopped resets the bar and the buttons. A real title is cleared to "", while
                    // the no_track text is left in place.
                    case Stopped:

                        resetSeekBar();
                        setPlayState(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:

                        // updateControls reads the fresh duration and restarts the progress
                        // polling.
                        updateControls();
                        setPlayState(true);
                        stopTimeBlink();

                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:

                        setPlayState(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after any state change so their playing markers follow the
                // service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obvavik.moalmanshawi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.obvavik.moalmanshawi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.obvavik.moalmanshawi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.obvavik.moalmanshawi.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped with a real title showing, the title
                // is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.obvavik.moalmanshawi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.moalmanshawi.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title; the controls are not reset.
                String errorMessage = intent.getStringExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the service
     * is playing, off the main thread. onPostExecute redraws the rows only when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set by startCacheSync before execute.
         */
        Audio293267 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            // The pass keeps the services it starts with: onStop and onDestroy null the fields on
            // the main thread while it may still run.
            final AudioCacheService audioCacheService = activity.audioCacheService;
            final AudioService audioService = activity.audioService;
            Playlist currentPlaylist = activity.playlist;
            // Set whenever a flag or status is written, and returned to onPostExecute.
            boolean changed = false;

            if (currentPlaylist != null && audioCacheService != null)
            {
                // Read once per pass, so a connection change during the pass applies from the next
                // pass.
                boolean canDownload = NetworkState.isConnected();

                if (audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so isSameItem comes out false for every row.
                    AudioItem playingItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // check the cache state in the service for each item in our playlist
                    int length = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop ends the pass at the
                    // next item.
                    for (int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isSameItem = item.isSameTrack(playingItem);

                        if (audioCacheService.isCached(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A cached flag stays only while the file exists, whatever the network;
                            // otherwise it is cleared.
                            if (cacheItem.flagged)
                            {
                                // A flagged entry whose file has disappeared is unflagged.
                                if (!activity.cacheFileExists(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setCacheFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // A DOWNLOADED entry that is not yet flagged gets the flag if its
                                // file exists; otherwise its status drops to NONE.
                                if (activity.cacheFileExists(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setCacheFlag(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            // The status is taken from the CacheItem fetched above, so a status
                            // written in this same iteration is not seen here.
                            CacheItem.CacheStatus stateValue = cacheItem.status;
                            // Queued downloads restart only when NetworkState.isConnected() allows
                            // it, and never for live streams or items that are not downloadable.
                            if (canDownload && stateValue == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLive())
                                {
                                    audioCacheService.download(item.uri, false);
                                }
                            }
                            else if ((stateValue == CacheItem.CacheStatus.PLAYING ||
                                    stateValue == CacheItem.CacheStatus.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isSameItem))
                            {
                                // Example: a row marked PLAYING while the service plays a
                                // different row or list is set to STOPPED.
                                audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The row the service is playing gets STREAMING or PLAYING, or PAUSED when
                        // paused. A stopped service leaves it as it is.
                        if (isPlayingThisPlaylist && isSameItem)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.STREAMING);
                                }
                                else
                                {
                                    audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // check the cache state in the service for each item in our playlist
                    int length = activity.playlist.size();
                    // Without a playing service, only the file checks run. Queued downloads are
                    // not restarted and play statuses are not touched.
                    for (int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        if (audioCacheService.isCached(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.flagged)
                            {
                                if (activity.cacheFileExists(audioCacheService, cacheItem.fileName))
                                {
                                    // A flagged entry whose file exists is already consistent, so
                                    // changed is not set.
                                    continue;
                                }
                                audioCacheService.setCacheFlag(uri, false);
                            }
                            else
                            {
                                // Entries that are neither flagged nor DOWNLOADED need no change.
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (activity.cacheFileExists(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setCacheFlag(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Runs on the main thread. The adapter is refreshed only for a pass that was not
            // cancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no extra cleanup; the loop has already stopped and onPostExecute is
         * skipped.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }
}
