package com.obvavik.moalmanshawi;

/**
 * Playlist callback bound to one activity and one audio item. It forwards listener stats and
 * records the redirect URL.
 */
final class Shoutcastradio_1619991091_f0427a6839$15 implements StreamProbeTask.PlaylistCallback {
	final Shoutcastradio_1619991091_f0427a6839 activity;

	Shoutcastradio_1619991091_f0427a6839$15(final Shoutcastradio_1619991091_f0427a6839 shoutcastradio_1619991091_f0427a6839,
			final AudioItem audioItem) {
		activity = shoutcastradio_1619991091_f0427a6839;
		item = audioItem;
	}

	final AudioItem item;



	@Override
	public final void onResult(final ListenerStats stats) {
		activity.showListenerStats(item, stats);
	}



	@Override
	public final void onError(final String redirectUrl, final int reason) {
		// Only reason codes -3 and -1 store the redirect URL on the activity; every other code is
		// ignored.
		switch (reason) {
			case -3:
			case -1:
				activity.redirectUrl = redirectUrl;
				break;

			default:
				break;
		}
	}
}
