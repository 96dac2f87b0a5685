package com.obvavik.moalmanshawi;

import android.widget.Toast;

/**
 * With no pending item there is nothing to look up: dismisses dialog 3 and says so in a toast.
 */
final class Podcast_1591752125_f6b9aa68f3_TrackInfoErrorToast implements Runnable {

    final Podcast_1591752125_f6b9aa68f3 activity;

    Podcast_1591752125_f6b9aa68f3_TrackInfoErrorToast(Podcast_1591752125_f6b9aa68f3 podcast) {
        activity = podcast;
    }

    @Override
    public final void
    run() {
        activity.removeDialog(Podcast_1591752125_f6b9aa68f3.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
