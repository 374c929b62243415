/*
 * Holds the playlist that was most recently loaded or expanded; it is volatile so a playlist set
 * on a service thread is seen by other threads.
 */
package com.dorravel.djlaguindiaofflineremix;

/**
 * The playback side's hooks for the playlist managers. Playback itself is not part of this code;
 * the hooks keep the playlist that it would play.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
