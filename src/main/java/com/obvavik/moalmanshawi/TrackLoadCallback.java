package com.obvavik.moalmanshawi;

/**
 * Passes listener stats for this item to outer. An error records only the stream URL, and only for
 * the listed error codes.
 */
final class TrackLoadCallback implements StreamProbeTask.PlaylistCallback {
    Audioplayer_1619985070_02badf0e28 outer;
    AudioItem item;
    TrackLoadCallback(Audioplayer_1619985070_02badf0e28 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onResult(ListenerStats stats) {
        outer.showListenerStats(item, stats);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Any other error code is ignored and leaves lastBadUrl unchanged.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadUrl = url;
        }
    }
}
