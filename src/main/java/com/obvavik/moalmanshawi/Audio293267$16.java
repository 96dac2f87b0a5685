package com.obvavik.moalmanshawi;

/**
 * Forwards the stream probe result to the track info display and keeps the URL of certain failures.
 */
final class Audio293267$16 implements StreamProbeTask.PlaylistCallback {

    final Audio293267 outer;
    final AudioItem item;

    Audio293267$16(Audio293267 audio, AudioItem realItem)
    {
        outer = audio;
        this.item = realItem;
    }

    @Override
    public final void onResult(final ListenerStats result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, final int unused) {
        // Only codes -3 and -1 store the stream URL. Other codes keep the previous lastBadHtml.
        if (unused == -3 || unused == -1)
            outer.lastBadHtml = html;
    }

}
