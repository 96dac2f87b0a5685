package com.obvavik.moalmanshawi;

/**
 * Tags callback for one item: replaces dialog 3 with dialog 2, filled from the tags and the item's
 * own title and description. Null info (an unreadable file) leaves the tag fields empty.
 */
final class Podcast_1591752125_f6b9aa68f3_TrackInfoCallback implements TrackInfoListener {

    final Podcast_1591752125_f6b9aa68f3 activity;
    final AudioItem item;

    Podcast_1591752125_f6b9aa68f3_TrackInfoCallback(Podcast_1591752125_f6b9aa68f3 podcast, AudioItem audioItem) {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void
    onTrackInfo(TrackInfo info) {
        activity.removeDialog(Podcast_1591752125_f6b9aa68f3.DIALOG_GETTING_TRACK_INFO);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.infoTitle = item.title;
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoYear = info.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
