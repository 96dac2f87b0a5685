package com.obvavik.moalmanshawi;

/**
 * Passes listener stats for this item to outer. An error records only the path, and only for the
 * listed states.
 */
final class TrackLoadCallback implements StreamProbeTask.PlaylistCallback {
    Audioplayer_1619985070_02badf0e28 outer;
    AudioItem item;
    TrackLoadCallback(Audioplayer_1619985070_02badf0e28 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onResult(ListenerStats lstats) {
        outer.handleListenerStats(item, lstats);
    }

    @Override
    public final void onError(String audiopath, int playerState) {
        // Any other error state is ignored and leaves lastFailedPath unchanged.
        if (playerState == -3 || playerState == -1) {
            outer.lastFailedPath = audiopath;
        }
    }
}
