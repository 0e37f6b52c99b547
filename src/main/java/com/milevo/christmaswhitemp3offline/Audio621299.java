/*
 * Runs an audio player screen: a RecyclerView lists the playlist while a bound AudioService plays
 * it, and local broadcasts keep the controls, seek bar and title in step with the service. The
 * playlist is built at once from resource arrays or, when expandable, is loaded, expanded and
 * saved by Audio621299_PlaylistManager. The manager's results arrive through its static holder and
 * PLAYLIST_* broadcasts, which replace the playlist and sync it into the service. Shuffle and
 * repeat choices persist in SharedPreferences. Row menus lead to track info dialogs, sharing,
 * cache actions and ringtone setting behind permission steps. onStart binds the service and
 * registers the receivers; onStop undoes both.
 */
package com.milevo.christmaswhitemp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milevo.christmaswhitemp3offline.Playlist.PlayOrder;
import com.milevo.christmaswhitemp3offline.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in refreshPlaylistAdapter receives this activity as its context, its row-click
 * listener and its context-menu listener. Row taps therefore arrive in onTrackClicked and
 * long-press menus are filled by populateContextMenu, while the transport buttons are wired to
 * onClick in onCreate.
 */
public class Audio621299 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean enabledFlag = true;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable passes it
	 * this activity together with "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio621299_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here. The controls stub is inflated before the play and pause lookups because
	 * those ids come from music_controls. The saved state is read before the playlist branch, so
	 * playlistExpandable, needRefreshAction and the max age passed to loadPlaylist see the
	 * restored values. A non-expandable playlist is built synchronously, while an expandable one
	 * waits for a manager broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers on this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio621299_activity_title);

		ViewStub stub;

		stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// The inflated root keeps the id declared in music_controls instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);

			View stubView = stub.inflate();

			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// setPlaying repeats the same lazy lookup, so whichever runs first fills the field and the
		// other reuses it.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton buttonView;

		buttonView = (ImageButton)findViewById(R.id.prev);

		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}

		buttonView = (ImageButton)findViewById(R.id.next);

		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}

		buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}

		buttonView = (ImageButton)findViewById(R.id.indicator_repeat);

		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// -1 marks "not chosen yet", so the random index is picked once per instance and then
		// reused as the fallback share name in both share paths.
		if (shareIconIndex == -1) {
			shareIconIndex = AppUtils.getRandomIconIndex(this);
		}

		// This local is distinct from the showingTrackInfo field. Besides the saved flag, it also
		// becomes true when a track info fetch was pending. Either one being true makes the
		// expandable branch below load with a max age of 0.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

			this.showingTrackInfo = showingTrackInfo;

			lastFailedInfoUrl = savedInstanceState.getString(KEY_LAST_FAILED_INFO_URL);

			// A restored pendingItem means the "getting track info" dialog was up. It gives the
			// DIALOG_GETTING_TRACK_INFO branch of onPrepareDialog an item to fetch for when that
			// dialog is prepared again.
			pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

			if (pendingItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

			// The restored title is pushed to the view at once, which also caches trackTitleView;
			// updateSeekBar later replaces it only when the view is null or the text is the
			// no_track placeholder.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);

			// -1 in either field means no ringtone permission flow is waiting. Both are saved, so
			// a flow interrupted by rotation can still finish in onRequestPermissionsResult or
			// onActivityResult.
			pendingRequestCode = savedInstanceState.getInt(KEY_PENDING_REQUEST_CODE, -1);
			pendingTrackIndex = savedInstanceState.getInt(KEY_PENDING_TRACK_INDEX, -1);
		}

		Intent intent = getIntent();

		boolean fromNotification = false;

		if (intent != null) {
			// -1 means no auto play. A non-negative index is consumed once, by
			// refreshPlaylistAdapter or onServiceConnected, whichever first finds both a playlist
			// and the service.
			autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Only a fresh launch that did not come from the notification starts the first track;
		// recreation after rotation and reopening from the notification leave current playback
		// alone.
		playFirstOnLoad = (savedInstanceState == null && !fromNotification);

		// While the manager is already loading or expanding, its result will arrive as a
		// broadcast, so no second request is started and only the refresh-action flags are set up.
		if (!Audio621299_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio621299_track_types, R.array.Audio621299_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int before
				// widening to long. A max age of 0 is used when a track info dialog is showing or
				// being fetched.
				long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;

				loadPlaylist(maxAge);
			} else {
				// Built synchronously, so the adapter is filled before onCreate returns; the
				// expandable branch instead waits for a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.playlistPath = "Audio621299/playlist_1068995_715513_621299";

				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio621299_track_files, R.array.Audio621299_track_titles, R.array.Audio621299_track_descriptions, R.array.Audio621299_track_types);

				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// playlist is still null on a first create, but getShuffleMode and getRepeatMode
				// return the stored preference anyway, falling back to SEQUENTIAL and OFF when
				// nothing is stored.
				trackBuilder.playOrder = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = getClass().getName();

				playlist = trackBuilder.build();

				refreshPlaylistAdapter();
			}
		} else {
			// With saved state, the restored flags are kept. Without it, they are recomputed, and
			// needRefreshAction follows expandability so the refresh item stays in the menu.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio621299_track_types, R.array.Audio621299_track_files);

				needRefreshAction = playlistExpandable;
			}

			// Only an expansion shows the refresh spinner; a plain load in progress does not.
			if (Audio621299_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Color.WHITE acts as "no toolbar color given", which makes applyToolbarColors take the
		// active color from the toolbar theme's swatch.
		applyToolbarColors(Color.WHITE);
	}

	private int swatchColor;

	/**
	 * activeColor tints the transport buttons, title and time texts, and inactiveColor tints the
	 * shuffle and repeat indicators. With no toolbar_theme attribute, inactiveColor equals
	 * activeColor. If colorFromToolbar is also WHITE, activeColor keeps its previous value.
	 * applyShuffleIcon and applyRepeatIcon retint the indicators by mode, so a later call to
	 * either overrides the tint set here.
	 */
	private void applyToolbarColors(int colorFromToolbar) {
		if (colorFromToolbar == Color.WHITE) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				activeColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeResource(this, themeResId));
			}
		} else {
			activeColor = colorFromToolbar;
		}

		inactiveColor = activeColor;

		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getBlendedColor(ThemeUtils.getThemeResource(this, themeResId), activeColor);
		}

		ImageView view;

		view = (ImageView)findViewById(R.id.play);

		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);

		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView viewText = (TextView)findViewById(R.id.track_title);

		if (viewText != null) {
			viewText.setTextColor(activeColor);
		}

		viewText = (TextView)findViewById(R.id.time_current);

		if (viewText != null) {
			viewText.setTextColor(activeColor);
		}

		view = (ImageView)findViewById(R.id.prev);

		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);

		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);

		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);

		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		viewText = (TextView)findViewById(R.id.time_total);

		if (viewText != null) {
			viewText.setTextColor(activeColor);
		}
	}

	/**
	 * A WHITE swatch leaves the control bar's background as it was, and any other swatch becomes
	 * its background. The colors are reapplied either way, so the tint follows colorFromToolbar
	 * even when the swatch is ignored.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int colorFromToolbar) {
		if (swatchColor != Color.WHITE) {
			this.swatchColor = swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColors(colorFromToolbar);
	}

	/**
	 * Empty override with no super call, so the base class's version does not run when the user
	 * leaves this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Always returns "audio_event"; the call sites in this class discard the value.
	 */
	private static String eventKey() {
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * serviceStarting covers the gap between bindService and onServiceConnected, so a second start
	 * in that window does not bind twice. Each receiver is registered only when its field is null,
	 * matching onStop, which unregisters and nulls all three. updateSeekBar runs last to align the
	 * controls with whatever service reference is already held.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			// bindService with BIND_AUTO_CREATE creates the service if needed but does not deliver
			// this intent to onStartCommand. Playback that must outlive the binding is started
			// with startService in playTrack and onClick.
			Intent playerIntent = new Intent("com.milevo.christmaswhitemp3offline.audio.action.START", null, this, AudioService.class);

			playerIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);

			bindService(playerIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// AudioServiceReceiver distinguishes these five actions, and it drops all of them
			// unless the service holds this activity's playlist.
			IntentFilter filter = new IntentFilter("com.milevo.christmaswhitemp3offline.broadcast.STATE_CHANGED");
			filter.addAction("com.milevo.christmaswhitemp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.milevo.christmaswhitemp3offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.milevo.christmaswhitemp3offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.milevo.christmaswhitemp3offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.milevo.christmaswhitemp3offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.milevo.christmaswhitemp3offline.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// PlaylistManagerReceiver handles these actions. LOADED and EXPANDED replace the
			// playlist, and NOT_LOADED triggers an expansion.
			IntentFilter filter = new IntentFilter("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Only expandable playlists are refreshed on return. A manager status of EXPANDED starts a new
	 * expansion, and SAVED triggers a reload accepting a copy up to 86,400,000 ms old. Any other
	 * status leaves the current list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio621299_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Scroll position and playlist state are written on every pause, so restoreListScroll finds
	 * them after recreation. retainingInstance is cleared here and set again only by
	 * onRetainCustomNonConfigurationInstance during a configuration change.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The save is skipped while the manager is saving or expanding; expandPlaylist already asks
	 * for a save after expanding. Unbinding happens when either flag is set, because bindService
	 * was called in both states, and both flags are then cleared so onStart binds afresh. Nulling
	 * seekBar ends the progressUpdater loop, and nulling trackTitleView makes setTrackTitle look
	 * the view up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio621299_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);

			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * During a configuration change onSaveInstanceState has already run, so a pending fetch is in
	 * the bundle before pendingItem is dropped here. The audioService reference is cleared only
	 * here; onStop unbinds but keeps it.
	 */
	@Override
	public void onDestroy() {
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Set only when the activity is recreated for a configuration change; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while track info is showing.
	 * Otherwise no offset is written and onCreate reads back 0. pendingItem is written only when
	 * non-null, so a missing key restores as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}

		savedInstanceState.putString(KEY_LAST_FAILED_INFO_URL, lastFailedInfoUrl);

		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);

		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);

		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);

		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);

		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putInt(KEY_PENDING_REQUEST_CODE, pendingRequestCode);
		savedInstanceState.putInt(KEY_PENDING_TRACK_INDEX, pendingTrackIndex);

		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager service to build the full playlist from the four resource arrays. The
	 * builder carries only configuration (path, load mode, order, repeat and activity class) and
	 * is handed over through the static setCurrentPlaylist before startService. The intent itself
	 * carries only resource ids, the file name and the save flag. The result returns as
	 * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and either one hides the spinner shown
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621299_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		// This matches the playlistPath used when building from resources in onCreate. Keep the two
		// equal.
		builder.playlistPath = "Audio621299/playlist_1068995_715513_621299";

		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio621299_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621299_track_files);
		intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621299_track_titles);
		intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621299_track_descriptions);
		intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621299_track_types);

		intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILENAME", "Audio621299_playlist.json");

		intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * The first call creates the adapter, and later calls swap the playlist into it. Auto play
	 * then runs only when both the playlist and the service exist; otherwise the flags survive for
	 * onServiceConnected. Example: autoPlayIndex 3 with the service stopped plays track 3 and
	 * resets the index to -1. If the service is paused on this same playlist, nothing plays but
	 * the index is still consumed.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		AudioListAdapter adapter;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621299));
		} else {
			adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Auto play after expanding
		if (playlist != null && audioService != null) {
			boolean match;

			// An explicit auto-play index takes precedence over playing the first track.
			if (autoPlayIndex >= 0) {
				match = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
			} else if (playFirstOnLoad) {
				match = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrack(0);
				}
			} else {
				// When neither auto-play case applies, the method returns early; playFirstOnLoad
				// is already false on this path.
				return;
			}

			playFirstOnLoad = false;
		}
	}

	/**
	 * Negative indexes, such as a NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onTrackClicked(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		eventKey();

		getActivityTitleForAnalytics();
	}

	/**
	 * The local current index is set even when nothing can be played. Playing needs the adapter to
	 * return an item and a service reference. The service then gets this playlist plus a play
	 * intent with TRACK_INDEX through startService, so playback continues after unbinding. When
	 * the reference is held but serviceBound is false, as after onServiceDisconnected, the same
	 * intent is used to bind again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// recyclerView must already be set, which onCreate does before any click can arrive.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.milevo.christmaswhitemp3offline.extra.TRACK_INDEX", index);

				startService(intent);

				// Nulling the cached title view makes the check in updateSeekBar call
				// setTrackTitle again, so the new track's title replaces the old one.
				trackTitleView = null;

				if (!serviceBound) {
					serviceStarting = true;

					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * A named preferences file separate from getPreferences, which restoreListScroll and
	 * saveListState use for scroll and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.milevo.christmaswhitemp3offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode in four places in order: the service, the local playlist, the indicator
	 * icon and the stored preference. commit writes synchronously, so getRepeatMode called right
	 * after returns the new mode. A null or empty message skips the toast, as the menu paths do.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		applyRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();

		SharedPreferences.Editor editor = null;

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
	 * shuffled only when there is no local playlist or when matchesOrder returns false for it.
	 * When matchesOrder returns true, the service playlist keeps its order.
	 */
	private void setShuffleMode(PlayOrder mode, String message) {
		if (playlist != null) {
			playlist.playOrder = mode;

			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playOrder = mode;

			if (mode == PlayOrder.SHUFFLE && ((playlist != null) ? !servicePlaylist.matchesOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		applyShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		SharedPreferences.Editor editor = null;

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAY_ORDER_PREF, mode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * loadRepeatPref returns null only when getPrefs does, because a missing key defaults to
	 * "OFF", so the playlist and service fallbacks apply only then. Example: nothing stored yields
	 * RepeatMode.OFF even when the playlist holds ALL_TRACKS.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatPref();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same pattern as getRepeatMode: with preferences available, the stored order wins over the
	 * playlist and service values, and SEQUENTIAL is used when nothing is stored.
	 */
	private PlayOrder getShuffleMode() {
		PlayOrder order = loadShufflePref();

		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = PlayOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Modes are stored by enum name(), so renaming a RepeatMode or PlayOrder constant makes
	 * valueOf throw IllegalArgumentException on an earlier stored value.
	 */
	private RepeatMode loadRepeatPref() {
		RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String modeString = prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name());

			mode = RepeatMode.valueOf(modeString);
		}

		return mode;
	}

	private PlayOrder loadShufflePref() {
		PlayOrder order = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String orderString = prefs.getString(PLAY_ORDER_PREF, PlayOrder.SEQUENTIAL.name());

			order = PlayOrder.valueOf(orderString);
		}

		return order;
	}

	/**
	 * Changing either key string abandons choices stored under the old key, and the defaults OFF
	 * and SEQUENTIAL apply again.
	 */
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String PLAY_ORDER_PREF = "PLAYLIST_MODE";

	/**
	 * Jumps to the row recorded by saveListState, or to row 0 when nothing was recorded.
	 */
	private void restoreListScroll() {
		SharedPreferences savedState = getPreferences(MODE_PRIVATE);

		if (savedState != null) {
			int position = savedState.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * NO_POSITION (-1) is stored as 0, which happens when no row is completely visible, for
	 * example with an empty list. When a playlist exists, its state name and current index are
	 * written alongside.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (pos == RecyclerView.NO_POSITION) {
			pos = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		SharedPreferences.Editor editor = null;

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", pos);

				if (playlist != null) {
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The refresh item survives only when needRefreshAction is set, and refreshItem then holds it
	 * for showRefreshAction and hideRefreshAction. If showRefreshAction ran before the menu
	 * existed, startProgressWhenReady is still true and the spinner starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat radio items reflect the
	 * stored preferences at that moment. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks
	 * the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		MenuItem subMenuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				int itemId = (getShuffleMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				subMenuItem = subMenu.findItem(itemId);

				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				int itemId;

				RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
					default: {
						itemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}

				subMenuItem = subMenu.findItem(itemId);

				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Unhandled items fall to the base class. The repeat items count as handled only when a
	 * playlist exists. The shuffle items never set handled, so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Always answered with the no_current_track toast; the list does not scroll.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Saving the scroll position first lets refreshPlaylistAdapter restore it once the
				// expanded list arrives.
				saveListState();

				expandPlaylist();

				eventKey();

				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);

					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);

					handled = true;
				}

				break;
			}

			// Share text is chosen in order. First comes the service's now-playing title, unless
			// it is the no_track placeholder, with the URL of a remote item appended. Next is the
			// local playlist's current item, and last a fallback naming the share icon. Example:
			// title "Song" on a remote item gives the listening_to text for "Song", a space, then
			// the URL.
			case R.id.share: {
				String content = "";

				if (audioService != null && audioService.hasTrack()) {
					String status = audioService.getNowPlayingTitle();

					if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
						content = getString(R.string.listening_to, status);
					}

					AudioItem nowPlaying = audioService.getCurrentItem();

					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (content.length() > 0) {
							content = content + " ";
						}

						content = content + nowPlaying.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Show the current item in the playlist
					content = buildShareText(playlist.getCurrentItem());
				}

				if (content.length() == 0) {
					content = getString(R.string.listening_to, AppUtils.getShareName(this, shareIconIndex));
				}

				intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, content);

				startActivity(intent);

				handled = true;

				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			}

			// Counts as handled even without a service, so the base class never receives it.
			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * True whenever isSameAs reports the service's playlist equal to this one, whether it is
	 * playing, paused or stopped. Callers use it as "the service is on this list".
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Each item's id is the track index and its group is the CATEGORY constant, which
	 * onContextItemSelected decodes. The track info item is offered only when the index yields an
	 * item. The ringtone item appears only when isPhoneCapable holds. An invalid index adds
	 * nothing.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);

			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);

				menu.add(CATEGORY_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(CATEGORY_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CATEGORY_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CATEGORY_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CATEGORY_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the track index. Id -1 and unknown groups
	 * go to the base class; every other group returns true even when its checks lead to no action.
	 * Ringtone, notification and alarm need WRITE_SETTINGS first, then storage permission. When
	 * the system setting is off, they pass through requestWriteSettings and onActivityResult.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
			case CATEGORY_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						pendingItem = audioItem;

						// Showing the progress dialog starts the fetch, because onPrepareDialog
						// reads pendingItem and launches the matching info task.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}

			case CATEGORY_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(CATEGORY_RINGTONE, id);
					} else {
						requestWriteSettings(CATEGORY_RINGTONE, id);
					}
				}

				break;
			}

			case CATEGORY_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(CATEGORY_NOTIFICATION, id);
					} else {
						requestWriteSettings(CATEGORY_NOTIFICATION, id);
					}
				}

				break;
			}

			case CATEGORY_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(CATEGORY_ALARM, id);
					} else {
						requestWriteSettings(CATEGORY_ALARM, id);
					}
				}

				break;
			}

			case CATEGORY_SHARE: {
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(id);

						if (shareItem != null) {
							String content = buildShareText(shareItem);

							if (content.length() == 0) {
								content = getString(R.string.listening_to, AppUtils.getShareName(this, shareIconIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, content);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;
			}

			case CATEGORY_PLAY_THIS: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
						// Only downloadable, non-live items qualify. The play intent carries the
						// track index, player type, playlist id, manager prefix, title and a
						// PendingIntent that reloads the playlist from its file. Wrapped as a
						// PendingIntent, it goes to the cache service to be fired after the
						// download. Each PendingIntent gets its own code from
						// RequestCodeGenerator.
						int requestCode = RequestCodeGenerator.next();

						Playlist currentPlaylist = playlist;

						String title = audioItem.title;

						Intent playIntent = new Intent("com.milevo.christmaswhitemp3offline.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.TRACK_INDEX", id);

						playIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio621299_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.TITLE", title);
						}

						Intent loadIntent = Audio621299_PlaylistManager.createLoadIntent(this, "Audio621299_playlist.json");

						playIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null) {
							// With a bound cache service, the download starts directly. Otherwise
							// an intent to AudioCacheService carries the same URL and play
							// PendingIntent with AUTOPLAY true.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
							} else {
								Intent intent = new Intent("com.milevo.christmaswhitemp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.milevo.christmaswhitemp3offline.extra.FROM_URI", audioItem.url);

								intent.putExtra("com.milevo.christmaswhitemp3offline.extra.AUTOPLAY", true);

								intent.putExtra("com.milevo.christmaswhitemp3offline.extra.AUTOPLAY_INTENT", playPendingIntent);

								startService(intent);
							}

							eventKey();

							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case CATEGORY_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
						// Same split as the play case, but the intent sets AUTOPLAY false and
						// carries no PendingIntent, so the file is only fetched.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.url);
						} else {
							Intent intent = new Intent("com.milevo.christmaswhitemp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.milevo.christmaswhitemp3offline.extra.FROM_URI", audioItem.url);

							intent.putExtra("com.milevo.christmaswhitemp3offline.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}

				break;
			}

			case CATEGORY_UNDOWNLOAD: {
				// Cancelling needs a bound cache service; without one this choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}

				break;
			}

			case CATEGORY_CURRENT: {
				playTrack(id);

				eventKey();

				getActivityTitleForAnalytics();

				break;
			}

			case CATEGORY_START: {
				playTrack(id);

				eventKey();

				getActivityTitleForAnalytics();

				break;
			}

			case CATEGORY_PAUSE: {
				// Pause and stop act only when the service holds this playlist and the row is
				// selectable; otherwise nothing is sent to the service.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(id)) {
					audioService.startIndex = 0;

					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case CATEGORY_STOP: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(id)) {
					audioService.startIndex = 0;

					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			// Resets the stored position for the row's URL to 0. When the service holds this
			// playlist and the row is selectable, the service's player also seeks to 0. Rows are
			// redrawn only if something was reset.
			case CATEGORY_CLEAR_CACHE: {
				if (audioService != null && playlist != null) {
					boolean processed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(id)) {
						audioService.startIndex = 0;

						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUrl(id), 0);
						}

						processed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUrl(id), 0);

						processed = true;
					}

					if (processed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case CATEGORY_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						// Deletion goes through the bound cache service when present, otherwise
						// through a DELETE intent to AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent intent = new Intent("com.milevo.christmaswhitemp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.milevo.christmaswhitemp3offline.extra.FROM_URI", audioItem.url);

							startService(intent);
						}
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * -1 means no permission flow waits. requestStoragePermission and requestWriteSettings set
	 * this pair, every exit of a flow clears both, and onSaveInstanceState keeps them across
	 * recreation.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * With storage permission already granted, the sound is set at once and the pending pair
	 * cleared. Otherwise the request code passed to requestPermissions is the category (1, 2 or
	 * 3), which onRequestPermissionsResult matches to set the sound. When a rationale is due, a
	 * confirm dialog comes first and only its OK button sends the request.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;

		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The positive button reuses pendingRequestCode as the permission request
						// code; any other button clears the pending pair.
						switch (which) {
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio621299.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

				return;
			}
		}

		// Only the three sound categories act, and any other code just clears the pending pair.
		// Note that CATEGORY_ALARM (3) maps to RINGTONE_TYPE_ALARM (4).
		switch (requestCode) {
			case CATEGORY_RINGTONE: {
				setAsRingtone(index, RINGTONE_TYPE_RINGTONE);

				break;
			}

			case CATEGORY_NOTIFICATION: {
				setAsRingtone(index, RINGTONE_TYPE_NOTIFICATION);

				break;
			}

			case CATEGORY_ALARM: {
				setAsRingtone(index, RINGTONE_TYPE_ALARM);

				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The track index comes from pendingTrackIndex, not from the request, which is why that field
	 * is saved in the bundle. A denial, or an empty grantResults from an interrupted request, sets
	 * nothing. The pending pair is cleared on every path, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case CATEGORY_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}

				break;
			}

			case CATEGORY_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}

				break;
			}

			case CATEGORY_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After the user confirms, opens the system write-settings screen for this package. The result
	 * comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which re-checks the
	 * setting and continues with requestStoragePermission. It is reached only when
	 * canWriteSettings is false, which happens only on API 23 and later.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		pendingRequestCode = requestCode;

		pendingTrackIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.milevo.christmaswhitemp3offline"));

						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;

						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Below API 23 there is no such per-app setting, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Called by the info listeners with the fetched result. The task and pendingItem are cleared
	 * at once. The dialog work is posted to handler, created with the activity, and runs in order:
	 * remove the progress dialog, fill the fields, reset the scroll, then show the info dialog.
	 */
	void loadTrackInfo(final AudioItem item, final StreamInfo metadata) {
		infoLoadTask = null;

		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					populateTrackInfo(item, metadata);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_SHOW_TRACK_INFO);

					shouldFetchMetadata(item.url);
				}
			});
		}
	}

	/**
	 * Clears the fetch bookkeeping without touching any dialog.
	 */
	void resetTrackInfo() {
		infoLoadTask = null;
		pendingItem = null;
	}

	void updateTrackInfoDisplay() {
		// Newly loaded info starts at the top.
		trackInfoScrollY = 0;
	}

	void refreshTrackInfoView() {
		// onPrepareDialog fills DIALOG_SHOW_TRACK_INFO's view from the trackInfo fields when it is shown next.
	}

	/** True unless the URL is the one whose status page last failed. */
	private boolean shouldFetchMetadata(String url) {
		// Example: a null URL returns false, and so does one equal to lastFailedInfoUrl; any other
		// URL returns true, including every non-null URL while lastFailedInfoUrl is null.
		return url != null && !url.equals(lastFailedInfoUrl);
	}

	/**
	 * With real metadata, the title gets the stream description after a blank line, so "Song" and
	 * "Live" give "Song", two line separators, then "Live". trackInfoShoutcast gets five lines:
	 * online when streamStatus is non-zero, else offline; current listeners with the limit; peak;
	 * maximum; and bitrate. Without metadata that block is empty. Since onPrepareDialog hides
	 * empty sections, artist, album and year, always set to "", never show.
	 */
	private void populateTrackInfo(AudioItem item, StreamInfo metadata) {
		// Metadata is compared by reference with StreamInfo.empty(), which is the
		// placeholder used when no fetch is made.
		if (metadata != null && metadata != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			if (metadata.getDescription().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getDescription();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;

			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. trackInfoView is kept
	 * for onPrepareDialog and onSaveInstanceState. Closing the info dialog by OK or cancel clears
	 * showingTrackInfo, so a later save records it as closed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));

				progressDialog.setIndeterminate(true);

				// Cancelling stops a running task and removes the dialog, so the next showDialog
				// builds a fresh one; with no task running the dialog is only dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);

							infoLoadTask = null;

							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);

				break;
			}
		}

		return dialog;
	}

	/**
	 * For the info dialog, each of the five sections (artist, album, year, shoutcast and
	 * description) shows its heading, divider and text only when its text is non-empty, and is
	 * hidden otherwise. An empty title shows track_has_no_title instead. The saved scroll offset
	 * is applied in a posted runnable, and only when a description is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch starts here and depends on the item kind. Live streams get a metadata
			// fetch unless their URL last failed. Assets get an AssetInfoTask on the opened file
			// descriptor, and any other item gets a RemoteInfoTask on its URL. Each task is kept
			// in infoLoadTask so cancelling the dialog can stop it.
			final AudioItem item = this.pendingItem;

			if (item != null) {
				if (item.streamInfo.isLive()) {
					// A live stream whose uri is lastFailedInfoUrl is not queried again and is shown
					// with empty metadata.
					if (shouldFetchMetadata(item.url)) {
						this.pendingItem = item;

						MetadataFetchTask task = new MetadataFetchTask(new Audio621299MetadataListener(this, item));

						infoLoadTask = task;

						task.execute(item.url);

						return;
					}

					// A live stream that is skipped gets its dialog from
					// Audio621299TrackInfoRunnable without any fetch.
					handler.post(new Audio621299TrackInfoRunnable(this, item));

					return;
				}

				this.pendingItem = item;

				TrackInfoListener listener = new Audio621299TrackInfoCallback(this, item);

				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);

					infoLoadTask = task;

					try {
						String uri = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and url "a.mp3" open "music/a.mp3", while a null
						// or empty folder opens "a.mp3" as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

						task.execute(getAssets().openFd(path));

						return;
					} catch (IOException e) {
						e.printStackTrace();

						// If the asset cannot be opened, the dialog still opens with only the
						// item's own fields.
						infoLoadTask = null;

						this.pendingItem = null;

						if (handler != null) {
							handler.post(new Audio621299TrackInfoRunnable(this, item));
						}

						return;
					}
				}

				RemoteInfoTask task = new RemoteInfoTask(listener);

				infoLoadTask = task;

				task.execute(item.url);

				return;
			}

			// With no pending item there is nothing to fetch, so the dialog is removed; posting
			// makes the removal run after this prepare call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Only the write-settings result is handled. If the setting is now granted and a flow is
	 * pending, the flow continues with the storage step; otherwise the pending pair is cleared.
	 * resultCode is not read, and the setting itself is checked again. The base class is called
	 * for every code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					// Permission granted

					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// Permission not granted
					pendingRequestCode = -1;

					pendingTrackIndex = -1;
				}

				break;
			}

			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE rules a device out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order, and each failing check shows its own toast. They are: external storage
	 * mounted, a playlist, an item at a valid index, not a live stream, and for the ringtone type
	 * a phone-capable device. Only then is SetRingtoneService started with the item, the playlist
	 * folder and the type. Its outcome arrives as a SetRingtoneReceiver broadcast.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.streamInfo.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();

						return;
					}

					if (!isPhoneCapable() && type == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.milevo.christmaswhitemp3offline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.milevo.christmaswhitemp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.milevo.christmaswhitemp3offline.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);

					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps 4 to alarm_sound, 1 to ringtone and 2 to notification_sound; any other value throws
	 * IllegalArgumentException. These types (1, 2, 4) differ from the category ids (1, 2, 3), so
	 * callers convert them explicitly.
	 */
	private String ringtoneTypeName(int type) {
		if (type != RINGTONE_TYPE_ALARM) {
			switch (type) {
				case RINGTONE_TYPE_RINGTONE:
					return getString(R.string.ringtone);

				case RINGTONE_TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);

				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(R.string.alarm_sound);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Optional details go in parentheses joined by ", ". For example, title "Song" with artist "A"
	 * and year "1999" but no album becomes "Song (A, 1999)". Remote items then get a space and the
	 * URL. With no title, the URL alone is used; with neither, the result is empty.
	 */
	private String buildShareText(AudioItem item) {
		String content = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details = details + artist;

						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					title = details + ")";
				}

				if (item.isRemote()) {
					content = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					content = title;
				}
			} else {
				String uri = item.url;

				if (uri != null && uri.length() > 0) {
					content = item.url;
				}
			}
		}

		// Empty when there is nothing to name, so the callers fall back to the station name.
		return content.length() > 0 ? getString(R.string.listening_to, content) : content;
	}

	/**
	 * Play hands this playlist to the service and sends the current index, or 0 without a
	 * playlist. Previous and next go to the service when it holds this playlist. Otherwise only
	 * the local current index moves and the rows are redrawn, with a toast when there is no
	 * playlist. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again, each with its toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.milevo.christmaswhitemp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

				intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);

				startService(intent);

				eventKey();

				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));

				return;
			}

			if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

				return;
			}

			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
				setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));

				return;
			}

			setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();

			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Every broadcast is dropped unless the service holds this activity's playlist. STATE_CHANGED
	 * drives the controls: Preparing resets the time to 0:00 and shows pause, Playing refreshes
	 * the seek bar and starts the one-second updater, Paused starts the time blinker, and Stopped
	 * zeroes progress and clears a real title. Rows are redrawn after any state. A missing or
	 * unknown STATE extra makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.milevo.christmaswhitemp3offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.milevo.christmaswhitemp3offline.extra.STATE");

				intent.getIntExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

				switch (state) {
					default: {
						break;
					}

					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingTitle());
						}

						setPlaying(true);

						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					}

					case Playing: {
						updateSeekBar();

						setPlaying(true);

						stopBlink();

						break;
					}

					case Paused: {
						setPlaying(false);

						if (blinkTask != null) {
							blinkTask.start();
						}

						break;
					}

					case Stopped: {
						// onStop may have nulled the seek bar, so it is looked up again before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						setPlaying(false);

						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.milevo.christmaswhitemp3offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.milevo.christmaswhitemp3offline.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.milevo.christmaswhitemp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.milevo.christmaswhitemp3offline.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track placeholder. A non-empty text is blanked
				// while the service is stopped and a real title is showing, matching the Stopped
				// case above.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					msg = "";
				}

				setTrackTitle(msg);
			} else if ("com.milevo.christmaswhitemp3offline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.milevo.christmaswhitemp3offline.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.milevo.christmaswhitemp3offline.extra.ERROR_MESSAGE");

				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Looks the seek bar up on every call. When the service does not hold this playlist, all
	 * controls reset to 0:00 and no_track. Otherwise the bar's max is the duration, and a position
	 * or duration of -1 shows 0:00. While playing, progressUpdater is scheduled one second out.
	 * The change listener seeks only on user drags while the service holds this playlist, but the
	 * time text follows any user drag.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlaying(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {adapter.notifyDataSetChanged();}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingTitle());
					}

					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				setPlaying(audioService.isPlaying());
			}
		}
	}

	/**
	 * Results return as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and on the latter the receiver
	 * falls back to expandPlaylist. maxAgeMillis travels as MAX_AGE_MILLISECS.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.action.LOAD", null, this, Audio621299_PlaylistManager.class);

		intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILENAME", "Audio621299_playlist.json");

		intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * The playlist goes through the manager's static holder, set before startService; the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.action.SAVE", null, this, Audio621299_PlaylistManager.class);

		intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILENAME", "Audio621299_playlist.json");

		Audio621299_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Pause shows only when playing is true and the service holds this playlist. In every other
	 * case play shows, so playback of another list never shows pause here.
	 */
	private void setPlaying(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * SHUFFLE only retints the current drawable, while SEQUENTIAL also resets the drawable to
	 * ic_shuffle.
	 */
	private void applyShuffleIcon(PlayOrder order) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (order) {
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. In the ALL_TRACKS case the second
	 * setColorFilter replaces the first, so that icon ends in activeColor like ONE_TRACK. OFF uses
	 * inactiveColor.
	 */
	private void applyRepeatIcon(RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if (view != null) {
			switch (mode) {
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated taps update its text instead of
	 * queueing new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Each view is looked up on first use and cached; these setters do nothing while the layout
	 * has no such view.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState stores the
	 * latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Acts only when both blinkTask and currentTimeView exist, so nothing stops before
	 * setCurrentTime has cached the view. It leaves the time visible, because the blinker may have
	 * stopped on an invisible phase.
	 */
	private void stopBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Hands the loaded playlist to the service, keeping the service's current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.reset();

				// When the service playlist no longer matches ours but isSameAs the new one, the
				// service's position carries over. It uses the service's current index if that
				// index still holds the service's current item; otherwise it looks up that item,
				// then its URL, in the new list. Example: index 5 now holds another track and the
				// current item is at 7, so 7 becomes current. If the two lists differ, the method
				// returns without handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = newPlaylist.indexOf(item);

							if (index == -1) {
								index = newPlaylist.indexOf(item.url);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state, so a paused or playing service
				// is not shown as stopped.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);

			audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.milevo.christmaswhitemp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.milevo.christmaswhitemp3offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's current playlist with the stored repeat and
	 * order, sync it into the service and refresh the list. LOADED also saves again, refreshes the
	 * seek bar and restarts the blinker when paused. EXPANDED hides the spinner instead. ERROR
	 * hides the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusString;

			if ("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true when a service exists and holds
				// either no playlist or the one now displayed. Example: a service on another list
				// gives false, so only syncServicePlaylist's own checks can change what the
				// service holds.
				boolean match = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = getRepeatMode();

				PlayOrder playOrder = getShuffleMode();

				Playlist candidatePlaylist = Audio621299_PlaylistManager.getCurrentPlaylist();

				if (candidatePlaylist != null) {
					playlist = candidatePlaylist;

					playlist.repeatMode = repeatMode;

					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					applyShuffleIcon(getShuffleMode());

					applyRepeatIcon(getRepeatMode());

					savePlaylist();

					if (match) {
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded from its file is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean match = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = getRepeatMode();

				PlayOrder playOrder = getShuffleMode();

				Playlist candidatePlaylist = Audio621299_PlaylistManager.getCurrentPlaylist();

				if (candidatePlaylist != null) {
					playlist = candidatePlaylist;

					playlist.repeatMode = repeatMode;

					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					applyShuffleIcon(getShuffleMode());

					applyRepeatIcon(getRepeatMode());

					if (match) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.milevo.christmaswhitemp3offline.Audio621299.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusString = intent.getStringExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// An unknown status name makes valueOf throw. Only ERROR_EXPANDING ends the
					// spinner; the other errors leave the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						default: {
							break;
						}

						case ERROR_SAVING: {
							break;
						}

						case ERROR_LOADING: {
							break;
						}

						case ERROR_EXPANDING: {
							hideRefreshAction();

							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing. It stops when the service is
	 * not playing, when the reference is gone, or when onStop has nulled seekBar. A position of -1
	 * goes to setProgress, which clamps it to the bar's minimum, and the text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each blinker run flips the time view between visible and invisible, and this flag holds
	 * which one the next run sets.
	 */
	private boolean blinkVisible = false;

	private Runnable blinker = new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {currentTimeView.setVisibility(View.VISIBLE);}
				else {currentTimeView.setVisibility(View.INVISIBLE);}

				blinkVisible = !blinkVisible;
			}
		}
	};

	private BlinkController blinkTask = new BlinkController(blinker);

	/**
	 * Created on the thread that constructs the activity, so posted work runs there; loadTrackInfo
	 * and onPrepareDialog post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	// Some Intent extra keys
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String KEY_LAST_FAILED_INFO_URL = "LastBad7Html";

	/**
	 * volatile makes a write from any thread visible to later reads, such as
	 * shouldFetchMetadata's; the value is also saved in the bundle.
	 */
	volatile String lastFailedInfoUrl;

	// ================================================================
	//
	// Saved-state keys of the track info
	//
	// ================================================================
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_PENDING_REQUEST_CODE = "PendingPermissionRequest";
	private static final String KEY_PENDING_TRACK_INDEX = "PendingPermissionCode";

	/**
	 * Ids for showDialog and removeDialog. onCreateDialog builds these two itself and passes any
	 * other id to the base class.
	 */
	static final int DIALOG_SHOW_TRACK_INFO     = 2;
	static final int DIALOG_GETTING_TRACK_INFO  = 3;

	/**
	 * Used only with startActivityForResult for the write-settings screen, and matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Sent to SetRingtoneService as RINGTONE_TYPE; ringtoneTypeName maps them to labels.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// ================================================================
	//
	// Context-menu group ids
	//
	// ================================================================

	private static final int CATEGORY_TRACK_INFO = 6;
	private static final int CATEGORY_PLAY_THIS = 11;
	private static final int CATEGORY_DOWNLOAD = 12;
	private static final int CATEGORY_UNDOWNLOAD = 13;
	private static final int CATEGORY_CURRENT = 14;
	private static final int CATEGORY_START = 15;
	private static final int CATEGORY_PAUSE = 16;
	private static final int CATEGORY_STOP = 17;
	private static final int CATEGORY_CLEAR_CACHE = 18;
	private static final int CATEGORY_DELETE = 19;
	/**
	 * Besides serving as group ids, these three (1 to 3) are the permission request codes matched
	 * in onRequestPermissionsResult, so each must stay distinct.
	 */
	private static final int CATEGORY_RINGTONE = 1;
	private static final int CATEGORY_NOTIFICATION = 2;
	private static final int CATEGORY_ALARM = 3;
	private static final int CATEGORY_SHARE = 4;

	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's scroll view. It is saved only while the dialog shows
	 * and reset to 0 for newly loaded info.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null from the moment a track info dialog is requested until its fetch completes, falls
	 * back to the plain dialog, or is cancelled. It is saved under KEY_GETTING_TRACK_INFO.
	 */
	AudioItem pendingItem;
	InfoTask infoLoadTask;

	/**
	 * Set when the info dialog is filled and cleared by its OK button or by cancelling; when saved
	 * as true, it makes onCreate load the playlist with max age 0.
	 */
	boolean showingTrackInfo;

	/** The currently displayed playlist with its state */
	private Playlist playlist;

	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private String statusText;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Translucent white (alpha 0xDF of 0xFF) until applyToolbarColors resolves colors from the
	 * toolbar theme.
	 */
	private int activeColor  = Color.argb(0xDF, 0xFF, 0xFF, 0xFF);
	private int inactiveColor = Color.argb(0xDF, 0xFF, 0xFF, 0xFF);

	private int displayRotation = -1;

	private int autoPlayIndex = -1;

	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/** The remote audio service. */
	private AudioService audioService;

	private AudioCacheService audioCacheService;

	/** Flag indicating whether we have called bind on the service. */
	private boolean serviceBound = false;

	/**
	 * True from a bindService call until onStop unbinds. Together with serviceBound, it decides
	 * whether onStart binds and whether onStop unbinds.
	 */
	private boolean serviceStarting = false;

	private boolean cacheBound;

	/**
	 * On connect, the service instance comes from AudioBinder.serviceRef. A service with no
	 * playlist, or an empty one, receives ours. One holding the same list is adopted instead, so
	 * activity, adapter and service share one Playlist object. Pending auto play then runs here
	 * when refreshPlaylistAdapter could not, and the indicators are repainted from the stored
	 * modes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((AudioBinder)binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {blinkTask.start();}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();

				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;

					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {adapter.setPlaylist(newPlaylist);}
					}
				}

				// Auto play after service bound
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					// The first track, unless the service already plays this playlist.
					if (!(audioService.isPlaying() && isCurrentPlaylistPlaying())) {
						playTrack(0);
					}
					playFirstOnLoad = false;
				}
			}

			applyShuffleIcon(getShuffleMode());
			applyRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared and the audioService reference stays, so playTrack rebinds
		// through its !serviceBound branch.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, "audio_cache.dat" is selected before mergeAndDelete is called with this
	 * activity's own cache file name. Disconnecting clears cacheBound and cacheManager but keeps
	 * audioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((AudioBinder)binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");

			audioCacheService.mergeAndDelete("Audio621299_cache.dat");
		}


		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			cacheManager = null;
		}
	};


	/**
	 * If the menu is not created yet, startProgressWhenReady defers the spinner to
	 * onCreateOptionsMenu. The flag is saved in the bundle, so the deferral survives recreation.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);

			startProgressWhenReady = false;
		} else {
			// The button will be shown later, then showRefreshAction will be called
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferral, so a menu created later does not start a spinner for a finished
	 * job.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null whenever that item was
	 * removed.
	 */
	private MenuItem refreshItem;

	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and saved in the bundle.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;

	/**
	 * True only for a fresh launch not from the notification; cleared once a first-play decision
	 * was made with both playlist and service present.
	 */
	private boolean playFirstOnLoad;

	/**
	 * These choose which items populateContextMenu adds and whether onContextItemSelected acts on
	 * them; shareMenuEnabled governs the toolbar share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	int shareIconIndex = -1;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	private AudioCacheManager cacheManager;

	/**
	 * Reconciles the cache entry of every playlist URL with the cache preferences and the
	 * service's playback in the background. It returns whether anything changed, and onPostExecute
	 * then redraws the rows. The activity field must be set before execute, because doInBackground
	 * reads it without a check. Pinned entries stay pinned only while caching is enabled and the
	 * file exists. Unpinned downloaded entries become pinned under the same test, or drop to NONE.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio621299 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean persistCache = CachePreferences.isEnabled();
				final boolean cleanCache = CachePreferences.isAutoQueue();
				if (activity.audioService != null) {
					final boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list this empty item is only a placeholder;
					// every use of match below also requires playing, so match has no effect then.
					final AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();

					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null) {continue;}

						String cacheId = audioItem.url;
						boolean match = audioItem.matches(current);

						if (activity.audioCacheService.isDownloaded(cacheId)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(cacheId);
							if (cacheItem.pinned) {
								if (!(persistCache && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setPinned(cacheId, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (persistCache && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(cacheId, true);
								} else {
									activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are downloaded again only when isAutoQueue is
							// set, and only for remote, non-live items.
							if (cleanCache && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
									activity.audioCacheService.queueDownload(audioItem.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !match)) {
								activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused; it is left alone when stopped.
						if (playing && match) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the pinning rules run and play states are left
					// untouched.
					int listSize = activity.playlist.size();

					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null) {continue;}

						String cacheId = audioItem.url;

						if (activity.audioCacheService.isDownloaded(cacheId)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(cacheId);
							if (cacheItem.pinned) {
								if (persistCache && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setPinned(cacheId, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (persistCache && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(cacheId, true);
								} else {
									activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * doInBackground returns an autoboxed boolean, so the cast to Boolean holds. A cancelled
		 * task or a missing recyclerView skips the redraw.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {adapter.notifyDataSetChanged();}
			}
		}
	}

	/**
	 * False for a null or empty name or without a cache service; otherwise true only when the path
	 * from getFilePath exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
