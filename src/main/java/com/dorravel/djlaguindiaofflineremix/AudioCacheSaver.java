/*
 * Writes a registered audio cache map to a private file of the same name, as a foreground
 * IntentService. onStartCommand puts the service in the foreground before handing the intent to
 * IntentService, which runs onHandleIntent on its worker thread. onHandleIntent looks up the map
 * by EXTRA_FILENAME and broadcasts BROADCAST_PREFIX plus SAVED or ERROR with the filename.
 * AudioCacheUpdater shares save and foregroundNotification, and AudioCacheLoader shares
 * EXTRA_FILENAME.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the audio cache map registered under FILENAME to that file in the app's files dir.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.dorravel.djlaguindiaofflineremix.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.dorravel.djlaguindiaofflineremix.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache file service started in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
        OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // writeTo holds the map's lock while it writes, so entries cannot change partway
            // through the file.
            map.writeTo(output);
        } finally {
            output.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
        // A service started with startForegroundService must call startForeground soon after
        // starting, so this happens before the intent is queued.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name, as well as when writing fails.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
