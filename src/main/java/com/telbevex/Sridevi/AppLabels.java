package com.telbevex.Sridevi;

import android.content.Context;

/**
 * The application's label, used in share texts.
 */
final class AppLabels {

    private AppLabels() {
    }

    /** The resource id of the application label (the manifest's android:label). */
    static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
