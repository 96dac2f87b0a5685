/*
 * Handles a finished track-info lookup for one AudioItem. It writes the result into the
 * Audio293267 activity's track-info fields and swaps the progress dialog for the track-info
 * dialog.
 */
package com.obvavik.moalmanshawi;

/**
 * Replaces the PROGRESS_DIALOG with the TRACK_INFO_DIALOG, filled from the resolved track info and
 * the item's own title and description.
 */
final class Audio293267_TrackInfoCallback implements TrackInfoListener {

    final Audio293267 outer;
    final AudioItem item;

    Audio293267_TrackInfoCallback(Audio293267 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Audio293267.PROGRESS_DIALOG);
        Audio293267.releaseTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio293267.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio293267.clearPendingItem(outer);
        outer.showDialog(Audio293267.TRACK_INFO_DIALOG);
    }

}
