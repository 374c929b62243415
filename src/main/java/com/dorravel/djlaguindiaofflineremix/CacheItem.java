/*
 * Holds one cache entry's file path, temporary path, size, progress, status and cached flag, and
 * is serialized inside AudioCacheMap's saved map. The paths start empty rather than null, and
 * status starts at READY.
 */
package com.dorravel.djlaguindiaofflineremix;

import java.io.Serializable;

/**
 * What the audio cache keeps for one track.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    String tempPath = "";
    int size;
    int progress;
    Status status = Status.READY;
    /** Set when the track's file is in the cache. */
    boolean flag;

    /** An item for a track that the cache does not track. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
