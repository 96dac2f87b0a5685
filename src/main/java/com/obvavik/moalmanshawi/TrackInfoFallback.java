package com.obvavik.moalmanshawi;

/**
 * Sets the same fields as TrackInfoCallback does with null info. Here
 * clearPendingItem runs before the fields are set.
 */
final class TrackInfoFallback implements Runnable {

    Audioplayer_1619985070_02badf0e28 outer;
    AudioItem item;

    TrackInfoFallback(Audioplayer_1619985070_02badf0e28 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.releaseInfoTask();
        outer.clearPendingItem();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.uri;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

}
