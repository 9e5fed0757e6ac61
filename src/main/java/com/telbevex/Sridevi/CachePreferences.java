package com.telbevex.Sridevi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The cache settings, read from the default shared preferences. The application context is set
 * by AudioCacheService.onCreate; the screens read the settings only while bound to that service.
 */
final class CachePreferences {

    private static Context context;

    private CachePreferences() {
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    /** Caching on: new downloads and deletes are allowed and downloaded files are kept. */
    static boolean isCacheEnabled() {
        return preferences().getBoolean("cache_enabled", true);
    }

    /** Queued items are downloaded by the screens' cache sync. */
    static boolean isAutoDownloadEnabled() {
        return preferences().getBoolean("cache_auto_download", false);
    }

    /** The app-specific folder that new cache maps download into. */
    static String defaultCacheDirectory() {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        return new File(base, "audio_cache").getPath();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
