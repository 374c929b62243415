/*
 * Reports whether an active network is connected, through the ConnectivityManager of the static
 * context, which must be set before isConnected runs. No active network reads as not connected.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkStatus {
    /** The application context, set when the app starts. */
    static Context context;

    private NetworkStatus() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
