/*
 * Tests three TrackInfoTask subclasses against a local HTTP server: StreamProbeTask turns the
 * status page served at /7.html into ListenerStats, or reports the url with a negative code
 * followed by ListenerStats.empty(). AssetProbeTask and FetchTask read tags through Robolectric's
 * MediaMetadataRetriever shadow into TrackInfo, or deliver null when reading fails. Callbacks
 * append to results, and finish blocks on the task and then idles the main looper so those
 * callbacks have run before any assertion. Each test gets a new server on a free port, stopped
 * afterwards.
 */
package com.obvavik.moalmanshawi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String base;
    /**
     * volatile because the server's handler thread reads it while the test thread sets it before
     * each execute.
     */
    private volatile String statusPage;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; base records the one actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html answers with statusPage; every other path gets the same short fixed
            // body, so statusPage need only be set in tests that request /7.html.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? statusPage.getBytes(StandardCharsets.UTF_8) : new byte[]{'I', 'D', '3', 4, 0, 0};
            // A positive length sends a fixed Content-Length equal to the body size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Zero delay closes the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /** Waits for the task's work and delivers its result on the main looper. */
    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        // Throws TimeoutException after 10 seconds instead of hanging the test run.
        task.get(10, TimeUnit.SECONDS);
        // Without idling, the callbacks posted to the main looper would not run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Success adds the stats object and failure adds "url code", so results keeps the order of
     * calls, e.g. an error followed by empty stats gives two entries.
     */
    private StreamProbeTask probe() {
        return new StreamProbeTask(new StreamProbeTask.PlaylistCallback() {
            @Override
            public void onResult(ListenerStats stats) {
                results.add(stats);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        });
    }

    @Test
    public void streamProbeReadsTheStatusPageOfTheStreamServer() throws Exception {
        // The first six comma fields match the asserted order: current 3, status 1, peak 10, max
        // 100, unique 2, bitrate 128; the song keeps its comma, so everything after the sixth
        // comma is one field.
        statusPage = "<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>";
        finish((TrackInfoTask<?, ?>) probe().execute(new String[]{base + "/stream"}));
        ListenerStats stats = (ListenerStats) results.get(0);
        assertEquals(3, stats.currentListeners);
        assertEquals(1, stats.streamStatus);
        assertEquals(10, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Artist - Song, live", stats.getCurrentSong());
    }

    @Test
    public void streamProbeFailureReportsTheUrlThenEmptyStats() throws Exception {
        // a server that is not a SHOUTcast server: -3
        statusPage = "<html><body>Not here</body></html>";
        finish((TrackInfoTask<?, ?>) probe().execute(new String[]{base + "/stream"}));
        assertEquals(base + "/stream -3", results.get(0));
        // assertSame: the empty stats is expected to be one shared instance, not an equal copy.
        assertSame(ListenerStats.empty(), results.get(1));

        // nothing listens on the port: -1
        results.clear();
        int port;
        // The socket is closed before the probe runs, so nothing listens on this port when the
        // probe connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + port + "/stream";
        finish((TrackInfoTask<?, ?>) probe().execute(new String[]{unreachable}));
        assertEquals(unreachable + " -1", results.get(0));
        assertSame(ListenerStats.empty(), results.get(1));
    }

    @Test
    public void tagTasksReadAnAssetAndARemoteFileOrGiveNull() throws Exception {
        TrackInfoListener listener = info -> results.add(info);

        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track_one.mp3");
        // The shadow keys metadata by data source, so these values are found only if the task sets
        // the same descriptor, offset and length.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "One");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        finish((TrackInfoTask<?, ?>) new AssetProbeTask(listener).execute(new AssetFileDescriptor[]{asset}));
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("One", info.title);
        assertEquals("Reciter", info.artist);
        // Album was never added for this source, and the task gives an empty string, not null.
        assertEquals("", info.album);

        String remote = base + "/track.mp3";
        // Keyed by the exact URL string, so FetchTask must hand the retriever this same URL.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1980");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Quran");
        finish((TrackInfoTask<?, ?>) new FetchTask(listener).execute(new String[]{remote}));
        // Index 1 because results accumulates across all three tasks in this test.
        info = (TrackInfo) results.get(1);
        assertEquals("Album", info.album);
        assertEquals("1980", info.year);
        assertEquals("Quran", info.genre);

        // the media engine can't read the file
        String broken = base + "/broken.mp3";
        // The shadow throws this exception when a retriever is given the broken URL as its source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        finish((TrackInfoTask<?, ?>) new FetchTask(listener).execute(new String[]{broken}));
        // The failed read reaches the listener as null instead of a TrackInfo.
        assertNull(results.get(2));
    }
}
