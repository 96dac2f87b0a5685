/*
 * Runnable that removes dialog 3 from outer and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.obvavik.moalmanshawi;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    Audioplayer_1619985070_02badf0e28 outer;
    TrackInfoErrorToast(Audioplayer_1619985070_02badf0e28 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
