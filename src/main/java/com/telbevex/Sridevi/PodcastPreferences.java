/*
 * Reads the chosen player type from the default shared preferences, and falls back to STREAM when
 * none is stored.
 */
package com.telbevex.Sridevi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings.
 */
final class PodcastPreferences
{
    static final String PLAYER_TYPE_PREF = "com.telbevex.Sridevi.PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_PREF, PlayerType.STREAM.name());

        // A stored name that matches no PlayerType constant makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
