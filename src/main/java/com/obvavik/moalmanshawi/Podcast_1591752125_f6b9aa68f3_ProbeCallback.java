package com.obvavik.moalmanshawi;

/**
 * Stream probe callback for one item: shows its listener statistics, and keeps the URL of a stream
 * whose status page failed, so that it is not probed again.
 */
final class Podcast_1591752125_f6b9aa68f3_ProbeCallback implements StreamProbeTask.PlaylistCallback {

    final Podcast_1591752125_f6b9aa68f3 activity;
    final AudioItem item;

    Podcast_1591752125_f6b9aa68f3_ProbeCallback(Podcast_1591752125_f6b9aa68f3 podcast, AudioItem audioItem) {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void
    onResult(ListenerStats stats) {
        activity.showTrackInfo(item, stats);
    }

    @Override
    public final void
    onError(String url, int code) {
        // Only codes -3 and -1 store the URL; other codes keep the previous lastBadUrl.
        if (code == -3 || code == -1)
            activity.lastBadUrl = url;
    }
}
