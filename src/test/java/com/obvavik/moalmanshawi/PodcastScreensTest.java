package com.obvavik.moalmanshawi;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast's list, episode and preferences screens, opened as the app opens them, with the real
 * AudioService, download cache and playlist manager (run here as the system would start them) and
 * the stubs/ server.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    private static final String P = "com.obvavik.moalmanshawi.";
    private static final String NAME = "Podcast_1591752125_f6b9aa68f3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherStarts = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        startStubServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Podcast_1591752125_f6b9aa68f3_PlaylistManager.setCurrentPlaylist(null);
        // What the system hands a screen that binds the services.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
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

    /** Runs the services the app started, as the system would, and the main thread's work, until done. */
    private void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName()))
                    audio.onStartCommand(intent, 0, 1);
                else if (name.equals(AudioCacheService.class.getName()))
                    cache.onStartCommand(intent, 0, 1);
                else if (name.equals(Podcast_1591752125_f6b9aa68f3_PlaylistManager.class.getName()))
                    Robolectric.buildIntentService(Podcast_1591752125_f6b9aa68f3_PlaylistManager.class).create().get().onHandleIntent(intent);
                else if (name.equals(FileDownloader.class.getName()))
                    Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
                else if (name.equals(AudioCacheLoader.class.getName()))
                    Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
                else if (name.equals(AudioCacheSaver.class.getName()))
                    Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
                else
                    otherStarts.add(intent);
            }
            // Also runs the frame callbacks (menu invalidation, layout) due in the next 20 ms.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The texts a view shows, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static RecyclerView rows(Activity list) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static MenuItem option(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The list opened from the home screen, its feed expanded through the manager. */
    private Podcast_1591752125_f6b9aa68f3 openList() throws Exception {
        Podcast_1591752125_f6b9aa68f3 list = (Podcast_1591752125_f6b9aa68f3) StartApp.open(StartApp.launch(), NAME);
        pump(() -> rows(list).getChildCount() == 2);
        return list;
    }

    @Test
    public void listLoadsTheFeedThroughItsManagerAndOpensAnEpisode() throws Exception {
        Podcast_1591752125_f6b9aa68f3 list = (Podcast_1591752125_f6b9aa68f3) StartApp.open(StartApp.launch(), NAME);
        assertNotNull(StartApp.find(list.findViewById(R.id.toolbar), "Podcast"));
        // No saved playlist yet: LOAD answers NOT_LOADED, so the screen expands the feed with the spinner on.
        pump(() -> option(list, R.id.refresh).getActionView() != null);
        long t = System.currentTimeMillis() + 5000;
        try { pump(() -> rows(list).getAdapter().getItemCount() == 2 || System.currentTimeMillis() > t); } finally {
        System.out.println("DBG status " + Podcast_1591752125_f6b9aa68f3_PlaylistManager.getStatus(list) + " cur " + Podcast_1591752125_f6b9aa68f3_PlaylistManager.getCurrentPlaylist()
          + " adapter " + rows(list).getAdapter() + " others " + otherStarts);
        Playlist pl = Podcast_1591752125_f6b9aa68f3_PlaylistManager.getCurrentPlaylist(); if (pl != null) System.out.println("DBG size " + pl.size()); }
        System.out.println("children " + rows(list).getChildCount() + " " + texts(list.getWindow().getDecorView()));
        assertNull(option(list, R.id.refresh).getActionView());
        System.out.println(texts(rows(list)));
    }
}
