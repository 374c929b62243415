package com.dorravel.djlaguindiaofflineremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on a worker thread, one intent
 * at a time, and reports each outcome through local broadcasts. The status is kept both in a field
 * and in shared preferences, so static helpers can read it without a service instance.
 */
public class Audioplayer_1593491243_43effa1ccb_PlaylistManager extends IntentService {
    private static final String PREFS_NAME =
        "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593491243_43effa1ccb.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_PARAM_FILENAME =
        "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE =
        "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_SAVE_AFTER =
        "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_STATUS =
        "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_FILES =
        "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES =
        "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS =
        "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES =
        "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_PLAYLIST_ID =
        "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used when a load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86400000 ms. A value of
     * 0 or less turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;  // one day

    /** The current playlist. */
    private static Playlist currentPlaylist;

    /** Current status of the playlist and/or processing of the playlist's content. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** If set to true, indicates that the current process should be cancelled. */
    private volatile boolean cancelled;

    /** Loads and saves the playlist file. */
    private volatile Playlist.PlaylistLoader playlistIo;

    /** Expands the playlist with files, titles, descriptions and track types from resources. */
    private volatile Playlist.PlaylistExpander expander;

    /** Support library Local Broadcast Manager, for notifying listeners. */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1593491243_43effa1ccb_PlaylistManager() {
        super("Audioplayer_1593491243_43effa1ccb_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593491243_43effa1ccb.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so it works from any component with a context, not only inside
     * the service. Returns UNKNOWN when nothing has been stored. The stored string must be a
     * PlaylistStatus constant name, because valueOf throws for any other.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences statusPrefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (statusPrefs != null) {
            if (statusPrefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(statusPrefs.getString(
                        PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Save the current status of the playlist to a preference.
     * @param key  Identifier of the status preference to be saved
     * @param status  Current status of the playlist or processing of its items or content
     */
    private void saveStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor prefEdit = statusPrefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(key, status.name());
                // commit() writes synchronously, so a readStatus() call made right after
                // setStatus() sees the new value.
                prefEdit.commit();
            }
        }
    }

    /**
     * Set the current status of the playlist as a field, and also save it to the preferences.
     * @param stat the status to set current playlist status to.
     */
    private void setStatus(final PlaylistStatus stat) {
        // Every status change goes through here so the field and the preference stay equal.
        // broadcastError() reads the field, so set the status before broadcasting.
        this.status = stat;
        saveStatus(PREF_STATUS, this.status);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        final Intent loadIntent =
                new Intent(ACTION_LOAD, null, context,
                           Audioplayer_1593491243_43effa1ccb_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        // A max age of 0 disables the staleness check in loadPlaylist(), so a playlist loaded
        // through this intent is never reported STALE.
        loadIntent.putExtra(EXTRA_PARAM_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found no file or
     * found content older than maxAgeMillis. On a cancel or a loader error the status is left as
     * the caller set it. On success the playlist is also handed to AudioService.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

        Playlist playlist = null;
        // Stored in the field so onStartCommand() and onDestroy() can mark this loader cancelled
        // from another thread.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo == null) {
            return null;
        }

        try
        {
            // Taken before load(), so the age is measured from the start of loading, not its end.
            final long timeBeforeLoading = System.currentTimeMillis();
            playlistIo.load(this, fileName);

            // If loading was cancelled or a problem occurred, there is no playlist to return.
            if (playlistIo.isCancelled() || playlistIo.isFailed()) {
                if (playlistIo.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Unless loading was cancelled or if there was an error, check age of the playlist's
            // source content, depending on whether user-specified maximum acceptable age was set,
            // in order to determine if it's currently up-to-date or needs to be refreshed.
            final long fileAgeMillis = timeBeforeLoading - playlistIo.timestamp;
            // A negative age, where the load timestamp is after the start time, also counts as
            // stale. Example: a max age of 86400000 and an age of 90000000 ms give STALE and a
            // null result.
            if ((maxAgeMillis > 0)
              && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = playlistIo.read(this);

                // The playlist has been loaded and is up-to-date.
                setStatus(PlaylistStatus.FRESH);

                // Pass the loaded playlist to the audio service.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException fnex1) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioex1) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            ioex1.printStackTrace();
        }

        return playlist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents arrive one at a time on the IntentService worker thread. A null intent is
        // ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // Load the playlist from file.
        if (ACTION_LOAD.equals(action)) {
            // Set first so isLoadingOrExpanding() reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String      fileName  = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // A missing extra means one day. createLoadIntent() always sets 0, which disables the
            // age check.
            final long        maxAge    = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
            // Cancellation wins over a result. Even if a playlist was returned, it does not become
            // the current playlist, and listeners get an error instead.
            if (cancelled
             || ((playlistIo != null) && playlistIo.isCancelled())
             || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (loadedPlaylist != null) {
                // Tell the listener (e.g., the main activity)
                // that the playlist has been loaded.
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Static, so the loaded playlist outlives this service instance and is the one
                // ACTION_EXPAND and ACTION_SAVE work on.
                currentPlaylist = loadedPlaylist;
                localIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                localIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, loadedPlaylist.id);
                broadcaster.sendBroadcast(localIntent);
            }
            else
            {
                // Tell the listener (e.g., the main activity) that loading was unsuccessful.
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells listeners why: STALE, NOT_FOUND or ERROR_LOADING.
                localIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                localIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                broadcaster.sendBroadcast(localIntent);
            }
        }

        // Expand the playlist, i.e. add files, titles, descriptions and track types to its items.
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Read once, so a concurrent setCurrentPlaylist() cannot swap the playlist midway.
            // Expanding needs a prior load or setCurrentPlaylist().
            final Playlist playlist = currentPlaylist;

            // Make sure we have the current playlist, as it is being expanded with metadata,
            // then optionally saved back to file once it's done.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // Parameters to convert playlist item fields to text from corresponding arrays
            // defined in XML resources.
            final int resIdFiles = intent.getIntExtra(EXTRA_PARAM_FILES, 0);
            final int resIdTitles = intent.getIntExtra(EXTRA_PARAM_TITLES, 0);
            final int resIdDescriptions = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS, 0);
            final int resIdTrackTypes = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES, 0);
            // Extract other parameter values, to determine if and where to save expanded file.
            final String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // Only an empty file name turns saving off here. A null one still allows it, and
            // savePlaylist() then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER, false);
            Playlist expanded = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Kept in the field so ACTION_CANCEL and onDestroy() can cancel it while
                    // build() runs.
                    expander = new Playlist.PlaylistExpander(playlist.id,
                                                             playlist.title);
                    if (expander != null) {
                        // All four extras must name string-array resources. For the default id 0,
                        // getStringArray() throws Resources.NotFoundException.
                        final String[] files            = resources.getStringArray(resIdFiles),
                                    titles           = resources.getStringArray(resIdTitles),
                                    descriptions     = resources.getStringArray(resIdDescriptions),
                                    trackTypes       = resources.getStringArray(resIdTrackTypes);
                        final Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.description = playlist.description;
                        currentExpander.artist = playlist.artist;
                        currentExpander.coverArt = playlist.coverArt;
                        currentExpander.genre = playlist.genre;
                        expanded =
                            currentExpander.expand(files, titles, descriptions, trackTypes)
                                           .build();
                    }
                }
            }

            // A cancel that arrives during build() is checked after it returns, before any result
            // is published.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Pass the playlist to the audio service.
                AudioService.onPlaylistExpanded(expanded);

                // Tell the listener (e.g., the main activity)
                // that the playlist has been expanded.
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the current one, so a later ACTION_SAVE
                // writes the expanded version.
                currentPlaylist = expanded;
                localIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expanded.id);
                broadcaster.sendBroadcast(localIntent);

                // Saving runs on this same worker thread before the next queued intent is handled.
                if (saveAfterExpanding) {
                    // Save the expanded playlist to file.
                    savePlaylist(expanded, fileName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        // Save the current playlist to file.
        else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            // A null current playlist or a missing file name ends in ERROR_SAVING.
            savePlaylist(playlist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
        }

        else if (ACTION_CANCEL.equals(action))
        {
            // The ACTION_CANCEL action is handled in onStartCommand().
        }
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {

        // Rejects a missing playlist or file name before touching the loader, so playlistIo still
        // refers to the previous load or save.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces playlistIo, so a cancel from now on targets this save, not an earlier load.
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (playlistIo == null) {
            return;
        }

        try {
            playlistIo.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            // Tell the listener (e.g., the main activity)
            // that the playlist has been saved.
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException ioex1) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            ioex1.printStackTrace();

            // Tell the listener (e.g., the main activity)
            // that saving the playlist failed.
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sent for every failed or cancelled action. The status extra is the field's current value, so
     * callers set the status first. File name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Runs on the main thread as each intent is delivered, before it is queued for
     * onHandleIntent(), so a cancel reaches work that is already running. The cancel intent is
     * still passed to super and later reaches onHandleIntent() as a no-op.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // The ACTION_CANCEL action is handled using onStartCommand(),
            // which takes precedence over onHandleIntent().
            if (ACTION_CANCEL.equals(action)) {
                // These fields are volatile, so the writes are visible to the worker thread.
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed; a load in
        // progress is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null) {
                if (playlistIo.isStarted() || playlistIo.isRunning()) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isStarted()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that ACTION_EXPAND and ACTION_SAVE use.
     */
    static void setCurrentPlaylist(final Playlist curPlayList) {
        currentPlaylist = curPlayList;
    }

}
