/*
 * Keeps per-track cache records keyed by URL in an insertion-ordered map bounded to maxEntries,
 * removing the first-inserted entries and deleting their files. Setters create a missing entry
 * through entry(), which gives it a path under getDirectory() and then evicts. Getters fall back
 * to a fresh empty CacheItem and never add one. Status changes go to statusListener and deletions
 * to deleteListener, and writeTo and readFrom serialize the whole LinkedHashMap with Java object
 * streams for the loader, saver and updater services.
 */
package com.dorravel.djlaguindiaofflineremix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by track URL, oldest first. Past its size the oldest entry is dropped
 * and its file deleted.
 */
public class AudioCacheMap {
    /**
     * With maxEntries 0 every entry is evicted as soon as entry() adds it, so setters on this map
     * change an item that is no longer held and nothing is kept.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    CacheEventSource.StatusListener statusListener;
    FileDeleteListener deleteListener;
    private final int maxEntries;
    /**
     * Insertion order, not access order: updating an existing key leaves it in place, so the track
     * added first is evicted first however often it was touched since.
     */
    private LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int maxEntries, FileDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /** The folder of the cached files: the temp dir, which Android sets to the app's cache dir. */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    private String newPath(String key) {
        try {
            return new File(getDirectory(), URLEncoder.encode(key, "UTF-8")).getPath();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    String getNewTempPath(String key) {
        return newPath(key) + ".tmp";
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).flag;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A new item on each call, so changes made to it never reach the map; an untracked key
        // reads as not cached, READY and with empty paths.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    synchronized void setTempPath(String key, String tempPath) {
        entry(key).tempPath = tempPath;
    }

    synchronized void setProgress(String key, int bytesDownloaded) {
        entry(key).progress = bytesDownloaded;
    }

    synchronized void setFlag(String key, boolean flag) {
        entry(key).flag = flag;
    }

    synchronized void setDetails(String key, int fileSize, CacheItem.Status status) {
        entry(key).size = fileSize;
        setStatus(key, status);
    }

    /** Sets the entry's status and reports a change to the status listener. */
    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        // Only a real change is reported, and the listener is called while this map's lock is
        // held.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /** Copies the other map's entries over this one's. */
    void mergeFrom(AudioCacheMap other) {
        // The other map's lock is released before this one's is taken, so two maps merging into
        // each other never wait on each other's lock. The CacheItem objects themselves are shared,
        // not copied.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Existing keys keep their position and take the other map's item; new keys go to the
            // end and so are the last to be evicted.
            items.putAll(copy);
            evict();
        }
    }

    synchronized void writeTo(OutputStream output) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(output);
        out.writeObject(items);
        // ObjectOutputStream buffers its data and callers close only the underlying stream, so
        // without this flush the file could end up short.
        out.flush();
    }

    @SuppressWarnings("unchecked")
    synchronized void readFrom(InputStream input) throws IOException {
        try {
            // Replaces the whole map. The cast checks only the outer LinkedHashMap, and a stream
            // holding some other class becomes an IOException.
            items = (LinkedHashMap<String, CacheItem>) new ObjectInputStream(input).readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        // A file saved with more entries than this map's maxEntries is cut down here, deleting the
        // files of its oldest entries.
        evict();
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.path = newPath(key);
            items.put(key, item);
            // The new key is last, so only older entries go: with maxEntries 2 and keys a, b,
            // adding c drops a and deletes a's file.
            evict();
        }
        return item;
    }

    /** Drops the oldest entries past the size, and deletes their files. */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Entries whose file does not exist are removed without a listener call; a failed delete
        // is still reported, with success false.
        while (items.size() > maxEntries && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(entry.getValue().path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }
}
