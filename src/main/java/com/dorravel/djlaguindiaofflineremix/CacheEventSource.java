/*
 * Declares the listener that AudioCacheMap.setStatus calls, which passes the entry's key as the
 * first argument.
 */
package com.dorravel.djlaguindiaofflineremix;

/**
 * A source of cache status events.
 */
public interface CacheEventSource {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
