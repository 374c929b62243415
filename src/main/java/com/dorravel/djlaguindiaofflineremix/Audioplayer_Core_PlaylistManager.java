/*
 * Runs playlist load, expand and save requests on an IntentService worker, one intent at a time,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * getStatus and the is... helpers. The static currentPlaylist is the hand-off point: a successful
 * load or expansion stores its result there, expansion and saving read from it, and callers can
 * also set it directly. Cancel requests skip the queue in onStartCommand and mark the running
 * loader or expander cancelled, which the worker checks after each long step.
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

public class Audioplayer_Core_PlaylistManager extends IntentService {
	/**
	 * Request actions matched in onHandleIntent; ACTION_CANCEL is instead acted on in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.action.LOAD";  
    private static final String ACTION_EXPAND_PLAYLIST = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.action.CANCEL";  

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * see them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.broadcast.PLAYLIST_LOADED";  
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.broadcast.ERROR";  
    
    /**
     * EXTRA_FILENAME is used both in request intents and in outgoing broadcasts; EXTRA_PLAYLIST_ID
     * and EXTRA_STATUS only in broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.FILENAME";  
    private static final String EXTRA_MAX_AGE = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.MAX_AGE_MILLISECS";  
    private static final String EXTRA_PLAYLIST_ID = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.PLAYLIST_ID";  
    private static final String EXTRA_STATUS = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of the string arrays read during expansion; missing extras fall back to 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorravel.djlaguindiaofflineremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // status
    private static final String STATUS = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager.";
    /**
     * Name of the preference file that holds the last status; getPrefsName exposes it.
     */
    private static final String PREFS_NAME = "com.dorravel.djlaguindiaofflineremix.Audioplayer_1593421370_c0bb35b860.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * In-memory copy of the last status, read by onDestroy and put into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Loader and expander of the running task, kept in fields so the main-thread onStartCommand
	 * and onDestroy can cancel them; volatile makes the worker's assignments visible there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
	
    /**
     * Static, so it outlives a single service instance and is shared with code using
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate, which IntentService runs before any onHandleIntent, so every broadcast
     * can rely on it.
     */
    private LocalBroadcastManager broadcastManager;
		
	public Audioplayer_Core_PlaylistManager() {
        // The string becomes the name of the IntentService worker thread.
        super("Audioplayer_1593421370_c0bb35b860_PlaylistManager");
    }

    /**
     * Builds a load request for the given file. A max age of 0 turns off the staleness check in
     * loadPlaylist, so a file that is found is always read.
     */
    static Intent createLoadIntent(Context context, String filename) {          
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Audioplayer_Core_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);  
        intent.putExtra(EXTRA_MAX_AGE, 0L);    
		return intent;	
	}

    @Override  
    protected void onHandleIntent(Intent intent) {   
    
    	// Runs on the IntentService worker, and queued intents are handled one after another, so
    	// load, expand and save never overlap within one service instance.
    	if(intent != null) {
    		final String action = intent.getAction();    
    		    		
    		if(ACTION_LOAD_PLAYLIST.equals(action)) {
               	// load saved playlist     	
    			
    			setStatus(PlaylistStatus.LOADING);
    		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		    // default max age: one day
    		    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, AlarmManager.INTERVAL_DAY);

                // A null or empty name fails before any file access; when the name is null the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);           
                	return;
    		    }

    		    final Playlist pl = loadPlaylist(filename, maxAge);

                // Checked after the blocking load, so a cancel that arrived meanwhile wins over
                // any result and is reported as an error with status CANCELLED_LOADING.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	// cancelled
    			    setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);           
                	return;
                }

                // A null result covers not found, stale and failed reads; the status set inside
                // loadPlaylist tells receivers which one.
                if(pl != null) {
                	// playlist loaded
                    broadcastPlaylistLoaded(pl, filename);
                }  
                else {
                	// couldn't load playlist now
                    broadcastPlaylistNotLoaded(filename);
                }            	
                
                return;
    		}
    		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
               	// expand playlist     	

    			setStatus(PlaylistStatus.EXPANDING);
               	// Expansion works on whatever an earlier load, expansion or setCurrentPlaylist
               	// left in the static field.
               	final Playlist playlist = currentPlaylist; 
               	String playlistId = null;     

                if(playlist == null) {   
         			setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);           
	                return;
    		    }
    		    
               	playlistId = playlist.id;
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);    
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);    
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);    
            	final String filename = intent.getStringExtra(EXTRA_FILENAME); // only used if saveExpandedPlaylist is true 
            	// Saving needs both a non-empty filename and the flag. A null filename still
            	// passes the first test; savePlaylist then reports ERROR_SAVING.
            	final boolean saveExpandedPlaylist = !("".equals(filename))
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
             	Playlist expandedPlaylist = null;      	

	            // A cancel received before expansion starts skips the resource reads entirely.
	            if(cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlist.id);           
              	    expandedPlaylist = null;	                
              	    return;
	            }	            
                else if(playlist == null) {                	
                     expandedPlaylist = null;
                } else {
                    // expand playlist
                    Resources r = getResources();              
                    if(r != null) {                  
     	                // A new expander for each request, stored in the field so a cancel or
     	                // onDestroy can reach it while expand runs.
     	                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
     	                if(expander != null) {
     	                    String[] files, titles, descriptions, trackTypes;
     	                    // All four arrays are read before expand is called, after the source
     	                    // playlist's metadata is copied onto the expander.
     	                    files = r.getStringArray(filesResId);
     	                    titles = r.getStringArray(titlesResId);
     	                    descriptions = r.getStringArray(descriptionsResId);
     	                    trackTypes = r.getStringArray(trackTypesResId);     	                    
     	                    expander.description = playlist.description;
     	                    expander.coverArt = playlist.coverArt;
     	                    expander.artist = playlist.artist;
     	                    expander.genre = playlist.genre;
     	                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
     	                }     
                    }                                  	                
                }            
                
                // Tested after expand returns, so a cancellation during expansion discards its
                // result even if one was built.
                if(expander != null && expander.isCancelled()) {
                	// cancelled
    			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);           
                	return;
                }
                // Order matters: AudioService is told first, then the broadcast stores the
                // playlist in currentPlaylist, and only then is it optionally saved, which moves
                // the status on to SAVING and then SAVED or ERROR_SAVING.
                if(expandedPlaylist != null) { 
        			setStatus(PlaylistStatus.EXPANDED);
                    
            		AudioService.onPlaylistExpanded(expandedPlaylist);
    
		                broadcastPlaylistExpanded(expandedPlaylist); 
                    
                    // here is where we check if we save the expanded playlist
                    if(saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, filename);  
                    }
                } else {
                	// expansion of playlist failed
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }       
    		else if (ACTION_SAVE_PLAYLIST.equals(action)) {  
               	// save the current playlist
               	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; a null playlist or an empty name becomes
            	// ERROR_SAVING in savePlaylist.
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	             	
                savePlaylist(currentPlaylist, filename);
                return;
			}
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }	
    	}                
    }
    
    /**
     * Handles a cancel request right away instead of queueing it behind the running task.
     *
     * @see IntentService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is still busy with an earlier task.
    	if(intent != null) {
    		final String action = intent.getAction();                      
        	// cancel loading, expanding and saving 
    		
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;    
            	
            	if(loader != null) {
                	// The loader is cancelled by setting its state directly, the expander through
                	// cancel().
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels a loader or expander that is
                // still started or running.
                stopSelf();
             }   
    	}
    	// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId); 
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Reads the persisted status, so callers in other components see the value the worker last
		// committed.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null) {
			if(prefs.contains(STATUS_KEY)) {
				// The stored enum name is mapped back with valueOf; a missing key leaves UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
    }

    /**
     * These helpers read the stored status, so a status is reported until the next setStatus
     * overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context)  == PlaylistStatus.EXPANDING;
    }
    
    public static String getPrefsName() {
    	return PREFS_NAME; 
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// don't stop the loader while a save is in progress
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
    	// An expander that has finished or never started is left alone.
    	if(expander != null && (expander.isStarted() || expander.isRunning())) {
    		expander.cancel();
		}
    	
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;

		// Replaces the loader field, so a cancel arriving from now on targets this load.
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {	
			// FileNotFoundException is caught before IOException because it is a subclass; it maps
			// to NOT_FOUND rather than ERROR_LOADING.
			try {	
				// don't read the file if it was last modified longer than maxAge milliseconds ago
				long now = System.currentTimeMillis();
				// load sets the state and timestamp checked below; the playlist itself comes from
				// read.
				loader.load(this, filename);
				// A cancelled or failed open leaves pl null. A failed one is an ERROR_LOADING, and
				// the caller reports a cancelled one.
				if(loader.isCancelled() || loader.isFailed()) {
					// nothing to read
					if(loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {			
					// Example: maxAge 86,400,000 and a file written 25 hours earlier gives
					// 90,000,000, so the file is STALE; a negative age, a timestamp after now, is
					// stale too.
					long timeSinceFileModified = now - loader.timestamp;
					
					// A maxAge of 0 or less skips the age test, as createLoadIntent requests.
					if(maxAge > 0) {
						if(timeSinceFileModified < 0 || timeSinceFileModified > maxAge) {
							// file is too old, don't load it
							setStatus(PlaylistStatus.STALE);
							// Returns null, so the caller sends a not-loaded broadcast with status
							// STALE.
							return pl;
						}
						// it's ok to load file
					}

			    	// read file
					pl = loader.read(this);
    	        	// FRESH is set only after read returns; AudioService is told about the new
    	        	// playlist before the caller broadcasts it.
    	        	setStatus(PlaylistStatus.FRESH);

            		AudioService.onPlaylistLoaded(pl);
            	}
			} 
			catch (FileNotFoundException fnfe) {
				// no saved playlist yet
	        	setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {   	
        // A null playlist or a null or empty name fails fast with ERROR_SAVING and an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
           	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);        
            return;
        }
        else {
            // save playlist
           	setStatus(PlaylistStatus.SAVING);
        	// Wraps the playlist in a new loader, replacing the field; onDestroy leaves it running
        	// while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);        	
            if(loader == null) {
            	return;
            }

			try {
				// On an IOException the status becomes ERROR_SAVING and receivers get an error
				// carrying the filename.
				loader.save(this, filename);      	
	        	setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename); 
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);        
			}
        }
	}	
	
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) { 
	    Intent intent = new Intent();   
	    intent.setAction(ACTION_PLAYLIST_LOADED);  
	    intent.addCategory(Intent.CATEGORY_DEFAULT);  
	    
    	// currentPlaylist is set even when playlist is null, but only a non-null playlist is
    	// broadcast.
    	currentPlaylist = playlist;

	    if(playlist != null) {    
		    // extras
		    intent.putExtra(EXTRA_FILENAME, filename);
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		    // send broadcast
		    broadcastManager.sendBroadcast(intent); 
	    }
    }

    private void broadcastPlaylistNotLoaded(String filename) { 
	    Intent intent = new Intent();   
	    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);  
	    intent.addCategory(Intent.CATEGORY_DEFAULT);  
	    
	    // extras
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);
	    
	    // send broadcast
	    broadcastManager.sendBroadcast(intent); 
    }

    private void broadcastPlaylistExpanded(Playlist playlist) { 
	    Intent intent = new Intent();   
	    intent.setAction(ACTION_PLAYLIST_EXPANDED);  
	    intent.addCategory(Intent.CATEGORY_DEFAULT);  
	    
    	// As with loading, the static field is updated before the null check.
    	currentPlaylist = playlist;
    	
	    if(playlist != null) {    
		    // extras
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    
		    // send broadcast
		    broadcastManager.sendBroadcast(intent); 
	    }
    }

    private void broadcastPlaylistSaved(String filename) { 
	    Intent intent = new Intent();   
	    intent.setAction(ACTION_PLAYLIST_SAVED);  
	    intent.addCategory(Intent.CATEGORY_DEFAULT);  
	    
	    // extras
	    intent.putExtra(EXTRA_FILENAME, filename);
	    
	    // send broadcast
	    broadcastManager.sendBroadcast(intent); 
    }
    
    /**
     * The status extra is always present; filename and playlist id are added only when non-null,
     * so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) { 
	    Intent intent = new Intent();   
	    intent.setAction(ACTION_ERROR);  
	    intent.addCategory(Intent.CATEGORY_DEFAULT);  
	    
	    // extras
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if(filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if(playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    
	    // send broadcast
	    broadcastManager.sendBroadcast(intent); 
    }
    
    /**
     * Updates the in-memory field and the stored copy together; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(STATUS_KEY, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null) { 
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
    	    	editor.putString(key, status.name());
    	    	// commit writes synchronously on the worker, so the new status is stored before
    	    	// any broadcast that follows is sent.
    	    	editor.commit();	
			}
		}		
    }

}
