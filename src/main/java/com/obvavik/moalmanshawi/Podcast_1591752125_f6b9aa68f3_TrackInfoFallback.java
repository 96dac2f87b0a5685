package com.obvavik.moalmanshawi;

/**
 * Opens dialog 2 without tags when the asset could not be opened: only the item's title and
 * description, the other fields empty.
 */
final class Podcast_1591752125_f6b9aa68f3_TrackInfoFallback implements Runnable {

    final Podcast_1591752125_f6b9aa68f3 activity;
    final AudioItem item;

    Podcast_1591752125_f6b9aa68f3_TrackInfoFallback(Podcast_1591752125_f6b9aa68f3 podcast, AudioItem audioItem) {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void
    run() {
        activity.removeDialog(Podcast_1591752125_f6b9aa68f3.DIALOG_GETTING_TRACK_INFO);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
