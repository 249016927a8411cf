/*
 * Reads title, artist, album and year with MediaMetadataRetriever on the background thread and
 * passes the TrackInfo, or null, to the callback through the base class.
 */
package com.quaderio.best_country_songs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or http(s) URL; the result is a TrackInfo, or null when the retriever fails.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(FileInfoCallback callback) {
        super(callback);
    }

    @Override
    protected CacheableInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload takes an http(s) URL as well as a file path; the map is
            // empty, so no headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success path and the null path.
            release(retriever);
        }
    }
}
