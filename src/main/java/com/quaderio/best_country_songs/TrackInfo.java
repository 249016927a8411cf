/*
 * Plain holder filled by TrackInfoTask.readTrackInfo; each field keeps the retriever's raw string.
 */
package com.quaderio.best_country_songs;

/**
 * The tags of an audio file or stream: title, artist, album and year (null when a tag is missing).
 */
public class TrackInfo implements CacheableInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
