/*
 * fetch starts an AudioCacheService download for a URL and records the listener in waiting. The
 * receiver registered in the constructor ends waits on DOWNLOADED, ALREADY_IN_CACHE or ERROR
 * broadcasts and calls the listeners. With no network, both callbacks run at once inside fetch.
 * The owner must call release when done, or the receiver stays registered.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gets the file at a URL through the audio cache and tells the listener where it is. An error
 * (-1 from the cache, -3 without a network) comes before a result that has no file. Not every
 * error of the cache names the URL, so one ends every fetch that is waiting.
 */
final class Fetcher {

    interface FetchListener {
        void onFetched(ItemResult result);

        void onError(String message, int code);
    }

    private static final String PREFIX = "com.dorravel.djlaguindiaofflineremix.";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCache.broadcast.ERROR";

    private final Context context;
    /** Each waiting listener, with its URL. */
    private final Map<FetchListener, String> waiting = new LinkedHashMap<FetchListener, String>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean error = BROADCAST_ERROR.equals(intent.getAction());
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // An error broadcast's path is ignored, so those listeners get a null path.
            String path = error ? null : intent.getStringExtra(PREFIX + "extra.TO_PATH");
            String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            // Iterates over a copy because entries are removed inside the loop and a callback may
            // start another fetch.
            for (Map.Entry<FetchListener, String> fetch : new ArrayList<Map.Entry<FetchListener, String>>(waiting.entrySet())) {
                if (error || fetch.getValue().equals(url)) {
                    waiting.remove(fetch.getKey());
                    if (error) {
                        // The error comes first, so the player's handler records the message
                        // before its onFetched takes the null-path branch.
                        fetch.getKey().onError(message, -1);
                    }
                    fetch.getKey().onFetched(new ItemResult(fetch.getValue(), path));
                }
            }
        }
    };

    Fetcher(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    void fetch(String url, FetchListener listener) {
        if (!NetworkStatus.isConnected()) {
            listener.onError(context.getString(R.string.no_network), -3);
            // Both callbacks run on the caller's thread before fetch returns, and nothing is added
            // to waiting.
            listener.onFetched(new ItemResult(url, null));
            return;
        }
        waiting.put(listener, url);
        context.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .setClass(context, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url));
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
