package com.obvavik.moalmanshawi;

import android.widget.Toast;

/**
 * Closes the waiting dialog and tells the user that track info could not 
 * be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1619987865_349227b455 audioPlayer;
	
	TrackInfoErrorRunnable(Audioplayer_1619987865_349227b455 screen) {
		audioPlayer = screen;
	}
    @Override
    public final void run() {
    	// Only the dialog is removed; track fields and trackInfoShown stay as they were.
    	audioPlayer.removeDialog(3);
		// The player serves as the Context for the toast.
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
