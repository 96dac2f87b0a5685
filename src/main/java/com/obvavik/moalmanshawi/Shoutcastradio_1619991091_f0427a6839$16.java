package com.obvavik.moalmanshawi;

final class Shoutcastradio_1619991091_f0427a6839$16 implements TrackInfoListener {
	final Shoutcastradio_1619991091_f0427a6839 activity;

	Shoutcastradio_1619991091_f0427a6839$16(final Shoutcastradio_1619991091_f0427a6839 shoutcastradio_1619991091_f0427a6839,
			final AudioItem audioItem) {
		activity = shoutcastradio_1619991091_f0427a6839;
		item = audioItem;
	}

	final AudioItem item;



	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Fills the activity's media-info fields for the item and then shows dialog 2.
		activity.removeDialog(3);
		activity.cancelTrackInfoTask();

		activity.mediaInfoName = item.title;
		// A null trackInfo still shows the dialog, with artist, title and album left empty.
		if (trackInfo != null) {
			activity.mediaInfoArtist = trackInfo.artist;
			activity.mediaInfoTitle = trackInfo.title;
			activity.mediaInfoAlbum = trackInfo.album;
		} else {
			activity.mediaInfoArtist = "";
			activity.mediaInfoTitle = "";
			activity.mediaInfoAlbum = "";
		}

		activity.mediaInfoComment = "";
		activity.mediaInfoUrl = item.uri;
		activity.updateMediaInfo();
		// The flag is set after updateMediaInfo and before the dialog is invalidated and shown.
		activity.mediaInfoAvailable = true;
		activity.invalidateMediaInfoDialog();
		activity.showDialog(2);

	}
}
