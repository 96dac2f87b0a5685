package com.obvavik.moalmanshawi;

/**
 * Passes a resolved result for an audio item to the player, and keeps 
 * the stream URL for error codes -3 and -1.
 */
final class TrackResolverCallback implements StreamProbeTask.PlaylistCallback {
	final Audioplayer_1619987865_349227b455 audioPlayer;
    final AudioItem item;

	TrackResolverCallback(Audioplayer_1619987865_349227b455 screen, AudioItem audioItem) {
		audioPlayer = screen;
		item = audioItem;
	}

    @Override
    public final void onResult(ListenerStats stats) {
    	// The item passed in at construction is handed back so the player knows which item the
    	// stats belong to.
    	audioPlayer.showListenerStats(item, stats);
    }
    @Override
    public final void onError(String url, int errorCode) {
    	// Any other code is ignored, leaving lastBadUrl unchanged.
    	if(errorCode == -3 || errorCode == -1) {
    		audioPlayer.lastBadUrl = url;
    	}
    }

}
