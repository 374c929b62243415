/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the is... helpers without a service instance. Outcomes go out as local broadcasts
 * that carry the filename, the playlist id or the status name. A successful load or expand
 * replaces the static currentPlaylist, which a later expand or save reads, so those actions need
 * an earlier load or a call to setCurrentPlaylist. A cancel intent is acted on in onStartCommand,
 * ahead of the queue, by setting the cancelled flag and cancelling the active loader and expander
 * so the running request ends with a CANCELLED status.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This is an intentservice to manage playlist loading, expanding and saving operations.
 */
public class Audioplayer_1593504909_bd7118ad55_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593504909_bd7118ad55.PlaylistManager.";

    public static final String EXTRA_PREFIX = "com.dorravel.djlaguindiaofflineremix" + ".PlaylistManager.extra.";
    public static final String NOTIFICATION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * ACTION_PREFIX without its trailing dot; this is the SharedPreferences file that holds
     * PREF_STATUS.
     */
    public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    public static final String PREF_STATUS = "STATUS";
    /**
     * Used by a load intent that carries no max-age extra: one day in milliseconds, so a saved
     * playlist older than a day is reported STALE.
     */
    public static final long DEFAULT_MAX_AGE = AlarmManager.INTERVAL_DAY;

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String NOTIFICATION_PLAYLIST_LOADED = NOTIFICATION_PREFIX + "PLAYLIST_LOADED";
    public static final String NOTIFICATION_PLAYLIST_NOT_LOADED = NOTIFICATION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String NOTIFICATION_PLAYLIST_EXPANDED = NOTIFICATION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String NOTIFICATION_PLAYLIST_SAVED = NOTIFICATION_PREFIX + "PLAYLIST_SAVED";
    public static final String NOTIFICATION_ERROR = NOTIFICATION_PREFIX + "ERROR";
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so the last loaded or expanded playlist outlives any single service instance for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1593504909_bd7118ad55_PlaylistManager() {
        super("Audioplayer_1593504909_bd7118ad55_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593504909_bd7118ad55_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check only
        // runs when maxAge > 0, so this load accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled or fails, or when the playlist is stale, missing or
     * unreadable, and leaves the reason in status. A cancel leaves status at LOADING, and
     * onHandleIntent then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so the age is measured from the moment the request
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: maxAge 86,400,000 and a timestamp 25 hours old give an age of
                // 90,000,000, which is STALE. A timestamp in the future gives a negative age,
                // which also counts as stale.
                long playlistAge = currentTimeMillis - loader.timestamp;
                if ((maxAge > 0) && (playlistAge < 0 || playlistAge > maxAge)) {
                    // playlist is stale
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // read builds the playlist only after load succeeded and passed the age check.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before the loaded broadcast goes out and
                // before currentPlaylist is replaced.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component. It returns UNKNOWN when nothing
     * was ever stored, and Enum.valueOf throws IllegalArgumentException on a stored name that is
     * not a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader held in the shared field, which onDestroy
     * then leaves alone because status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            if (loader != null) {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call elsewhere sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent notification = new Intent();
        notification.setAction(NOTIFICATION_PLAYLIST_SAVED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notification);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING, so destroying the service does
        // not cut a save short.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void putPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent notification = new Intent();
        notification.setAction(NOTIFICATION_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so setStatus must run before broadcastError. Every
        // caller here does so.
        notification.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notification.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so pollers see activity at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Catches a cancel that arrived through onStartCommand during the load, whether it
                // shows as the flag or as a cancelled loader or expander state.
                if (cancelled
                        || ((loader != null && loader.isCancelled()) || (expander != null && expander
                        .isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent notification = new Intent();
                    notification.setAction(NOTIFICATION_PLAYLIST_LOADED);
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when a load succeeds; the failure paths
                    // keep the old one.
                    currentPlaylist = playlist;
                    notification.putExtra(EXTRA_FILENAME, filename);
                    notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notification);
                    return;
                }
                Intent notification = new Intent();
                notification.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                notification.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells the receiver why no playlist came back: STALE, NOT_FOUND or
                // ERROR_LOADING.
                notification.putExtra(EXTRA_STATUS, status.name());
                notification.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notification);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by the last load or expand.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the extra is true and the filename is not empty. A null filename
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander copies the original's id, title and other metadata.
                        // expand then takes four parallel string-array resources: files, titles,
                        // descriptions and track types.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            expander.description = original.description;
                            expander.artist = original.artist;
                            expander.genre = original.genre;
                            expander.coverArt = original.coverArt;
                            playlist = expander.expand(
                                    resources.getStringArray(filesResId),
                                    resources.getStringArray(titlesResId),
                                    resources.getStringArray(descriptionsResId),
                                    resources.getStringArray(trackTypesResId)
                            ).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // expander.cancel from onStartCommand during expand shows up here, and no playlist
                // is published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast and before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent notification = new Intent();
                    notification.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notification);

                    // The save runs on the same worker thread, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load or expand left; if that is null, savePlaylist
                // reports ERROR_SAVING.
                playlist = currentPlaylist;
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the intent, and onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
