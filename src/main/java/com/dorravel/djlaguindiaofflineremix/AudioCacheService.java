/*
 * Keeps an in-memory map of downloaded audio entries for the current cache file name and runs
 * downloads, saves, loads and deletions through separately started services, reporting each
 * outcome as a local broadcast. Callers either bind to it or send it action intents. startDownload
 * launches FileDownloader, and FileDownloaderReceiver turns that service's broadcasts back into
 * item statuses, pending-download bookkeeping and a foreground progress notification. Persistence
 * goes through AudioCacheSaver and AudioCacheLoader, whose receivers clear savingFilename and
 * loadingFilename so that a duplicate request is skipped while one is in flight. Each status
 * change stamps lastChangeTime, and when the last active download ends the cache is saved only if
 * it changed after the last save was started.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventSource {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates: in the
     * field initializer, in selectCache and in onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so it is shared by every instance and by any caller of registerCache or getCache. It
     * stays null until the first registerCache call with a non-empty name creates it as a
     * ConcurrentHashMap, and getCache treats null as having no entry.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Register a cache under the given file name.
     * Pass {@code null} as the map to unregister.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, so nothing is registered or removed for them.
        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (map != null) {
                // Replaces any map already registered under this name, so the registry holds at
                // most one map per name.
                cacheRegistry.put(filename, map);
            } else {
                // Removing a name that is not registered changes nothing.
                cacheRegistry.remove(filename);
            }
        }
    }

    /** Get a registered cache by file name. */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, when nothing has been registered yet, or when the
        // name has no entry.
        if (filename == null || filename.length() <= 0) return null;
        return (cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    /** Record in the shared preferences that no cache file exists for the given name. */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        // Markers are kept in a private preference file. requestLoad reads the same "notfound_"
        // key prefix to skip names marked here.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // This class only ever writes true under this key, so once a name is marked,
            // requestLoad skips it from then on.
            editor.putBoolean("notfound_" + filename, true);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next read already sees the marker without blocking the caller.
            editor.apply();
        }
    }

    /**
     * Name of the cache file that the in-memory map belongs to. It is empty until the first
     * switchCurrentFile, and switchCurrentFile treats that empty state as the first switch.
     */
    private String currentFilename = "";
    /**
     * A name queued to load after the running save ends. The saver receiver loads and clears it on
     * any save result, and loadCache clears it when it starts loading the same name.
     */
    private String pendingFilename = "";

    /** Listener installed on each AudioCacheMap to broadcast file deletions and delete failures. */
    private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String filePath, boolean success) {
            // A successful deletion becomes a DELETED broadcast with the key and path. A failed
            // one becomes an ERROR broadcast whose message is the localized string formatted with
            // the path.
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run in declaration order before onCreate, so mapDeleteListener is already
     * set here. mapStatusListener is declared further down and is still null at this point, which
     * is why onCreate attaches the status listener afterwards.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

    /**
     * When set, this listener receives each status change after the STATUS_CHANGE broadcast has
     * been sent. It may be null.
     */
    private CacheEventSource.StatusListener externalListener;

    /**
     * Installed as statusListener on the current map by onCreate, by selectCache and by the merge
     * branch of the loader receiver, so that status changes on whichever map is current reach the
     * broadcasts below.
     */
    private CacheEventSource.StatusListener mapStatusListener = new CacheEventSource.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            // hasPendingChanges compares this stamp with lastSaveTime. A status change made after
            // a save was started therefore keeps the cache marked as changed, and saveIfChanged
            // will write it again.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The status travels as its enum constant name, paired with the item key under the
            // FILE extra.
            intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.STATUS", status.name());
            intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration uses it, so
     * none of them may run before onCreate. LocalBroadcastManager delivers only within this app's
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /** Number of downloads keeping the service in the foreground. */
    private int activeDownloadCount;

    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and is unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight, or empty when none is running. startSaver refuses a second save
     * under the same name while it is set. The saver receiver acts only on results for this name
     * and then clears it.
     */
    private String savingFilename;
    /**
     * Name of the normal load in flight, or empty when none is running. loadCache refuses the same
     * name while it is set. The loader receiver clears it on LOADED for the current name, and on a
     * matching CANCELLED, FILE_NOT_FOUND or non-merge ERROR.
     */
    private String loadingFilename;

    /**
     * Assigned in onCreate and used to repost the download notification with progress.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and then mutated in place. Every later setContentText or setProgress call changes
     * this shared builder, so the last text and progress remain until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /** Downloads requested but not yet completed. */
    private Set<String> pendingDownloads;

    /** Time the in-memory cache was last modified. */
    private long lastChangeTime;

    /** Time the in-memory cache was last saved. */
    private long lastSaveTime;

    /** Time the save in flight was started. */
    private long saveStartTime;

    /**
     * Each call increments activeDownloadCount. The receivers decrement it when a download ends
     * and leave the foreground state once it reaches zero or less.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        // Every download uses the same notification id as the progress updates, so all downloads
        // share one notification that is updated in place instead of stacked.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, which is given only the
     * file name, so the map can be reached by name through the static registry. saveStartTime is
     * recorded at launch. When SAVED arrives it becomes lastSaveTime, so changes made after launch
     * still count as unsaved. Returns without doing anything for an empty name, a null map, or a
     * name that is already being saved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        if (filename.equals(savingFilename)) return; // Already saving this filename

        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(filename, map);
        saverIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // ContextCompat calls startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }

    /**
     * Make the cache registered under the given name current, or create a new one and load it.
     *
     * @param merge If true, merge the current cache's entries into the registered one.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap existing = getCache(filename);
        // No map is registered yet. Start an empty one, register it at once so that later lookups
        // and saves find it, and then ask the loader to fill it from disk.
        if (existing == null) {
            // The previous current map is dropped from currentCache here. switchCurrentFile
            // registers that map under its own name and saves it before reaching this point on a
            // normal switch.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            currentCache.statusListener = mapStatusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            // Reattach both listeners so that status changes and deletions on the adopted map
            // reach this service's broadcasts.
            existing.deleteListener = mapDeleteListener;
            existing.statusListener = mapStatusListener;
            // The identity check prevents merging a map into itself.
            if (merge && currentCache != null && existing != currentCache) {
                existing.mergeFrom(currentCache);
            }
            currentCache = existing;
        }
        // Set last in both branches. The loader's LOADED broadcast arrives after this method
        // returns, and the loader receiver accepts it only if the loaded name equals this field.
        currentFilename = filename;
    }

    /**
     * Saves under currentFilename only when some status change happened after the last recorded
     * save start. Called when the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Notify that a download request was skipped because the file is already in the cache.
     */
    private void notifyAlreadyInCache(String filename, String path) {
        // Carries the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast, under its own
        // action.
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.ALREADY_IN_CACHE");
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI", filename);
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Both times start at 0, so nothing counts as pending until the first status change. For
     * example, a change at 1000 and a save started at 1500 give false; another change at 1600
     * gives true. lastSaveTime is the time the saver was started, so changes made while it was
     * running still count as pending.
     */
    private boolean hasPendingChanges() {
        // The comparison is strict, so a change stamped in the same millisecond as the save start
        // counts as saved. For example, a change at 1500 and a save started at 1500 give false.
        return lastChangeTime > lastSaveTime;
    }

    /** Get the notification builder, initializing for use if necessary. */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id matches the channel created in onCreate. Ongoing, alert-once and no
        // timestamp keep repeated progress updates from re-alerting.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** Save the current cache under the given file name. */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /** Track a pending download. */
    private void addPendingDownload(String filename) {
        // The set is created on demand and set back to null whenever a removal empties it. Null
        // and empty therefore both mean that no download is pending, and isPending handles both.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // A set holds each name once, so adding a name again from the DOWNLOADING broadcast does
        // not create a second entry.
        pendingDownloads.add(filename);
    }

    /**
     * Load the previously saved cache file with the given name.
     */
    final void loadCache(String filename) {
        // Starts AudioCacheLoader without MERGE_AND_DELETE, so its results take the normal branch
        // of the loader receiver, which accepts LOADED only for the name that is current when the
        // broadcast arrives.
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) return; // Already loading this filename

        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME", filename);
        loadingFilename = filename;
        // Started with plain startService, unlike the saver, which is started as a foreground
        // service.
        startService(loaderIntent);

        // Clear pending filename if it matches the one we're loading now
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Each item mutator below acts only on the current map and does nothing when that map is null,
     * which is the case after onDestroy.
     */
    public final void setItemProgress(String key, int bytesDownloaded) {
        if (currentCache != null) {
            currentCache.setProgress(key, bytesDownloaded);
        }
    }

    public final void setItemDetails(String key, int fileSize, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setDetails(key, fileSize, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Sent by both the downloader receiver and the updater receiver after a download completes,
     * whether or not the download was pending.
     */
    final void broadcastDownloaded(String filename, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI", filename);
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(resultIntent);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    /**
     * Register a file to be downloaded asynchronously.
     *
     * @param filename The file name to download
     * @param overwrite If true, download even if the file is already in the cache.
     * @param autoplay If true, play the file after download.
     * @param autoplayIntent If autoplay is true, send this intent to play.
     * @return True if the download was started, is already pending or the file is already in the
     * cache. False if can't be downloaded at this time, and should retry later.
     */
    public final boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Download already pending for this filename
        if (isPending(filename)) return true;

        // This runs after the pending test. A null name reaches isPending first, which returns
        // false for null, and then returns false here.
        if (currentCache == null) return false;
        if (filename == null || filename.length() <= 0) return false;

        // Without overwrite, a cached entry whose file still exists ends the call with status
        // READY and an ALREADY_IN_CACHE broadcast. If the file is gone, execution falls through
        // and the file is downloaded again.
        if (!overwrite && currentCache.isCached(filename)) {
            final String path = currentCache.getPath(filename);
            if (new File(path).exists()) {
                currentCache.setStatus(filename, CacheItem.Status.READY);
                notifyAlreadyInCache(filename, path);
                return true;
            }
        }
        // An offline request returns false before any status or notification changes, so the
        // caller can retry later.
        if (!NetworkStatus.isConnected()) return false;

        // Start foreground notification
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // QUEUED is set before the downloader starts. FileDownloaderReceiver later moves the item
        // to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        currentCache.setStatus(filename, CacheItem.Status.QUEUED);
        // The mkdirs result is ignored. It returns false both when creation fails and when the
        // directory already exists.
        new File(currentCache.getDirectory()).mkdirs();
        // A fresh temporary path is recorded on the item, while the downloader is given the final
        // path as TO_PATH.
        String tempPath = currentCache.getNewTempPath(filename);
        currentCache.setTempPath(filename, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI", filename);
        intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.TO_PATH", currentCache.getPath(filename));
        intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.AUTOPLAY", autoplay);
        // The current cache name goes with the request. FileDownloaderReceiver compares the
        // AUDIO_CACHE_FILENAME extra of each result with currentFilename to decide whether the
        // result belongs to the map in memory.
        intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.dorravel.djlaguindiaofflineremix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Track as a pending download
        addPendingDownload(filename);
        // Returns true once the request has been started. The outcome arrives later as downloader
        // broadcasts.
        return true;
    }

    /**
     * Returns an empty string rather than null when there is no map, as the other path getters do.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(String filename, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.DELETED");
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI", filename);
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * A generic error: FILE is empty and there is no ERROR_MESSAGE extra. It is used when the
     * failure carries no detail.
     */
    final void broadcastError() {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.ERROR");
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FILE", "");
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Request that the cache contents for the given filename be loaded and merged into the current cache.
     * Files already marked as "not found" and the current file are skipped.
     */
    public final void requestLoad(String filename) {
        // Unlike loadCache, this sets no loadingFilename, so several merge loads can run at once
        // and none of them blocks loadCache.
        if (filename.length() > 0) {
            // Check if file is known to not exist (persistent marker in the shared preferences)
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // A name that markNotFound has recorded is not requested again.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                // Start a loader that will merge cache data and delete the file
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME", filename);
                // MERGE_AND_DELETE routes the result to the merge branch of the loader receiver.
                // That branch merges the maps, deletes the file and marks the name as not found.
                loaderIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Uses the same ERROR action as broadcastError but carries a message and the key.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.ERROR");
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.ERROR_MESSAGE", message);
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FILE", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Set the filename of the current cache to the given value. If a file is already in memory, it
     * is saved.
     *
     * @param filename The file name to switch to
     */
    public final void switchCurrentFile(String filename) {
        // An empty name is ignored.
        if (filename.length() > 0) {
            // If first time switching files, load file and merge in case of preloaded entries.
            if (currentCache != null) {
                // Switching to the name that is already current does nothing, so the same file is
                // never saved and reloaded.
                if (filename.equals(currentFilename)) return;

                // Normal switch: keep the old map in the registry under its old name and save it,
                // then select the new name below without merging.
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, currentCache);
                    saveCache(currentFilename);
                } else {
                    // With no current name yet, selectCache is asked to merge. The merge takes
                    // effect only when a map is already registered under the new name.
                    selectCache(filename, true);
                    return;
                }
            }
            // Reached after a normal switch, or when currentCache is null. In both cases
            // selectCache creates or adopts the map for the new name.
            selectCache(filename, false);
        }
    }

    /** @return True if a download is pending for the given filename. */
    final boolean isPending(String filename) {
        // Safe for a null set and for a null name; both give false.
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean download(String filename) {
        return startDownload(filename, false, false, null);
    }

    public final void cancelDownload(String filename) {
        if (currentCache == null || filename == null || filename.length() <= 0) return;

        CacheItem.Status status = currentCache.getStatus(filename);
        // A cancel request is sent only for QUEUED or DOWNLOADING items; other statuses are left
        // alone. The pending set and the foreground count are updated in the CANCELLED branch of
        // FileDownloaderReceiver, not here.
        if (status == CacheItem.Status.QUEUED
                || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.dorravel.djlaguindiaofflineremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI", filename);
            intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the key is cached, even if the path is empty or the deletion fails
     * later. Returns false when there is no map, the name is empty, the device is offline, or the
     * key is not cached.
     */
    public final boolean deleteCache(String filename) {
        if (currentCache == null) return false;
        if (filename == null || filename.length() <= 0) return false;
        // Like startDownload, this needs connectivity. Offline it returns false without touching
        // the entry.
        if (!NetworkStatus.isConnected()) return false;

        if (currentCache.isCached(filename)) {
            final String path = currentCache.getPath(filename);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // Delete the file
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                currentCache.setFlag(filename, false);
                                currentCache.setStatus(filename, CacheItem.Status.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // The outcome reaches the listener above. This method's return value reports
                    // only that the key was cached.
                    deleteTask.execute(path);
                } else {
                    // File is already gone; just reset the entry
                    currentCache.setFlag(filename, false);
                    currentCache.setStatus(filename, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * The downloader receiver uses isTracked to accept results that were requested for another
     * cache file.
     */
    public final boolean isTracked(String key) {
        if (currentCache != null) {
            return currentCache.isTracked(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public final String getCachePath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public final String getCacheTempPath(String key) {
        if (currentCache != null) {
            return currentCache.getTempPath(key);
        }
        return "";
    }

    /**
     * Sent after a normal load of the current name and after a successful merge load.
     */
    final void broadcastLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.LOADED");
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Used by both the saver and the loader receivers, with the name in the FILENAME extra.
     */
    final void broadcastCancelled(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first, because the receiver registrations below and every broadcast
        // helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel and retrieve the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. The id matches the one in
        // getNotificationBuilder. Low importance with lights, vibration and badge turned off keeps
        // progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create initial cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            // The map is replaced when it is missing or when it is the shared EMPTY_CACHE, so
            // after this line currentCache is a map of its own with the delete listener attached.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        // The field initializer could not attach this listener, because mapStatusListener is
        // declared after currentCache and was still null then.
        currentCache.statusListener = mapStatusListener;

        // Register our receivers
        if (downloaderReceiver == null) {
            // The null checks guard every registration, so the same receiver is not registered
            // twice.
            IntentFilter filter = new IntentFilter("com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorravel.djlaguindiaofflineremix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The in-flight save and load names start as empty strings when their receivers are
            // registered.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorravel.djlaguindiaofflineremix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorravel.djlaguindiaofflineremix.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorravel.djlaguindiaofflineremix.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister our receivers
        if (downloaderReceiver != null) {
            // onDestroy clears each receiver and its in-flight name in the reverse of the onCreate
            // setup.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after the saver receiver has been unregistered, so this instance does not see
        // the SAVED result. The save itself still starts as a separate service.
        saveIfChanged();

        if (currentCache != null) {
            // The listeners are detached because the map may stay in the static registry, and it
            // must not call back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.dorravel.djlaguindiaofflineremix.AudioCache.action.START")) {
            // No-op start: receivers already registered in onCreate()
        } else if (action.equals("com.dorravel.djlaguindiaofflineremix.AudioCache.action.SAVE_CACHE")) {
            // Save the cache file; if no filename provided, use the current one
            String filenameToSave = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to the current name. If both are
            // empty, startSaver returns without saving.
            if ((filenameToSave == null || filenameToSave.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filenameToSave = currentFilename;
            }
            boolean ifChanged = intent.getBooleanExtra("com.dorravel.djlaguindiaofflineremix.extra.ONLY_IF_CHANGED", false);
            // When ONLY_IF_CHANGED is true, the save is skipped unless hasPendingChanges. When it
            // is false or missing, a save is requested regardless of changes.
            if (!ifChanged || hasPendingChanges()) {
                saveCache(filenameToSave);
            }
        } else if (action.equals("com.dorravel.djlaguindiaofflineremix.AudioCache.action.LOAD_CACHE")) {
            // Load the cache file; if no filename provided, use the current one
            String filenameToLoad = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME");
            if ((filenameToLoad == null || filenameToLoad.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filenameToLoad = currentFilename;
            }
            // loadCache ignores an empty name and a name that is already loading.
            loadCache(filenameToLoad);
        } else if (action.equals("com.dorravel.djlaguindiaofflineremix.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.dorravel.djlaguindiaofflineremix.AudioCache.action.DOWNLOAD")) {
            // Start the download asynchronously
            final String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorravel.djlaguindiaofflineremix.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorravel.djlaguindiaofflineremix.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorravel.djlaguindiaofflineremix.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded, so an offline request is simply not started.
            startDownload(filename, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dorravel.djlaguindiaofflineremix.AudioCache.action.DELETE")) {
            // Start the delete task
            final String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI");
            deleteCache(filename);
        }
        // START_NOT_STICKY means the system does not recreate the service after it is killed
        // unless new start intents arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one. The item key arrives in the KEY
     * extra and the file path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.dorravel.djlaguindiaofflineremix.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.KEY");
                if (filename == null || filename.length() <= 0) return;

                String targetPath = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.PATH");

                // Trigger autoplay intent if requested
                if (intent.getBooleanExtra("com.dorravel.djlaguindiaofflineremix.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.dorravel.djlaguindiaofflineremix.extra.AUTOPLAY_INTENT");
                    if (autoplayPendingIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored, and the rest of the handling
                            // still runs.
                            autoplayPendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // Only a download this instance holds as pending releases a foreground slot. The
                // DOWNLOADED broadcast is sent in both cases.
                if (isPending(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        // Setting the set to null when it becomes empty keeps null and empty
                        // equivalent.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(filename, targetPath);
                    // Decrement first, then clamp. With two active downloads, the first completion
                    // leaves 1 and nothing else happens. The second reaches 0, saves if anything
                    // changed and removes the notification. A count already at 0 would go to -1
                    // and is reset to 0.
                    if (--activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(filename, targetPath);
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.KEY");
                if (filename == null || filename.length() <= 0) return;
                // Cancelled and failed updates send no broadcast of their own here. They only
                // release the pending entry and the foreground slot.
                if (isPending(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.KEY");
                if (filename == null || filename.length() <= 0) return;

                if (isPending(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into item statuses on the current map. A result is applied
     * when it was requested for the current cache file, or when the current map already tracks the
     * key even though the request came from another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            String broadcastFilename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.AUDIO_CACHE_FILENAME");
            // The cache name the request was sent with, which startDownload puts in
            // AUDIO_CACHE_FILENAME. A null name never matches.
            boolean isCurrentFile = broadcastFilename != null && broadcastFilename.equals(currentFilename);
            if ("com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                final String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrentFile || currentCache.isTracked(filename)) {
                        String path = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.TO_PATH");
                        currentCache.setStatus(filename, CacheItem.Status.DOWNLOADING);
                        // The key is also marked pending, so the completion branches below treat
                        // it as pending even if it was not started through startDownload here.
                        addPendingDownload(filename);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory("android.intent.category.DEFAULT");
                        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI", filename);
                        resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                final String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrentFile || currentCache.isTracked(filename)) {
                        String path = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.TO_PATH");
                        // The flag is set to true together with DOWNLOADED, and deleteCache sets
                        // it back to false.
                        currentCache.setFlag(filename, true);
                        currentCache.setStatus(filename, CacheItem.Status.DOWNLOADED);

                        // Trigger autoplay intent if requested
                        if (intent.getBooleanExtra("com.dorravel.djlaguindiaofflineremix.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.dorravel.djlaguindiaofflineremix.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Captured before the removal below, because after that removal isPending
                        // would return false.
                        boolean wasPending = isPending(filename);

                        // Remove from pending downloads before broadcasting
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(filename, path);

                        // The counter is decremented only for results of the current file or for
                        // pending keys, because the short-circuit skips the decrement otherwise.
                        // For example, a tracked key that finished for another file and was never
                        // pending leaves activeDownloadCount unchanged.
                        if ((isCurrentFile || wasPending) && --activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // Results for another cache file are written into that file by
                    // AudioCacheUpdater, whether or not the current map also tracks the key.
                    if (!isCurrentFile) {
                        // Delegate the file save to AudioCacheUpdater
                        // using all extras from the broadcast intent
                        String toPath = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.TO_PATH");
                        // The cache name, the key and the target path must all be non-empty.
                        // Otherwise nothing is delegated.
                        if (broadcastFilename != null && !broadcastFilename.isEmpty() &&
                            filename != null && !filename.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.dorravel.djlaguindiaofflineremix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including the autoplay ones, and then
                            // sets AUDIO_CACHE_FILENAME, KEY and PATH explicitly.
                            if (intent != null) serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.AUDIO_CACHE_FILENAME", broadcastFilename);
                            serviceIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.KEY", filename);
                            serviceIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                final String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrentFile || currentCache.isTracked(filename)) {
                        // Both byte counts default to 0 when the extra is missing.
                        long done = intent.getLongExtra("com.dorravel.djlaguindiaofflineremix.extra.PROGRESS_BYTES", 0);
                        long filesize = intent.getLongExtra("com.dorravel.djlaguindiaofflineremix.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.TO_PATH");

                        String pathInfo = "";
                        if (path != null) {
                            // Only the last path segment is shown, trying '/' first and then '\\'.
                            // For example, a path ending in /music/song.mp3 shows song.mp3, and a
                            // path with neither separator is shown whole.
                            int lastSlash = path.lastIndexOf('/');
                            if (lastSlash < 0) lastSlash = path.lastIndexOf('\\');
                            pathInfo = (lastSlash >= 0) ? path.substring(lastSlash + 1) : path;
                        }

                        // The shared builder is updated and reposted under the foreground
                        // notification id, so the foreground notification is replaced in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(pathInfo)
                                .setProgress((int) filesize, (int) done, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                final String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrentFile || currentCache.isTracked(filename)) {
                        // Any accepted result gets status CANCELLED. The pending and foreground
                        // bookkeeping is updated only for the current file or for pending keys.
                        currentCache.setStatus(filename, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPending(filename)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(filename);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                final String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (isCurrentFile || currentCache.isTracked(filename)) {
                        currentCache.setStatus(filename, CacheItem.Status.ERROR);

                        // A non-empty message is forwarded together with the key. Otherwise the
                        // generic broadcastError is sent with an empty FILE.
                        String errorMessage = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory("android.intent.category.DEFAULT");
                            resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.ERROR_MESSAGE", errorMessage);
                            resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FILE", filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPending(filename)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(filename);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results and ignores any whose name is not the save in flight. A late
     * result for an earlier save therefore cannot clear the marker of the current one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.dorravel.djlaguindiaofflineremix.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME");
                // On success lastSaveTime becomes the launch time rather than the arrival time, so
                // changes made while the saver ran still count as pending.
                if (filename != null && filename.equals(savingFilename)) {
                    // Saved file
                    lastSaveTime = saveStartTime;
                    // Broadcast the saved message to subscribers
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.dorravel.djlaguindiaofflineremix.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory("android.intent.category.DEFAULT");
                    resultIntent.putExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    // Clearing the marker lets the next startSaver for this name go ahead.
                    savingFilename = "";

                    // Check if a pending file change exists
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Start loading the pending file
                        loadCache(pendingFilename);
                        // Update pending filename bookkeeping
                        pendingFilename = "";
                    }
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Cancelled file save
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Check if a pending file change exists
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Start loading the pending file
                        loadCache(pendingFilename);
                        // Update pending filename bookkeeping
                        pendingFilename = "";
                    }
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Error on file save
                    broadcastError();
                    savingFilename = "";

                    // Check if a pending file change exists
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Start loading the pending file
                        loadCache(pendingFilename);
                        // Update pending filename bookkeeping
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra read
     * from each broadcast: merge loads from requestLoad, and normal loads from loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.dorravel.djlaguindiaofflineremix.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME");

                // Check if this is a merge-and-delete loader (no filename match needed)
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorravel.djlaguindiaofflineremix.extra.MERGE_AND_DELETE", false);
                // The merge mode ignores loadingFilename. The map registered under the loaded name
                // gets the current map's entries merged in, becomes current, and is registered
                // again under the current name.
                if (mergeAndDelete) {
                    boolean merged = false;
                    // A loaded name equal to the current name is skipped, so the current file is
                    // never merged into itself.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap cache = getCache(filename);
                        // If no map is registered under the loaded name, merged stays false and no
                        // LOADED broadcast is sent.
                        if (cache != null) {
                            cache.deleteListener = mapDeleteListener;
                            cache.statusListener = mapStatusListener;
                            if (cache != currentCache && currentCache != null) {
                                cache.mergeFrom(currentCache);
                            }
                            currentCache = cache;
                            // Register the merged cache under the current file name
                            registerCache(currentFilename, currentCache);
                            // Launch cleanup delete task
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, the same place openFileOutput writes to. The delete
                            // result is ignored.
                            File cacheFile = getFileStreamPath(filename);
                            final String cacheFilePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                    }
                                });
                                deleteTask.execute(cacheFilePath);
                            }

                            // Mark file as not found
                            markNotFound(AudioCacheService.this, filename);
                            // Remove the merged cache from the registry
                            if (cacheRegistry != null) {
                                // The entry is removed after the map was registered under the
                                // current name. The adopted map is then reachable only through the
                                // current name, because the check above made sure the two names
                                // differ.
                                cacheRegistry.remove(filename);
                            }

                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamping the change time makes the merged result count as unsaved, so
                        // the next saveIfChanged writes it under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                    // A normal load is accepted only if the name is still current. selectCache
                    // with merge adopts the map now registered under that name and merges the
                    // current map into it if the two differ.
                    selectCache(filename, true);
                    // pendingFilename bookkeeping
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // In the LOADED case, loadingFilename is cleared only in this branch. If the
                    // name is no longer current, the marker stays set until another load starts or
                    // a matching result clears it.
                    loadingFilename = "";
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorravel.djlaguindiaofflineremix.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded so that requestLoad stops
                // asking for it, and no error is broadcast.
                if (mergeAndDelete) {
                    // Mark file as not found
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.dorravel.djlaguindiaofflineremix.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dorravel.djlaguindiaofflineremix.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorravel.djlaguindiaofflineremix.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads produce no broadcast. Only the normal load in flight
                // reports an error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
}
