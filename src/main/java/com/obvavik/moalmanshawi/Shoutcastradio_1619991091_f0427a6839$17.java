package com.obvavik.moalmanshawi;

/**
 * Shows the media-info dialog without track data. Only the name and URL come from the item, and
 * every other field is empty. Here the dialog is invalidated before the fields are filled.
 */
final class Shoutcastradio_1619991091_f0427a6839$17 implements Runnable {
	final Shoutcastradio_1619991091_f0427a6839 activity;

	Shoutcastradio_1619991091_f0427a6839$17(
			final Shoutcastradio_1619991091_f0427a6839 shoutcastradio_1619991091_f0427a6839,
			final AudioItem audioItem) {
		activity = shoutcastradio_1619991091_f0427a6839;
		item = audioItem;
	}

	final AudioItem item;



	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoTask();
		activity.invalidateMediaInfoDialog();

		activity.mediaInfoName = item.title;
		activity.mediaInfoArtist = "";
		activity.mediaInfoTitle = "";
		activity.mediaInfoAlbum = "";
		activity.mediaInfoComment = "";
		activity.mediaInfoUrl = item.uri;
		activity.updateMediaInfo();
		activity.mediaInfoAvailable = true;
		activity.showDialog(2);
	}
}
