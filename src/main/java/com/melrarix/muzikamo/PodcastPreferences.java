/*
 * Reads the player type, stored as an enum constant's name under one key, and falls back to STREAM
 * when nothing is stored.
 */
package com.melrarix.muzikamo;

import android.content.Context;
import android.preference.PreferenceManager;

import unnamed.PlayerType;

/**
 * The podcast settings, kept in the default shared preferences.
 */
public class PodcastPreferences {

    private static final String PREF_PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType constant, case included, makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
