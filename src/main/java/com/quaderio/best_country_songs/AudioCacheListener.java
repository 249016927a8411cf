package com.quaderio.best_country_songs;

// Marks a party of the audio cache (AudioCacheService implements it); it has no methods.
public interface AudioCacheListener {
}
