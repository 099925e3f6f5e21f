package com.telrefen.burung.tekukurderkuku;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * layout empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
