/*
 * An IntentService that loads, expands and saves playlists on its worker thread, chosen by the
 * action of each queued intent, and reports every outcome through local broadcasts. Load reads a
 * playlist file, rejects it if it is too old, and on success stores it in the static
 * currentPlaylist. Expand builds a full playlist from the current one plus four string-array
 * resources, then may save it; save writes currentPlaylist to a named file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can query progress through the static read helpers. Cancelling runs on the main thread in
 * onStartCommand and sets flags that the worker checks after its long steps.
 */
package com.milevo.christmaswhitemp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621299_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL_FOR_GOOD = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.milevo.christmaswhitemp3offline." + "PlaylistManager" + ".extra.FILENAME";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.milevo.christmaswhitemp3offline." + "PlaylistManager" + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.milevo.christmaswhitemp3offline." + "PlaylistManager" + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.milevo.christmaswhitemp3offline." + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.milevo.christmaswhitemp3offline." + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.milevo.christmaswhitemp3offline." + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.milevo.christmaswhitemp3offline." + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.milevo.christmaswhitemp3offline." + "PlaylistManager" + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.milevo.christmaswhitemp3offline." + "PlaylistManager" + ".extra.STATUS";
	
	/**
	 * 86,400,000 ms is 24 hours; it applies when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

	/**
	 * Preference key under which the name of the latest status is stored.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; the broadcast methods set it before sending,
	 * so receivers can fetch the new playlist through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
    /**
     * These four are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread; playlistStore and expander hold the
     * operation in flight so a cancel can reach it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio621299_PlaylistManager() {
        super("Audio621299_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; only a pending or running load is cancelled, while
    	// the builder is cancelled in every case.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistStore != null) {
    			if (playlistStore.isPending() || playlistStore.isRunning()) {
		    		playlistStore.state = Playlist.PlaylistFile.State.CANCELLED; // cancel
		    	}
    		}
    	}
    	if (expander != null) {
    		if (expander.isRunning() ||  expander.isPending()) {
    			expander.cancel(); // Cancel
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
    	// effect at once instead of waiting behind queued work; cancelled stays true for the rest
    	// of this instance.
    	if (intent != null) {
    		final String action = intent.getAction();
	    	if (ACTION_CANCEL_FOR_GOOD.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.State.CANCELLED; // cancel
				}
				if (expander != null) {
					expander.cancel(); // Cancel
				}
				this.stopSelf();
			}
    	}
    	// Passing every intent to super queues it, so the cancel intent also reaches
    	// onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
            	// A missing or empty filename ends the load with ERROR_LOADING before any file
            	// access.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
				Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
				// Checked after the load returns, so a playlist that loaded is discarded if a
				// cancel arrived meanwhile; a builder left cancelled by an earlier expand also
				// counts.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast loaded playlist
					broadcastPlaylistLoaded(playlist, filename);
					return;
				}
				// Didn't load the playlist: broadcast failure
				broadcastPlaylistNotLoaded(filename);
				return;
            }
            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding needs a playlist already in currentPlaylist, from a prior load or
            	// setCurrentPlaylist; without one it ends with ERROR_EXPANDING.
            	Playlist emptyPlaylist = currentPlaylist;
            	if (emptyPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        			return;
            	}
            	final String playlistId = emptyPlaylist.id;
				// Each missing resource extra defaults to 0, so callers must supply all four IDs
				// for getStringArray to find the arrays.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off; with a null filename and the flag set,
				// this is true and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, emptyPlaylist.id);
					return;
				} else if (emptyPlaylist != null) {
	   		    	Resources resources = getResources();
		   	    	if (resources != null) {
		   	    		// The builder is kept in a field so a cancel can reach it while addTracks
		   	    		// and build run; the shell playlist's metadata is copied onto it.
		   	    		expander = new Playlist.PlaylistBuilder(emptyPlaylist.id, emptyPlaylist.title);
		   	    		if (expander != null) {
		   	    			String[] files = resources.getStringArray(filesResId);
			   	    		String[] titles = resources.getStringArray(titlesResId);
			   	    		String[] descriptions = resources.getStringArray(descResId);
			   	    		String[] trackTypes = resources.getStringArray(typeResId);
			   	    		expander.title = emptyPlaylist.title;
			   	    		expander.genre = emptyPlaylist.genre;
			   	    		expander.description = emptyPlaylist.description;
			   	    		expander.artwork = emptyPlaylist.artwork;
			   	    		expander.activityClassName = emptyPlaylist.activityClassName;
		   	    			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		   	    		}
		   	    	}	
				}
		   	    // A cancel during the build is checked before the result is used; playlistId was
		   	    // captured earlier so the error still names the playlist.
		   	    if (expander != null && expander.isCancelled()) {
		   			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		   			broadcastError(null, playlistId);
		   			return;
		   		}
			   	    if (playlist != null) {
			   	    setStatus(PlaylistStatus.EXPANDED);
			   	    		
			   	    // This is called with the expanded playlist, before it replaces currentPlaylist
			   	    // in the broadcast below.
			   	    AudioService.onPlaylistExpanded(playlist);
			   	    		
			   	    // Broadcast expanded playlist
			   	    broadcastPlaylistExpanded(playlist);
			   	    // Save playlist if required	
			   		if (saveAfterExpanding) {
			   			// Saving comes after the EXPANDED broadcast, so receivers see it before
			   			// any SAVED or error broadcast, and the status moves on from EXPANDED to
			   			// SAVING.
			   			savePlaylist(playlist, filename);
			   		}
			   			
			   	} else {
			   		setStatus(PlaylistStatus.ERROR_EXPANDING);
			   		broadcastError(null, playlistId);
			   	}
				return;
            }
            if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; a null playlist or filename gives
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            	
            	return;
            }
            if (ACTION_CANCEL_FOR_GOOD.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns null on every failure after setting a status: NOT_FOUND for a missing file,
     * ERROR_LOADING for an IOException or failed read, STALE for an old file; a cancelled read
     * leaves LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	playlistStore = new Playlist.PlaylistFile();
    	if (playlistStore != null) {
    		try {
    	        // The time is taken before reading, so time spent loading does not add to the
    	        // file's age.
    	        final long now = System.currentTimeMillis();
       	    	playlistStore.load(this, filename);
		       	if (playlistStore.isCancelled() ||  playlistStore.isFailed()) {
		       		if (playlistStore.isFailed()) {
		       			setStatus(PlaylistStatus.ERROR_LOADING);
		       		}
		       		return playlist;
		       	}
		    	long age = now - playlistStore.timestamp; // age in milliseconds
		    	// A max age of zero or less turns the check off; a negative age, meaning a
		    	// timestamp after now, counts as stale. Example: max 86,400,000 and a file saved
		    	// 90,000,000 ms ago gives age 90,000,000, which exceeds the max, so STALE.
		    	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		    		setStatus(PlaylistStatus.STALE);
		    		return playlist;
		    	}
		    	playlist = playlistStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
	       	    // AudioService hears of the playlist before the caller broadcasts it and before
	       	    // currentPlaylist changes.
	       	    AudioService.onPlaylistLoaded(playlist);
	       	    return playlist;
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
     * Needs a non-null playlist and a non-empty filename, else ERROR_SAVING is set and broadcast;
     * the new store replaces playlistStore, and onDestroy leaves it running because the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
    		playlistStore = new Playlist.PlaylistFile(playlist);
	    	if (playlistStore == null) {
	    		return;
	    	}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
	    		return;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
	    		return;
			}
    	} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    }

    /**
     * Every status change is written through to preferences with commit, which writes
     * synchronously, so readStatus in another component sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus(STATUS, status);
    }
    
	private void storeStatus(String id, PlaylistStatus status) {
		// This preferences name must match the one in readStatus.
		final SharedPreferences prefs = getSharedPreferences("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(id, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets max age 0, so the age check is skipped and any readable file loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio621299_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * currentPlaylist is set before sending because the broadcast carries only the filename and
	 * id, not the playlist itself.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
    
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status left by the failed load so receivers can tell a missing file from a
		// stale one.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * The status is always included, but filename and playlist id only when non-null, so receivers
	 * must allow for either extra to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
