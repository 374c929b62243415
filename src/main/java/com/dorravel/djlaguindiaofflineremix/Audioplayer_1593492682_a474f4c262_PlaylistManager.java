/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus through
 * setStatus, which updates both the volatile field of this instance and a shared-preferences copy
 * that the static queries read from any context. Cancel requests are handled in onStartCommand on
 * the main thread. There they set flags and cancel the current loader or expander, which the
 * worker thread then checks. Expanding and saving act on the static currentPlaylist, so a
 * successful load or setCurrentPlaylist must set it first.
 */
package com.dorravel.djlaguindiaofflineremix;

import static com.dorravel.djlaguindiaofflineremix.PlaylistStatus.*;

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
 * Intent Service to load, save, and expand Playlists in a background thread.
 * Off the UI thread, broadcasts Playlist change events when a Playlist is loaded, expanded, or saved,
 * and broadcasts an error otherwise.
 * The current status is kept in shared preferences so that other components can query it.
 */
public class Audioplayer_1593492682_a474f4c262_PlaylistManager extends IntentService {
	
	/**
	 * Also passed to the superclass constructor as the name of the worker thread.
	 */
	private static final String TAG = Audioplayer_1593492682_a474f4c262_PlaylistManager.class.getSimpleName();
	
	/**
	 * Preference key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String STATUS = "STATUS";
	
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	public static final String PACKAGE_NAME = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593492682_a474f4c262";
	/**
	 * Shared-preferences file that holds the status, opened in private mode.
	 */
	private static final String PREFERENCES_NAME = PACKAGE_NAME + ".PlaylistManager";
	/**
	 * Extras use this prefix, which differs from the one used for actions and broadcasts, so
	 * senders and receivers should use these constants rather than build the names.
	 */
	public static final String EXTRA_PREFIX = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
	
	public static final String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcasts read it; the
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Replaced for every load and every save, so it always refers to the latest operation; the
	 * main thread marks it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance. It is set by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by ACTION_CANCEL; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1593492682_a474f4c262_PlaylistManager() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this; it is ready before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called once when Service dies
	 * A pending or running load is cancelled unless a Playlist is being saved;
	 * a pending or running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Saving also runs through loader, so this block is skipped while SAVING to let a save in
		// progress finish when the service is destroyed.
		if (status != SAVING) {
			if (loader != null && (loader.isStarted() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle commands arriving into the Service's queue
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives. onHandleIntent would only see it after the running work that it is meant to
			// cancel.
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
		// The superclass queues every intent, a cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0 so that any
				// age is accepted.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If any of the three flags shows a cancel, an error broadcast with
					// CANCELLED_LOADING is sent instead of a load result.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null result carries the status left by loadPlaylist, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// was loaded.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty file name is rejected before any loader is created.
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist = null;
				// This local copy shadows the static field, so the expansion works on one snapshot
				// even if the field changes meanwhile.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// All four array resource ids come from the intent, so the caller must supply
					// each of them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: flag true with filename "" gives false. Flag true with filename
					// null gives true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked once before the expander exists; a cancel that arrives later reaches
					// the expander directly.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata that the expander's constructor does not take is copied
								// here so the built playlist keeps it.
								expander.description = currentPlaylist.description;
								expander.coverArt = currentPlaylist.coverArt;
								expander.artist = currentPlaylist.artist;
								expander.genre = currentPlaylist.genre;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes priority even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (playlist != null) {
						// Order matters here: status first, then AudioService, then the broadcast,
						// which sets currentPlaylist, and last the optional save, which moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist the error broadcast carries neither a file name
					// nor an id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist. savePlaylist sets SAVING again and rejects a
				// null playlist or file name.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Load the Playlist with the given Playlist file name
	 * @param maxAgeMillisecs maximum age of the Playlist to load in milliseconds; 0 or less accepts any age
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new loader for each load lets a cancel from onStartCommand reach this particular load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from the time of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When cancelled or failed, the playlist stays null. A failure is an ERROR_LOADING,
				// and the caller reports a cancellation.
				if (loader.isCancelled()) {
				} else if (loader.isFailed()) {
					setStatus(ERROR_LOADING);
				} else {
					// Example: with a limit of 86400000 and a timestamp 90000000 ms before now,
					// the age is 90000000. That is over the limit, so the status is STALE and null
					// is returned.
					final long age = now - loader.timestamp;
					// && binds tighter than ||. Any age passes when the limit is 0 or less;
					// otherwise the age must lie between 0 and the limit, so a timestamp later
					// than now counts as stale.
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						playlist = loader.read(this);
						// FRESH is set before AudioService is told and before the caller
						// broadcasts the result.
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; a missing file gives
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Serialize the given Playlist to persistent storage
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// The loader now wraps the playlist for saving, which is why onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					// Sent only after save returns without throwing.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Get the current status of this Service as recorded in persistent storage
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// Reads the persisted value, so it reports the last status set by any instance, even after
		// the service has stopped; it returns UNKNOWN if nothing was stored.
		PlaylistStatus stat = UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			stat = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, UNKNOWN.name()));
		}
		return stat;
	}

	/**
	 * Get the current action prefix of this Service
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Set the current Playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Retrieve the current Playlist
	 * @return current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * True if currently expanding a Playlist
	 * @return true if EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Based on the persisted status, so it stays true until the next setStatus call replaces
		// EXPANDING.
		return getStatus(contextWrapper) == EXPANDING;
	}
	
	/**
	 * True if currently loading or expanding a Playlist
	 * @return true if LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus stat = getStatus(contextWrapper);
		return stat == LOADING || stat == EXPANDING;
	}
	
	/**
	 * True if currently saving or expanding a Playlist
	 * @return true if SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus stat = getStatus(contextWrapper);
		return stat == SAVING || stat == EXPANDING;
	}
	
	/**
	 * Put a PlaylistStatus into persistent storage
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored by the time setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Set and save the current PlaylistStatus to persistent storage
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds the broadcasts and the preference feeds the static queries, so both are
		// changed together here.
		this.status = status;
		putStatus(STATUS, status);
	}

	private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Setting the playlist here makes the loaded playlist the one that EXPAND and SAVE act on;
		// playlist must be non-null for the id lookup.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Makes the expanded playlist the current one, in the same way as after a load.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the file name and playlist id only when they are
		// non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593492682_a474f4c262_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A limit of 0 accepts a stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
}
