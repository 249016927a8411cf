/*
 * loadBanner only removes the views already in a non-null ad layout, and resume does nothing.
 */
package com.quaderio.best_country_songs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the network is not part of this project, so no ad is loaded and
 * the ad area stays empty.
 */
public class AdManager {
    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void resume() {
    }
}
