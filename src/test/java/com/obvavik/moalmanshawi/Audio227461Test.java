/*
 * Drives the Audio227461 screen end to end under Robolectric. Each test launches the app, taps the
 * screen's entry on the home list, builds the screen from the started intent and runs the services
 * it started. It then acts through rows, the toolbar menu, row context menus and manager
 * broadcasts. AudioService and AudioCacheService are reached through StartApp's map of bound
 * instances. A command sent by a click reaches the player only when deliverToAudioService is
 * called, and that call returns the actions delivered. Controllers are collected so that tearDown
 * can close them together with StartApp's services.
 */
package com.obvavik.moalmanshawi;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio227461's jobs, each through the screen as the home list opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio227461Test {

    /**
     * Prefix of the manager's broadcast and service actions; tests append names such as
     * broadcast.PLAYLIST_NOT_LOADED and action.EXPAND.
     */
    private static final String MANAGER = "com.obvavik.moalmanshawi.Audio227461.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<Audio227461>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The arrays' feed row is fetched from the stubs/ server when the manager expands them.
        StartApp.startStubServer();
        // ShadowMediaPlayer stands in for the media engine: every source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTasks (cache sync, track info) run at once, their results on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The sandbox keeps statics from one test to the next: the screens and services go. */
    @After
    public void tearDown() {
        for (ActivityController<Audio227461> screen : screens) {
            screen.close();
        }
        StartApp.closeAll();
    }

    /** Starts the app, taps the screen's entry on the home list and starts what the tap asks for. */
    private ActivityController<Audio227461> start() throws Exception {
        Activity home = StartApp.launch();
        // The click only records the intent for the screen; no activity exists until the
        // controller below is built from it.
        StartApp.find(home.findViewById(R.id.home_list), ((HomeActivity) home).getTitle("Audio227461")).performClick();
        ActivityController<Audio227461> screen = Robolectric.buildActivity(Audio227461.class, shadowOf(home).getNextStartedActivity()).setup();
        screens.add(screen);
        // Runs the services the screen started while being set up, so bound() finds AudioService
        // and AudioCacheService afterwards.
        StartApp.runStartedServices();
        return screen;
    }

    private Audio227461 open() throws Exception {
        return start().get();
    }

    /** The instance of a service the screen is bound to. */
    private static <T> T bound(Class<T> type) {
        // Looked up by class in StartApp.services and cast to the asked type.
        return type.cast(StartApp.services.get(type));
    }

    private static View row(Audio227461 screen, String title) {
        // find returns the view carrying the text; climbing until the parent is the RecyclerView
        // yields the row item itself, the view that tests click, long-press and check for
        // activation.
        View view = StartApp.find(screen.recyclerView, title);
        while (view.getParent() != screen.recyclerView) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static ContextMenu longPress(View row) {
        // Fills a context menu the way a long press would, through the row's createContextMenu,
        // without any touch events.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        return menu;
    }

    private static Menu options(Audio227461 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(Audio227461 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio227461 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String shared() {
        // Takes the next started activity, so each call reads the next share intent; it must be an
        // ACTION_SEND, and its text is returned.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleAndTheTrackRowsOfItsArrays() throws Exception {
        Audio227461 screen = open();
        assertEquals("Recitations", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // loaded through the manager, which found none saved, so expanded the arrays (the feed
        // row into its episodes) and saved them
        assertTrue(app.getFileStreamPath("Audio227461_playlist.json").exists());
        for (String text : new String[]{"Track One", "An asset track", "Remote Track", "On the Air", "The live radio stream"}) {
            assertNotNull(text, StartApp.find(screen.recyclerView, text));
        }
        // The adapter holds five rows, while the manager's current playlist is checked on its own:
        // its item at index 3 is Episode Two.
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Episode Two", Audio227461_PlaylistManager.getCurrentPlaylist().getItem(3).title);
        // Nothing has played yet, so the player shows its "No track" text.
        assertEquals("No track", text(screen, R.id.track_title));
        // expandable (a feed row), so a refresh item
        assertNotNull(options(screen).findItem(R.id.refresh));
        assertNotNull(options(screen).findItem(R.id.goto_current_track));
    }

    @Test
    public void managerExpandsTheArraysSavesThemAndTheListFollows() throws Exception {
        Audio227461 screen = open();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // The manager found no saved playlist: the screen asks it to expand the arrays and save them.
        broadcasts.sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        // Lets the screen's receiver handle the broadcast before the test checks what it started.
        ShadowLooper.idleMainLooper();
        // peek leaves the intent queued, so runStartedServices below still runs the expand with
        // saving requested.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(MANAGER + "action.EXPAND", expand.getAction());
        assertTrue(expand.getBooleanExtra("com.obvavik.moalmanshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        StartApp.runStartedServices();
        assertTrue(app.getFileStreamPath("Audio227461_playlist.json").exists());
        // the list shows the expanded playlist, a new object, and a tap plays from it
        row(screen, "Remote Track").performClick();
        AudioService service = bound(AudioService.class);
        StartApp.deliverToAudioService();
        // isSameObject demands identity: the tap hands the service the very playlist the manager
        // now holds.
        assertTrue(service.getPlaylist().isSameObject(Audio227461_PlaylistManager.getCurrentPlaylist()));
        assertEquals("Remote Track", service.getCurrentItem().title);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio227461 screen = open();
        AudioService service = bound(AudioService.class);
        row(screen, "Track One").performClick();
        // Each click sends exactly one command, which reaches the service only through
        // deliverToAudioService.
        assertEquals(Arrays.asList("PLAY"), StartApp.deliverToAudioService());
        assertTrue(service.isPlaying());
        assertEquals("Track One", text(screen, R.id.track_title));
        // Every source lasts 1000 ms here; as m:ss that is 1000 / 1000 = 1 second, 0 minutes and
        // 01 seconds, the same result TimeFormat.format gives.
        assertEquals("0:01", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // Only the row of the current track is activated.
        assertTrue(row(screen, "Track One").isActivated());
        assertFalse(row(screen, "Remote Track").isActivated());

        screen.findViewById(R.id.pause).performClick();
        assertEquals(Arrays.asList("PAUSE"), StartApp.deliverToAudioService());
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));

        screen.findViewById(R.id.next).performClick();
        assertEquals(Arrays.asList("NEXT"), StartApp.deliverToAudioService());
        assertEquals("Remote Track", text(screen, R.id.track_title));
        assertTrue(row(screen, "Remote Track").isActivated());

        screen.findViewById(R.id.stop).performClick();
        assertEquals(Arrays.asList("STOP"), StartApp.deliverToAudioService());
        assertTrue(shown(screen, R.id.play));
        // Stop resets the position, which shows as 0:00.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeThePlayOrderAndOutliveTheScreen() throws Exception {
        ActivityController<Audio227461> first = start();
        Audio227461 screen = first.get();
        AudioService service = bound(AudioService.class);
        // The first tap from the default mode turns on repeating the current track and shows a
        // toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // A second tap moves on: after the reopen the service reports ALL_TRACKS, the mode this
        // tap left.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.onOptionsItemSelected(options(screen).findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Destroying the screen leaves the modes in the service, which the reopened screen binds
        // to again.
        first.pause().stop().destroy();

        Audio227461 again = open();
        service = bound(AudioService.class);
        Menu menu = options(again);
        // The menu's check marks are set in onPrepareOptionsMenu, so it is called before reading
        // them and again after the modes change.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // the submenu turns them off again
        again.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        again.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shuffleRedrawsTheRowsSoATapPlaysTheTrackItShows() throws Exception {
        Audio227461 screen = open();
        EpisodeAdapter adapter = (EpisodeAdapter) screen.recyclerView.getAdapter();
        String first = adapter.getItem(0).title;
        // A shuffle can leave the same track first, so it repeats until the first adapter item
        // differs.
        do {
            screen.onOptionsItemSelected(options(screen).findItem(R.id.shuffle_mode_on));
        } while (first.equals(adapter.getItem(0).title));
        // Lets the RecyclerView rebind its rows to the shuffled order before the top one is read.
        ShadowLooper.idleMainLooper();
        View top = screen.recyclerView.getChildAt(0);
        String shown = ((TextView) top.findViewById(R.id.row_title)).getText().toString();
        top.performClick();
        StartApp.deliverToAudioService();
        // The tap must play the title the row showed, so rows and adapter positions both follow
        // the shuffled order.
        assertEquals(shown, bound(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void optionsShareGoToCurrentTrackAndStop() throws Exception {
        Audio227461 screen = open();
        AudioService service = bound(AudioService.class);
        Menu menu = options(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        // With no current track, the share text names the app instead of a track.
        assertEquals("Listening to Moal Manshawi", shared());
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        row(screen, "Remote Track").performClick();
        StartApp.deliverToAudioService();
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        // With a current track, the text is its title followed by its URL.
        assertEquals("Listening to Remote Track http://localhost:8765/remote_track.mp3", shared());
        // now there is a current track: the list scrolls to it instead
        int toasts = ShadowToast.shownToastCount();
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // Toast count unchanged: the "No track is playing" toast is not shown this time.
        assertEquals(toasts, ShadowToast.shownToastCount());

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        assertEquals(Arrays.asList("STOP"), StartApp.deliverToAudioService());
        assertTrue(service.isStopped());

        // Refresh expands the arrays again through the manager, the item spinning meanwhile.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the expand service is pending, the refresh item carries an action view; running
        // the service clears it.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        StartApp.runStartedServices();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The expanded playlist still yields five rows.
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void rowMenuOffersCacheAndPlaybackEntriesByState() throws Exception {
        Audio227461 screen = open();
        AudioService service = bound(AudioService.class);
        AudioCacheService cache = bound(AudioCacheService.class);
        // An asset plays from the device: no download entries.
        assertEquals(Arrays.asList("Track info", "Play", "Share"), StartApp.titles(longPress(row(screen, "Track One"))));
        ContextMenu remote = longPress(row(screen, "Remote Track"));
        // A remote track that is not downloaded adds the download entries and Stream between Track
        // info and Share.
        assertEquals(Arrays.asList("Track info", "Download and play", "Download", "Stream", "Share"), StartApp.titles(remote));

        screen.onContextItemSelected(StartApp.entry(remote, "Share"));
        assertEquals("Listening to Remote Track http://localhost:8765/remote_track.mp3", shared());
        screen.onContextItemSelected(StartApp.entry(remote, "Download"));
        ShadowLooper.idleMainLooper();
        String url = "http://localhost:8765/remote_track.mp3";
        // Download queues the URL in the cache service; after the main looper idles, the row shows
        // Queued and the download entries leave its menu.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheStatus(url));
        assertNotNull(StartApp.find(row(screen, "Remote Track"), "Queued"));
        assertEquals(Arrays.asList("Track info", "Stream", "Share"), StartApp.titles(longPress(row(screen, "Remote Track"))));

        // The playing track offers pause and stop.
        screen.onContextItemSelected(StartApp.entry(longPress(row(screen, "Track One")), "Play"));
        StartApp.deliverToAudioService();
        // The playing row gains Pause and Stop; containsAll leaves its other entries unchecked.
        assertTrue(StartApp.titles(longPress(row(screen, "Track One"))).containsAll(Arrays.asList("Pause", "Stop")));
        screen.onContextItemSelected(StartApp.entry(longPress(row(screen, "Track One")), "Pause"));
        StartApp.deliverToAudioService();
        assertTrue(service.isPaused());
    }

    @Test
    public void theTimeStopsBlinkingOnceTheScreenIsGone() throws Exception {
        ActivityController<Audio227461> controller = start();
        Audio227461 screen = controller.get();
        row(screen, "Track One").performClick();
        StartApp.deliverToAudioService();
        screen.findViewById(R.id.pause).performClick();
        StartApp.deliverToAudioService();
        // Paused, the time blinks every half second; once the screen is gone, it stops.
        View time = screen.findViewById(R.id.time_current);
        // Half a second after the pause, the time has blinked out once.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());

        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Still invisible another half second after destroy: a blink that kept running would have
        // shown it again.
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    /** On Wi-Fi, what the downloader leaves behind: the file and the entry. */
    private void download(AudioCacheService cache, String url) throws Exception {
        // Wi-Fi is set first; the cache service is then given the state that a finished download
        // leaves.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File file = new File(cache.getCachedPath(url));
        // The cache directory may not exist yet, so the parent is made before three bytes are
        // written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Flag, status and file name together make the entry read as a pinned, downloaded file.
        cache.setCacheFlag(url, true);
        cache.setCacheStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        // the downloader pins the entry's file name (setTempPath)
        cache.getCacheItem(url).fileName = file.getName();
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheAndItsRowShowsIt() throws Exception {
        Audio227461 screen = open();
        AudioService service = bound(AudioService.class);
        download(bound(AudioCacheService.class), "http://localhost:8765/remote_track.mp3");
        ShadowLooper.idleMainLooper();
        // After the main looper runs, the row shows the new status and its menu offers Delete
        // download.
        assertNotNull(StartApp.find(row(screen, "Remote Track"), "Downloaded"));
        assertTrue(StartApp.titles(longPress(row(screen, "Remote Track"))).contains("Delete download"));

        row(screen, "Remote Track").performClick();
        StartApp.deliverToAudioService();
        assertTrue(service.isPlaying());
        // isStreaming is false: the track plays from the cached file.
        assertFalse(service.isStreaming());
    }

    @Test
    public void aDownloadedRowShowsItsStatusAfterARestart() throws Exception {
        open();
        download(bound(AudioCacheService.class), "http://localhost:8765/remote_track.mp3");
        // The map is saved under audio_cache.dat so the next start can load it.
        AudioCacheService.getCacheMap("audio_cache.dat").save(app, "audio_cache.dat");
        // the app ends; its next start, on mobile data, loads the saved map in a new AudioCacheService
        tearDown();
        // The direct tearDown call already closed these, so the @After run finds nothing to close
        // again.
        screens.clear();
        // Mobile data this time: the Downloaded status and the flag must hold without Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Audio227461 screen = open();
        assertNotNull(StartApp.find(row(screen, "Remote Track"), "Downloaded"));
        // its sync pass found the file: the entry stays pinned
        assertTrue(bound(AudioCacheService.class).getCacheItem("http://localhost:8765/remote_track.mp3").flagged);
    }

    @Test
    public void trackInfoShowsATracksTagsOrTheStreamsStatistics() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // StreamProbeTask strips the tags and splits at the first six commas: 3 current
            // listeners, status 1, peak 10, max 32, 2 unique, bitrate 16, and the song title Surah
            // Yasin.
            byte[] body = "<html><body>3,1,10,32,2,16,Surah Yasin</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Audio227461 screen = open();
            // A remote file's tags (the media engine stand-in knows them).
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/remote_track.mp3",
                    android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Al-Manshawi");
            screen.onContextItemSelected(StartApp.entry(longPress(row(screen, "Remote Track")), "Track info"));
            ShadowLooper.idleMainLooper();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            View content = info.getWindow().getDecorView();
            assertNotNull(StartApp.find(content, "Remote Track"));
            assertNotNull(StartApp.find(content, "Al-Manshawi"));
            // The dialog shows the track title, the artist from the tags and the playlist's text
            // "A remote track".
            assertNotNull(StartApp.find(content, "A remote track"));
            // Robolectric's showDialog prepares a dialog only when it creates it, so it is removed.
            screen.removeDialog(2);

            // The manager hands over a playlist whose live stream has a status page.
            String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
            Audio227461_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio227461/playlist_4", "Radio")
                    .addTracks(new String[]{stream}, new String[]{"Radio"}, new String[]{"Live"}, new String[]{"stream"}).build());
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                    new Intent(MANAGER + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            ShadowLooper.idleMainLooper();
            screen.onContextItemSelected(StartApp.entry(longPress(row(screen, "Radio")), "Track info"));
            ShadowLooper.idleMainLooper();
            content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The dialog title puts the song title from the status page under the track title,
            // after a blank line.
            String title = "Radio" + System.lineSeparator() + System.lineSeparator() + "Surah Yasin";
            assertNotNull(StartApp.find(content, title));
            TextView stats = (TextView) content.findViewById(R.id.shoutcast_text);
            assertTrue(stats.getText().toString(), stats.getText().toString().startsWith("Stream is online"));
            // Built from the first and fifth values of the page: 3 listeners, 2 of them unique.
            assertTrue(stats.getText().toString().contains("Listeners: 3 (2 unique)"));
        } finally {
            // Stops the status server with no delay, even when an assertion has failed.
            server.stop(0);
        }
    }
}
