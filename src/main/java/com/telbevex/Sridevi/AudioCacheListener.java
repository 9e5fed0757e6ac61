package com.telbevex.Sridevi;

/**
 * Told by the cache whenever the status of one of its items changes.
 */
public interface AudioCacheListener {
    void onItemStatusChanged(String filename, CacheItem.Status status);
}
