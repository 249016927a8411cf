/*
 * STREAM has ordinal 0 and DOWNLOAD ordinal 1, so reordering the constants would change the intent
 * extras.
 */
package com.quaderio.best_country_songs;

/**
 * How the player gets its audio; its ordinal is the PLAYER_TYPE extra of the player intents.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
