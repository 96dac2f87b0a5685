package com.obvavik.moalmanshawi;

/**
 * Replaces dialog 3 with dialog 2, filled from the resolved track info and the item's own title
 * and description.
 */
final class Audio293267$17 implements TrackInfoListener {

    final Audio293267 outer;
    final AudioItem item;

    Audio293267$17(Audio293267 audio, AudioItem audioItem)
    {
        outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio293267.resetTrackInfo(outer);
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
        // The fields are assigned before this call and before showDialog, so the dialog displays
        // them.
        Audio293267.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Audio293267.refreshTrackInfo(outer);
        outer.showDialog(2);
    }

}
