package com.obvavik.moalmanshawi;

/**
 * Shows the track dialog with the item's own title and description and 
 * empty track info.
 */
final class TrackInfoReadyRunnable implements Runnable {
	final Audioplayer_1619987865_349227b455 audioPlayer;
    final AudioItem item;

	TrackInfoReadyRunnable(Audioplayer_1619987865_349227b455 ctx, AudioItem it) {
		audioPlayer = ctx;
		item = it;
	}
    @Override
    public final void run() {
    	// The progress indicator is hidden and playback prepared before the track fields are
    	// filled.
    	audioPlayer.removeDialog(3);
    	audioPlayer.hideProgress();
    	audioPlayer.preparePlayback();
    	audioPlayer.trackTitle = item.title;
		// This leaves the same field values as TrackInfoLoadedCallback does for null track info.
		audioPlayer.trackArtist = ""; 
		audioPlayer.trackAlbum = "";
		audioPlayer.trackGenre = "";
		audioPlayer.trackComment = "";
    	audioPlayer.trackDescription = item.description;
    	audioPlayer.updateTrackInfo();
		audioPlayer.trackInfoShown = true;
    	audioPlayer.showDialog(2);
    }

}
