/*
 * Drives the podcast list and episode screens end to end under Robolectric, against a stub server,
 * with the services StartApp starts and hands over. setUp resets the cache map and the manager's
 * current playlist before launching the home screen, and it takes the AudioService and
 * AudioCacheService instances from StartApp.services. pump is the central loop: each round it
 * drains the services the app started, hands each request to StartApp.run unless its class is in
 * holding (then it only goes to held), and then idles the main looper, until a condition holds or
 * ten seconds pass. Tests put the playlist manager or AudioCacheLoader in holding to see a screen
 * between a request and its answer, then dispatch the held intents by hand. Every started screen
 * is kept in screens and closed in tearDown, before StartApp.closeAll.
 */
package com.obvavik.moalmanshawi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast's list and episode screens, opened as the app opens them, with the real AudioService,
 * download cache and playlist manager (run here as the system would start them) and the stubs/
 * server's feed.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    /**
     * Prefix of the app's action and extra names, which are built from it below.
     */
    private static final String P = "com.obvavik.moalmanshawi.";
    /**
     * Passed to HomeActivity.getTitle to find the podcast's entry on the home list.
     */
    private static final String NAME = "Podcast_1591752125_f6b9aa68f3";
    private static final String EPISODE_TWO = "http://localhost:8765/episode_two.mp3";
    private static final String EPISODE_ONE = "http://localhost:8765/episode_one.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents for services whose class is in holding, kept in arrival order until a test
     * dispatches them.
     */
    private final List<Intent> held = new ArrayList<>();
    private final Set<Class<?>> holding = new HashSet<>();
    /**
     * Every request handed to FileDownloader, in order, so a test can read the last one after the
     * service has run it.
     */
    private final List<Intent> downloaderRequests = new ArrayList<>();
    /**
     * Controllers of the started screens, in start order; a test can remove and close the last one
     * to leave only the screens below it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Activity home;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        StartApp.startStubServer();
        // Every media player reports a duration of 60000 ms and no preparation delay, unless a
        // test sets another provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // These resets run before launch, so the services and screens started below see them.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Podcast_1591752125_f6b9aa68f3_PlaylistManager.setCurrentPlaylist(null);
        // The home screen, and the services the screens bind (StartApp hands them over).
        home = StartApp.launch();
        // Both fields are read again in a test that relaunches the app, since the old instances
        // belong to the closed run.
        audio = (AudioService) StartApp.services.get(AudioService.class);
        cache = (AudioCacheService) StartApp.services.get(AudioCacheService.class);
    }

    /** Stops the screens, so that their receivers leave the (process-wide) LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Screens close before the services, so no screen is still bound when StartApp.closeAll
        // runs.
        closeScreens();
        StartApp.closeAll();
    }

    private void closeScreens() {
        for (ActivityController<?> screen : screens)
            screen.close();
        screens.clear();
    }

    /**
     * setup() takes the screen through create, start and resume, so it is shown and its options
     * menu exists when this returns.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The podcast list as the home screen's entry opens it. */
    private Podcast_1591752125_f6b9aa68f3 fromHome() throws Exception {
        // Clicks the home entry with that title, then starts the activity the home screen asked
        // for, so the list gets the very intent the app built.
        StartApp.find(home.findViewById(R.id.home_list), ((HomeActivity) home).getTitle(NAME)).performClick();
        return start(Podcast_1591752125_f6b9aa68f3.class, shadowOf(home).getNextStartedActivity());
    }

    /**
     * Runs the services the app started, as the system would (the requests to a service in holding
     * are only collected in held), and the main thread's work, until done.
     */
    private void pump(BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time, so slow rounds still end the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Drains every started service before idling, because each dispatched request can
            // start further services.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // The component's class name is turned into a Class to compare it with holding.
                if (holding.contains(Class.forName(intent.getComponent().getClassName())))
                    held.add(intent);
                else
                    dispatch(intent);
            }
            // Also runs the frame callbacks (menu invalidation, layout) due in the next 20 ms.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // The condition is checked only after one drain and one idle, so pump(() -> true) runs
            // exactly one round.
            if (done.getAsBoolean())
                return;
            // Fails the test once the deadline has passed; the 10 ms sleep spaces the rounds out
            // in wall-clock time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Hands a request to its service (StartApp's instance), as the system would. */
    private void dispatch(Intent intent) throws Exception {
        // A FileDownloader request is recorded before it runs, so tests can inspect it afterwards.
        if (intent.getComponent().getClassName().equals(FileDownloader.class.getName()))
            downloaderRequests.add(intent);
        StartApp.run(intent);
    }

    /** The manager requests held: their actions' last words. */
    private List<String> heldActions() {
        // An action ending in ".LOAD" gives "LOAD"; an action with no dot stays whole, since
        // lastIndexOf gives -1.
        List<String> actions = new ArrayList<>();
        for (Intent intent : held)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /** The texts a view shows, in order. */
    private static List<String> texts(View view) {
        // Walks the tree depth-first, parent before children, skipping a view that is not VISIBLE
        // along with all its children, and skipping empty texts.
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Answers null for a hidden view, so an assertion can tell a hidden view from one showing
        // empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The list's rows, laid out. */
    private static RecyclerView rows(Activity list) {
        // Measures and lays out at exactly 480 by 800, so the rows exist as child views before
        // anything counts or reads them.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static MenuItem option(Activity activity, int id) {
        // findItem answers null for an id the menu lacks, which the shuffle test relies on.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(Activity activity, int id) throws Exception {
        // The screen must report the item as handled, and one pump round then runs the services
        // the selection started.
        assertTrue(activity.onOptionsItemSelected(option(activity, id)));
        pump(() -> true);
    }

    /** Long-presses a row and returns its context menu, as the system shows it. */
    private static ListView rowMenu(Activity list, int index) {
        // The main looper runs after the long press so the context-menu dialog is shown, and that
        // latest dialog is taken to be an AlertDialog whose list holds the entries.
        rows(list).getChildAt(index).performLongClick();
        ShadowLooper.idleMainLooper();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> entries(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    private void choose(Activity list, int index, String entry) throws Exception {
        ListView menu = rowMenu(list, index);
        // A missing entry gives -1, and the assertion message then lists the entries that were
        // there.
        int position = entries(menu).indexOf(entry);
        assertTrue(entry + " in " + entries(menu), position >= 0);
        // Clicks the entry as the dialog's list would, with a null view and the adapter's item id.
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        pump(() -> true);
    }

    /** The list opened from the home screen, its feed expanded through the manager. */
    private Podcast_1591752125_f6b9aa68f3 openList() throws Exception {
        Podcast_1591752125_f6b9aa68f3 list = fromHome();
        // Waits for two rows, the number of episodes the stub feed gives, so each test starts from
        // a fully loaded list.
        pump(() -> rows(list).getChildCount() == 2);
        return list;
    }

    @Test
    public void listLoadsTheFeedThroughItsManagerAndOpensAnEpisode() throws Exception {
        // Holding the manager stops its LOAD and EXPAND requests, so the screen can be checked
        // between them.
        holding.add(Podcast_1591752125_f6b9aa68f3_PlaylistManager.class);
        Podcast_1591752125_f6b9aa68f3 list = fromHome();
        assertNotNull(StartApp.find(list.findViewById(R.id.toolbar), "Podcast"));
        // No saved playlist yet: LOAD answers NOT_LOADED and the screen has the feed expanded, the spinner on.
        pump(() -> held.size() == 1);
        dispatch(held.get(0));
        pump(() -> held.size() == 2);
        assertEquals(List.of("LOAD", "EXPAND"), heldActions());
        // The refresh item's action view is the spinner: set while the expansion is pending,
        // cleared once the rows arrive.
        assertNotNull(option(list, R.id.refresh).getActionView());
        dispatch(held.get(1));
        pump(() -> rows(list).getChildCount() == 2);
        assertNull(option(list, R.id.refresh).getActionView());
        // The newest episode comes first, so row 0 is Episode Two.
        assertEquals(List.of("Episode Two", "Jan 2, 2024", "The second episode."), texts(rows(list).getChildAt(0)));
        assertEquals(List.of("Episode One", "Jan 1, 2024", "The first episode."), texts(rows(list).getChildAt(1)));
        assertEquals(PlaylistStatus.SAVED, Podcast_1591752125_f6b9aa68f3_PlaylistManager.getStatus(list));

        // A tap opens that episode's screen (after the interstitial stand-in), with the list's playlist.
        rows(list).getChildAt(1).performClick();
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1591752125_f6b9aa68f3_Episode.class.getName(), episode.getComponent().getClassName());
        // TRACK_INDEX carries the tapped row's index, 1 for the second row.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals(2, Podcast_1591752125_f6b9aa68f3_PlaylistManager.getCurrentPlaylist().size());

        // Opened again, the screen gets the saved playlist through LOAD, with no expansion.
        held.clear();
        // held is cleared first, so held.get(0) below is the new screen's own LOAD request.
        Activity again = start(Podcast_1591752125_f6b9aa68f3.class, new Intent(app, Podcast_1591752125_f6b9aa68f3.class));
        pump(() -> held.size() == 1);
        dispatch(held.get(0));
        pump(() -> rows(again).getChildCount() == 2);
        assertFalse(heldActions().contains("EXPAND"));
        assertNull(option(again, R.id.refresh).getActionView());
    }

    @Test
    public void rowMenuDownloadsPlaysPausesRewindsStopsAndDeletesAnEpisode() throws Exception {
        Podcast_1591752125_f6b9aa68f3 list = openList();
        // A remote episode that is not downloaded.
        assertEquals(List.of("Download and play", "Download", "Stream", "Share", "Track info"), entries(rowMenu(list, 0)));
        choose(list, 0, "Download");
        // Waits for both the cache and the row's text, since the row updates after the cache
        // reports the file ready.
        pump(() -> cache.isReady(EPISODE_TWO) && texts(rows(list).getChildAt(0)).contains("Downloaded"));
        // Back to the list on mobile data: its sync pass (run at once here) keeps the download.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Async tasks now run at once on the calling thread; the lifecycle round trip on the list,
        // the first screen in screens, then starts its sync pass.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screens.get(0).pause().stop().restart().resume();
        pump(() -> true);
        assertTrue(cache.isReady(EPISODE_TWO));
        // Once downloaded, the menu swaps its download and stream entries for Play and Delete
        // download.
        assertEquals(List.of("Play", "Delete download", "Share", "Track info"), entries(rowMenu(list, 0)));

        // Played from the downloaded file; the playing row offers pause, stop and rewind.
        choose(list, 0, "Play");
        // A position above 0 shows that playback has actually moved on, not just started.
        pump(() -> audio.isPlaying() && audio.getPosition() > 0);
        assertFalse(audio.isStreaming());
        assertEquals(EPISODE_TWO, audio.getCurrentItem().uri);
        assertEquals(List.of("Pause", "Stop", "Rewind", "Delete download", "Share", "Track info"), entries(rowMenu(list, 0)));
        choose(list, 0, "Pause");
        assertTrue(audio.isPaused());
        choose(list, 0, "Rewind");
        assertEquals(0, audio.getPosition());
        // Rewind resets both the player and the position stored in the cache for the episode.
        assertEquals(0, cache.getCachePosition(EPISODE_TWO));
        choose(list, 0, "Stop");
        assertTrue(audio.isStopped());

        choose(list, 0, "Delete download");
        // The deletion is confirmed by its toast, then checked against the cache.
        pump(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.isReady(EPISODE_TWO));
    }

    @Test
    public void rowMenuStreamsDownloadsAndPlaysCancelsSharesAndShowsTrackInfo() throws Exception {
        Podcast_1591752125_f6b9aa68f3 list = openList();
        choose(list, 1, "Stream");
        pump(() -> audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(EPISODE_ONE, audio.getCurrentItem().uri);

        // Download and play: the download's autoplay intent plays the file once it is in.
        choose(list, 0, "Download and play");
        // Waits until the player has switched to the downloaded episode, which replaces the stream
        // started above.
        pump(() -> audio.isPlaying() && EPISODE_TWO.equals(audio.getCurrentItem().uri));
        assertFalse(audio.isStreaming());

        // While a download runs, the row offers to cancel it (and no second download).
        cache.setCacheStatus(EPISODE_ONE, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(List.of("Cancel download", "Share", "Track info"), entries(rowMenu(list, 1)));
        choose(list, 1, "Cancel download");
        // The cancel request is the last FileDownloader request that dispatch recorded.
        Intent cancel = downloaderRequests.get(downloaderRequests.size() - 1);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_ONE, cancel.getStringExtra(P + "extra.FROM_URI"));

        choose(list, 1, "Share");
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode One " + EPISODE_ONE, share.getStringExtra(Intent.EXTRA_TEXT));

        // Track info: the progress dialog, then the info of the episode.
        choose(list, 1, "Track info");
        // Waits until the latest dialog is a support-library AlertDialog, which replaces the
        // progress dialog once the info is ready.
        pump(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The first episode.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void listOptionsAndPlayerControls() throws Exception {
        Podcast_1591752125_f6b9aa68f3 list = openList();
        // The player controls reach onClick: Play starts the list's first episode.
        list.findViewById(R.id.play).performClick();
        pump(() -> audio.isPlaying());
        // trackIndex 0 is the first row, Episode Two, so Play starts the list from its top.
        assertEquals(0, audio.trackIndex);

        select(list, R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1591752125_f6b9aa68f3_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        select(list, R.id.share);
        assertEquals("Listening to Episode Two " + EPISODE_TWO, shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Repeat: the menu sets a mode, the indicator goes on to the next one and says so.
        select(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // Each tap on the indicator moves to the next mode, here from ALL_TRACKS to OFF and then
        // to ONE_TRACK, and a toast names the new mode.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

        select(list, R.id.stop);
        assertTrue(audio.isStopped());
        select(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Refresh expands the feed again, with the spinner.
        holding.add(Podcast_1591752125_f6b9aa68f3_PlaylistManager.class);
        select(list, R.id.refresh);
        assertEquals(List.of("EXPAND"), heldActions());
        assertNotNull(option(list, R.id.refresh).getActionView());
    }

    @Test
    public void listOptionsOfferNoShuffle() throws Exception {
        Podcast_1591752125_f6b9aa68f3 list = openList();
        // The repeat item is present but the shuffle item is not, so the absence is not a missing
        // menu.
        assertNull(option(list, R.id.shuffle_mode));
        assertNotNull(option(list, R.id.repeat_mode));
    }

    @Test
    public void listPlayerBarFollowsThePlayingEpisode() throws Exception {
        Podcast_1591752125_f6b9aa68f3 list = openList();
        list.findViewById(R.id.play).performClick();
        pump(() -> audio.isPlaying());
        // Idling two seconds of the main looper moves the clock on, so the player's position and
        // the bar's updates advance.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar bar = (SeekBar) list.findViewById(R.id.seekbar);
        // The bar's maximum is the 60000 ms duration set in setUp, and its progress is in the same
        // milliseconds.
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 1000);
        assertEquals(TimeFormat.format(bar.getProgress()), text(list, R.id.time_current));
    }

    /** The episode screen the list's row index opens. */
    private Podcast_1591752125_f6b9aa68f3_Episode openEpisode(int index) throws Exception {
        // Opens the list, taps the row and starts the episode screen with the intent the list
        // built, then runs one pump round.
        Podcast_1591752125_f6b9aa68f3 list = openList();
        rows(list).getChildAt(index).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast_1591752125_f6b9aa68f3_Episode episode = start(Podcast_1591752125_f6b9aa68f3_Episode.class, intent);
        pump(() -> true);
        return episode;
    }

    @Test
    public void episodeShowsItsEpisodePlaysPausesSeeksAndFollowsThePlayer() throws Exception {
        Podcast_1591752125_f6b9aa68f3_Episode episode = openEpisode(1);
        assertEquals("Episode One", text(episode, R.id.title_text));
        // The second row, index 1, is shown counted from one, as 2 of 2.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2024"));
        assertEquals("The first episode.", text(episode, R.id.description_text));
        assertEquals("0:01", text(episode, R.id.time_total));

        // Play streams it (the default playback mode); the status line and buttons follow the player.
        episode.findViewById(R.id.play).performClick();
        pump(() -> audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(1, audio.trackIndex);
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        episode.findViewById(R.id.pause).performClick();
        pump(() -> audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));

        // Dragging the bar seeks the player and keeps the position for the episode.
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, which is how a drag reports a new
        // position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        pump(() -> true);
        assertEquals(30000, audio.getPosition());
        // The drag sets both the player and the position stored in the cache for this episode.
        assertEquals(30000, cache.getCachePosition(EPISODE_ONE));
        assertEquals("0:30", text(episode, R.id.time_current));

        select(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        select(episode, R.id.stop);
        assertTrue(audio.isStopped());
        select(episode, R.id.share);
        // The pattern allows any text before the year in the parentheses.
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .matches("Listening to Episode One \\(Moal Manshawi, .*2024\\) " + EPISODE_ONE));
        select(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeUpGoesBackToTheListThatOpenedIt() throws Exception {
        Podcast_1591752125_f6b9aa68f3_Episode episode = openEpisode(0);
        // Up is shown, and choosing it finishes the episode screen without starting a new
        // activity, so the list under it is what comes back.
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(episode.isFinishing());
        assertNull(shadowOf(episode).getNextStartedActivity());
    }

    @Test
    public void episodeStoppedKeepsTheDraggedPositionForItsNextVisit() throws Exception {
        // A five-minute episode.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        Podcast_1591752125_f6b9aa68f3_Episode episode = openEpisode(1);
        // The playlist's item gets a duration of 300, alongside the player's 300000 ms.
        Podcast_1591752125_f6b9aa68f3_PlaylistManager.getCurrentPlaylist().getItem(1).duration = 300;
        episode.findViewById(R.id.play).performClick();
        pump(() -> audio.isPlaying());
        select(episode, R.id.stop);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The position is dragged after Stop, so it has to be kept without a running player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 240000, true);
        assertEquals("4:00", text(episode, R.id.time_current));

        // Back to the list, and the episode again: the bar shows the stored position, and Play starts there.
        screens.remove(screens.size() - 1).close();
        // Started again with the same intent, the new screen must take the position from the
        // stored one.
        Podcast_1591752125_f6b9aa68f3_Episode again = start(Podcast_1591752125_f6b9aa68f3_Episode.class, episode.getIntent());
        pump(() -> true);
        assertEquals("4:00", text(again, R.id.time_current));
        again.findViewById(R.id.play).performClick();
        pump(() -> audio.isPlaying());
        assertEquals("4:00", TimeFormat.format(audio.getPosition()));

        // Paused, it is the current track for the one-second episode's screen: going to it shows
        // the bar at 4:00 of 5:00.
        again.findViewById(R.id.pause).performClick();
        pump(() -> audio.isPaused());
        screens.remove(screens.size() - 1).close();
        // TRACK_INDEX 0 opens the other episode's screen while Episode One is paused, so
        // goto_current_track has to switch the screen to Episode One.
        Podcast_1591752125_f6b9aa68f3_Episode other = start(Podcast_1591752125_f6b9aa68f3_Episode.class,
                new Intent(episode.getIntent()).putExtra("TRACK_INDEX", 0));
        pump(() -> true);
        select(other, R.id.goto_current_track);
        assertEquals("Episode One", text(other, R.id.title_text));
        assertEquals("4:00", TimeFormat.format(((SeekBar) other.findViewById(R.id.seekbar)).getProgress()));
    }

    @Test
    public void episodeDownloadsFirstWhenPreferredShowsProgressAndDeletes() throws Exception {
        // The preferences screen: ticking its check box makes Play download first.
        PodcastPreferences preferences = start(PodcastPreferences.class, new Intent(app, PodcastPreferences.class));
        // The preferences fragment sits in android.R.id.content.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(screen.findPreference("podcast_download_first") instanceof CustomCheckboxPreference);
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(app));
        // Clicking the check box switches the playback mode from STREAM to DOWNLOAD, which the
        // episode screen then follows.
        screen.findPreference("podcast_download_first").performClick();
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(app));

        Podcast_1591752125_f6b9aa68f3_Episode episode = openEpisode(1);
        List<String> progress = new ArrayList<>();
        // Records the episode's status line at each progress broadcast, so the text shown during
        // the download can be checked after it ends.
        BroadcastReceiver statusAtProgress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(text(episode, R.id.status_text));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(statusAtProgress, filter(P + "FileDownloader.broadcast.PROGRESS"));
        episode.findViewById(R.id.play).performClick();
        // Waits for both the ready file and the screen's Downloaded status, since the screen
        // updates after the cache does.
        pump(() -> cache.isReady(EPISODE_ONE) && "Downloaded".equals(text(episode, R.id.status_text)));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusAtProgress);
        assertTrue(progress.get(0), progress.get(0).startsWith("Downloading "));
        // In download mode, Play only downloads; playback does not start.
        assertFalse(audio.isPlaying());

        // Another cache service, which loads the saved cache file only after the screen has bound
        // it: the LOADED broadcast brings the options up to date, the Delete option among them.
        // The list's playlist stays, as it does in the app's process.
        Intent intent = episode.getIntent();
        closeScreens();
        pump(() -> true);
        // The playlist is saved before closeAll and set again after it, so the relaunched screens
        // find the same playlist.
        Playlist playlist = Podcast_1591752125_f6b9aa68f3_PlaylistManager.getCurrentPlaylist();
        StartApp.closeAll();
        Podcast_1591752125_f6b9aa68f3_PlaylistManager.setCurrentPlaylist(playlist);
        home = StartApp.launch();
        audio = (AudioService) StartApp.services.get(AudioService.class);
        cache = (AudioCacheService) StartApp.services.get(AudioCacheService.class);
        // Holding AudioCacheLoader keeps the new cache from loading its file until the screen has
        // bound it, so the Download option shows first.
        holding.add(AudioCacheLoader.class);
        Podcast_1591752125_f6b9aa68f3_Episode again = start(Podcast_1591752125_f6b9aa68f3_Episode.class, intent);
        pump(() -> !held.isEmpty());
        assertTrue(option(again, R.id.download).isVisible());
        // Releasing every held load lets the LOADED broadcast reach the screen.
        for (Intent load : held)
            dispatch(load);
        pump(() -> option(again, R.id.delete).isVisible());
        assertFalse(option(again, R.id.download).isVisible());

        select(again, R.id.delete);
        pump(() -> "Deleted".equals(text(again, R.id.status_text)));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(option(again, R.id.delete).isVisible());

        // A cache error names its file in FILE: one about this episode shows its message.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.ERROR_MESSAGE", "Unable to delete")
                .putExtra(P + "extra.FILE", EPISODE_ONE));
        // One round delivers the broadcast on the main looper before the status line is read.
        pump(() -> true);
        assertEquals("Error: Unable to delete", text(again, R.id.status_text));
        // A cancelled load or save of the cache file names it in FILENAME: the status is read again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        pump(() -> true);
        // After CANCELLED for the cache file, the status line reads as empty.
        assertEquals("", text(again, R.id.status_text));
    }

    private static IntentFilter filter(String action) {
        // The category is added because the app's broadcasts carry CATEGORY_DEFAULT, and a filter
        // matches an intent only if it has all of the intent's categories.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
