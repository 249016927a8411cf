/*
 * Holds a live stream's listener counts, status, bitrate and current song title as plain public
 * fields, with one shared empty instance standing for no data.
 */
package com.quaderio.best_country_songs;

/**
 * The SHOUTcast stats of a live stream, as read from its server's 7.html page.
 */
public class StreamInfo implements CacheableInfo {
    /**
     * Returned for every failed lookup, so its fields must not be written; a change would show in
     * all of them.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts empty rather than null, so the EMPTY instance yields an empty title.
     */
    public String currentSong = "";

    /**
     * The shared instance meaning "no stats"; callers compare with ==.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
