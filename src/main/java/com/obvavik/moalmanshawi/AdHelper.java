package com.obvavik.moalmanshawi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is outside this app: no ad is loaded or shown. The banner
 * space stays hidden, and an interstitial goes straight on to what follows it.
 */
public class AdHelper {

    /** Would load a banner into the layout; hides the empty space instead. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would refresh the loaded ads. */
    public static void refresh() {
    }

    /** Would show an interstitial first; runs the launcher at once. */
    public static void showInterstitial(Activity activity, IntentLauncher launcher) {
        launcher.run();
    }
}
