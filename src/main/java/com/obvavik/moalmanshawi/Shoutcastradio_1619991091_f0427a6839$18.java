package com.obvavik.moalmanshawi;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. The media-info
 * fields are left untouched.
 */
final class Shoutcastradio_1619991091_f0427a6839$18 implements Runnable {
	final Shoutcastradio_1619991091_f0427a6839 activity;

	Shoutcastradio_1619991091_f0427a6839$18(final Shoutcastradio_1619991091_f0427a6839 shoutcastradio_1619991091_f0427a6839) {
		activity = shoutcastradio_1619991091_f0427a6839;
	}



	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
