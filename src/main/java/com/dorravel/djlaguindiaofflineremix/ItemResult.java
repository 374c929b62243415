/*
 * Pairs a URL with its local file path in two final fields set once.
 */
package com.dorravel.djlaguindiaofflineremix;

/**
 * Where a fetched URL's file is.
 */
final class ItemResult {
    final String url;
    /** The local file, or null when there is none. */
    final String path;

    ItemResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
