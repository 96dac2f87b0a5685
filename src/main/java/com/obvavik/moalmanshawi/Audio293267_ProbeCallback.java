package com.obvavik.moalmanshawi;

/**
 * Forwards the stream probe result to the track info display and keeps the URL of certain failures.
 */
final class Audio293267_ProbeCallback implements StreamProbeTask.PlaylistCallback {

    final Audio293267 outer;
    final AudioItem item;

    Audio293267_ProbeCallback(Audio293267 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 store the stream URL. Other codes keep the previous lastBadUrl.
        if (code == -3 || code == -1)
            outer.lastBadUrl = url;
    }

}
