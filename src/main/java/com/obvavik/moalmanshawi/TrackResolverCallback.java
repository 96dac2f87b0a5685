package com.obvavik.moalmanshawi;

/**
 * Passes a resolved result for an audio item to the player, and keeps 
 * the error message for error codes -3 and -1.
 */
final class TrackResolverCallback implements StreamProbeTask.PlaylistCallback {
	final Audioplayer_1619987865_349227b455 audioPlayer;
    final AudioItem item;

	TrackResolverCallback(Audioplayer_1619987865_349227b455 ctx, AudioItem it) {
		audioPlayer = ctx;
		item = it;
	}

    @Override
    public final void onResult(ListenerStats stats) {
    	// The item passed in at construction is handed back so the player knows which item the
    	// stats belong to.
    	audioPlayer.onTrackResolved(item, stats);
    }
    @Override
    public final void onError(String message, int playlist_status) {
    	// Any other status is ignored, leaving lastErrorMessage unchanged.
    	if(playlist_status == -3 || playlist_status == -1) {
    		audioPlayer.lastErrorMessage = message;
    	}
    }

}
