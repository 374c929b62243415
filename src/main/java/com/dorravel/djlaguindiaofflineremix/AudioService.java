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

    /** The given playlist is the one before expansion; it is dropped when it is the one kept. */
    static void onPlaylistExpanded(Playlist original) {
        if (playlist == original) {
            playlist = null;
        }
    }
}
