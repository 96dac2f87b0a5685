/*
 * Runnable that removes the Audio293267 activity's progress dialog and shows a long toast saying
 * the track info could not be fetched.
 */
package com.obvavik.moalmanshawi;

import android.widget.Toast;

final class Audio293267_TrackInfoErrorToast implements Runnable {

    final Audio293267 outer;

    Audio293267_TrackInfoErrorToast(Audio293267 activity)
    {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio293267.PROGRESS_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
