/*
 * Handles a track-info result for one item by removing dialog 3, releasing the info task and
 * copying title, URI and tag fields into outer, then refreshing, marking info shown, clearing the
 * pending item and showing dialog 2.
 */
package com.obvavik.moalmanshawi;

final class TrackInfoCallback implements TrackInfoListener {
    Audioplayer_1619985070_02badf0e28 outer;
    AudioItem item;
    TrackInfoCallback(Audioplayer_1619985070_02badf0e28 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.releaseInfoTask();
        outer.trackTitle = item.title;
        // A null result leaves artist, album and genre as empty strings; the comment is always
        // cleared.
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.uri;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.clearPendingItem();
        outer.showDialog(2);
    }

}
