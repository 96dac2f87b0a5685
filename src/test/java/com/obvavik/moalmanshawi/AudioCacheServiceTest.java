/*
 * Runs AudioCacheService's download, cancel, delete and persistence paths against a loopback HTTP
 * server. pump plays the system's part: it starts the queued FileDownloader, AudioCacheLoader and
 * AudioCacheSaver intents and idles the main looper until a condition holds. recorder keeps every
 * AudioCache broadcast so tests can look up a URL's DOWNLOADED, DELETED, ERROR or LOADED event
 * afterwards. The cache map is static, so setUp and tearDown both clear it, and tearDown destroys
 * every service controller started.
 */
package com.obvavik.moalmanshawi;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache jobs through the real AudioCacheService, its worker services (run here as the
 * system would start them) and a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * P prefixes every action and extra name the tests build or match.
     */
    private static final String P = "com.obvavik.moalmanshawi.";
    /**
     * 100000 bytes, filled with 7 in setUp; the server sends them in two writes split at byte
     * 20000.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started services that pump does not run itself, such as the autoplay intent in
     * downloadAndPlayFromIntent.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Holds a /slow response after its first 20000 bytes until counted down, or for at most 10
     * seconds.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private final List<ServiceController<?>> started = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is declared but only 20000 bytes are flushed first, so a /slow
                // download is seen in DOWNLOADING before the gate opens.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO, 0, 20000);
                out.flush();
                if (path.startsWith("/slow"))
                    try { slowGate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                out.write(AUDIO, 20000, AUDIO.length - 20000);
            } else {
                // Any path not ending in .mp3 gets 404 with no body, which downloadErrors relies
                // on.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Registered before the service is created, so no broadcast from the first call is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter(P + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED"));
        start();
    }

    /** The sandbox keeps statics (LocalBroadcastManager's receivers, the cache maps) from one test to the next. */
    @After
    public void tearDown() {
        for (ServiceController<?> each : started)
            each.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Releases any handler still waiting on the gate before the server stops.
        slowGate.countDown();
        server.stop(0);
    }

    private static IntentFilter filter(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        // The cache broadcasts carry the default category, and a filter matches only if it lists
        // every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(prefix + action);
        return filter;
    }

    private void start() {
        // Only created: tests call loadCache or send startCommand themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        started.add(controller);
    }

    /**
     * Runs the services the app started, as the system would, and delivers the main thread's work.
     * Starting a service runs the main looper, so a service started meanwhile (the save after a
     * download that finished) waits for the next pass and is still there when the condition holds.
     */
    private void pump(BooleanSupplier until) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            List<Intent> starts = new ArrayList<>();
            // The queue is drained before any of it runs, so a service started while these run
            // waits for the next pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                starts.add(intent);
            for (Intent intent : starts) {
                String name = intent.getComponent().getClassName();
                if (name.equals(FileDownloader.class.getName())) {
                    // One FileDownloader instance takes every start, as a running service would.
                    if (downloader == null)
                        started.add(downloader = Robolectric.buildService(FileDownloader.class, intent).create());
                    downloader.withIntent(intent).startCommand(0, 1);
                } else if (name.equals(AudioCacheLoader.class.getName()))
                    Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
                else if (name.equals(AudioCacheSaver.class.getName()))
                    Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
                else
                    otherStarts.add(intent);
            }
            ShadowLooper.idleMainLooper();
            if (until.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private Intent broadcast(String action, String url) {
        // Returns the first recorded broadcast with the action whose FROM_URI or FILE extra equals
        // url; a null url matches any.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && (url == null || url.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                        || url.equals(intent.getStringExtra(P + "extra.FILE"))))
                return intent;
        return null;
    }

    private BooleanSupplier status(String url, CacheItem.CacheStatus status) {
        return () -> service.getCacheStatus(url) == status;
    }

    @Test
    public void download() throws Exception {
        String url = base + "episode.mp3";
        List<Notification> progress = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Records the download notification each time a PROGRESS broadcast arrives, giving a
        // snapshot per step.
        BroadcastReceiver progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, filter(P + "FileDownloader.broadcast.", "PROGRESS"));
        service.loadCache("audio_cache.dat");
        assertTrue(service.download(url, false));
        pump(status(url, CacheItem.CacheStatus.DOWNLOADED));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);

        // The DOWNLOADED broadcast names the path, which holds all 100000 bytes, and getCachedPath
        // gives it for the url and for the file name alike.
        String path = broadcast("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getCachedPath(url));
        assertEquals(path, service.getCachedPath(service.getCacheItem(url).fileName));
        assertTrue(service.isReady(url));
        assertNotNull(broadcast("DOWNLOADING", url));
        // The first progress notification shows a maximum of 100000 and the file name as its text.
        assertEquals(AUDIO.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file already in the cache leaves no "Downloading" notification up.
        assertTrue(service.download(url, false));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFromIntent() throws Exception {
        String url = base + "episode.mp3";
        // The pending intent targets AudioService with a test action, so it lands in otherStarts
        // once the download completes.
        Intent play = new Intent(P + "test.PLAY").setClassName(app, P + "AudioService");
        Intent download = new Intent(AudioCacheService.AUDIO_CACHE_ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.OVERWRITE", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(download).startCommand(0, 1);
        // OVERWRITE is passed on to the FileDownloader start.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(intent ->
                intent.getComponent().getClassName().equals(FileDownloader.class.getName()) && intent.getBooleanExtra(P + "extra.OVERWRITE", false)));
        pump(() -> !otherStarts.isEmpty());

        assertEquals(P + "test.PLAY", otherStarts.get(0).getAction());
        assertTrue(service.isReady(url));
    }

    @Test
    public void cancel() throws Exception {
        String url = base + "slow.mp3";
        service.loadCache("audio_cache.dat");
        service.download(url, false);
        // DOWNLOADING means the first 20000 bytes arrived and the gate is holding the rest.
        pump(status(url, CacheItem.CacheStatus.DOWNLOADING));
        service.cancelDownload(url);
        // One pass delivers the cancel to the downloader before the gate opens.
        pump(() -> true);
        slowGate.countDown();
        pump(status(url, CacheItem.CacheStatus.CANCELLED));

        // The partial file is gone and the URL is not ready.
        assertFalse(service.isReady(url));
        assertFalse(new File(service.getCachedPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void delete() throws Exception {
        String url = base + "episode.mp3";
        service.loadCache("audio_cache.dat");
        service.download(url, false);
        pump(status(url, CacheItem.CacheStatus.DOWNLOADED));
        File file = new File(service.getCachedPath(url));

        assertTrue(service.deleteCache(url));
        pump(() -> broadcast("DELETED", url) != null);
        assertFalse(file.exists());
        assertFalse(service.isReady(url));
        // Deleting returns the entry to READY rather than removing it.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheStatus(url));
    }

    @Test
    public void cacheMapAndPlayedPositionsKeptAcrossRestart() throws Exception {
        // A download sent as an intent before any loadCache is saved to the shared file too, with
        // a position set before it and one set while its save runs (after the saver wrote the file).
        String url = base + "episode.mp3", other = base + "other.mp3", early = base + "early.mp3";
        // Set before any loadCache or download.
        service.setCachePosition(early, 300);
        controller.withIntent(new Intent(AudioCacheService.AUDIO_CACHE_ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url)).startCommand(0, 1);
        service.setCachePosition(url, 42000);
        pump(status(url, CacheItem.CacheStatus.DOWNLOADED));
        // The save queued after the download finished, run by hand so the next position lands
        // after the saver wrote the file.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        service.setCachePosition(other, 1500);
        // Later passes run any save that followed, until the file exists.
        pump(() -> new File(app.getFilesDir(), "audio_cache.dat").exists());
        controller.destroy();
        // Removed so tearDown does not destroy it a second time.
        started.remove(controller);
        pump(() -> true);

        // Clearing the static map means every value below comes from the saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        start();
        broadcasts.clear();
        service.loadCache("audio_cache.dat");
        pump(() -> broadcast("LOADED", null) != null);
        assertTrue(service.isReady(url));
        assertEquals(42000, service.getCachePosition(url));
        assertEquals(1500, service.getCachePosition(other));
        assertEquals(300, service.getCachePosition(early));
        // A URL never seen has position -1.
        assertEquals(-1, service.getCachePosition(base + "never.mp3"));
    }

    @Test
    public void downloadErrors() throws Exception {
        String missing = base + "missing";
        service.loadCache("audio_cache.dat");
        service.download(missing, false);
        pump(status(missing, CacheItem.CacheStatus.ERROR));
        // The error message starts with the 404 status code.
        assertTrue(broadcast("ERROR", missing).getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("404"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Offline nothing starts, and no "Downloading" notification is left up.
        start();
        service.loadCache("audio_cache.dat");
        pump(() -> true);
        // With no active network, download returns false, shows no foreground notification and
        // starts no service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "episode.mp3", false));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
