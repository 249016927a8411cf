package com.quaderio.best_country_songs;

/**
 * Marker for the result of a track-info lookup (TrackInfo or StreamInfo).
 */
public interface CacheableInfo {
}
