package com.obvavik.moalmanshawi;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist screens Audioplayer_1619985070_02badf0e28, Audioplayer_1619987865_349227b455 and
 * Shoutcastradio_1619991091_f0427a6839, each opened from the home list: its playlist listed, a
 * track played, and Track info through its own helpers (the filled dialog, the fallback, the
 * error toast).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;

    @Before
    public void setUp() {
        // ShadowMediaPlayer stands in for the media engine: every source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Taps the screen's home entry and starts the screen; its manager then lists the playlist. */
    private PlaylistActivity open(Class<? extends PlaylistActivity> screen) throws Exception {
        PlaylistActivity opened = (PlaylistActivity) StartApp.open(StartApp.launch(), screen.getSimpleName());
        assertEquals(screen, opened.getClass());
        runServices();
        return opened;
    }

    /** Runs what the screen started: its manager's intents, AudioService's actions. */
    private void runServices() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildIntentService(service.asSubclass(android.app.IntentService.class), intent).create().handleIntent();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static View row(Activity screen, String title) {
        TextView text = (TextView) StartApp.find(screen.findViewById(R.id.recycler), title);
        assertNotNull("no row " + title, text);
        return (View) text.getParent();
    }

    /** Closes dialog 2 if open, long-presses the row and picks Track info; the fetch runs and its helper answers. */
    private void trackInfo(PlaylistActivity screen, String title) throws Exception {
        Dialog open = ShadowDialog.getLatestDialog();
        if (open instanceof AlertDialog && open.isShowing()) {
            ((AlertDialog) open).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, title).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        if (screen.infoTask != null) {
            screen.infoTask.get(10, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The text of a row of the showing dialog 2, null when the row is hidden. */
    private static String shown(PlaylistActivity screen, int textId) {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView text = (TextView) screen.trackInfoView.findViewById(textId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static String heading(PlaylistActivity screen, int headingId) {
        return ((TextView) screen.trackInfoView.findViewById(headingId)).getText().toString();
    }

    /**
     * Dialog 3 opening with no item pending: Android reopens it so after recreating the screen,
     * whose fetch then ended with it (Robolectric doesn't restore managed dialogs). The error toast.
     */
    private static void assertNoItemToasts(PlaylistActivity screen) {
        screen.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
    }

    @Test
    public void audioPlayerListsPlaysAndShowsTrackInfo() throws Exception {
        Audioplayer_1619985070_02badf0e28 screen = (Audioplayer_1619985070_02badf0e28) open(Audioplayer_1619985070_02badf0e28.class);
        // First run: no saved playlist, so the manager expanded the arrays and saved them.
        row(screen, "Track One");
        row(screen, "On the Air");
        assertTrue(app.getFileStreamPath("Audioplayer_1619985070_02badf0e28_playlist.json").exists());

        row(screen, "Episode One").performClick();
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Episode One", audioService.getCurrentItem().title);
        assertEquals("Episode One", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // A remote file's tags (TrackInfoCallback).
        String url = "http://localhost:8765/episode_one.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Moal Manshawi");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Quran");
        trackInfo(screen, "Episode One");
        assertEquals("Episode One", shown(screen, R.id.title_text));
        assertEquals("Moal Manshawi", shown(screen, R.id.artist_text));
        assertNull(shown(screen, R.id.album_text));
        assertEquals("Genre", heading(screen, R.id.year_heading));
        assertEquals("Quran", shown(screen, R.id.year_text));
        assertEquals("Address", heading(screen, R.id.description_heading));
        assertEquals(url, shown(screen, R.id.description_text));

        // A stream whose status page failed (TrackLoadCallback kept it): the fallback, not probed again.
        screen.lastFailedPath = "http://localhost:8765/stream";
        trackInfo(screen, "On the Air");
        assertEquals("On the Air", shown(screen, R.id.title_text));
        assertNull(shown(screen, R.id.artist_text));
        assertNull(shown(screen, R.id.year_text));
        assertEquals("http://localhost:8765/stream", shown(screen, R.id.description_text));

        assertNoItemToasts(screen);
    }

    @Test
    public void secondAudioPlayerListsPlaysAndShowsTrackInfo() throws Exception {
        Audioplayer_1619987865_349227b455 screen = (Audioplayer_1619987865_349227b455) open(Audioplayer_1619987865_349227b455.class);
        row(screen, "Episode Two");
        row(screen, "On the Air");
        assertTrue(app.getFileStreamPath("Audioplayer_1619987865_349227b455_playlist.json").exists());

        row(screen, "Track Two").performClick();
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Track Two", audioService.getCurrentItem().title);

        // A remote file's tags (TrackInfoLoadedCallback); the description row shows the item's.
        String url = "http://localhost:8765/episode_two.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        trackInfo(screen, "Episode Two");
        assertEquals("Episode Two", shown(screen, R.id.title_text));
        assertEquals("Juz Amma", shown(screen, R.id.album_text));
        assertNull(shown(screen, R.id.artist_text));
        assertEquals("Description", heading(screen, R.id.description_heading));
        assertEquals("A remote track", shown(screen, R.id.description_text));

        // The fallback (TrackInfoReadyRunnable) for a stream whose status page failed.
        screen.lastErrorMessage = "http://localhost:8765/stream";
        trackInfo(screen, "On the Air");
        assertEquals("On the Air", shown(screen, R.id.title_text));
        assertNull(shown(screen, R.id.album_text));
        assertEquals("The live radio stream", shown(screen, R.id.description_text));

        assertNoItemToasts(screen);
    }

    @Test
    public void radioListsPlaysAndShowsListenerStatistics() throws Exception {
        startStubServer();
        Shoutcastradio_1619991091_f0427a6839 screen = (Shoutcastradio_1619991091_f0427a6839) open(Shoutcastradio_1619991091_f0427a6839.class);

        row(screen, "On the Air").performClick();
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals("http://localhost:8765/stream", audioService.getCurrentItem().uri);

        // The station's status page ($15): the song it plays and the listener statistics.
        trackInfo(screen, "On the Air");
        assertEquals("On the Air", shown(screen, R.id.title_text));
        assertEquals("Title", heading(screen, R.id.album_heading));
        assertEquals("On the Air", shown(screen, R.id.album_text));
        String stats = shown(screen, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Stream is online\nListeners: "));
        assertTrue(stats, stats.endsWith("Max listeners: 32\nBitrate: 16 kbit/s"));
        assertEquals("http://localhost:8765/stream", shown(screen, R.id.description_text));
        assertNull(screen.redirectUrl);

        // The fallback ($17) once the status page has failed.
        screen.redirectUrl = "http://localhost:8765/stream";
        trackInfo(screen, "On the Air");
        assertEquals("On the Air", shown(screen, R.id.title_text));
        assertNull(shown(screen, R.id.album_text));
        assertNull(shown(screen, R.id.shoutcast_text));

        assertNoItemToasts(screen);
    }

    /** The stubs/ server on the &server; port, started unless one already listens there. */
    private static void startStubServer() throws Exception {
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("localhost", 8765)) {
                return;
            } catch (java.io.IOException notYet) {
                if (i == 0) {
                    Process server = new ProcessBuilder("python3", "stubs/server.py", "8765").inheritIO().start();
                    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                }
                Thread.sleep(100);
            }
        }
        throw new AssertionError("stubs/server.py did not start");
    }
}
