/*
 * Marks one track as downloaded in a named cache map and saves that map to its file, as a
 * foreground IntentService. onHandleIntent takes the map registered with AudioCacheService if
 * there is one, else loads it from the file, else starts a new empty map of default size. It then
 * sets the track's path, flag and DOWNLOADED status and writes the map with AudioCacheSaver.save.
 * A local broadcast reports SAVED, passing the autoplay extras through, or ERROR; both carry the
 * key and path.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is downloaded at
 * PATH in AUDIO_CACHE_FILENAME (the map registered under that name, else the file).
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.dorravel.djlaguindiaofflineremix.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.dorravel.djlaguindiaofflineremix.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_KEY = "com.dorravel.djlaguindiaofflineremix.extra.KEY";
    private static final String EXTRA_PATH = "com.dorravel.djlaguindiaofflineremix.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here and sends no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // The action is set only once the outcome is known; key and path go into either broadcast.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the track starts a new map, which save then
                    // writes out.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // On a registered map these calls add the entry if it is missing, which may evict the
            // oldest one, and setStatus reports DOWNLOADED to its listener unless the entry
            // already had that status.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            broadcast.setAction(BROADCAST_PREFIX + "SAVED");
            broadcast.putExtra(FileDownloader.EXTRA_AUTOPLAY, intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
            broadcast.putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
