package com.telbevex.Sridevi;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
final class ThemeResolver {

    private ThemeResolver() {
    }

    /** The colour a theme attribute holds, 0 if none. */
    static int getAttributeColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    /** The resource id (a style) a theme attribute holds, 0 if none. */
    static int getThemeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The context with the style styleId applied over its theme. */
    static Context getThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    static int getPrimaryTextColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    static int getSecondaryTextColor(Context context, int fallback) {
        return readColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
