package com.obvavik.moalmanshawi;

import android.widget.Toast;

/**
 * On failure, dismisses dialog 3 and shows a toast instead of opening dialog 2.
 */
final class Audio293267$19 implements Runnable {

    final Audio293267 outer;

    Audio293267$19(Audio293267 audio)
    {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
