/*
 * Handles playlist requests on a worker thread, one at a time: it loads a playlist file, expands a
 * loaded playlist with tracks from resources, or saves a playlist to a file, and reports each
 * outcome through local broadcasts. A load checks the file's age and stores the result in the
 * static loadedPlaylist. An expand builds a new playlist from that stored one and can save it
 * afterwards. A save writes loadedPlaylist to the named file. Every status change is kept in a
 * volatile field and in SharedPreferences, so other components can poll it through readStatus and
 * the is* helpers. Cancellation arrives through onStartCommand and sets flags that the worker
 * checks once a load or expand returns.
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

public class Audio621297_PlaylistManager extends IntentService {
	// IntentService can perform, by request, only one operation at a time:
	private static final String ACTION_LOAD = "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID = "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast report
	 * it by name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so a playlist loaded by one started instance is still there for a later EXPAND or
	 * SAVE handled by a new instance in the same process.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set only by ACTION_CANCEL and never cleared, so any later request on this same instance also
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio621297_PlaylistManager() {
		super("Audio621297_PlaylistManager");
	}

	/**
	 * Lets other code stage a playlist for a later EXPAND or SAVE without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left alone; an
		// unfinished expander is cancelled whatever the status.
		if ( status != PlaylistStatus.SAVING ) {
			if ( playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			// Cancel has to be handled here on the main thread: IntentService queues intents and
			// runs them one by one, so in onHandleIntent a cancel would only be seen after the
			// running load or expand had finished.
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if ( playlistLoader != null ) {
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if ( playlistExpander != null ) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Queues every intent, cancel included, for onHandleIntent; there a cancel does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 86400000 ms, which is 24 hours;
				// createLoadIntent passes 0, and 0 turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty filename ends the request with ERROR_LOADING before any file
				// is read.
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist expandable = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals wins over the load result, even when a
					// playlist was returned.
					if ( cancelled 
							|| ( playlistLoader != null && playlistLoader.isCancelled() )
							|| ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
						// cancelled -> not loaded
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						Intent broadcastIntent;
						// A non-null result means the playlist was FRESH; loadedPlaylist is set
						// before the broadcast, so receivers can read it at once through
						// getLoadedPlaylist.
						if ( expandable != null ) {
							broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandable;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandable.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				return;
			} else if ( ACTION_EXPAND.equals(action) ) {
				Intent broadcastIntent;
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever loadedPlaylist holds at this moment, whether it came
				// from a load, an earlier expand or setLoadedPlaylist.
				Playlist expandable = loadedPlaylist;
				if ( expandable == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that the error broadcasts below carry the id of the source playlist.
				String stagedPlaylistId = expandable.id;
				// All four ids must name string-array resources; 0 is used when an extra is
				// absent.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean saving = false;
				// A null filename passes this check, so saving can become true; savePlaylist then
				// rejects the null and reports ERROR_SAVING.
				if ( !"".equals(filename) ) {
					saving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
				}
				Playlist playlist = null;
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandable.id);
					return;
				} else if ( expandable != null ) {
					Resources res = getResources();
					if ( res != null ) {
						// The builder takes the id and title, then the other metadata fields, then
						// tracks built from the four parallel resource arrays.
						playlistExpander = new Playlist.PlaylistBuilder(expandable.id,
								expandable.title);
						if ( playlistExpander != null ) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);

							playlistExpander.description = expandable.description;
							playlistExpander.author = expandable.author;
							playlistExpander.category = expandable.category;
							playlistExpander.artwork = expandable.artwork;
							playlistExpander.activityClassName = expandable.activityClassName;
							playlist = playlistExpander.addTracks(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrived during the build wins over a playlist that was built.
				if ( playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, stagedPlaylistId);
				} else if ( playlist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					// tell AudioService:
					AudioService.onPlaylistExpanded(playlist);
					if ( playlist != null ) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing loadedPlaylist with the expanded playlist means a later SAVE
						// writes the expanded version.
						loadedPlaylist = playlist;
						broadcastIntent
								.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save sends its own SAVED or error broadcast after the EXPANDED one.
					if ( saving ) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, stagedPlaylistId);
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				// Saves loadedPlaylist under the filename extra; savePlaylist sets SAVING again
				// only when both the playlist and the name are valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist toSave = loadedPlaylist;
				String saveAs = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, saveAs);
			} else if ( ACTION_CANCEL.equals(action) ) {
				// cancellation is handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null with the
	 * status set to NOT_FOUND, STALE or ERROR_LOADING, or left at LOADING if the load was
	 * cancelled. Example: maxAgeMillisecs 86400000 and a file saved 90000000 ms before now gives
	 * an age above the limit, so the status is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		playlistLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if ( playlistLoader != null ) {
			try {
				// Taken before load, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if ( playlistLoader.isCancelled() || playlistLoader.isFailed() ) {
					// cancelled or error
					if ( playlistLoader.isFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - playlistLoader.timestamp;
					// A negative age means the timestamp is later than now, which also counts as
					// stale; a maxAgeMillisecs of 0 or less accepts any age.
					if ( maxAgeMillisecs > 0
							&& ( age < 0 || age > maxAgeMillisecs ) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// tell AudioService:
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch ( FileNotFoundException e ) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success needs a non-null playlist, a non-empty filename and a save with no IOException; in
	 * every other case it reports ERROR_SAVING together with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ( playlist != null ) {
			if ( filename != null && !"".equals(filename) ) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader with a writer for this playlist; onDestroy checks for SAVING
				// so that it does not cancel this writer.
				playlistLoader = new Playlist.PlaylistFile(playlist);
				if ( playlistLoader == null ) {
					return;
				}
				try {
					playlistLoader.save(this, filename);
					success = true;
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		if ( success ) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// The status is saved on every change; commit writes it synchronously, so readStatus
		// called right after sees the new value.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistManagerPrefs = getSharedPreferences(
				"com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager",
				Context.MODE_PRIVATE);
		if ( playlistManagerPrefs != null ) {
			SharedPreferences.Editor prefsEditor = playlistManagerPrefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever saved; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = cw
				.getSharedPreferences("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager",
						Context.MODE_PRIVATE);
		if ( playlistManagerPrefs != null ) {
			if ( playlistManagerPrefs.contains("STATUS") ) {
				String statusSerialized = playlistManagerPrefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name());
				playlistManagerStatus = PlaylistStatus
						.valueOf(statusSerialized);
			}
		}
		return playlistManagerStatus;
	}

	/**
	 * These helpers read the saved status, not the live field, so they answer from the last saved
	 * change even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean isExpanding = false;
		PlaylistStatus playlistManagerStatus = readStatus(cw);
		
		if (playlistManagerStatus == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		
		return isExpanding;
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus playlistManagerStatus = readStatus(cw);
		
		if (playlistManagerStatus == PlaylistStatus.LOADING
				|| playlistManagerStatus == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		
		return isLoadingOrExpanding;
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus playlistManagerStatus = readStatus(cw);
		
		if (playlistManagerStatus == PlaylistStatus.SAVING
				|| playlistManagerStatus == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		
		return isSavingOrExpanding;
	}

	/**
	 * The ACTION_ and BROADCAST_ strings above all start with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.milevo.christmaswhitemp3offline.Audio621297"
				+ ".PlaylistManager.";
	}

	/**
	 * A max age of 0 means any file age is accepted, so this load is never STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio621297_PlaylistManager.class);
		intent.putExtra(Audio621297_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio621297_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always includes the current status name; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}
}
