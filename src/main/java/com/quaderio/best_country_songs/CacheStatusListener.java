/*
 * Receives each change as the uri and its new CacheState value.
 */
package com.quaderio.best_country_songs;

// Told when the cache state of a uri changes.
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
