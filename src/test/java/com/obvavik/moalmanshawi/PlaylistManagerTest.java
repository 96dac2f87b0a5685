/*
 * Robolectric tests of the generated playlist managers, each an IntentService whose onHandleIntent
 * is called directly on the test thread with SAVE, LOAD, EXPAND or CANCEL intents built from that
 * manager's action prefix. listen registers one recorder for a prefix's broadcasts; received idles
 * the main looper so local broadcasts arrive, then renders each one as its action's last segment
 * plus any STATUS extra. received never clears the list, so a test that listens on two prefixes
 * sees both managers' broadcasts in one sequence. Each manager class keeps a static current
 * playlist, read and set through getCurrentPlaylist and setCurrentPlaylist, and tearDown resets it
 * for the classes that set one.
 */
package com.obvavik.moalmanshawi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The playlist managers' jobs, each through one real manager (the seven differ only in names). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share one prefix across all managers; only the actions carry the per-manager
     * prefix.
     */
    private static final String EXTRA = "com.obvavik.moalmanshawi.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** Records the manager's broadcasts ("<prefix>broadcast.*"). */
    private void listen(String prefix) {
        // Each call adds another filter for the same recorder; LocalBroadcastManager's
        // unregisterReceiver in tearDown drops all of them at once.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    /** The sandbox keeps statics from one test to the next: the receiver and the playlists set here go. */
    @After
    public void tearDown() {
        // The recorder is unregistered first so resetting the playlists can't add broadcasts that
        // belong to no test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        Audio227461_PlaylistManager.setCurrentPlaylist(null);
        Audio293267_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1619981813_1c6124fad7_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1619987865_349227b455_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Returns everything recorded since the test began, not just the latest; e.g. a not-loaded
     * broadcast with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED STALE".
     */
    private List<String> received() {
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Text after the last dot is the broadcast's name; a missing STATUS adds nothing.
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return names;
    }

    /**
     * One asset track with repeat set to ALL_TRACKS and current index 0. The round-trip test
     * checks each of these fields after reloading, and compares against a fresh copy of this item.
     */
    private static Playlist playlist(String id) {
        AudioItem item = new AudioItem();
        item.uri = "audio/track_one.mp3";
        item.title = "Track One";
        item.type = AudioItem.TrackType.ASSET;
        List<AudioItem> items = new ArrayList<AudioItem>();
        items.add(item);
        Playlist playlist = new Playlist(id, items);
        playlist.title = "Title";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void saveThenLoadFresh() throws Exception {
        // SAVE writes the manager's static current playlist, so it must be set before the intent
        // is handled.
        Audio227461_PlaylistManager saver = Robolectric.buildIntentService(Audio227461_PlaylistManager.class).create().get();
        listen(Audio227461_PlaylistManager.getActionPrefix());
        Audio227461_PlaylistManager.setCurrentPlaylist(playlist("Audio227461/playlist_4"));
        saver.onHandleIntent(new Intent(Audio227461_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio227461_playlist.json"));
        // getStatus reports the result of the last request this manager handled.
        assertEquals(PlaylistStatus.SAVED, Audio227461_PlaylistManager.getStatus(saver));
        assertEquals("[PLAYLIST_SAVED]", received().toString());

        // Another manager reads that file back: the round trip keeps the playlist.
        Audio293267_PlaylistManager loader = Robolectric.buildIntentService(Audio293267_PlaylistManager.class).create().get();
        listen(Audio293267_PlaylistManager.getActionPrefix());
        // createLoadIntent passes no max age, so the freshness limit is the default.
        loader.onHandleIntent(Audio293267_PlaylistManager.createLoadIntent(context, "Audio227461_playlist.json"));
        // FRESH because the file was written moments earlier.
        assertEquals(PlaylistStatus.FRESH, Audio293267_PlaylistManager.getStatus(loader));
        // The saver's broadcast is still listed because received() keeps the whole history.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", received().toString());
        Playlist loaded = Audio293267_PlaylistManager.getCurrentPlaylist();
        // Index 1 is the loaded broadcast; it names the playlist id read from the file, not the
        // manager's own name.
        assertEquals("Audio227461/playlist_4", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Title", loaded.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(0, loaded.getCurrentIndex());
        // A new playlist is built only to get a comparable item, so the check compares track
        // identity, not the same object.
        assertTrue(loaded.getItem(0).isSameTrack(playlist("x").getItem(0)));
        assertTrue(loaded.getItem(0).isAsset());
    }

    @Test
    public void loadStaleNotFoundAndUnreadable() throws Exception {
        // The same tests apply to a podcast manager, with the file ages and contents set by hand.
        Podcast_1591752125_f6b9aa68f3_PlaylistManager manager = Robolectric.buildIntentService(Podcast_1591752125_f6b9aa68f3_PlaylistManager.class).create().get();
        String prefix = Podcast_1591752125_f6b9aa68f3_PlaylistManager.getActionPrefix();
        listen(prefix);
        new Playlist.PlaylistLoader(playlist("p")).save(context, "old.json");
        File old = context.getFileStreamPath("old.json");
        // 25 * 60 * 60 * 1000 is 90,000,000 ms, one hour past a day; the assertion makes sure the
        // file system accepted the backdated time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        // Without a max age the default day applies: 25 hours is stale.
        manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        // A file in the future is stale too.
        assertTrue(old.setLastModified(System.currentTimeMillis() + 60 * 60 * 1000L));
        manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        // No such file, which gives NOT_FOUND rather than an error.
        manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        // Writes malformed JSON, so reading it fails and the status is ERROR_LOADING.
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        manager.onHandleIntent(Podcast_1591752125_f6b9aa68f3_PlaylistManager.createLoadIntent(context, "bad.json"));
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING]",
                received().toString());
        // The status reflects only the last of the four loads.
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast_1591752125_f6b9aa68f3_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandFromResourcesAndSave() throws Exception {
        // The remote rows and the feed point at localhost:8765, which the stub server answers.
        StartApp.startStubServer();
        Audioplayer_1619981813_1c6124fad7_PlaylistManager manager = Robolectric.buildIntentService(Audioplayer_1619981813_1c6124fad7_PlaylistManager.class).create().get();
        listen(Audioplayer_1619981813_1c6124fad7_PlaylistManager.getActionPrefix());
        // A shell with only an id and artwork and no tracks; expanding must keep both and fill in
        // the tracks.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.id = "Audioplayer_1619981813_1c6124fad7/playlist_1";
        shell.artwork = "cover.png";
        Audioplayer_1619981813_1c6124fad7_PlaylistManager.setCurrentPlaylist(shell.build());
        // The types and files arrays must describe rows that can be expanded for the EXPAND
        // request to make sense.
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1619981813_1c6124fad7_track_types, R.array.Audioplayer_1619981813_1c6124fad7_track_files));

        // The four array resources give each row's file, title, description and type; with a
        // filename and SAVE_AFTER_EXPANDING the result is also written, so two broadcasts follow.
        manager.onHandleIntent(new Intent(Audioplayer_1619981813_1c6124fad7_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1619981813_1c6124fad7_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1619981813_1c6124fad7_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1619981813_1c6124fad7_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1619981813_1c6124fad7_track_types)
                .putExtra(EXTRA + "FILENAME", "Audioplayer_1619981813_1c6124fad7_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received().toString());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1619981813_1c6124fad7_PlaylistManager.getStatus(manager));
        Playlist expanded = Audioplayer_1619981813_1c6124fad7_PlaylistManager.getCurrentPlaylist();
        assertEquals(shell.id, expanded.id);
        // The audio service is handed the expanded playlist, not the shell.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "loadedPlaylist"));
        assertEquals("cover.png", expanded.artwork);
        // The asset and the file rows, then the feed's two episodes in its order.
        assertEquals(4, expanded.size());
        assertEquals("audio/track_one.mp3", expanded.getUri(0));
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("http://localhost:8765/remote_track.mp3", expanded.getUri(1));
        assertTrue(expanded.getItem(1).isDownloadable());
        AudioItem episode = expanded.getItem(2);
        assertEquals("Episode Two", episode.title);
        assertEquals("http://localhost:8765/episode_two.mp3", episode.uri);
        // The publication date is kept as the feed's text, not parsed.
        assertEquals("Tue, 02 Jan 2024 10:00:00 +0000", episode.pubDate);
        assertEquals("Moal Manshawi", episode.author);
        assertEquals(1, episode.duration);
        assertEquals("Episode One", expanded.getItem(3).title);
        // Saving after expanding wrote the named file.
        assertTrue(context.getFileStreamPath("Audioplayer_1619981813_1c6124fad7_playlist.json").exists());
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() throws Exception {
        Audioplayer_1619987865_349227b455_PlaylistManager manager = Robolectric.buildIntentService(Audioplayer_1619987865_349227b455_PlaylistManager.class).create().get();
        String prefix = Audioplayer_1619987865_349227b455_PlaylistManager.getActionPrefix();
        listen(prefix);
        new Playlist.PlaylistLoader(playlist("p")).save(context, "p.json");
        // CANCEL goes through onStartCommand while LOAD and EXPAND go straight to onHandleIntent;
        // both later requests still end cancelled.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audioplayer_1619987865_349227b455_PlaylistManager.createLoadIntent(context, "p.json"));
        // A one-track playlist is installed so that a size of 1 afterwards shows expand added
        // nothing.
        Audioplayer_1619987865_349227b455_PlaylistManager.setCurrentPlaylist(playlist("p"));
        // This manager's request uses the other player's arrays; only the cancellation matters
        // here.
        manager.onHandleIntent(new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1619981813_1c6124fad7_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1619981813_1c6124fad7_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1619981813_1c6124fad7_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1619981813_1c6124fad7_track_types));
        // Nothing is loaded or expanded, and each request sends its one cancel error.
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", received().toString());
        // The last request was the expand, so its cancel status is the one kept.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1619987865_349227b455_PlaylistManager.getStatus(manager));
        // Entries carry a status suffix, e.g. "ERROR CANCELLED_EXPANDING", so this checks that no
        // plain expanded broadcast was recorded.
        assertFalse(received().contains("PLAYLIST_EXPANDED"));
        assertEquals(1, Audioplayer_1619987865_349227b455_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        Shoutcastradio_1619991091_f0427a6839_PlaylistManager manager = Robolectric.buildIntentService(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.class).create().get();
        String prefix = Shoutcastradio_1619991091_f0427a6839_PlaylistManager.getActionPrefix();
        listen(prefix);
        // No current playlist, so SAVE has nothing to write.
        Shoutcastradio_1619991091_f0427a6839_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "s.json"));
        // A failed save is reported as an ERROR broadcast with status ERROR_SAVING, not as
        // PLAYLIST_SAVED.
        assertEquals("[ERROR ERROR_SAVING]", received().toString());
        // A failed save leaves the manager's current playlist null.
        assertNull(Shoutcastradio_1619991091_f0427a6839_PlaylistManager.getCurrentPlaylist());
    }
}
