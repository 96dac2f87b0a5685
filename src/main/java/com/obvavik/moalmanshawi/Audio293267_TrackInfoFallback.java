/*
 * A Runnable that closes PROGRESS_DIALOG and releases the track-info task and pending item, then
 * opens TRACK_INFO_DIALOG the way Audio293267_TrackInfoCallback does for a null result.
 */
package com.obvavik.moalmanshawi;

/**
 * Opens dialog 2 without resolved info, showing only the item's title and description, with the
 * other fields empty.
 */
final class Audio293267_TrackInfoFallback implements Runnable {

    final Audio293267 outer;
    final AudioItem item;

    Audio293267_TrackInfoFallback(Audio293267 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio293267.PROGRESS_DIALOG);
        Audio293267.releaseTrackInfoTask(outer);
        Audio293267.clearPendingItem(outer);
        outer.trackInfoTitle = item.title;
        // The empty strings replace any values left from the previously shown item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio293267.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        // The fields are set before this call, so the dialog shows them.
        outer.showDialog(Audio293267.TRACK_INFO_DIALOG);
    }

}
