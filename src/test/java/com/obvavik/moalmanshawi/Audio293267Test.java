/*
 * Drives the audio library screen end to end under Robolectric, bound to the AudioService and
 * AudioCacheService the app starts. Each test opens the screen from the home list, or with a
 * notification-style intent, and runs the services it starts through StartApp. It then checks the
 * toolbar, the playlist rows, the options and context menus, the dialogs, and the state of both
 * services. A click that sends AudioService an intent takes effect only after
 * StartApp.deliverToAudioService, so tests call it between the action and any playback assertion.
 * setUp resets the static cache map and starts the stub server, and tearDown closes every screen
 * that was opened.
 */
package com.obvavik.moalmanshawi;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio293267 as the app starts it, bound to a real AudioService and AudioCacheService. The
 * intents the screen sends AudioService are handed to it as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio293267Test {

    /**
     * Row 1 of the expanded playlist points at REMOTE and row 2 at STREAM, both on the stub
     * server; playback assertions compare audio.getCurrentItem().uri with these.
     */
    private static final String REMOTE = "http://localhost:8765/remote_track.mp3";
    private static final String STREAM = "http://localhost:8765/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Every controller start creates is kept here so tearDown can close each one, including the
     * first screen in a test that opens a second; controller and screen always hold the latest.
     */
    private final List<ActivityController<Audio293267>> controllers = new ArrayList<>();
    private ActivityController<Audio293267> controller;
    private Audio293267 screen;

    @Before
    public void setUp() throws Exception {
        // The arrays' feed row is fetched from the stubs/ server when the manager expands them.
        StartApp.startStubServer();
        // ShadowMediaPlayer stands in for the media engine: every source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The cache maps are static, so statuses another test left behind are dropped.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        // Closing drives each activity through to destroyed before StartApp.closeAll runs.
        for (ActivityController<Audio293267> opened : controllers) {
            opened.close();
        }
        StartApp.closeAll();
    }

    /** Starts the app and taps the screen's entry on the home list. */
    private Audio293267 open() throws Exception {
        // The intent comes from the home activity's shadow, so the screen receives exactly the
        // intent the home list built for the tapped row.
        Activity home = StartApp.launch();
        StartApp.find(home.findViewById(R.id.home_list), "Audio Library").performClick();
        return start(shadowOf(home).getNextStartedActivity());
    }

    /** Starts the screen for the intent, bound to the app's services, and runs what it starts (its playlist manager). */
    private Audio293267 start(Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the screen has bound and
        // loaded before the started services run.
        controller = Robolectric.buildActivity(Audio293267.class, intent).setup();
        controllers.add(controller);
        StartApp.runStartedServices();
        // The services are read from StartApp.services after the run;
        // theCacheConnectionSyncsTheRowsWithPlayback checks that the screen holds this same cache
        // instance.
        audio = (AudioService) StartApp.services.get(AudioService.class);
        cache = (AudioCacheService) StartApp.services.get(AudioCacheService.class);
        screen = controller.get();
        return screen;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about five seconds), idling the main looper each
        // pass so results posted from background threads reach the views; a condition that is
        // already true returns at once.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition still does not hold after the last pass.
        assertTrue(condition.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row's context menu as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        // A fresh builder on each call matters because the items depend on the current cache and
        // playback state, as rowContextMenuDownloadsAndControlsTheCurrentTrack shows.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Waits for the track info dialog that follows the progress dialog. */
    private static Dialog trackInfo() throws InterruptedException {
        // A progress dialog is shown first; only the info dialog has R.id.title_text, so that view
        // tells the two apart.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private Menu optionsMenu() {
        // Invalidating and idling rebuilds the toolbar menu, so its items and checked states
        // reflect the current modes.
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void opensTitledWithItsPlaylist() throws Exception {
        open();

        assertEquals("Audio Library", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // Loaded through the manager, which found no saved list: it expanded the arrays (the feed
        // row into its two episodes) and saved them.
        assertTrue(app.getFileStreamPath("Audio293267_playlist.json").exists());
        // Five rows: the feed row became two episodes, giving Track Two at 0, the remote track at
        // 1, the stream at 2, and episodes at 3 and 4.
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Track Two", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertEquals("The live radio stream", ((TextView) row(2).findViewById(R.id.row_description)).getText());
        assertEquals("Episode Two", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
        // Nothing has been picked yet, so the header shows its placeholder and a zero total time.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        // Expandable: there is something to refresh.
        assertNotNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        open();

        // Row 1 is the remote track; the click only sends an intent, and delivering it starts
        // playback.
        row(1).performClick();
        StartApp.deliverToAudioService();
        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertEquals("Remote Track", text(R.id.track_title));
        // The total comes from the one-second duration ShadowMediaPlayer reports: 1000 ms is shown
        // as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));

        // Next moves from row 1 to row 2, the stream.
        screen.findViewById(R.id.next).performClick();
        StartApp.deliverToAudioService();
        assertEquals(STREAM, audio.getCurrentItem().uri);

        screen.findViewById(R.id.pause).performClick();
        StartApp.deliverToAudioService();
        assertTrue(audio.isPaused());
        assertTrue(visible(R.id.play));

        // Stop shows play and hides pause, as pause did.
        screen.findViewById(R.id.stop).performClick();
        StartApp.deliverToAudioService();
        assertTrue(audio.isStopped());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
        open();

        // One tap turns shuffle on; repeat then cycles through one track, all tracks and off, each
        // tap a single step with its own toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The options submenus set the modes too, without a toast.
        optionsMenu().performIdentifierAction(R.id.repeat_mode_single, 0);

        // A new screen finds the modes in the preferences.
        controller.pause().stop();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Playing a track passes the saved modes to AudioService, where they read as ONE_TRACK and
        // SHUFFLE.
        row(0).performClick();
        StartApp.deliverToAudioService();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        open();
        Menu menu = optionsMenu();
        assertNotNull(menu.findItem(R.id.share));

        // With nothing playing, going to the current track only shows a toast, and share falls
        // back to a text without a track.
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Moal Manshawi", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        StartApp.deliverToAudioService();
        menu.performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Once a track plays, share sends its title followed by its uri.
        assertEquals("Listening to Remote Track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
        // With a current track, going to it shows no toast, so the count stays the same.
        int toasts = ShadowToast.shownToastCount();
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(toasts, ShadowToast.shownToastCount());

        menu.performIdentifierAction(R.id.stop, 0);
        StartApp.deliverToAudioService();
        assertTrue(audio.isStopped());

        // Refresh expands the arrays again through the manager, the item spinning meanwhile.
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item carries an action view while the manager's work is pending; running the
        // started services clears it and leaves the same five rows.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        StartApp.runStartedServices();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void rowContextMenuSharesAndShowsTrackInfo() throws Exception {
        open();
        // Row 0 plays a bundled asset, so its menu offers only info and share.
        ContextMenuBuilder menu = contextMenu(0);
        assertEquals("Track Two", menu.getHeaderTitle());
        assertEquals(List.of("Track info", "Share"), StartApp.titles(menu));

        screen.onContextItemSelected(StartApp.entry(menu, "Share"));
        assertEquals("Listening to Track Two", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The asset's tags are read in the background; then the info dialog replaces the progress one.
        screen.onContextItemSelected(StartApp.entry(contextMenu(0), "Track info"));
        Dialog info = trackInfo();
        assertEquals("Track Two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("An asset track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The stream-statistics view is hidden for a track that is not a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatsOrSkipsABadStation() throws Exception {
        // Thread-safe because the server handler appends from its own threads while the test
        // reads.
        List<String> requests = new CopyOnWriteArrayList<>();
        AtomicReference<String> page = new AtomicReference<>("<html><body>3,1,10,100,2,128,Song</body></html>");
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            // An empty page is answered with 404 and no body (length -1), so setting "" makes the
            // station fail.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            open();
            // The stream row points at this test's server instead of the stubs server.
            AudioItem stream = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
            // The adapter's item is changed in place, so the info dialog asks this server instead
            // of the stub server.
            stream.uri = "http://localhost:" + server.getAddress().getPort() + "/stream";

            screen.onContextItemSelected(StartApp.entry(contextMenu(2), "Track info"));
            Dialog info = trackInfo();
            String separator = System.getProperty("line.separator");
            // The title joins "On the Air", a blank line and the song from the page, using the
            // platform line separator.
            assertEquals("On the Air" + separator + separator + "Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                    .startsWith("Stream is online" + separator + "Listeners: 3 (2 unique)"));
            // The dialog asked only for /7.html on the station.
            assertEquals(List.of("/7.html"), requests);

            // A station whose status page fails is remembered and not asked again. (Robolectric
            // prepares a managed dialog only when it creates it, hence removeDialog.)
            page.set("");
            screen.removeDialog(2);
            screen.onContextItemSelected(StartApp.entry(contextMenu(2), "Track info"));
            // The failed page leaves the plain station title; its request is the second one
            // recorded.
            assertEquals("On the Air", ((TextView) trackInfo().findViewById(R.id.title_text)).getText().toString());
            assertEquals(2, requests.size());
            screen.removeDialog(2);
            screen.onContextItemSelected(StartApp.entry(contextMenu(2), "Track info"));
            assertEquals("On the Air", ((TextView) trackInfo().findViewById(R.id.title_text)).getText().toString());
            // Still two requests: the failed station was not asked again.
            assertEquals(2, requests.size());
        } finally {
            // Stopped in finally so the server goes away even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void rowContextMenuDownloadsAndControlsTheCurrentTrack() throws Exception {
        open();
        // Row 1 is remote and not cached, so it offers downloading and streaming; playback items
        // are absent while it is not playing.
        assertEquals(List.of("Track info", "Share", "Download and play", "Download", "Stream"), StartApp.titles(contextMenu(1)));

        screen.onContextItemSelected(StartApp.entry(contextMenu(1), "Download"));
        StartApp.deliverToAudioService();
        // Download queues the track; the row shows Queued, and the menu swaps both download
        // entries for Cancel download.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheStatus(REMOTE));
        assertEquals("Queued", ((TextView) row(1).findViewById(R.id.row_status)).getText());
        assertEquals(List.of("Track info", "Share", "Cancel download", "Stream"), StartApp.titles(contextMenu(1)));
        screen.onContextItemSelected(StartApp.entry(contextMenu(1), "Cancel download"));
        // Cancelling starts FileDownloader with the cancel action; the downloader is not run here,
        // so the test sets CANCELLED itself.
        assertEquals("com.obvavik.moalmanshawi.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
        cache.setCacheStatus(REMOTE, CacheItem.CacheStatus.CANCELLED);

        screen.onContextItemSelected(StartApp.entry(contextMenu(1), "Stream"));
        StartApp.deliverToAudioService();
        assertTrue(audio.isPlaying());
        // While row 1 plays, the menu adds pause, stop and rewind after the download entries.
        assertEquals(List.of("Track info", "Share", "Download and play", "Download", "Pause", "Stop", "Rewind"), StartApp.titles(contextMenu(1)));
        screen.onContextItemSelected(StartApp.entry(contextMenu(1), "Pause"));
        StartApp.deliverToAudioService();
        assertTrue(audio.isPaused());
        screen.onContextItemSelected(StartApp.entry(contextMenu(1), "Rewind"));
        // Rewind needs the looper idled before both positions read 0, in the player and in the
        // cache.
        ShadowLooper.idleMainLooper();
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getCachePosition(REMOTE));
        screen.onContextItemSelected(StartApp.entry(contextMenu(1), "Stop"));
        StartApp.deliverToAudioService();
        assertTrue(audio.isStopped());
    }

    @Test
    public void autoPlayTrackStartsThatTrackOnce() throws Exception {
        // As the playback notification opens it.
        StartApp.launch();
        // AutoPlayTrack 1 names row 1, so playback starts on REMOTE with no click.
        start(new Intent(app, Audio293267.class).putExtra("AutoPlayTrack", 1).putExtra("fromNotification", true));
        StartApp.deliverToAudioService();
        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);

        screen.findViewById(R.id.pause).performClick();
        StartApp.deliverToAudioService();
        // Neither a recreation nor a return to the screen starts it again.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        StartApp.deliverToAudioService();
        assertTrue(audio.isPaused());
    }

    @Test
    public void theCacheConnectionSyncsTheRowsWithPlayback() throws Exception {
        open();
        assertEquals(cache, screen.audioCacheService);

        // A status left PLAYING by an earlier run becomes STOPPED once the loaded cache is synced.
        cache.setCacheStatus(REMOTE, CacheItem.CacheStatus.PLAYING);
        // The LOADED broadcast carries the default category and the cache file name, as the
        // screen's receiver expects.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.obvavik.moalmanshawi.extra.FILENAME", "audio_cache.dat"));
        waitFor(() -> cache.getCacheStatus(REMOTE) == CacheItem.CacheStatus.STOPPED);
        waitFor(() -> "Stopped".contentEquals(((TextView) row(1).findViewById(R.id.row_status)).getText()));

        // The playing item is marked STREAMING by the sync that follows the service connection.
        row(1).performClick();
        StartApp.deliverToAudioService();
        // The stop and restart rebinds the screen, and the sync after that connection marks the
        // playing item.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        waitFor(() -> cache.getCacheStatus(REMOTE) == CacheItem.CacheStatus.STREAMING);
    }

    @Test
    public void aDownloadedTrackStaysDownloadedOffline() throws Exception {
        open();
        // Three bytes are written at the cached path and the item is marked DOWNLOADED with that
        // file name. The network is then removed before the LOADED sync.
        File file = new File(cache.getCachedPath(REMOTE));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        cache.setCacheStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADED);
        cache.getCacheItem(REMOTE).fileName = file.getName();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.obvavik.moalmanshawi.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.obvavik.moalmanshawi.extra.FILENAME", "audio_cache.dat"));
        // The sync sets flagged on the item; waiting for it means the offline pass has run, after
        // which the status is still DOWNLOADED.
        waitFor(() -> cache.getCacheItem(REMOTE).flagged);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheStatus(REMOTE));
    }

    @Test
    public void aPlaylistTheManagerLoadsReplacesTheList() throws Exception {
        open();
        // A one-track playlist is saved under the same file name the manager saved the expanded
        // list to.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio293267/playlist_5", "Saved");
        Playlist saved = builder.addTracks(new String[] { REMOTE }, new String[] { "Saved Track" },
                new String[] { "" }, new String[] { "file" }).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio293267_playlist.json");

        Intent load = Audio293267_PlaylistManager.createLoadIntent(app, "Audio293267_playlist.json");
        Audio293267_PlaylistManager manager = (Audio293267_PlaylistManager) StartApp.create(Audio293267_PlaylistManager.class);
        // The manager's handler runs on the test thread; idling delivers its result to the screen,
        // which replaces the five rows with one.
        manager.onHandleIntent(load);
        ShadowLooper.idleMainLooper();

        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Saved Track", ((TextView) row(0).findViewById(R.id.row_title)).getText());
    }
}
