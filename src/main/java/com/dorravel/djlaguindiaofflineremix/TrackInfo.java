/*
 * Holds artist, album and genre as final fields. The constructor checks none of them, so any may
 * be null.
 */
package com.dorravel.djlaguindiaofflineremix;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
