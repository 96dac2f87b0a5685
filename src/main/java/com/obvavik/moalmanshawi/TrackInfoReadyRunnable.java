package com.obvavik.moalmanshawi;

/**
 * Shows the track dialog with the item's own title and description and 
 * empty track info.
 */
final class TrackInfoReadyRunnable implements Runnable {
	final Audioplayer_1619987865_349227b455 audioPlayer;
    final AudioItem item;

	TrackInfoReadyRunnable(Audioplayer_1619987865_349227b455 screen, AudioItem audioItem) {
		audioPlayer = screen;
		item = audioItem;
	}
    @Override
    public final void run() {
    	// The info task is released and the pending item cleared before the track fields are
    	// filled.
    	audioPlayer.removeDialog(3);
    	audioPlayer.releaseInfoTask();
    	audioPlayer.clearPendingItem();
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
