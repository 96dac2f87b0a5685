/*
 * Robolectric tests that drive AudioService by calling onStartCommand directly with action
 * intents, then idling the main looper, and checking the local broadcasts it sends in order. setUp
 * makes every ShadowMediaPlayer source report 1000 ms, keeps the newest shadow player so a test
 * can fire its completion, registers a recorder for state, track and error broadcasts, and creates
 * the service. tearDown destroys the service and clears the receiver and the manager's static
 * playlist. received() turns the recorded intents into short strings and empties the list, so each
 * assertion sees only what happened since the previous call.
 */
package com.obvavik.moalmanshawi;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Raw play action, used where a test builds the intent itself instead of asking the service
     * for getPlayAction().
     */
    private static final String PLAY = "com.obvavik.moalmanshawi.audio.action.PLAY";
    /**
     * Extra keys and broadcast actions are these prefixes plus a name, e.g. EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.obvavik.moalmanshawi.extra.";
    private static final String BROADCAST = "com.obvavik.moalmanshawi.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Replaced by the create listener whenever the service makes a MediaPlayer, so it always holds
     * the latest one; tests call invokeCompletionListener on it to end the current track.
     */
    private ShadowMediaPlayer player;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // ShadowMediaPlayer stands in for the media engine: every source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so the default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only onCreate runs here; the tests deliver each command by calling onStartCommand
        // themselves.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /** The sandbox keeps statics from one test to the next: the service, receiver and manager's playlist go. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        Audio227461_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Every track gets the same type, and "Track i" as its text; the one text array is passed for
     * two fields. With two URIs the texts are "Track 0" and "Track 1", and the error test expects
     * "Track 0" in its message.
     */
    private static Playlist playlist(String type, String... uris) {
        String[] texts = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            texts[i] = "Track " + i;
            types[i] = type;
        }
        return new Playlist.PlaylistBuilder("Audio227461/playlist_4", "Tracks").addTracks(uris, texts, texts, types).build();
    }

    /**
     * A negative index leaves out the TRACK_INDEX extra, as pause, stop, next and previous need no
     * track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Local broadcasts and posted work are delivered through the main looper, so they reach
        // the recorder only after this idle.
        ShadowLooper.idleMainLooper();
    }

    /** The action and main extra of each broadcast since the last call. */
    private List<String> received() {
        List<String> list = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Strips the shared prefix, e.g. the state action becomes "STATE_CHANGED".
            String action = intent.getAction().substring(BROADCAST.length());
            // State broadcasts give their state name, track broadcasts "track N" (N is -1 if the
            // index is absent), anything else its error message.
            list.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE")
                    : action.equals("TRACK_CHANGED") ? "track " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -1)
                    : intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        broadcasts.clear();
        return list;
    }

    @Test
    public void playsATrackPausesResumesAndStops() {
        service.setPlaylist(playlist("file", "http://localhost/a.mp3", "http://localhost/b.mp3"));

        send(service.getPlayAction(), 1);
        // Starting a track sends three broadcasts in this order: preparing, the new index, then
        // playing.
        assertEquals(List.of("Preparing", "track 1", "Playing"), received());
        assertEquals("http://localhost/b.mp3", service.getCurrentItem().uri);
        // 1000 ms is the length the media info provider in setUp gives every source.
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's tap intent must reopen the screen that owns this playlist, asking it
        // to auto-play track 1 and marking it as coming from the notification.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.obvavik.moalmanshawi.Audio227461", screen.getComponent().getClassName());
        assertEquals(1, screen.getIntExtra("AutoPlayTrack", -1));
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(List.of("Paused"), received());
        // Play on the loaded track resumes it instead of starting it again.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), received());
        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), received());
        // After stop no track position is reported, shown as -1, and the foreground notification
        // is gone.
        assertEquals(-1, service.getPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheModes() {
        Playlist playlist = playlist("file", "http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3");
        service.setPlaylist(playlist);

        // OFF: next stays on the last track, previous on the first, the last track's end stops.
        send(service.getPlayAction(), 2);
        // Drops the broadcasts from starting track 2 so the next assertion sees only what next
        // does.
        received();
        send(service.getNextAction(), -1);
        // In OFF mode next on the last track sends nothing at all.
        assertEquals(List.of(), received());
        player.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Stopped"), received());
        send(service.getPlayAction(), 0);
        received();
        send(service.getPrevAction(), -1);
        // Previous on track 0 still sends the full start sequence: it restarts the first track.
        assertEquals(List.of("Preparing", "track 0", "Playing"), received());

        // ONE_TRACK: a track's end plays it again; next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        player.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Preparing", "track 0", "Playing"), received());
        send(service.getNextAction(), -1);
        assertEquals(List.of("Preparing", "track 1", "Playing"), received());

        // ALL_TRACKS: the end of the last track goes round to the first, previous back to the last.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 is played again so its end can be checked in ALL_TRACKS mode.
        send(service.getPlayAction(), 2);
        received();
        player.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Preparing", "track 0", "Playing"), received());
        send(service.getPrevAction(), -1);
        assertEquals(List.of("Preparing", "track 2", "Playing"), received());

        // SHUFFLE: next follows the shuffled order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getNextAction(), -1);
        // After shuffle(), indexOf gives c.mp3's place in the new order and the expected track is
        // one further, wrapping by % 3; e.g. place 2 expects item 0.
        assertEquals(playlist.getItem((playlist.indexOf("http://localhost/c.mp3") + 1) % 3).uri, service.getCurrentItem().uri);
    }

    @Test
    public void playsOnceTheManagerHandsThePlaylistOver() throws IOException {
        Playlist playlist = playlist("file", "http://localhost/a.mp3", "http://localhost/b.mp3");
        // The manager reads the playlist back from this file in app storage.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio227461_playlist.json");
        Intent load = Audio227461_PlaylistManager.createLoadIntent(app, "Audio227461_playlist.json");
        Intent play = new Intent(PLAY)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio227461_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

        // The service has no playlist with this id yet, so it doesn't play; it starts the pending
        // load intent instead, as the next started service shows.
        service.onStartCommand(play, 0, 1);
        assertFalse(service.isActive());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getComponent(), started.getComponent());
        // The manager's handler is run by hand on the test thread rather than on an IntentService
        // worker.
        Audio227461_PlaylistManager manager = Robolectric.buildIntentService(Audio227461_PlaylistManager.class, started).create().get();
        manager.onHandleIntent(started);
        // Lets the manager's hand-over reach the service before the playback checks.
        ShadowLooper.idleMainLooper();

        assertEquals(playlist.id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("http://localhost/b.mp3", service.getCurrentItem().uri);
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void unplayableSourceSendsAnError() {
        // Makes setting this source on the shadow player throw, so preparing the track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/missing.mp3"), new IOException("not found"));
        service.setPlaylist(playlist("file", "http://localhost/missing.mp3"));

        send(service.getPlayAction(), 0);
        // The stop comes first, then an error whose message is built from the track's title.
        assertEquals(List.of("Stopped", "Unable to play Track 0"), received());
        assertTrue(service.isStopped());
    }
}
