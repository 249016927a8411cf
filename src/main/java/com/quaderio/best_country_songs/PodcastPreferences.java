/*
 * Reads the player type from private shared preferences, falling back to STREAM when nothing is
 * stored.
 */
package com.quaderio.best_country_songs;

import android.content.Context;

/**
 * The user's player preferences.
 */
public class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.quaderio.best_country_songs.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
