package com.telbevex.Sridevi;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad banner: no ad service is built in. It shows no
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
