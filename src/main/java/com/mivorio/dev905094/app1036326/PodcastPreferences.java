/*
 * Reads the podcast player type from the default shared preferences.
 */
package com.mivorio.dev905094.app1036326;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
