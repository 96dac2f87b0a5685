/*
 * Runs an audio playlist screen: a RecyclerView of tracks and a control bar with a seek bar and
 * play, pause, previous, next, shuffle and repeat buttons, whose actions reach a bound
 * AudioService as action intents sent with startService. A second bound service,
 * AudioCacheService, keeps downloaded copies, and CacheSyncTask reconciles each row's cache status
 * with the files on disk and the player in the background. The playlist is built from string-array
 * resources or, when expandable, comes from Audio227461_PlaylistManager, which loads, expands and
 * saves a JSON file and replies through local broadcasts. onStart binds both services and
 * registers four local receivers, and onStop saves, unbinds and unregisters them. Shuffle and
 * repeat choices are stored in shared preferences and read before the playlist's own modes.
 */
package com.obvavik.moalmanshawi;

import android.app.AlarmManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

public class Audio227461 extends AndromoActivity
   implements View.OnClickListener,
                  EpisodeListeners.EpisodeClickListener,
                  EpisodeListeners.EpisodeMenuListener
{
   private static boolean firstRun = true;
   /**
    * Static, so every instance of this screen shares one checker; isParentReachable returns its
    * answer for this activity and the string material.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
    * across recreation, and several methods compare it with the no_track string to decide whether
    * the title may be replaced or cleared.
    */
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * cacheBound turns true only in onServiceConnected, while cacheBindRequested marks a bind that
    * is in flight. Together they keep onStart from binding twice and let onStop unbind even before
    * the connection has arrived.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private AudioCacheServiceReceiver cacheReceiver;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Holds the most recent cache sync pass. startCacheSync replaces it without cancelling an
    * earlier pass, and onStop cancels only the one held here.
    */
   private CacheSyncTask cacheTask;
   private View trackInfoView;
   /**
    * Values shown by the track-info dialog (id 2). fillTrackInfo sets them, onSaveInstanceState
    * and onCreate carry them across recreation, and onPrepareDialog hides any row whose value is
    * null or empty.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched behind the progress dialog (id 3). Non-null means a
    * fetch is pending; it is saved with the instance state, so a recreated activity treats the
    * track-info flow as active again.
    */
   AudioItem pendingItem;
   TrackInfoTask infoTask;
   /**
    * isNewUrl compares URLs with this value, and a live item whose URL equals it skips the
    * listener statistics probe. Being volatile, a write from one thread is seen at once by the
    * others.
    */
   volatile String lastBadUrl;
   /**
    * True when Playlist.isExpandable reports that the track arrays need expansion by the playlist
    * manager. The list then comes from the manager, is saved in onStop, and onRestart reloads or
    * expands it again.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track is played as soon as both the list and the service are ready;
    * refreshList and the service connection each clear it after use.
    */
   private boolean pendingAutoPlay;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
    * survives recreation through the saved instance state.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 should show the track info. onPrepareDialog fills the dialog only when it
    * is set, and the OK button and cancelling both clear it.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private ActiveTransfer activeTransfer;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet resolved; onCreate replaces it with the default theme color, which the share
    * texts pass to AppUtils.getAppLabel.
    */
   int themeColor = -1;
   /**
    * Ringtone action code (1 ringtone, 2 notification, 3 alarm) and track index, held while a
    * permission dialog or the system settings screen is open. -1 in both means no action is
    * waiting, and every exit path of the permission flow resets them.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private PlaybackMode playbackMode = PlaybackMode.STREAM;
   private Toast toast = null;
   /**
    * Icon tints. applyThemeColors overwrites both; the shuffle and repeat indicators use
    * primaryColor for an active mode and secondaryColor for an inactive one.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBound turns true in onServiceConnected; bindRequested marks a pending bindService
    * call, so onStart binds at most once and onStop unbinds a bind that has not connected yet.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * These four flags gate the matching context-menu entries and the handlers behind them; as
    * initialized, only sharing is enabled.
    */
   private boolean allowRingtone = false;
   private boolean allowNotification = false;
   private boolean allowAlarm = false;
   private boolean allowShare = true;
   private boolean showShareAction = true;
   private boolean blinkVisible = false;
   /**
    * Created with the thread that builds the activity, normally the main thread, so runnables
    * posted here may touch dialogs and views.
    */
   private final Handler mainHandler = new Handler();
   private int lastRotation = -1;
   /**
    * Track index from the launch intent's AutoPlayTrack extra, or -1. Whichever of refreshList and
    * onServiceConnected first has both a list and a service consumes it and resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Called on the main thread once bindService connects. It adopts the service's playlist or
    * hands ours over, starts a cache sync, and starts any playback the launch intent or
    * pendingAutoPlay asked for.
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder)
      {
         // The service object is read out of the binder's serviceReference; the checks that follow
         // allow for it being null.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;
         refreshControls();
         if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
         {
            startTimeBlink();
         }
         if ((playlist != null) && (audioService != null))
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               // When the service already holds a playlist equal to ours, the service's instance
               // replaces ours, so both sides share one object and one current index, and the
               // adapter is moved to that instance.
               if (playlist.isSameAs(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setActive(true);
                  // Update adapter
                  EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // No playlist in service, so set ours
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setActive(true);
            }

            // The current track's cache state depends on the service, so a sync pass starts.
            startCacheSync();

            // A track named by the launch intent wins over pendingAutoPlay. Both are cleared after
            // use, so a later reconnection does not start playback again.
            if (autoPlayTrack >= 0)
            {
               // Start playing requested track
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
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
         // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder)
      {
         // The shared cache file is passed to loadCache first and this activity's own file to
         // mergeAndDelete after it; the cache receiver reacts to a LOADED broadcast naming either
         // file.
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;
         audioCacheService.loadCache("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio227461_cache.dat");
         // The adapter may exist already, so it is given the service now, and the rows' cache
         // states are synchronized.
         EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setCacheService(audioCacheService);
         }
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
         // audioCacheService keeps its value here; onStop is the place that clears it.
         cacheBound = false;
         activeTransfer = null;
      }
   };

   // Blinks the current time while playback is paused
   private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // Each tick applies the current blinkVisible value and then flips it, so the time view
         // alternates between visible and invisible at whatever rate RepeatingTimer runs.
         if (currentTimeView != null)
         {
            if (blinkVisible)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);

            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Copies the service position into the seek bar and elapsed time, then reposts itself one
    * second later only while the service is playing. Once playback stops the chain ends, and
    * refreshControls must post it again.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService == null)
         {
            return;
         }

         if (seekBar != null)
         {
            int pos = audioService.getPosition();
            // -1 means the service has no position; the text then shows 0:00.
            if (pos != -1)
            {
               seekBar.setProgress(pos);
               setCurrentTime(TimeFormat.format(pos));
            }
            else
            {
               seekBar.setProgress(pos);
               setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
            {
               // Repeat once per second
               seekBar.postDelayed(progressRunnable, 1000L);
            }
         }
      }
   };

   /**
    * Lowercases the literal and adds a suffix, so the result is always "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to the label used in setRingtone's error toasts. Any other type
    * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
    * TYPE_ALARM.
    */
   private String getTypeLabel(int ringtoneType)
   {
      int resId;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }

      return getString(resId);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio227461_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.check(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Code 50 is the system write-settings screen opened by requestWriteSettings. If the grant
      // is now present and an action is waiting, it continues into the storage permission step;
      // otherwise the waiting action is dropped. Every code still reaches the base class
      // afterwards.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
            {
               setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            // Reset pending indices
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Registered through LocalBroadcastManager in onStart, so it runs on the main thread and
    * updates views directly. It handles state, position, now-playing text and error broadcasts
    * from AudioService.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isCurrentPlaylistActive())
         {
            // Not for us
            return;
         }

         if ("com.obvavik.moalmanshawi.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.obvavik.moalmanshawi.extra.STATE");
            intent.getIntExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0);

            // Enum.valueOf throws if the STATE extra is missing or names no PlayerState, so the
            // service must always send a valid state name with this action.
            switch (AudioService.PlayerState.valueOf(stateName))
            {
               // Preparing already shows the pause button and a zero time, since a track is about
               // to play, and takes the title from the service's now-playing text.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayButtons(true);
                  stopTimeBlink();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  break;
               }
               case Stopped:
               {
                  resetProgress();
                  updatePlayButtons(false);
                  stopTimeBlink();

                  // The title is cleared only when it shows real text, so the no_track placeholder
                  // is left in place.
                  if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                  {
                     // Clear title
                     setTrackTitle("");
                  }
                  break;
               }
               // refreshControls sets the bar's maximum to the new track's duration and restarts
               // the one-second progress loop.
               case Playing:
               {
                  // Refresh the seekbar
                  refreshControls();
                  updatePlayButtons(true);
                  stopTimeBlink();
                  break;
               }
               // A paused track keeps its position and makes the elapsed time blink until playback
               // resumes or stops.
               case Paused:
               {
                  updatePlayButtons(false);
                  startTimeBlink();
                  break;
               }
               default:
                  break;
            }

            // Refresh the list in case the list item can be played
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ("com.obvavik.moalmanshawi.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The position arrives in the same units as the seek bar maximum, which
               // refreshControls takes from getDuration; a missing extra counts as 0.
               int newPosition = intent.getIntExtra("com.obvavik.moalmanshawi.extra.SEEK_POSITION", 0);

               seekBar.setProgress(newPosition);
               setCurrentTime(TimeFormat.format(newPosition));
            }
            return;
         }

         if ("com.obvavik.moalmanshawi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.obvavik.moalmanshawi.extra.NOW_PLAYING_TEXT");

            // Empty text shows the no_track placeholder. Non-empty text is replaced by an empty
            // title while the player is stopped and the title holds real text, matching the
            // clearing done in the Stopped branch.
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else
            {
               if ((audioService != null)
                   && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                   && (statusText != null)
                   && (!statusText.equals(getString(R.string.no_track))))
               {
                  // Clear title text
                  nowPlayingText = "";
               }
            }

            setTrackTitle(nowPlayingText);
            return;
         }

         if (!"com.obvavik.moalmanshawi.broadcast.TRACK_CHANGED".equals(action)
             && "com.obvavik.moalmanshawi.broadcast.ERROR".equals(action))
         {
            // The service's error message takes the place of the track title; a missing message
            // leaves the title unchanged.
            String errorMessage = intent.getStringExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE");

            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // A status change redraws the rows. A load of the shared cache or of this activity's
         // cache file makes the statuses stale, so a sync pass runs.
         if ("com.obvavik.moalmanshawi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED".equals(action))
         {
            String fileName = intent.getStringExtra("com.obvavik.moalmanshawi.extra.FILENAME");
            if ("audio_cache.dat".equals(fileName) || "Audio227461_cache.dat".equals(fileName))
            {
               // The rows bound before the map loaded show its statuses now; the sync only
               // redraws what it changes.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
               startCacheSync();
            }
         }
         else if ("com.obvavik.moalmanshawi.AudioCache.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.obvavik.moalmanshawi.extra.ERROR_MESSAGE");
            // Only a non-empty message produces a long toast; empty errors are silent.
            if ((errorMessage != null) && (errorMessage.length() > 0))
            {
               Toast.makeText(Audio227461.this, errorMessage, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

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
    * Handles the playlist manager's replies. A loaded or expanded playlist replaces ours and is
    * merged with the service, a failed load falls back to expansion, and an expansion error stops
    * the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced. It is true when the service has no playlist or
            // one equal to the old list, so the service may follow the new one; it is false when
            // audioService is null or plays a different list.
            boolean playlistWasServicePlaylist = true;
            if ((audioService == null)
                || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
            {
               playlistWasServicePlaylist = false;
            }

            // The modes are resolved before the swap, so the incoming list takes the saved shuffle
            // and repeat choices rather than its own.
            Playlist.RepeatMode playlistRepeatMode = resolveRepeatMode();
            Playlist.ShuffleMode playlistShuffleMode = resolveShuffleMode();

            // The manager passes the playlist through its static current-playlist slot; a null
            // slot leaves the screen unchanged.
            Playlist managerPlaylist = Audio227461_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null)
            {
               playlist = managerPlaylist;
               playlist.repeatMode = playlistRepeatMode;
               playlist.shuffleMode = playlistShuffleMode;

               // Carries the service's current track and player state over to the new list and
               // hands it to the service.
               mergeWithService(playlist);

               // Refresh list
               refreshList();
               updateModeIndicators();

               // Save playlist to disk for future runs
               savePlaylistFile();

               // Update the service playlist
               if (playlistWasServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshControls();

               // After a reload the controls are rebuilt, and a paused track of this list blinks
               // again as it did before.
               if ((audioService != null) && isCurrentPlaylistActive()
                   && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
               {
                  startTimeBlink();
               }
            }
            return;
         }

         if ("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When the manager reports that nothing was loaded, the list is built by expansion
            // instead, which also starts the refresh spinner.
            expandPlaylist();
            return;
         }

         // Same as the loaded case, except nothing is saved here, because expandPlaylist already
         // asked the manager to save after expanding, and the spinner stops even when no playlist
         // arrived.
         if ("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean playlistWasServicePlaylist = true;
            if ((audioService == null)
                || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
            {
               playlistWasServicePlaylist = false;
            }

            Playlist.RepeatMode playlistRepeatMode = resolveRepeatMode();
            Playlist.ShuffleMode playlistShuffleMode = resolveShuffleMode();

            Playlist managerPlaylist = Audio227461_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null)
            {
               playlist = managerPlaylist;
               playlist.repeatMode = playlistRepeatMode;
               playlist.shuffleMode = playlistShuffleMode;

               mergeWithService(playlist);

               // Refresh list
               refreshList();
               updateModeIndicators();

               // Update the service playlist
               if (playlistWasServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Hide the rotating ring
            stopRefreshAnimation();
            return;
         }

         if (!"com.obvavik.moalmanshawi.Audio227461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
             && "com.obvavik.moalmanshawi.Audio227461.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status name goes through Enum.valueOf, so it must name a PlaylistStatus; only
            // ERROR_EXPANDING has an effect, which stops the spinner.
            String statusName = intent.getStringExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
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

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }

      int viewId = view.getId();

      // The play button hands this screen's playlist to the service and starts it at the
      // playlist's current index, or 0 without a playlist, so it also takes the service over from
      // whatever list it held.
      if (viewId == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio227461.this, audioService.getClass());
            playIntent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (viewId == R.id.pause)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getPauseAction(), null, Audio227461.this, audioService.getClass()));
         }
      }
      else if (viewId == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, Audio227461.this, audioService.getClass()));
         }
      }
      else if (viewId == R.id.prev)
      {
         // While the service plays this list, moving back is the service's job; otherwise only the
         // local current index moves and the rows redraw, without starting playback.
         if (isCurrentPlaylistActive())
         {
            startService(new Intent(audioService.getPrevAction(), null, Audio227461.this, audioService.getClass()));
         }
         else
         {
            if (playlist != null)
            {
               playlist.previous();

               // Refresh the list in case the list item can be played
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(Audio227461.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (viewId == R.id.next)
      {
         // Same split as previous: the service advances when it plays this list, otherwise the
         // local list advances with reason MANUAL.
         if (isCurrentPlaylistActive())
         {
            startService(new Intent(audioService.getNextAction(), null, Audio227461.this, audioService.getClass()));
         }
         else
         {
            if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);

               // Refresh the list in case the list item can be played
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(Audio227461.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
         // Any mode other than SEQUENTIAL counts as on, so a press always toggles between the two
         // modes and shows a confirming toast.
         if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
         {
            // Turn shuffle on
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            // Turn shuffle off
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (viewId == R.id.indicator_repeat)
      {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per press; for
         // example a press while ONE_TRACK is active selects ALL_TRACKS.
         Playlist.RepeatMode repeatMode = resolveRepeatMode();

         switch (repeatMode)
         {
            case OFF:
               // Repeat current track
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               // Repeat all tracks
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               // Turn repeat off
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio227461_activity_title);

      // With NO_ID as inflated id, the inflated control bar keeps its own root id instead of
      // taking one from the stub.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         // This will replace the ViewStub in the layout with the inflated layout
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         repeatIndicator.setOnClickListener(this);
      }

      // recyclerView is dereferenced without null checks in many methods, so the layout must
      // contain R.id.recycler.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeColor == -1)
      {
         themeColor = AppUtils.getDefaultThemeColor(this);
      }

      // True when the track-info dialog was open or a fetch was pending before recreation; it
      // forces the playlist load below to use a maximum age of 0.
      boolean trackInfoActive;
      // The keys read here match those written in onSaveInstanceState.
      if (savedInstanceState != null)
      {
         trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoActive;

         lastBadUrl = savedInstanceState.getString("LastBad7Html");

         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            trackInfoActive = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // At least restore the Title if the activity is recreating the playlist
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         // The spinner request, the menu flag and the expandable flag are restored so the menu
         // built after recreation shows the same state.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoActive = false;
      }

      Intent intent = getIntent();
      // A recreated activity does not read the launch track again, so it starts only once.
      if (intent != null && savedInstanceState == null)
      {
         // -1 means no track was requested.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      pendingAutoPlay = false;

      // While the manager is idle, the list is set up now: an expandable list is loaded from its
      // saved JSON file and any other list is built from the four string arrays. While it is busy,
      // the result arrives later through PlaylistManagerReceiver.
      if (!Audio227461_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio227461_track_types, R.array.Audio227461_track_files);

         // The maximum age passed to loadPlaylist is AlarmManager.INTERVAL_DAY, 86,400,000 ms, or
         // 0 when the track-info dialog was involved before recreation.
         if (playlistExpandable)
         {
            needRefreshAction = true;

            // Load the saved playlist at most once per day, unless the TrackInfo dialog is involved
            loadPlaylist((!this.showingTrackInfo && !trackInfoActive) ? AlarmManager.INTERVAL_DAY : 0L);
         }
         else
         {
            // Build pre-populated playlist
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The same id is given to the playlist built in expandPlaylist.
            builder.id = "Audio227461/playlist_4";
            Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio227461_track_files, R.array.Audio227461_track_titles, R.array.Audio227461_track_descriptions, R.array.Audio227461_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = resolveShuffleMode();
            resourceBuilder.repeatMode = resolveRepeatMode();
            resourceBuilder.activityClassName = getClass().getName();

            playlist = resourceBuilder.build();

            refreshList();
         }
      }
      else
      {
         // On a fresh start the expandable and refresh flags are computed here; after recreation
         // they come from the saved state instead.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio227461_track_types, R.array.Audio227461_track_files);
         }

         // An expansion already running shows the spinner now; startRefreshAnimation defers it
         // when the menu does not exist yet.
         if (Audio227461_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Allow user to adjust media volume from this activity
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // Let the toolbar theme decide the colors until the toolbar swatch is ready
      applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Dialog 2 is built once from audio_track_info and filled on every show by onPrepareDialog;
      // OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
      // whose cancel stops the running fetch.
      Dialog dialog;
      switch (id)
      {
         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which)
               {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialogInterface)
               {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialogInterface)
               {
                  // Acts only while a fetch runs. removeDialog discards the instance, so the next
                  // showDialog(3) builds a new one.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(3);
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
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // When sharing is shown, the share item is forced onto the toolbar as an action with its own
      // icon.
      if (showShareAction)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when the playlist can be expanded. A progress request made
      // before the menu existed, recorded in startProgressWhenReady, is applied now.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   // True unless the device reports that it has no phone radio
   private boolean isPhone()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      // A running info fetch is cancelled so its callback does not post dialogs for a destroyed
      // activity.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      // A pause left the time blinking; the timer would otherwise keep ticking on this screen.
      blinkTimer.stop();

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      boolean result;

      int itemId = menuItem.getItemId();

      if (itemId == R.id.goto_current_track)
      {
         // A current index of -1 means there is no current track, which shows a toast instead of
         // scrolling.
         if ((playlist != null) && (playlist.getCurrentIndex() != -1))
         {
            layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
         }
         else
         {
            Toast.makeText(Audio227461.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         result = true;
      }
      else if (itemId == R.id.refresh)
      {
         // Save currently-visible list position
         saveListPosition();
         expandPlaylist();

         getEventName();
         getActivityTitleForAnalytics();
         result = true;
      }
      else if (itemId == R.id.repeat_mode_all)
      {
         // Each repeat menu choice needs a playlist; without one the item returns false and
         // reaches the base class.
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            result = true;
         }
         else
         {
            result = false;
         }
      }
      else if (itemId == R.id.repeat_mode_off)
      {
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            result = true;
         }
         else
         {
            result = false;
         }
      }
      else if (itemId == R.id.repeat_mode_single)
      {
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            result = true;
         }
         else
         {
            result = false;
         }
      }
      else if (itemId == R.id.share)
      {
         // The share text is chosen in order: the service's current track title plus its web URI,
         // then the playlist's current item through describeItem, then a generic text with the app
         // label. For a title Intro with a web location the text is the listening_to string for
         // Intro, a space, and the URI.
         String sharedText = "";

         if ((audioService != null) && audioService.hasCurrentTrack())
         {
            // Share the current track
            String trackTitle = audioService.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0) &&
                !trackTitle.equals(getString(R.string.no_track)))
            {
               sharedText = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && (item.hasWebLocation()))
            {
               if (sharedText.length() > 0)
               {
                  sharedText += " ";
               }
               sharedText += item.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
         {
            sharedText = describeItem(playlist.getCurrentItem());
         }

         String shareText = sharedText.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppLabel(Audio227461.this, themeColor))
                            : sharedText;

         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

         startActivity(shareIntent);
         result = true;
      }
      else if (itemId == R.id.shuffle_mode_off)
      {
         // Both shuffle choices return false, so the base class sees them too.
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         result = false;
      }
      else if (itemId == R.id.shuffle_mode_on)
      {
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         result = false;
      }
      else if (itemId == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, Audio227461.this, audioService.getClass()));
         }
         result = true;
      }
      else
      {
         result = false;
      }

      // Unhandled items, and handled ones that reported false, go on to the base class.
      return result || super.onOptionsItemSelected(menuItem);
   }

   @Override
   public final void onItemClick(int index)
   {
      // Negative indexes are ignored, so an unresolved row position never reaches playTrack.
      if (index < 0)
      {
         return;
      }

      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int index)
   {
      // Each added item uses the track index as its item id and the action as its group id;
      // onContextItemSelected decodes them in that form.
      if (playlist == null || !playlist.isValidIndex(index))
      {
         return;
      }

      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio, which isPhone checks.
      if (allowRingtone && isPhone())
      {
         menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (allowNotification)
      {
         menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (allowAlarm)
      {
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      // The cache and playback entries (groups 11 to 19) need the bound cache service. A remote
      // file not kept in the cache offers download, cancel and stream; other items offer play and,
      // once kept, delete. The current track offers pause and stop, and a started track start over.
      if ((item != null) && (audioCacheService != null))
      {
         CacheItem.CacheStatus status = audioCacheService.getCacheStatus(item.uri);
         // isCurrentTrack needs the service to hold this list with this row current; playing
         // additionally needs the service to be playing.
         boolean isCurrentTrack = isCurrentPlaylistActive() && playlist.isCurrentItem(index);
         boolean playing = isCurrentTrack && audioService.isPlaying();
         if (item.isDownloadable() && !audioCacheService.isReady(item.uri))
         {
            // For a remote file not ready in the cache: NONE offers download-and-play, download
            // and stream; STREAMING offers only download; DOWNLOADING offers only cancel; QUEUED
            // offers only stream; DOWNLOADED and PLAYING offer none of these.
            boolean busy = (status == CacheItem.CacheStatus.DOWNLOADING) || (status == CacheItem.CacheStatus.DOWNLOADED)
                           || (status == CacheItem.CacheStatus.PLAYING);
            if (!busy && (status != CacheItem.CacheStatus.QUEUED))
            {
               if (status != CacheItem.CacheStatus.STREAMING)
               {
                  menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
               }
               menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            if (status == CacheItem.CacheStatus.DOWNLOADING)
            {
               menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            if (!busy && (status != CacheItem.CacheStatus.STREAMING))
            {
               menu.add(14, index, 0, R.string.audio_context_menu_stream);
            }
         }
         else if (!playing)
         {
            menu.add(15, index, 0, R.string.audio_context_menu_play);
         }
         if (playing)
         {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
         }
         if (playing || (isCurrentTrack && audioService.isPaused()))
         {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
         }
         // Start over appears when the current track has a player position above 0, or another
         // track has a saved cache position above 0.
         if (isCurrentTrack ? (audioService.getPosition() > 0) : (audioCacheService.getCachePosition(item.uri) > 0))
         {
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
         }
         if (audioCacheService.isReady(item.uri))
         {
            menu.add(19, index, 0, R.string.audio_context_menu_delete);
         }
      }

      if (allowShare)
      {
         menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int index = item.getItemId();
      // Item ids are track indexes, so -1 marks an item added elsewhere, which the base class
      // handles.
      if (index == -1)
      {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      AudioItem selectedItem;

      switch (groupId)
      {
         // Track info stores the item in pendingItem and shows the progress dialog;
         // onPrepareDialog then starts the fetch.
         case 6:
            // Show Track info
            if (playlist != null)
            {
               selectedItem = playlist.getItem(index);
               if (selectedItem != null)
               {
                  pendingItem = selectedItem;
                  showDialog(3);
               }
            }
            break;
         case 1:
            // Ringtone
            if (allowRingtone)
            {
               // On API 23 and later the system write-settings grant is needed first.
               // setRingtoneWithPermission then checks the storage permission. Action codes 1, 2 and 3 double
               // as permission request codes.
               if (canWriteSettings())
                  setRingtoneWithPermission(1, index);
               else
                  requestWriteSettings(1, index);
            }
            break;
         case 2:
            // Notification sound
            if (allowNotification)
            {
               if (canWriteSettings())
                  setRingtoneWithPermission(2, index);
               else
                  requestWriteSettings(2, index);
            }
            break;
         case 3:
            // Alarm sound
            if (allowAlarm)
            {
               if (canWriteSettings())
                  setRingtoneWithPermission(3, index);
               else
                  requestWriteSettings(3, index);
            }
            break;
         case 4:
            // Share
            if (allowShare)
            {
               Intent shareIntent = null;

               if (playlist != null)
               {
                  selectedItem = playlist.getItem(index);
                  if (selectedItem != null)
                  {
                     String sharedText = describeItem(selectedItem);
                     String shareText = sharedText.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getAppLabel(Audio227461.this, themeColor))
                                        : sharedText;
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else
                  {
                     Toast.makeText(Audio227461.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(Audio227461.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null)
               {
                  startActivity(shareIntent);
               }
            }
            break;
         // Builds a PLAY intent for AudioService naming the track, the playlist id, the manager's
         // action prefix and a pending intent that loads the saved playlist file, wraps it in a
         // PendingIntent and gives it to the cache service as the autoplay action of the download.
         case 11:
            // Download for immediate play
            if (playlist != null)
            {
               selectedItem = playlist.getItem(index);
               if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLive())
               {
                  // A fresh request code per PendingIntent keeps it from matching an earlier one
                  // with the same action and component, whose extras would otherwise be reused.
                  int downloadRequestCode = IdGenerator.next();
                  Playlist useList = playlist;
                  String title = selectedItem.title;

                  // Build the PlayTrack intent for AudioService
                  Intent playIntent = new Intent("com.obvavik.moalmanshawi.audio.action.PLAY",
                                                 null,
                                                 Audio227461.this,
                                                 AudioService.class);
                  playIntent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0);
                  if (useList != null)
                  {
                     playIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYLIST_ID", useList.id);
                  }
                  playIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYLIST_MANAGER_PREFIX", Audio227461_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("com.obvavik.moalmanshawi.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio227461_PlaylistManager.createLoadIntent(Audio227461.this, "Audio227461_playlist.json");
                  playIntent.putExtra("com.obvavik.moalmanshawi.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(Audio227461.this, IdGenerator.next(), loadIntent, 0));

                  PendingIntent playPendingIntent = PendingIntent.getService(Audio227461.this, downloadRequestCode, playIntent, 0);

                  if (playPendingIntent != null)
                  {
                     if (audioCacheService != null)
                     {
                        // Download and auto-play when ready
                        audioCacheService.downloadWithOptions(selectedItem.uri, false, true, playPendingIntent);
                     }
                     else
                     {
                        // Without a bound cache service, the same request goes out as a DOWNLOAD
                        // start intent carrying the URI, the autoplay flag and the pending play
                        // intent.
                        Intent cacheIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                        cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(cacheIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(Audio227461.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            // Download
            if (playlist != null)
            {
               selectedItem = playlist.getItem(index);
               if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLive())
               {
                  // A plain download skips live items and downloads without autoplay, through the
                  // bound service or a DOWNLOAD start intent.
                  if (audioCacheService == null)
                  {
                     Intent cacheIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DOWNLOAD",
                                                     null,
                                                     getApplicationContext(),
                                                     AudioCacheService.class);
                     cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", selectedItem.uri);
                     cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
                  else
                  {
                     audioCacheService.download(selectedItem.uri, false);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; there is no start-intent path for it.
         case 13:
            // Cancel Download
            if ((playlist != null) && (audioCacheService != null))
            {
               selectedItem = playlist.getItem(index);
               if (selectedItem != null)
               {
                  audioCacheService.cancelDownload(selectedItem.uri);
               }
            }
            break;
         // Stream and play both start the track through playTrack.
         case 14:
         case 15:
            // Play (selected)
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Pause and stop act only when the service holds this list and the chosen row is its
         // current track.
         case 16:
            // Pause
            if ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(index))
            {
               audioService.startIndex = 0;
               audioService.setActive(true);
               startService(new Intent(audioService.getPauseAction(), null, Audio227461.this, audioService.getClass()));
            }
            break;
         case 17:
            // Stop
            if ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(index))
            {
               audioService.startIndex = 0;
               audioService.setActive(true);
               startService(new Intent(audioService.getStopAction(), null, Audio227461.this, audioService.getClass()));
            }
            break;
         // The current track is sought to 0 in the player and its saved cache position reset; any
         // other track only has its saved cache position reset, which needs the cache service.
         case 18:
            // Start over
            if ((audioService != null) && (playlist != null))
            {
               boolean refreshList = false;

               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(index))
               {
                  audioService.startIndex = 0;
                  audioService.setActive(true);
                  audioService.seekTo(0);

                  if (audioCacheService != null)
                  {
                     audioCacheService.setCachePosition(playlist.getUri(index), 0);
                  }

                  refreshList = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setCachePosition(playlist.getUri(index), 0);
                  refreshList = true;
               }

               if (refreshList)
               {
                  // Refresh the list in case the list item can be played
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Delete goes through the bound cache service, or through a DELETE start intent with the
         // URI when none is bound.
         case 19:
            // Delete
            if (playlist != null)
            {
               selectedItem = playlist.getItem(index);
               if (selectedItem != null)
               {
                  if (audioCacheService == null)
                  {
                     Intent cacheIntent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.DELETE",
                                                     null,
                                                     getApplicationContext(),
                                                     AudioCacheService.class);
                     cacheIntent.putExtra("com.obvavik.moalmanshawi.extra.FROM_URI", selectedItem.uri);
                     startService(cacheIntent);
                  }
                  else
                  {
                     audioCacheService.deleteCache(selectedItem.uri);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Save currently-visible list position
      saveListPosition();

      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2)
      {
         // Five optional rows (artist, album, year, stream statistics, description) each hide
         // their heading, divider and text when the value is null or empty, and show them with the
         // value otherwise; an empty title falls back to track_has_no_title.
         if (showingTrackInfo && (trackInfoView != null))
         {
            // Set fresh values
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
               titleText.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistHeadingLine != null)
               {
                  artistHeadingLine.setVisibility(View.GONE);
               }

               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistHeadingLine != null)
               {
                  artistHeadingLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumHeadingLine != null)
               {
                  albumHeadingLine.setVisibility(View.GONE);
               }

               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumHeadingLine != null)
               {
                  albumHeadingLine.setVisibility(View.VISIBLE);
               }

               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearHeadingLine != null)
               {
                  yearHeadingLine.setVisibility(View.GONE);
               }

               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearHeadingLine != null)
               {
                  yearHeadingLine.setVisibility(View.VISIBLE);
               }

               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastHeadingLine != null)
               {
                  shoutcastHeadingLine.setVisibility(View.GONE);
               }

               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastHeadingLine != null)
               {
                  shoutcastHeadingLine.setVisibility(View.VISIBLE);
               }

               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionHeadingLine != null)
               {
                  descriptionHeadingLine.setVisibility(View.GONE);
               }

               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionHeadingLine != null)
               {
                  descriptionHeadingLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // Restore the saved scroll position
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posting defers the scroll until the dialog has been laid out; scrolling
                     // before layout would have no content height to scroll within.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
         }
      }
      else if (id == 3)
      {
         // Picks a fetch for the pending item: a live item with a new URL runs StreamProbeTask, a
         // live item matching lastBadUrl shows empty statistics at once, an asset runs
         // AssetProbeTask on its opened file, and anything else runs FetchTask on the URI. Each
         // path ends in showTrackInfo.
         final AudioItem item = pendingItem;
         if (item != null)
         {
            if (item.type.isLive())
            {
               // The URL is probed only when it differs from lastBadUrl; a null URL never counts
               // as new.
               if (isNewUrl(item.uri))
               {
                  pendingItem = item;
                  // Fetch the stream's listener statistics
                  StreamProbeTask probeTask = new StreamProbeTask(new StreamProbeTask.PlaylistCallback()
                  {
                     @Override
                     public final void onResult(ListenerStats stats)
                     {
                        showTrackInfo(item, stats, null);
                     }
                  });
                  infoTask = probeTask;
                  probeTask.execute(new String[]{item.uri});
                  return;
               }

               showTrackInfo(item, ListenerStats.empty(), null);
               return;
            }

            pendingItem = item;
            TrackInfoListener listener = new TrackInfoListener()
            {
               @Override
               public final void onTrackInfo(TrackInfo info)
               {
                  showTrackInfo(item, ListenerStats.empty(), info);
               }
            };

            if (item.isAsset())
            {
               // Local file
               AssetProbeTask probeTask = new AssetProbeTask(listener);
               infoTask = probeTask;
               try
               {
                  String fileName = item.uri;
                  String folder = playlist.folder;
                  // The asset path joins the playlist folder and the file name: folder audio and
                  // file a.mp3 give audio/a.mp3, while an empty or null folder gives a.mp3.
                  String filePath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  probeTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                  return;
               }
               catch (IOException e)
               {
                  // When the asset cannot be opened, the dialog still shows the title and
                  // description, without tags.
                  e.printStackTrace();

                  infoTask = null;
                  pendingItem = null;

                  if (mainHandler != null)
                  {
                     mainHandler.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           showTrackInfo(item, ListenerStats.empty(), null);
                        }
                     });
                  }
                  return;
               }
            }

            FetchTask fetchTask = new FetchTask(listener);
            infoTask = fetchTask;
            fetchTask.execute(new String[]{item.uri});
            return;
         }

         // Without a pending item there is nothing to fetch; the removal is posted because the
         // dialog is still being prepared for showing at this point.
         if (mainHandler != null)
         {
            mainHandler.post(new Runnable()
            {
               @Override
               public final void run()
               {
                  removeDialog(3);
               }
            });
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Checks the shuffle and repeat submenu entries that match the modes resolved the same way
      // as the control bar indicators.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         MenuItem subItem;

         SubMenu shuffleMenu = item.getSubMenu();
         if (shuffleMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            subItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (subItem != null)
            {
               subItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         MenuItem subItem;

         SubMenu repeatMenu = item.getSubMenu();
         if (repeatMenu != null)
         {
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            int menuId;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  menuId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuId = R.id.repeat_mode_all;
                  break;
               default:
                  menuId = R.id.repeat_mode_off;
            }
            subItem = repeatMenu.findItem(menuId);
            if (subItem != null)
            {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable lists act on return. An EXPANDED status expands again, SAVED reloads the
      // file with a one-day maximum age, and any other status does nothing.
      if (playlistExpandable)
      {
         AdHelper.refresh();
         PlaylistStatus status = Audio227461_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(AlarmManager.INTERVAL_DAY);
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
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // pendingItem is saved only when non-null, so after recreation it reads back as null when no
      // fetch was pending.
      if (pendingItem != null)
      {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadUrl);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is read only while the dialog shows; otherwise the key is not written
      // and onCreate's default of 0 applies.
      if (showingTrackInfo && (trackInfoView != null))
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            // Save current scroll position
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      playbackMode = PodcastPreferences.getPlaybackMode(this);

      // The service is bound with a START action and BIND_AUTO_CREATE, which creates it if it is
      // not running.
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;

         Intent intent = new Intent("com.obvavik.moalmanshawi.audio.action.START",
                                    null,
                                    Audio227461.this,
                                    AudioService.class);
         intent.putExtra("com.obvavik.moalmanshawi.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is started before it is bound, so it keeps running after onStop unbinds
      // it. When already bound, the shared cache is reloaded and this activity's file merged again.
      if (!cacheBound && !cacheBindRequested)
      {
         cacheBindRequested = true;
         Intent intent = new Intent("com.obvavik.moalmanshawi.AudioCache.action.START",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
         startService(intent);
         bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
      }
      else if (cacheBound && (audioCacheService != null))
      {
         audioCacheService.loadCache("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio227461_cache.dat");
      }

      // Each receiver is registered only when its field is null; onStop unregisters and nulls all
      // four, so every start registers them once.
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.broadcast.STATE_CHANGED");
         filter.addAction("com.obvavik.moalmanshawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.obvavik.moalmanshawi.broadcast.POSITION_CHANGED");
         filter.addAction("com.obvavik.moalmanshawi.broadcast.TRACK_CHANGED");
         filter.addAction("com.obvavik.moalmanshawi.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (cacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED");
         filter.addAction("com.obvavik.moalmanshawi.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         cacheReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(cacheReceiver, filter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.obvavik.moalmanshawi.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      refreshControls();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // The list is saved only when the manager is not already saving or expanding.
      if (playlistExpandable && !Audio227461_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylistFile();
      }

      // Stop list caching
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Disconnect from the service, also when the bind has not connected yet
      if (serviceBound || bindRequested)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // The cache is saved while audioCacheService still refers to the bound service.
      AudioCacheService.requestSave(Audio227461.this, audioCacheService);
      if (cacheBound || cacheBindRequested)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindRequested = false;
         audioCacheService = null;
      }

      if (cacheReceiver != null)
      {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cached view references are dropped; setTrackTitle and refreshControls look them up again.
      titleView = null;
      seekBar = null;
      // This also clears startProgressWhenReady, so a stopped activity does not resume the spinner
      // on its own.
      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      // -1 means no swatch, so the control bar keeps its background; the text color still goes to
      // applyThemeColors, which resolves -1 from the toolbar theme.
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults)
   {
      // Codes 1 to 3 come from setRingtoneWithPermission and map to TYPE_RINGTONE, TYPE_NOTIFICATION and
      // TYPE_ALARM.
      switch (requestCode)
      {
         case 1:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Reset pending indices
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Records the action so a permission result can resume it, then checks the storage write
    * permission. When missing, it shows a rationale dialog or requests it directly with
    * requestCode; when granted, it performs the action at once and clears the pending fields.
    */
   private void setRingtoneWithPermission(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener()
                                 {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int which)
                                    {
                                       switch (which)
                                       {
                                          case DialogInterface.BUTTON_POSITIVE:
                                             // The request code comes from pendingRequestCode, so
                                             // onRequestPermissionsResult maps it back to the
                                             // ringtone type.
                                             ActivityCompat.requestPermissions(Audio227461.this,
                                                                               new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                               pendingRequestCode);
                                             return;
                                          default:
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                             return;
                                       }
                                    }
                                 },
                                 new DialogInterface.OnCancelListener()
                                 {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface)
                                    {
                                       pendingRequestCode = -1;
                                       pendingTrackIndex = -1;
                                    }
                                 });
            return;
         }
         // Without a rationale to show, the permission is requested directly.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      // Codes outside 1 to 3 do nothing but still clear the pending fields.
      switch (requestCode)
      {
         case 1:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Stores the action, then asks the user to open the system write-settings screen for this
    * package; onActivityResult with code 50 resumes the action, and declining or cancelling clears
    * it.
    */
   private void requestWriteSettings(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
                           new DialogInterface.OnClickListener()
                           {
                              @Override
                              public final void onClick(DialogInterface dialogInterface, int which)
                              {
                                 switch (which)
                                 {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                       // Opens the system write-settings page for this package;
                                       // the result comes back with code 50.
                                       Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                       intent.setData(Uri.parse("package:com.obvavik.moalmanshawi"));
                                       startActivityForResult(intent, 50);
                                       return;
                                    }
                                    default:
                                       pendingRequestCode = -1;
                                       pendingTrackIndex = -1;
                                       return;
                                 }
                              }
                           },
                           new DialogInterface.OnCancelListener()
                           {
                              @Override
                              public final void onCancel(DialogInterface dialogInterface)
                              {
                                 pendingRequestCode = -1;
                                 pendingTrackIndex = -1;
                              }
                           });
   }

   /**
    * The positive and negative buttons share one click listener, which tells them apart by the
    * which argument; back or touching outside reaches the cancel listener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index holds an item,
    * the item is not live and, for a ringtone, that the device is a phone. It then starts
    * SetRingtoneService with the item, the playlist folder and the type; each failed check shows a
    * toast instead.
    */
   private void setRingtone(int index, int ringtoneType)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item;
            if (playlist.isValidIndex(index))
            {
               item = playlist.getItem(index);
            }
            else
            {
               item = null;
            }

            if (item != null)
            {
               if (item.type.isLive())
               {
                  Toast.makeText(Audio227461.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Notification and alarm sounds are allowed without a phone radio; only the
               // ringtone type is refused.
               if ((!isPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
               {
                  Toast.makeText(Audio227461.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(Audio227461.this, SetRingtoneService.class);
               intent.putExtra("com.obvavik.moalmanshawi.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.obvavik.moalmanshawi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.obvavik.moalmanshawi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }

            Toast.makeText(Audio227461.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(Audio227461.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(Audio227461.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Places a playlist built with only this screen's id, source, modes and class name in the
    * manager's static slot, then asks the manager to expand it from the four resource arrays and
    * save it to the JSON file. The result arrives as PLAYLIST_EXPANDED, and the spinner runs
    * meanwhile.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.action.EXPAND",
                                 null,
                                 getApplicationContext(),
                                 Audio227461_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio227461/playlist_4";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = resolveShuffleMode();
      builder.repeatMode = resolveRepeatMode();
      builder.activityClassName = getClass().getName();
      Audio227461_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227461_track_files);
      intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227461_track_titles);
      intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227461_track_descriptions);
      intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227461_track_types);
      intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME", "Audio227461_playlist.json");
      intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }

   /**
    * The playlist travels through the manager's static current-playlist slot rather than the
    * intent, so it is set before the SAVE action is sent.
    */
   private void savePlaylistFile()
   {
      Intent intent = new Intent("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Audio227461_PlaylistManager.class);
      intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME", "Audio227461_playlist.json");
      Audio227461_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * The maximum age is in milliseconds; the manager answers with PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      Intent intent = new Intent("com.obvavik.moalmanshawi.Audio227461.PlaylistManager.action.LOAD",
                                 null,
                                 this,
                                 Audio227461_PlaylistManager.class);
      intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.FILENAME", "Audio227461_playlist.json");
      intent.putExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(intent);
   }

   /**
    * statusText is updated even when the title view cannot be found, so the text is still saved
    * and compared later.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;

      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }

      if (titleView != null)
      {
         titleView.setText(title);
      }
   }

   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   private void resetProgress()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }

      setCurrentTime("0:00");
   }

   /**
    * Moves the playlist's current index first, then plays only if the adapter has an item at that
    * index and the service exists. The service receives this playlist and a PLAY intent with the
    * index.
    */
   private void playTrack(int index)
   {
      // Start playing requested track
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
      if ((item != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setActive(true);
         Intent intent = new Intent(audioService.getPlayAction(), null, Audio227461.this, audioService.getClass());
         intent.putExtra("com.obvavik.moalmanshawi.extra.TRACK_INDEX", index);
         startService(intent);

         // The title view is looked up again so the next title update finds the current view.
         titleView = null;
         // When the service is not bound yet, the same intent also binds it, and
         // onServiceConnected refreshes the controls instead.
         if (!serviceBound)
         {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshControls();
      }
   }

   /**
    * Creates the adapter on first use or gives the existing one the current playlist, restores the
    * saved scroll position, then handles a requested auto-play.
    */
   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         // Create the list adapter
         recyclerView.setAdapter(new EpisodeAdapter(Audio227461.this,
                                                    Audio227461.this,
                                                    Audio227461.this,
                                                    playlist,
                                                    audioCacheService,
                                                    R.layout.audio_list_row_audio227461));
      }
      else
      {
         EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      // Scroll to remembered position
      restoreListPosition();

      // Start playing a requested track now that we have a list
      if (playlist != null && audioService != null)
      {
         // A requested track plays only while the service is loading, or paused on another list.
         // For example with autoPlayTrack 3 and the service paused elsewhere, track 3 plays; while
         // the service plays anything, nothing starts. The request is dropped either way.
         if (autoPlayTrack >= 0)
         {
            boolean isActive = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isLoading() || (audioService.isPaused() && !isActive))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            if (!pendingAutoPlay)
            {
               return;
            }
            boolean isActive = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isLoading() || (audioService.isPaused() && !isActive))
            {
               playTrack(0);
            }
         }

         pendingAutoPlay = false;
      }
   }

   private SharedPreferences getModePreferences()
   {
      // The file name is not tied to this class.
      return getSharedPreferences("com.obvavik.moalmanshawi.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The saved preference comes first. Because getSavedRepeatMode yields OFF when nothing has been
    * saved, the playlist and service fallbacks apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode resolveRepeatMode()
   {
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode resolveShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Enum.valueOf throws if the stored name no longer matches a RepeatMode constant.
    */
   private Playlist.RepeatMode getSavedRepeatMode()
   {
      SharedPreferences preferences = getModePreferences();
      return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                                 : null;
   }

   private Playlist.ShuffleMode getSavedShuffleMode()
   {
      SharedPreferences preferences = getModePreferences();
      return preferences != null
             ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Uses this activity's private preferences; without a saved value it scrolls to row 0.
    */
   private void restoreListPosition()
   {
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
         int position = preferences.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(position);
         }
      }
   }

   /**
    * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
    * player state and current index. commit writes synchronously.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1)
         {
            position = 0;
         }
         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", position);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service exists, a playlist exists and the service holds an equal playlist;
    * the playback controls and broadcasts act on the service only in that case.
    */
   private boolean isCurrentPlaylistActive()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Below API 23 (M) there is no separate write-settings grant, so this is always true there.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   private void startTimeBlink()
   {
      if (blinkTimer != null)
      {
         blinkTimer.start();
      }
   }

   /**
    * Also forces the time back to visible, so a blink stopped mid-cycle does not leave it hidden.
    */
   private void stopTimeBlink()
   {
      if (blinkTimer != null && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startRefreshAnimation()
   {
      boolean pending;
      // While the menu item does not exist yet, startProgressWhenReady records the request, and
      // onCreateOptionsMenu starts the spinner later.
      if (refreshItem != null)
      {
         MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
         pending = false;
      }
      else
      {
         // Start the progress once the action item exists
         pending = true;
      }
      startProgressWhenReady = pending;
   }

   /**
    * Clears any pending request as well, so a later onCreateOptionsMenu does not start the
    * spinner.
    */
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.setActionView(refreshItem, null);
      }
      startProgressWhenReady = false;
   }

   /**
    * The indicators use the same resolved modes as the menu, so both show the same state.
    */
   private void updateModeIndicators()
   {
      showShuffleMode(resolveShuffleMode());
      showRepeatMode(resolveRepeatMode());
   }

   /**
    * SEQUENTIAL sets the shuffle icon with the secondary tint; SHUFFLE keeps the current icon and
    * uses the primary tint.
    */
   private void showShuffleMode(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         int color;
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = secondaryColor;
               break;
            case SHUFFLE:
               color = primaryColor;
               break;
            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the mode on this list and on the service's list, shuffling each at most once, then
    * redraws the rows, updates the indicator, saves the mode under PLAYLIST_MODE and toasts any
    * non-empty message.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         // Don't shuffle the same playlist twice
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameObject(playlist)))
         {
            servicePlaylist.shuffle();
         }
      }

      // The rows follow the new order
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
         adapter.notifyDataSetChanged();
      }

      showShuffleMode(shuffleMode);

      SharedPreferences preferences = getModePreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
    * the repeat icon, both in the primary tint.
    */
   private void showRepeatMode(Playlist.RepeatMode repeatMode)
   {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null)
      {
         int color;
         switch (repeatMode)
         {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = secondaryColor;
               break;
            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = primaryColor;
               break;
            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
               color = primaryColor;
               break;
            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the service and to this list, updates the indicator, saves it under
    * REPEAT_MODE and toasts any non-empty message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      showRepeatMode(repeatMode);

      SharedPreferences preferences = getModePreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * A single Toast is reused, so each new message replaces the text of the one on screen rather
    * than building another.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Play and pause swap places. Pause shows only when playing is true and the service holds this
    * list; for example a service playing another screen's list leaves the play button here.
    */
   private void updatePlayButtons(boolean playing)
   {
      boolean showPause = playing && isCurrentPlaylistActive();

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (showPause)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (showPause)
         {
            pauseButton.setVisibility(View.VISIBLE);
            return;
         }
         pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * -1 takes the text color of the toolbar theme as primaryColor, leaving it unchanged when no
    * theme resolves. secondaryColor is derived from that theme, or equals primaryColor. Primary
    * tints the transport buttons, title and times; secondary tints the shuffle and repeat
    * indicators.
    */
   private void applyThemeColors(int color)
   {
      if (color == -1)
      {
         int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            primaryColor = color;
         }
      }
      else
      {
         primaryColor = color;
      }

      secondaryColor = primaryColor;
      int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
      }

      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null)
      {
         playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null)
      {
         pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null)
      {
         trackTitle.setTextColor(primaryColor);
      }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null)
      {
         currentTime.setTextColor(primaryColor);
      }
      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null)
      {
         prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null)
      {
         nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
      {
         shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null)
      {
         repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null)
      {
         totalTime.setTextColor(primaryColor);
      }
   }

   private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName)
   {
      // This is false without a cache service or without a file name, so callers treat missing data
      // as not cached.
      return audioCacheService != null && fileName != null && fileName.length() > 0
             && new File(audioCacheService.getCachedPath(fileName)).exists();
   }

   /**
    * False for a null URL or one equal to lastBadUrl.
    */
   private boolean isNewUrl(String url)
   {
      return url != null && !url.equals(lastBadUrl);
   }

   // Brings the service's current track over to a newly loaded playlist and hands it to the service
   private void mergeWithService(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            // Skipped when the service already holds this very object. Otherwise the new list must
            // equal the service's list. The service's current index is kept if it still points at
            // the service's current item; else that item is looked up in the new list by item,
            // then by URI.
            if (!servicePlaylist.isSameObject(playlist))
            {
               if (!servicePlaylist.isSameAs(newPlaylist))
               {
                  return;
               }
               // For example, the service list with current index 2 whose current item sits at 5
               // in the new list gives index 5; an item found nowhere leaves the new list's index
               // unchanged.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The player state is copied whenever the service has a playlist, even when the object
            // is shared.
            newPlaylist.playerState = audioService.getPlayerState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Fills the dialog fields from the item, the stream statistics and the file tags.
    */
   private void fillTrackInfo(AudioItem item, ListenerStats stats, TrackInfo tags)
   {
      String shoutcastText;
      // Only the instance returned by ListenerStats.empty() counts as no statistics. With
      // statistics, the title gets the current song after a blank line, for example Radio, two
      // line separators, then Song A; the statistics text has five lines: status, current and
      // unique listeners, peak, maximum and bitrate.
      if (stats != null && stats != ListenerStats.empty())
      {
         String lineSeparator = System.getProperty("line.separator");
         trackInfoTitle = stats.getCurrentSong().length() > 0
                          ? item.title + lineSeparator + lineSeparator + stats.getCurrentSong()
                          : item.title;
         shoutcastText = new StringBuilder()
               .append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online
                                                         : R.string.metadata_status_offline)).append(lineSeparator)
               .append(getString(R.string.metadata_current_listeners,
                                 Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_peak_listeners,
                                 Integer.valueOf(stats.peakListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_max_listeners,
                                 Integer.valueOf(stats.maxListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
               .toString();
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      // Artist, album and year come from a file's tags. Without tags they are cleared, so
      // onPrepareDialog hides those rows.
      trackInfoArtist = (tags != null) ? tags.artist : "";
      trackInfoAlbum = (tags != null) ? tags.album : "";
      trackInfoYear = (tags != null) ? tags.year : "";
      trackInfoDescription = item.description;
   }

   /**
    * Clears the fetch state at once, then posts the dialog switch to mainHandler so it runs on the
    * main thread whichever thread calls this.
    */
   private void showTrackInfo(final AudioItem item, final ListenerStats stats, final TrackInfo tags)
   {
      infoTask = null;
      pendingItem = null;
      if (mainHandler != null)
      {
         mainHandler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // Hide the progress dialog
               removeDialog(3);
               fillTrackInfo(item, stats, tags);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewUrl(item.uri);
            }
         });
      }
   }

   /**
    * Builds listening_to text from the title with any album, artist and year in parentheses, then
    * a space and the URI when the item has a web location. Without a title the URI alone is used,
    * and the result is always wrapped in the listening_to string.
    */
   private String describeItem(AudioItem item)
   {
      String shareText = "";

      if (item != null)
      {
         String title = item.title;
         if ((title != null) && (title.length() > 0))
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            // Examples: album Al and year Yr give T (Al, Yr); artist Ar alone gives T (Ar); year
            // Yr alone gives T (Yr); all three give T (Al, Ar, Yr).
            if (hasAlbum || hasArtist || hasYear)
            {
               // Append the details to the title
               String text = title + " (";
               if (hasAlbum)
               {
                  text = text + album;
                  if (hasArtist)
                  {
                     text = text + ", " + artist;
                  }
                  if (hasYear)
                  {
                     text = text + ", " + year;
                  }
               }
               else if (!hasArtist)
               {
                  if (hasYear)
                  {
                     text = text + year;
                  }
               }
               else
               {
                  text = text + artist;
                  if (hasYear)
                  {
                     text = text + ", " + year;
                  }
               }
               title = text + ")";
            }

            // Add the URL
            shareText = item.hasWebLocation() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         }
         else
         {
            String url = item.uri;
            if ((url != null) && (url.length() > 0))
            {
               shareText = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, shareText);
   }

   /**
    * Looks the seek bar up again on every call. With this list active it enables the bar, sets
    * duration, position, times and title, starts the progress loop if playing and attaches the
    * seek listener; otherwise it resets everything to the idle no_track state and redraws the
    * rows.
    */
   private void refreshControls()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if ((audioService != null) && isCurrentPlaylistActive())
         {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when no view is cached, no status exists or it shows
               // the placeholder, so an error message set earlier stays visible.
               if ((titleView == null) ||
                   (statusText == null) ||
                   statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               String time;
               int pos = audioService.getPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  time = TimeFormat.format(pos);
               }
               else
               {
                  seekBar.setProgress(0);
                  time = "0:00";
               }
               setCurrentTime(time);

               int duration = audioService.getDuration();
               // A duration of -1 shows 0:00.
               setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  // Only user drags seek; the programmatic setProgress calls report fromUser false
                  // and so cause no seek.
                  if (fromUser && audioService != null)
                  {
                     if (isCurrentPlaylistActive())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar)
               {
               }
            });

            updatePlayButtons(audioService.isPlaying());
            return;
         }

         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopTimeBlink();

         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Each call starts a new pass and keeps only the latest in cacheTask.
    */
   private void startCacheSync()
   {
      cacheTask = new CacheSyncTask();
      cacheTask.execute();
   }

   // Synchronizes the cache status of the playlist items with the cache service
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * The pass reads the activity's fields through this reference.
       */
      Audio227461 activity = Audio227461.this;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         // The pass keeps the services it starts with: onStop and onDestroy null the fields on
         // the main thread while it may still run.
         final AudioCacheService audioCacheService = activity.audioCacheService;
         final AudioService audioService = activity.audioService;
         Playlist currentPlaylist = activity.playlist;
         boolean notifyChange = false;

         // Without a playlist or a cache service nothing is checked and the pass reports no
         // change.
         if ((currentPlaylist != null) && (audioCacheService != null))
         {
            // Read once per pass; on cellular, QUEUED downloadable non-live items are handed to
            // download below.
            boolean connectedToCellular = NetworkState.isCellularConnected();

            if (audioService != null)
            {
               boolean playlistIsActive = activity.playlist.isSameAs(audioService.getPlaylist());
               // When this list is not active, rows are compared with AudioItem.empty() instead of
               // the service's item.
               AudioItem currentItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               notifyChange = false;
               for (int i = 0; i < size && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String url = item.uri;
                     boolean isCurrentTrack = item.isSameTrack(currentItem);

                     if (audioCacheService.isCached(url))
                     {
                        CacheItem cacheItem = audioCacheService.getCacheItem(url);

                        // A pinned entry loses its flag unless its file exists, whatever the
                        // network. A downloaded entry is flagged in that case and otherwise drops
                        // back to NONE.
                        if (cacheItem.flagged)
                        {
                           if (!activity.cachedFileExists(audioCacheService, cacheItem.fileName))
                           {
                              audioCacheService.setCacheFlag(url, false);
                              notifyChange = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                           if (activity.cachedFileExists(audioCacheService, cacheItem.fileName))
                           {
                              audioCacheService.setCacheFlag(url, true);
                           }
                           else
                           {
                              audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
                           }
                           notifyChange = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        if (connectedToCellular && status == CacheItem.CacheStatus.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLive())
                           {
                              audioCacheService.download(item.uri, false);
                           }
                        }
                        else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                 && (!playlistIsActive || !isCurrentTrack))
                        {
                           // A row marked PLAYING or STREAMING that is not the current track of
                           // the active list drops to STOPPED.
                           audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.STOPPED);
                           notifyChange = true;
                        }
                     }

                     // The current track's status mirrors the player: playing and streaming gives
                     // STREAMING, playing gives PLAYING, paused gives PAUSED, and any other state
                     // leaves the status unchanged.
                     if (playlistIsActive && isCurrentTrack)
                     {
                        CacheItem.CacheStatus status;
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                           {
                              status = CacheItem.CacheStatus.STREAMING;
                           }
                           else
                           {
                              status = CacheItem.CacheStatus.PLAYING;
                           }
                        }
                        else
                        {
                           if (!audioService.isPaused())
                           {
                              continue;
                           }
                           status = CacheItem.CacheStatus.PAUSED;
                        }

                        audioCacheService.setCacheStatus(url, status);
                        notifyChange = true;
                     }
                  }
               }
            }
            else
            {
               // Audio Service is not ready
               int size = activity.playlist.size();
               notifyChange = false;
               for (int i = 0; i < size && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String url = item.uri;

                     if (audioCacheService.isCached(url))
                     {
                        CacheItem cacheItem = audioCacheService.getCacheItem(url);

                        // Same repair as the other branch, but rows needing no change are skipped
                        // with continue, so notifyChange is set only after a repair.
                        if (cacheItem.flagged)
                        {
                           if (activity.cachedFileExists(audioCacheService, cacheItem.fileName))
                           {
                              continue;
                           }
                           audioCacheService.setCacheFlag(url, false);
                        }
                        else
                        {
                           if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                           {
                              continue;
                           }
                           if (activity.cachedFileExists(audioCacheService, cacheItem.fileName))
                           {
                              audioCacheService.setCacheFlag(url, true);
                           }
                           else
                           {
                              audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
                           }
                        }
                        notifyChange = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = audioCacheService;
         }

         // Returned boxed as a Boolean, which onPostExecute unboxes.
         return notifyChange;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean notifyChange = (Boolean) result;
         // The rows are redrawn only when the pass changed something and was not cancelled.
         if (!isCancelled() && notifyChange && (activity.recyclerView != null))
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
