/*
 * Gives subclasses the main-thread delivery of an AsyncTask: the CacheableInfo from
 * doInBackground, or a cancellation, goes to the FileInfoCallback. Static helpers read a
 * retriever's tags and release it.
 */
package com.quaderio.best_country_songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups: an AsyncTask whose result and cancellation go to a FileInfoCallback.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, CacheableInfo> {
    /**
     * Both onPostExecute and onCancelled call it, so a subclass that passes null must override
     * both.
     */
    private final FileInfoCallback callback;

    protected TrackInfoTask(FileInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(CacheableInfo info) {
        // Runs on the main thread, only when the task was not cancelled; a null info is passed on
        // as is.
        callback.onPostExecute(info);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }

    /**
     * Reads the tags of a retriever whose data source is set.
     */
    protected static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for tags the source lacks, and TrackInfo keeps that null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * The checked IOException from release is printed and not rethrown, so callers can use this in
     * finally blocks.
     */
    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
