package com.obvavik.moalmanshawi;

/**
 * Fills the player's track fields from the received track info, or with 
 * empty text if there is none, and shows the track dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audioplayer_1619987865_349227b455 audioPlayer;
    final AudioItem item;

	TrackInfoLoadedCallback(Audioplayer_1619987865_349227b455 screen, AudioItem audioItem) {
		audioPlayer = screen;
		item = audioItem;
	}
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	audioPlayer.removeDialog(3);
    	audioPlayer.releaseInfoTask();
    	audioPlayer.trackTitle = item.title;
    	// Null track info leaves empty strings rather than nulls in the player fields.
    	if(trackInfo != null) {
    		audioPlayer.trackArtist = trackInfo.artist; 
    		audioPlayer.trackAlbum = trackInfo.album;
    		audioPlayer.trackGenre = trackInfo.genre;
    	} else {
    		audioPlayer.trackArtist = ""; 
    		audioPlayer.trackAlbum = "";
    		audioPlayer.trackGenre = "";
    	}
    	// The comment is always cleared, and the description comes from the item rather than the
    	// track info.
    	audioPlayer.trackComment = "";
    	audioPlayer.trackDescription = item.description;
    	audioPlayer.updateTrackInfo();
		// trackInfoShown is set before the pending item is cleared and the dialog is shown.
		audioPlayer.trackInfoShown = true;
    	audioPlayer.clearPendingItem();
    	audioPlayer.showDialog(2);
    }
}
