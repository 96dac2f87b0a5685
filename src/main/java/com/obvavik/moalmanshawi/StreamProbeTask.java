package com.obvavik.moalmanshawi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener statistics of a live stream from the SHOUTcast status page "/7.html" of the
 * stream's server, whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class StreamProbeTask extends TrackInfoTask<String, ListenerStats> {

    /**
     * onResult always comes, with ListenerStats.empty() after a failure. A failure first calls
     * onError with the stream URL and -1 (server not reachable) or -3 (no status page).
     */
    interface PlaylistCallback {
        void onResult(ListenerStats stats);

        default void onError(String url, int code) {
        }
    }

    private final PlaylistCallback callback;
    private String url;
    private int errorCode;

    StreamProbeTask(PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast v1 server sends the audio instead of the page unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; )
                    page.append(line);
                reader.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        // The values are the text of the page without its tags; the song title may hold commas.
        String[] values = page.toString().replaceAll("<[^>]*>", "").split(",", 7);
        try {
            if (values.length == 7)
                return new ListenerStats(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                                         Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                                         Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                                         values[6].trim());
        } catch (NumberFormatException e) {
            // not a status page
        }
        errorCode = -3;
        return null;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            callback.onError(url, errorCode);
            stats = ListenerStats.empty();
        }
        callback.onResult(stats);
    }
}
