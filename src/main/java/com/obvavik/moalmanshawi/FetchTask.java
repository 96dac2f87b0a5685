package com.obvavik.moalmanshawi;

/**
 * Reads the tags of a remote audio file from its URL.
 */
final class FetchTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    FetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return readTags(urls[0], null);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
