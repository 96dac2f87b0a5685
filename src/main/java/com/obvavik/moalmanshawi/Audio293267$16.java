package com.obvavik.moalmanshawi;

/**
 * Forwards the resolver result to the track info display and keeps the HTML of certain responses.
 */
final class Audio293267$16 implements TrackResolver.PlaylistCallback {

    final Audio293267 outer;
    final AudioItem item;

    Audio293267$16(Audio293267 audio, AudioItem realItem)
    {
        outer = audio;
        this.item = realItem;
    }

    @Override
    public final void onResult(final PlaylistResult result) {
        Audio293267.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onResponse(final String html, final int unused) {
        // Only codes -3 and -1 store the HTML. Other codes keep the previous lastBadHtml.
        if (unused == -3 || unused == -1)
            outer.lastBadHtml = html;
    }

}
