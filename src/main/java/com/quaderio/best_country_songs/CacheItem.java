/*
 * A mutable record of one cached audio file, with every field public. copy gives a separate
 * snapshot, so later edits to one item do not show in the other.
 */
package com.quaderio.best_country_songs;

// One entry of the audio download cache: its state, file paths and saved playback position.
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // True when the downloaded copy at filePath is complete and usable.
    public boolean isLocal;
    public String filePath = "";
    public String tempPath = "";
    // Playback position in ms.
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        // The copy is field by field, and the strings are immutable, so sharing their references
        // still leaves the two items independent.
        CacheItem item = new CacheItem();
        item.state = state;
        item.isLocal = isLocal;
        item.filePath = filePath;
        item.tempPath = tempPath;
        item.progress = progress;
        return item;
    }
}
