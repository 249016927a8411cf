/*
 * Two outcomes of a lookup: an info object, or cancellation with none.
 */
package com.quaderio.best_country_songs;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface FileInfoCallback {
    void onPostExecute(CacheableInfo info);

    void onCancelled();
}
