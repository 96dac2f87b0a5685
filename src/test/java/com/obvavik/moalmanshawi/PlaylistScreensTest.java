package com.obvavik.moalmanshawi;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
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

    @Before
    public void setUp() {
        // ShadowMediaPlayer stands in for the media engine: every source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        StartApp.closeAll();
    }

    /**
     * Taps the screen's home entry and starts the screen; StartApp runs its manager, which lists
     * the playlist (on the first run expanded from the arrays and saved).
     */
    private PlaylistActivity open(Class<? extends PlaylistActivity> screen) throws Exception {
        PlaylistActivity opened = (PlaylistActivity) StartApp.open(StartApp.launch(), screen.getSimpleName());
        assertEquals(screen, opened.getClass());
        assertTrue(app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
        return opened;
    }

    /** Taps the row: the AudioService the screen is bound to plays; its current item. */
    private static AudioItem play(Activity screen, String title) throws Exception {
        row(screen, title).performClick();
        StartApp.runStartedServices();
        AudioService audio = (AudioService) StartApp.services.get(AudioService.class);
        assertTrue(audio.isPlaying());
        return audio.getCurrentItem();
    }

    private static View row(Activity screen, String title) {
        TextView text = (TextView) StartApp.find(screen.findViewById(R.id.recycler), title);
        assertNotNull("no row " + title, text);
        return (View) text.getParent();
    }

    /** Closes dialog 2 if open, long-presses the row and picks Track info. */
    private static void select(PlaylistActivity screen, String title) {
        Dialog open = ShadowDialog.getLatestDialog();
        if (open instanceof AlertDialog && open.isShowing()) {
            ((AlertDialog) open).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, title).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
    }

    /** Track info of the row: the fetch runs and its helper answers. */
    private static void trackInfo(PlaylistActivity screen, String title) throws Exception {
        select(screen, title);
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
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioPlayerListsPlaysAndShowsTrackInfo() throws Exception {
        Audioplayer_1619985070_02badf0e28 screen = (Audioplayer_1619985070_02badf0e28) open(Audioplayer_1619985070_02badf0e28.class);
        row(screen, "Track One");
        row(screen, "On the Air");

        assertEquals("Episode One", play(screen, "Episode One").title);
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
        screen.lastBadUrl = "http://localhost:8765/stream";
        trackInfo(screen, "On the Air");
        assertEquals("On the Air", shown(screen, R.id.title_text));
        assertNull(shown(screen, R.id.artist_text));
        assertNull(shown(screen, R.id.year_text));
        assertEquals("http://localhost:8765/stream", shown(screen, R.id.description_text));

        assertNoItemToasts(screen);
    }

    /** The playing track's notification reopens the screen that played it, its id naming it. */
    @Test
    public void notificationReopensTheScreenOnThePlayingTrack() throws Exception {
        Audioplayer_1619985070_02badf0e28 screen = (Audioplayer_1619985070_02badf0e28) open(Audioplayer_1619985070_02badf0e28.class);
        play(screen, "Episode One");
        AudioService audio = (AudioService) StartApp.services.get(AudioService.class);
        assertEquals("Audioplayer_1619985070_02badf0e28/playlist", audio.getPlaylist().id);

        Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        Activity reopened = StartApp.setup(reopen);
        assertEquals(Audioplayer_1619985070_02badf0e28.class, reopened.getClass());
        assertEquals("Episode One", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void secondAudioPlayerListsPlaysAndShowsTrackInfo() throws Exception {
        Audioplayer_1619987865_349227b455 screen = (Audioplayer_1619987865_349227b455) open(Audioplayer_1619987865_349227b455.class);
        row(screen, "Episode Two");
        row(screen, "On the Air");

        assertEquals("Track Two", play(screen, "Track Two").title);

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
        screen.lastBadUrl = "http://localhost:8765/stream";
        trackInfo(screen, "On the Air");
        assertEquals("On the Air", shown(screen, R.id.title_text));
        assertNull(shown(screen, R.id.album_text));
        assertEquals("The live radio stream", shown(screen, R.id.description_text));

        assertNoItemToasts(screen);
    }

    @Test
    public void radioListsPlaysAndShowsListenerStatistics() throws Exception {
        Shoutcastradio_1619991091_f0427a6839 screen = (Shoutcastradio_1619991091_f0427a6839) open(Shoutcastradio_1619991091_f0427a6839.class);
        assertEquals("http://localhost:8765/stream", play(screen, "On the Air").uri);

        // The next visit lists the saved playlist: here one whose stations are a SHOUTcast server
        // of the test's and a server that is down.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,10,32,2,128,Morning Recitation</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String live = "http://localhost:" + server.getAddress().getPort() + "/stream";
        String down;
        try (ServerSocket closed = new ServerSocket(0)) {
            down = "http://localhost:" + closed.getLocalPort() + "/stream";
        }
        String[] texts = {"Live Station", "Silent Station"};
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("Shoutcastradio_1619991091_f0427a6839/playlist", "Radio")
                .addTracks(new String[]{live, down}, texts, texts, new String[]{"stream", "stream"}).build())
                .save(app, "Shoutcastradio_1619991091_f0427a6839_playlist.json");
        screen = (Shoutcastradio_1619991091_f0427a6839) open(Shoutcastradio_1619991091_f0427a6839.class);

        // The station's status page (ProbeCallback): the song it plays and the listener statistics.
        trackInfo(screen, "Live Station");
        server.stop(0);
        assertEquals("Live Station", shown(screen, R.id.title_text));
        assertEquals("Title", heading(screen, R.id.album_heading));
        assertEquals("Morning Recitation", shown(screen, R.id.album_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 32\nBitrate: 128 kbit/s",
                shown(screen, R.id.shoutcast_text));
        assertEquals(live, shown(screen, R.id.description_text));

        // A station whose status page fails: no statistics, and ProbeCallback keeps its URL; then the
        // fallback (MediaInfoFallback) answers at once, without a probe.
        trackInfo(screen, "Silent Station");
        assertEquals(down, screen.lastBadUrl);
        assertNull(shown(screen, R.id.shoutcast_text));
        select(screen, "Silent Station");
        assertNull(screen.infoTask);
        ShadowLooper.idleMainLooper();
        assertEquals("Silent Station", shown(screen, R.id.title_text));
        assertNull(shown(screen, R.id.album_text));
        assertEquals(down, shown(screen, R.id.description_text));

        assertNoItemToasts(screen);
    }
}
