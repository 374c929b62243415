/*
 * Gives NetworkStatus the application as its context when the process starts, before any Fetcher
 * checks the network.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.app.Application;

public class AudioPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkStatus.context = this;
    }
}
