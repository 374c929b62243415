/*
 * Callback through which a TrackInfo is handed to its receiver.
 */
package com.dorravel.djlaguindiaofflineremix;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
