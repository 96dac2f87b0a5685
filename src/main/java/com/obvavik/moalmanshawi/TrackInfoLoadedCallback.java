package com.obvavik.moalmanshawi;

/**
 * Fills the player's track fields from the received track info, or with 
 * empty text if there is none, and shows the track dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audioplayer_1619987865_349227b455 audioPlayer;
    final AudioItem item;

	TrackInfoLoadedCallback(Audioplayer_1619987865_349227b455 ctx, AudioItem it) {
		audioPlayer = ctx;
		item = it;
	}
    @Override
    public final void onTrackInfo(TrackInfo track_info) {
    	audioPlayer.removeDialog(3);
    	audioPlayer.hideProgress();
    	audioPlayer.trackTitle = item.title;
    	// Null track info leaves empty strings rather than nulls in the player fields.
    	if(track_info != null) {
    		audioPlayer.trackArtist = track_info.artist; 
    		audioPlayer.trackAlbum = track_info.album;
    		audioPlayer.trackGenre = track_info.genre;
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
		// trackInfoShown is set before playback is prepared and the dialog is shown.
		audioPlayer.trackInfoShown = true;
    	audioPlayer.preparePlayback();
    	audioPlayer.showDialog(2);
    }
}
