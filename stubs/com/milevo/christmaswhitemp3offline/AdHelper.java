// Stand-in for the ad service: it shows no ad.
package com.milevo.christmaswhitemp3offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Hides the ad container (it may be null). */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh. */
    public static void refresh() {
    }
}
