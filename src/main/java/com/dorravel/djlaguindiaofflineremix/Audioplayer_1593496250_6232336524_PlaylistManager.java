/*
 * Runs playlist load, expand, save and cancel requests and reports each outcome to the app through
 * local broadcasts. onHandleIntent takes queued requests one at a time on the IntentService worker
 * thread: a load goes through loadPlaylist, an expand builds a new playlist from string-array
 * resources, and a save goes through savePlaylist. Each outcome is recorded as a PlaylistStatus,
 * both in the status field and in private shared preferences, so static helpers such as getStatus
 * can report progress without a service instance. The static currentPlaylist holds the last loaded
 * or expanded playlist and is the input to expand and save. ACTION_CANCEL acts in onStartCommand
 * on the main thread and flags the loader or expander that the worker is running.
 */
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

public class Audioplayer_1593496250_6232336524_PlaylistManager extends IntentService {

    /**
     * Shared by all service instances and callers. Load and expand replace it, and expand and save
     * read it. Because it is static, it outlives the service instance.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Latest status of this instance. setStatus keeps it equal to the value stored in preferences,
     * and broadcasts read its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader currentLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared. Once it is set, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Request actions sent to the service. The broadcast.* actions below are results sent back
     * through LocalBroadcastManager.
     */
    static final String ACTION_LOAD = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    static final String ACTION_EXPAND = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    static final String ACTION_SAVE = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager.action.SAVE"; //$NON-NLS-1$
    static final String ACTION_CANCEL = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
    static final String ACTION_PLAYLIST_LOADED = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    static final String ACTION_PLAYLIST_SAVED = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    static final String ACTION_PLAYLIST_EXPANDED = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    static final String ACTION_ERROR = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
    static final String EXTRA_FILENAME = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    static final String EXTRA_FILES_RES_ID = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_TITLES_RES_ID = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    static final String EXTRA_PLAYLIST_ID = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    static final String EXTRA_STATUS = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    static final String SHARED_PREFS_FILENAME = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager"; //$NON-NLS-1$
    static final String PREFS_KEY_STATUS = "STATUS"; //$NON-NLS-1$
    /**
     * Equals 86,400,000 ms, and the product fits in an int before widening. It is the load max age
     * when an intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MillisecsPerDay = 1000 * 60 * 60 * 24;
    
    /**
     * Common start of all nine ACTION_* strings above. The EXTRA_* keys use a different prefix.
     */
    public static String getActionPrefix() {
    	return "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593496250_6232336524.PlaylistManager."; //$NON-NLS-1$
    }

    static Intent createLoadIntent(Context context, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1593496250_6232336524_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist accept any timestamp as fresh, so a load built here
    	// never comes back STALE.
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context, with or without a
     * running service. Returns UNKNOWN when nothing has been stored. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
    	if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
    		statusVal = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return statusVal;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status_ = getStatus(context);
		return status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status_ = getStatus(context);
    	return status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist, then broadcasts PLAYLIST_SAVED or
     * ERROR with the filename. A null playlist or a null or empty filename fails without touching
     * any file. An IOException from save ends as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
	    } else {
            setStatus(PlaylistStatus.SAVING);
            currentLoader = new Playlist.PlaylistLoader(playlist);
            if (currentLoader != null) {
	            try {
	            	currentLoader.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	            } catch (IOException e) {
	            	e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
	            }
            }
	    }
	}

    /**
     * Returns null unless the file loads and is fresh. Sets status to FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled loader leaves the LOADING status set by the caller.
     */
    private Playlist loadPlaylist(String filename, long expirationDuration) {
		Playlist loadedPlaylist = null;
    	currentLoader = new Playlist.PlaylistLoader();
    	if (currentLoader != null) {
	        try {
	        	// Captured before load, so the age is measured from when reading began rather than
	        	// from after a slow load.
	        	long loadStartMillisecs = System.currentTimeMillis();
	        	currentLoader.load(this, filename);
	    		if (currentLoader.isCancelled() || currentLoader.isFailed()) {
	        		//if cancelled, do nothing; if failed, report it.
	        		if (currentLoader.isFailed()) {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	            } else {
	            	//The playlist is stale if it is older than the maximum age
	            	//or if its creation time lies in the future
	    			long duration = loadStartMillisecs - currentLoader.timestamp;
	    			// Example: a start of 1,000,000 and a timestamp of 940,000 give a duration of
	    			// 60,000, which is fresh under the default max age of 86,400,000. A timestamp
	    			// of 1,200,000 gives -200,000, which is stale unless the max age is 0 or
	    			// negative.
	    			if (expirationDuration <= 0 ||
	    					(duration >= 0 && duration <= expirationDuration)) {
		                // The playlist is read only once it is known to be fresh, and AudioService
		                // receives it before the caller broadcasts PLAYLIST_LOADED.
		                loadedPlaylist = currentLoader.read(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(loadedPlaylist);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    	        }
	            }
	        } catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
    	return loadedPlaylist;
    }

	/**
	 * commit blocks until the value is written. Every caller of setStatus runs on the
	 * IntentService worker thread, so this never holds up the main thread.
	 */
	private void saveStatus(String key, PlaylistStatus status_) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, status_.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The field is set before preferences are written. broadcastError reads the field, so
	 * setStatus must come before it, as it does at every call site.
	 */
	private void setStatus(PlaylistStatus status_) {
        status = status_;
        saveStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}


	/**
	 * EXTRA_STATUS carries the current status field, such as CANCELLED_LOADING or ERROR_SAVING.
	 * Filename and playlist id are added only when non-null, so receivers must expect either one
	 * to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
	}

	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcastManager, and onCreate runs before any intent
		// reaches onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it. This
		// lets a cancel reach a load or expansion that onHandleIntent is still running on the
		// worker.
		if (intent != null) {
	        String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Marking the loader CANCELLED means loadPlaylist sees isCancelled after load
				// returns, so it sets no result status of its own.
				if (currentLoader != null) {
					//Cancel while loading
					currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					//Cancel while expanding
					expander.cancel();
				}
                stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audioplayer_1593496250_6232336524_PlaylistManager() {
        super("Audioplayer_1593496250_6232336524_PlaylistManager"); //$NON-NLS-1$
    }

	@Override
	public void onDestroy() {
    	// A running save is left alone when the service is destroyed, but a load that has started
    	// or is running is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING &&
    			(currentLoader != null) && (currentLoader.isStarted() || currentLoader.isRunning())) {
			currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if (expander != null && (expander.isStarted() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Handles one queued intent at a time on the worker thread. Load, expand and save each set
    	// an in-progress status first, then a final status with a matching broadcast.
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the caller sets no max age. createLoadIntent always
                // sets 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MillisecsPerDay);
                if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
	                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
	        		// Checked after loadPlaylist returns, so a cancel that arrived during the load
	        		// overrides any result it produced.
	        		if (cancelled ||
	        				(currentLoader != null && currentLoader.isCancelled()) ||
	        				(expander != null && expander.isCancelled())) {
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
	        		} else {
		                if(loadedPlaylist != null) {
			                    Intent i = new Intent();
			                    i.setAction(ACTION_PLAYLIST_LOADED);
			                    i.addCategory(Intent.CATEGORY_DEFAULT);
			            		// currentPlaylist is replaced only on a fresh load. Every other
			            		// outcome leaves the previous playlist in place.
			            		currentPlaylist = loadedPlaylist;
			                    i.putExtra(EXTRA_FILENAME, filename);
			                    i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			        			broadcastManager.sendBroadcast(i);
		                } else {
		                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or
		                    // ERROR_LOADING.
		                    Intent i = new Intent();
		                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                    i.addCategory(Intent.CATEGORY_DEFAULT);
		                    i.putExtra(EXTRA_STATUS, status.name());
		                    i.putExtra(EXTRA_FILENAME, filename);
		        			broadcastManager.sendBroadcast(i);
		                }
	        		}
                } else {
                	// A null or empty filename ends as ERROR_LOADING without reading anything.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                //Remember the current (unfixed) playlist
        		final Playlist unfixedPlaylist = currentPlaylist;
        		if (unfixedPlaylist != null) {
	        		final String unfixedPlaylistId = unfixedPlaylist.id;
		        	//Get expander task parameters
		    		final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int trackDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String fixedFilename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null filename passes this check, and savePlaylist then fails with
		        	// ERROR_SAVING. An empty filename disables saving.
		        	final boolean saveFixedPlaylist = !"".equals(fixedFilename) //$NON-NLS-1$
		        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	Playlist newFixedPlaylist = null;
	        		// A cancel that arrived before this request started stops it before any
	        		// resources are read.
	        		if (cancelled) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, unfixedPlaylistId);
			            return;
	        		} else {
	        			if (unfixedPlaylist != null) {
				    		Resources r =  getResources();
				    		if (r != null) {
				        		// The expander copies the id, title and metadata fields from the
				        		// unfixed playlist, then builds a new playlist from the four
				        		// string arrays.
				        		expander = new Playlist.PlaylistExpander(unfixedPlaylist.id, unfixedPlaylist.title);
				        		if (expander != null) {
					        		final String[] files = r.getStringArray(trackFilesResId);
					        		final String[] titles = r.getStringArray(trackTitlesResId);
					        		final String[] descs = r.getStringArray(trackDescsResId);
					        		final String[] types = r.getStringArray(trackTypesResId);
				            		expander.description = unfixedPlaylist.description;
				            		expander.artist = unfixedPlaylist.artist;
				            		expander.coverArt = unfixedPlaylist.coverArt;
				            		expander.genre = unfixedPlaylist.genre;
				            		newFixedPlaylist = expander.expand(files, titles, descs, types).build();
				        		}
				            }
	        			}
	        		}
	        		// Checked first, so a cancel during expansion reports CANCELLED_EXPANDING even
	        		// when a playlist was built.
	        		if (expander != null && expander.isCancelled()) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, unfixedPlaylistId);
	        		} else if (newFixedPlaylist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
		        		// AudioService receives the new playlist, before currentPlaylist switches
		        		// to it.
		        		AudioService.onPlaylistExpanded(newFixedPlaylist);
		                    Intent i = new Intent();
		                    i.setAction(ACTION_PLAYLIST_EXPANDED);
		                    i.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = newFixedPlaylist;
		                    i.putExtra(EXTRA_PLAYLIST_ID, newFixedPlaylist.id);
		        			broadcastManager.sendBroadcast(i);
	                    // Saving runs after the EXPANDED broadcast and moves the stored status on
	                    // to SAVING, then to SAVED or ERROR_SAVING.
	                    if (saveFixedPlaylist) {
			                savePlaylist(newFixedPlaylist, fixedFilename);
	                    }
	        		} else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, unfixedPlaylistId);
	        		}
        		} else {
        			// With no current playlist to expand, the error broadcast carries neither a
        			// filename nor an id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or filename, savePlaylist records ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            		//Cancellation is handled in onStartCommand()
            }
        }
    }
}
