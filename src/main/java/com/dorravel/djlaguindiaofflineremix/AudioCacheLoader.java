/*
 * Reads a saved audio cache map from a private file and registers it with AudioCacheService under
 * the file's name. onHandleIntent runs on the IntentService worker thread and calls load. It
 * reports the outcome as a local broadcast whose action is BROADCAST_PREFIX plus LOADED,
 * FILE_NOT_FOUND or ERROR, carrying the filename and the incoming MERGE_AND_DELETE flag unchanged.
 * AudioCacheUpdater also calls load directly.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the audio cache map saved in FILENAME and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.dorravel.djlaguindiaofflineremix.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.dorravel.djlaguindiaofflineremix.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** @throws FileNotFoundException when there is no such file */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Opened outside the try, so a missing file throws FileNotFoundException before there is a
        // stream to close.
        InputStream input = context.openFileInput(filename);
        try {
            // The map gets the default size and no delete listener, so readFrom's eviction drops
            // entries past that size and deletes their files without reporting it.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readFrom(input);
            return map;
        } finally {
            input.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
