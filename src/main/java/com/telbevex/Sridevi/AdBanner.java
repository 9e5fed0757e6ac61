package com.telbevex.Sridevi;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad banner of the original app: its ad service is not rebuilt here. It shows no
 * ad; the container stays empty and hidden.
 */
final class AdBanner {

    private AdBanner() {
    }

    static void show(Context context, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to reload: no ad is shown. */
    static void reload() {
    }
}
