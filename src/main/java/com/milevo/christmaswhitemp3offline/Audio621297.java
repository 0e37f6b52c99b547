/*
 * Runs a track-list screen with a compact player bar (play, pause, previous, next, shuffle,
 * repeat, seek bar, times and a title) that drives a separately running audio service. The
 * playlist is either built at once from resource arrays or requested from a playlist-manager
 * service, which answers through local broadcasts; PlaylistManagerReceiver then adopts the result,
 * hands it to the audio service and reattaches the list. onStart binds the audio service and
 * registers the receivers, and onStop undoes both, so the player bar is only live between those
 * two calls. AudioServiceReceiver turns state, position and title broadcasts into bar updates, but
 * only while the service holds this screen's playlist. Shuffle and repeat choices persist in
 * shared preferences. The per-track context menu leads through a permission chain to set a track
 * as a system sound, or opens a track-info dialog whose metadata is fetched in the background.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player-bar buttons and as the adapter's item-click and
 * context-menu listener, so the adapter is built with this activity passed in all three roles.
 */
public class Audio621297 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621297_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean defaultFlag = true;
    /**
     * Held statically, so one checker serves every instance of this activity; isParentReachable
     * asks it about the "material" parent.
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

    /**
     * The order matters: broadcastManager is set here because onStart, which always runs after
     * onCreate, uses it to register receivers, and the playlist is either built now or requested
     * from the manager service before the first onStart binds the audio service.
     */
    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621297_activity_title);

        // The player controls come from a stub that is inflated into the music_controls layout;
        // when the stub is missing, as on a layout without it, the buttons are simply looked up by
        // id below and any missing one is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated root; a null result hides the stub so no empty
            // placeholder takes space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because setPlayPauseVisibility toggles
        // them on every state change; it looks them up again if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are not kept; onClick tells them apart by view id, so
        // each only needs this activity as its listener.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler is taken to be present in the layout. setHasFixedSize tells it that adapter
        // changes never alter its own size, which lets it skip a relayout when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not chosen yet"; the index is picked once per instance and is later used for
        // the share fallback text through AppUtils.getShareName.
        if (shareIconIndex == -1) {
            shareIconIndex = AppUtils.getRandomIconIndex(this);
        }

        // hasSavedInfo becomes true when a track-info dialog was open or a metadata fetch was
        // pending before recreation; it forces a fresh playlist load further down.
        boolean hasSavedInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            hasSavedInfo = showingTrackInfo;

            // lastFailedInfoUrl survives recreation so a live stream whose metadata fetch failed
            // is not fetched again; hasNewTrackUrl compares against it.
            lastFailedInfoUrl = savedInstanceState.getString(KEY_LAST_FAILED_INFO_URL);

            // A non-null pendingTrack means a metadata fetch was running; it is restored so the
            // progress dialog's onPrepareDialog can start a new fetch for the same track.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                hasSavedInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The last bar title is shown right away so the bar does not blank out while the
            // service reconnects; setTrackTitle also copies it back into statusText.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags let the refresh spinner, refresh menu item and expandable-list handling
            // carry over a rotation even while the manager service is still busy.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            // -1 for both means no ringtone, notification or alarm request is in flight; other
            // values resume the permission chain in onRequestPermissionsResult or
            // onActivityResult.
            pendingRequestCode = savedInstanceState.getInt(KEY_PENDING_REQUEST_CODE, -1);
            pendingItemIndex = savedInstanceState.getInt(KEY_PENDING_ITEM_INDEX, -1);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayIndex is -1 unless the launching intent names a track to start;
            // updateAdapter or onServiceConnected consume it once.
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Automatic playback of the first track happens only on a fresh launch that did not come
        // from the notification; a recreated screen or one opened from the notification leaves the
        // service as it is.
        shouldAutoPlay = savedInstanceState == null  &&  fromNotification == false;

        // When the manager is idle this screen decides for itself how to get the list. An
        // expandable list is loaded through the manager: with a max age of 0 when track info was
        // showing or pending, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        if (Audio621297_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621297_track_types, R.array.Audio621297_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(showingTrackInfo || hasSavedInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable list is built here from the four resource arrays, with the
                // saved shuffle and repeat modes, and attached at once without any broadcast round
                // trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistPath = "Audio621297/playlist_1068995_715513_621297";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio621297_track_files,
                        R.array.Audio621297_track_titles, R.array.Audio621297_track_descriptions,
                        R.array.Audio621297_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The playlist records this activity's class name along with its storage path.
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the expandable flag and the
            // refresh item; a restored instance already read both from the bundle. The list itself
            // arrives later through PLAYLIST_LOADED or PLAYLIST_EXPANDED.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621297_track_types, R.array.Audio621297_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress starts the spinner; if the menu item is not built yet,
            // startRefreshAnimation defers it through startProgressWhenReady.
            if (Audio621297_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // displayRotation stays -1 when no default display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme rather than from a
        // given value.
        applyThemeColors(-1);
    }

    /**
     * Colors the player bar. With -1 the text color comes from the toolbar theme's swatch; if no
     * toolbar theme is set it keeps its previous value. The accent is a blend of theme and text
     * color, or equals the text color without a theme. Play, pause, previous, next, title and
     * times get the text color; shuffle and repeat get the accent, which updateShuffleButton and
     * updateRepeatButton later swap to mark a mode as on.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                toolbarTextColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeResource(this, style));
            }
        } else {
            toolbarTextColor = color;
        }

        // The accent starts equal to the text color, so it only differs when a toolbar theme
        // exists to blend with.
        toolbarAccentColor = toolbarTextColor;
        int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            toolbarAccentColor = ThemeUtils.getBlendedColor(ThemeUtils.getThemeResource(this, style), toolbarTextColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Called by the base activity once a toolbar swatch is known; actionBarColor -1 means none, so
     * the bar keeps its background. The colors are then reapplied, and a textColor of -1 falls
     * back to the theme as in onCreate.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int textColor) {
        if (actionBarColor != -1) {
            toolbarSwatchColor = actionBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Produces "audio_event": "Audio" lowercased to "audio" plus the "_event" suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding and receiver registration are paired with onStop. serviceBinding blocks a second
     * bindService while the first connection is still pending, and each receiver is registered
     * only when its field is null, which onStop restores.
     */
    @Override public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent intent = new Intent(
                    "com.milevo.christmaswhitemp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            // The audio service's five broadcast actions; AudioServiceReceiver dispatches on the
            // action name.
            IntentFilter filter = new IntentFilter("com.milevo.christmaswhitemp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.milevo.christmaswhitemp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.milevo.christmaswhitemp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.milevo.christmaswhitemp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.milevo.christmaswhitemp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.milevo.christmaswhitemp3offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.milevo.christmaswhitemp3offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // The manager's five result actions for loading, saving, expanding and errors, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so with no service it shows the disabled "no track"
        // state; onServiceConnected refreshes again once the service is there.
        refreshPlayerUi();
    }

    /**
     * Only expandable lists are reconsidered on return to the screen. The manager's persisted
     * status decides: EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day
     * max age, and any other status leaves the list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio621297_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saving the scroll position and play state here means they survive the screen being killed
     * after it leaves the foreground. retainingConfig is cleared again after
     * onRetainCustomNonConfigurationInstance set it for a configuration change.
     */
    @Override public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * A delayed ad load fills the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in reverse. An expandable list is saved through the manager only when it is
     * not already saving or expanding, so two runs do not overlap.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio621297_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        // Cancelling with interruption lets the task's loop stop at its next isCancelled check;
        // the field is cleared so a later start makes a new task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a connection that is still pending, which is why serviceBinding
        // counts here as well as serviceBound.
        if (serviceBound  ||  serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes the next refreshPlayerUi look them up again; a null
        // trackTitleView also makes refreshPlayerUi rewrite the title from the service.
        trackTitleView = null;

        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so a menu built after a restart
        // does not start it on its own.
        stopRefreshAnimation();
    }

    /**
     * Any metadata fetch is cancelled before the activity goes away, and the service reference is
     * dropped; the binding itself was already released in onStop.
     */
    @Override public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate reads back is written here. pendingTrack is stored only when set, and
     * the dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise the last stored offset is written.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(KEY_LAST_FAILED_INFO_URL, lastFailedInfoUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putInt(KEY_PENDING_REQUEST_CODE, pendingRequestCode);
        outState.putInt(KEY_PENDING_ITEM_INDEX, pendingItemIndex);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards.
     * The manager is first given an empty playlist shell carrying the storage path, saved modes
     * and this class name. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621297_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistPath = "Audio621297/playlist_1068995_715513_621297";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The shell is set before startService, so it is in place before the manager can act on
        // the intent.
        Audio621297_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621297_track_files);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621297_track_titles);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621297_track_descriptions);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621297_track_types);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILENAME",
                "Audio621297_playlist.json");
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, then handles a pending auto-play. An explicit
     * autoPlayIndex wins over shouldAutoPlay. A track starts only when the service is active, or
     * when it is paused on a different playlist. A paused service on this same playlist is left
     * alone so its position is kept, and so is one playing it when the first track would start.
     * Without a bound service nothing plays yet, and onServiceConnected retries.
     */
    private void updateAdapter() {
        // Nothing can be shown before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap in the new playlist, so the adapter instance and its listeners stay the
        // same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio621297));
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // The stored scroll index is applied on every attach, so a reloaded or expanded list
        // reopens where it was.
        restoreListPosition();

        if (playlist != null  &&  audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameAsLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive()) {
                    playTrack(autoPlayIndex);
                } else if (audioService.isPaused()  &&  sameAsLoaded == false) {
                    playTrack(autoPlayIndex);
                }
                // The explicit index is used up whether or not a track started, so a later attach
                // cannot replay it.
                autoPlayIndex = -1;
            } else if (shouldAutoPlay) {
                boolean sameAsLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive()  &&  !(audioService.isPlaying()  &&  sameAsLoaded)) {
                    playTrack(0);
                } else if (audioService.isPaused()  &&  sameAsLoaded == false) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Cleared only when a service was there to decide with; without one,
            // onServiceConnected makes the same decision later.
            shouldAutoPlay = false;
        }
    }

    @Override
    public final void onTrackClicked(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts one track. The current index is set on the playlist even when the method returns
     * early, so the list selection moves without a service. The service then gets the playlist and
     * a play intent carrying the index. Without a binding the same intent is used to bind, and
     * onServiceConnected refreshes the bar; otherwise the bar refreshes at once.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        // The item comes from the adapter, not the playlist; an index the adapter cannot resolve,
        // or a missing service, stops here.
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.milevo.christmaswhitemp3offline.extra.TRACK_INDEX", itemIndex);
        startService(intent);
        // A null trackTitleView makes refreshPlayerUi rewrite the title from the service's
        // now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * Repeat and play-order settings live in this named private store; the list scroll position
     * uses the activity's own getPreferences store instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.milevo.christmaswhitemp3offline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the repeat button and the stored
     * setting in that order. commit writes synchronously, so getRepeatMode sees the new value at
     * once. A null or empty message shows no toast, as for the menu items.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null  &&  toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a play order. SHUFFLE reshuffles the local list. The service's list takes the same
     * order, and under SHUFFLE it is shuffled by itself only when matchesOrder says it does not
     * already follow the local list's order. The button, stored setting and toast follow as in
     * setRepeatMode.
     */
    private void setPlayOrder(Playlist.PlayOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                boolean equal = false;
                if (playlist != null) {
                    if (servicePlaylist.matchesOrder(playlist) == true) {
                        equal = true;
                    }
                }
                if (equal == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_PLAYLIST_MODE, order.name());
                edit.commit();
            }
        }

        if (toastMessage != null  &&  toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stored setting first. Since loadRepeatMode supplies OFF when nothing is stored, the
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadedMode = loadRepeatMode();
        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.repeatMode;
            } else if (audioService != null) {
                loadedMode = audioService.getRepeatMode();
            } else {
                loadedMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadedMode;
    }

    /**
     * Same lookup order for play order: stored value, then playlist, then service, then
     * SEQUENTIAL. loadShuffleMode defaults to SEQUENTIAL, so the fallbacks run only without
     * preferences.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder loadedOrder = loadShuffleMode();
        if (loadedOrder == null) {
            if (playlist != null) {
                loadedOrder = playlist.playOrder;
            } else if (audioService != null) {
                loadedOrder = audioService.getPlayOrder();
            } else {
                loadedOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return loadedOrder;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a constant of
            // RepeatMode.
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    private Playlist.PlayOrder loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(KEY_PLAYLIST_MODE,
                    Playlist.PlayOrder.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a constant of
            // PlayOrder.
            return Playlist.PlayOrder.valueOf(name);
        }
        return null;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 when nothing is stored scrolls to the top.
            int value = prefs.getInt(KEY_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(value);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (-1), as on an empty list or when
            // no row fits wholly on screen, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(KEY_LIST_INDEX, index);
                    // The play state and current index are stored with the scroll index, but only
                    // when a playlist exists.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the action bar when allowed and removed otherwise. The refresh item
     * exists only for expandable lists, and a spinner requested before the menu was built
     * (startProgressWhenReady) is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (allowShareMenu) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu, not the standard
        // one-argument version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat items always match the
     * current settings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem checkItem;
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                checkItem = submenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // OFF is the default check; ONE_TRACK maps to the single item and ALL_TRACKS to
                // the all item.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                checkItem = submenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed true means the item is handled here and super is skipped. The shuffle cases
        // leave it false, so super also sees those items after the order changes.
        boolean processed = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // Shows the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is stored first so restoreListPosition can bring it back
                // when the expanded list is attached.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise they reach super
                // with nothing changed.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            // Builds share text. With a service holding a track, its now-playing title (unless it
            // is the "no track" text) goes into listening_to, and a remote item's URL is appended
            // after a space, outside that string. Otherwise the local list's current item is used
            // through buildListeningToText. Empty text falls back to the app's share name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null  &&  audioService.hasTrack()) {
                    String title = audioService.getNowPlayingTitle();
                    if (title != null  &&  title.length() > 0) {
                        if (title.equals(getString(R.string.no_track)) == false) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null  &&  audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else if (playlist != null) {
                    // -1 means the local list has no current track.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildListeningToText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getShareName(this, shareIconIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                processed = true;
                break;
            }
            // Stop goes through the service's stop action; without a service the item is still
            // consumed.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            default:
                break;
        }

        if (processed == true) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected, a playlist exists and Playlist.isSameAs says the
     * service holds this list. Play/pause visibility, seeking, prev/next routing and broadcast
     * handling all depend on it.
     */
    private boolean isSameAsLoaded() {
        if (audioService != null  &&  playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Fills the long-press menu for one row. Each entry uses the track index as item id and a
     * group id for the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * The info entry needs a real item, the ringtone entry needs telephony, and an invalid index
     * adds nothing.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null  &&  playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone) {
                if (hasTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotification) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index taken from populateContextMenu. An id of -1, or an unknown
     * group, goes to super.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                // Groups 1 to 3 share one chain: with write-settings access the request goes
                // straight to the storage permission; without it the settings screen opens first
                // and onActivityResult continues with the same code and index.
                case 1: // ringtone
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                // Share uses the chosen row's details rather than the playing track; an empty
                // result falls back to the app's share name as the options menu does.
                case 4: // share track
                    if (allowShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String shareText = buildListeningToText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getShareName(this, shareIconIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Setting pendingTrack before showDialog(3) matters: onPrepareDialog for the
                // progress dialog reads it to start the metadata fetch.
                case 6: // show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play. A PLAY intent for the audio service carries the index,
                // player type, playlist id, manager prefix, the title when there is one, and a
                // pending intent that reloads the playlist file. It is wrapped in a pending intent
                // that the cache service runs when the download ends, through the bound service or
                // a DOWNLOAD intent with AUTOPLAY true.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Only downloadable items that are not live streams qualify; others do
                        // nothing.
                        if (audioItem != null  &&  audioItem.isDownloadable()
                                &&  !audioItem.streamInfo.isLive()) {
                            // Separate request codes keep the playback and reload pending intents
                            // distinct, since the system treats pending intents with equal intents
                            // and request codes as the same one.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.milevo.christmaswhitemp3offline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.milevo.christmaswhitemp3offline.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio621297_PlaylistManager.getActionPrefix());
                            if (title != null  &&  !title.isEmpty()) {
                                intent.putExtra("com.milevo.christmaswhitemp3offline.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio621297_PlaylistManager.createLoadIntent(
                                    this, "Audio621297_playlist.json");
                            intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.milevo.christmaswhitemp3offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.milevo.christmaswhitemp3offline.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.milevo.christmaswhitemp3offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.milevo.christmaswhitemp3offline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download: queued on the bound cache service, or sent as a DOWNLOAD intent
                // with AUTOPLAY false when it is not bound.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null  &&  audioItem.isDownloadable()
                                &&  !audioItem.streamInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.url);
                            } else {
                                intent = new Intent("com.milevo.christmaswhitemp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.milevo.christmaswhitemp3offline.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.milevo.christmaswhitemp3offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // cancel download
                    if (playlist != null  &&  cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14: // play
                    playTrack(itemIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play
                    playTrack(itemIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this list and the row is
                // selectable; they control the service as a whole, not the chosen row.
                case 16: // pause
                    if (audioService != null  &&  playlist != null
                            &&  playlist.isSameAs(audioService.getPlaylist())
                            &&  playlist.isSelectable(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null  &&  playlist != null
                            &&  playlist.isSameAs(audioService.getPlaylist())
                            &&  playlist.isSelectable(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets a track's saved position. For this list's track in the service it also
                // seeks playback to 0; either way the cache's stored position becomes 0 when the
                // cache service is bound, and the list redraws only if something was reset.
                case 18: // reset playback position
                    if (audioService != null  &&  playlist != null) {
                        boolean adapterReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isSelectable(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUrl(itemIndex), 0);
                            }
                            adapterReset = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(itemIndex), 0);
                            adapterReset = true;
                        }
                        if (adapterReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting the cached copy goes to the bound cache service or, without one, to a
                // DELETE intent.
                case 19: // delete cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                intent = new Intent("com.milevo.christmaswhitemp3offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.milevo.christmaswhitemp3offline.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every known group counts as handled even when its flag or data check skipped the action.
        return true;
    }

    /**
     * Second step of the system-sound chain. The request code (1 ringtone, 2 notification, 3
     * alarm) and index are stored first. Without storage permission, either a rationale dialog or
     * a direct request follows, using the same code so onRequestPermissionsResult can map it back.
     * With permission, the sound is set now and the pending state cleared.
     */
    private void requestSoundPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button asks using pendingRequestCode; dismissing or cancelling
                // clears the pending state so a later result cannot act on a stale track.
                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        ActivityCompat.requestPermissions(
                                                Audio621297.this, permissions,
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button falls through to default, so both
                                        // clear the pending request.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps request codes 1 to 3 back to sound types and applies the index stored in
     * pendingItemIndex, which also survives recreation through the bundle. An empty grant array,
     * as after an interrupted request, counts as denied. Pending state is cleared on every path,
     * including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Kept apart from the sound codes 1 to 3, so onActivityResult can recognise the return from
     * the settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * -1 in both fields means no system-sound request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * First step when write-settings access is missing: the dialog's positive button opens the
     * system screen for this app's package, and the answer comes back to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.milevo.christmaswhitemp3offline"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) write-settings access needs no runtime grant, so the result stays true;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Called by the metadata listener when a live stream's info arrives. The task and pending
     * fields are cleared at once so a new request can start, and the dialog work is posted through
     * uiHandler, which was created on the main thread.
     */
    void loadTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Stream info counts only when present and not the shared empty instance.
                    // Title "Carol" with description "Live" gives "Carol", two line separators,
                    // then "Live".
                    if (streamInfo != null   &&   streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (streamInfo.getDescription().length() > 0) {
                            trackInfoTitle = track.title + separator + separator
                                    + streamInfo.getDescription();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // A nonzero streamStatus counts as online. The lines are joined with the
                        // platform line separator.
                        trackInfoShoutcast =
                                (streamInfo.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + separator +
                                        getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners, streamInfo.listenerLimit)
                                        + separator +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                        + separator +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                        + separator +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        // Without stream info the dialog shows the title, the track's own
                        // description and no status section.
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view only when it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackUrl(track.url);
                }
            });
        }
    }

    /**
     * Clears the fetch so the next request can start and a later onSaveInstanceState stores no
     * stale pending track.
     */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrack = null;
    }

    void updateTrackInfoDisplay() {
        // Newly loaded info starts at the top.
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoView() {
        // onPrepareDialog fills dialog 2's view from the trackInfo fields when showDialog(2) runs next.
    }

    /**
     * False for a null URL or for the URL whose fetch last failed, so that stream is not fetched
     * again.
     */
    private boolean hasNewTrackUrl(String url) {
        if (url != null  &&  !url.equals(lastFailedInfoUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach it. Its OK and cancel handlers clear showingTrackInfo so
     * recreation does not reopen it. Dialog 3 is the indeterminate progress shown during a fetch;
     * cancelling it stops the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on every show. Dialog 3 starts the fetch for
     * pendingTrack each time it is shown, picking the path by track kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the "no title" text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows or hides its heading, divider and text together, so
                // an empty artist, album, year, status or description leaves no empty heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out; before
                            // layout the scroll view has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams fetch stream metadata from the URL; other tracks read tag info from
                // an asset or a remote file through the shared callback.
                if (track.streamInfo.isLive()) {
                    // A live stream whose URL equals lastFailedInfoUrl skips the network fetch and
                    // shows the title and description only.
                    if (hasNewTrackUrl(track.url)) {
                        pendingTrack = track;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio621297MetadataListener(this, track));
                        metadataTask = task;
                        task.execute(track.url);
                    } else {
                        uiHandler.post(new Audio621297TrackInfoRunnable(this, track));
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoListener callback = new Audio621297TrackInfoCallback(this, track);
                    // An asset path is prefixed with the playlist folder when one is set: folder
                    // "music" and URL "a.mp3" open "music/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String path = track.url;
                            String rootFolder = playlist != null ? playlist.folder : null;
                            if (rootFolder != null  &&  !"".equals(rootFolder)) {
                                path = rootFolder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio621297ErrorRunnable(this));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        metadataTask = task;
                        task.execute(track.url);
                    }
                }
            } else {
                // With no pending track the progress dialog is removed and the "no current track"
                // message shows instead.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio621297.this,
                                    getString(R.string.no_current_track),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Return from the write-settings screen. If access is now granted and both pending values are
     * set, the chain moves on to the storage permission with the same code and index; otherwise
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1  && pendingItemIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null  ||  manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Last step of the chain. Checks run in order: external storage mounted, a playlist exists,
     * the index is valid, the track is not a live stream, and a ringtone needs telephony. Each
     * failure shows its own message. On success SetRingtoneService gets the item, the playlist
     * folder and the sound type.
     */
    private void setSoundFromTrack(int trackIndex, int soundType) {
        if (isExternalStorageMounted() == true) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() == false  &&  soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent sound = new Intent(this, SetRingtoneService.class);
                    sound.putExtra("com.milevo.christmaswhitemp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    sound.putExtra("com.milevo.christmaswhitemp3offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    sound.putExtra("com.milevo.christmaswhitemp3offline.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(sound);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state (mounted for reading and writing) counts; read-only or
        // removed storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Builds the share text: "title (artist, album, year) url", wrapped in the listening_to string.
    private String buildListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null  &&  title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null  &&  artist.length() > 0;
                boolean hasAlbum = album != null  &&  album.length() > 0;
                boolean hasYear = year != null  &&  year.length() > 0;
                // Details appear in brackets only when at least one exists and are joined with ",
                // ": title "Carol", artist "A", no album, year "1999" gives "Carol (A, 1999)".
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
                // A remote item has its URL after a space; a local item gives the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // With no title the URL is used alone. With neither, the text stays empty and the
                // callers fall back to the app's share name.
                String url = item.url;
                if (url != null  &&  url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Non-empty text is wrapped in listening_to; empty text is returned as is, so callers can
        // test its length and fall back.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Dispatches the player-bar buttons by view id. Play hands this list to the service and plays
     * the list's current index, or 0 without a list. Pause and stop go to the service. Previous
     * and next move the service when it holds this list, otherwise only the local selection.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int selectedIndex = playlist != null
                            ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.milevo.christmaswhitemp3offline.extra.TRACK_INDEX", selectedIndex);
                    intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isSameAsLoaded is true only when audioService is non-null, so the service calls
                // in this branch have a service to call.
                if (isSameAsLoaded()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // When the service holds another list, only the local current index moves and
                    // the list redraws; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isSameAsLoaded()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlayOrder order = getShuffleMode();
                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Bridges this screen to the bound service. On connect the service comes from the binder, the
     * bar is refreshed, and paused playback of this list starts the blinking time. The playlist is
     * reconciled, any pending auto-play is carried out, and the shuffle and repeat buttons are
     * updated.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            isSeekDebugEnabled();
            if (audioService != null  &&  isSameAsLoaded()
                    &&  audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinkingTime();
            }
            if (playlist != null  &&  audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A service list with no tracks counts as none, so this screen's list is handed
                // over instead.
                if (loadedPlaylist != null  &&  loadedPlaylist.size() != 0) {
                    // When both hold the same list, the service's own instance replaces the local
                    // one, so both sides share its current index and state.
                    if (playlist.isSameAs(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // Unlike updateAdapter, an explicit index plays here whatever the service's state.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    // The first track, unless the service already plays this list.
                    if (!(audioService.isPlaying()  &&  isSameAsLoaded())) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its reference, and playTrack binds again when
        // it sees serviceBound false.
        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Background pass that reconciles the cache records of each playlist track with the files on
     * disk and, when the service holds this list, with its playback state. It returns whether any
     * record changed, and onPostExecute redraws the list only then.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Boolean> {
        Audio621297 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            if (owner.playlist != null  &&  owner.cacheService != null) {

                boolean cacheEnabled = CachePreferences.isEnabled();
                boolean autoDownload = CachePreferences.isAutoQueue();

                if (owner.audioService != null) {
                    boolean sameAsLoaded = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem currentTrack;
                    // When the service holds another list, the current track is the empty item, so
                    // no row matches it and no row is marked as playing.
                    if (sameAsLoaded) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int trackCount = owner.playlist.size();
                    // isCancelled is checked on every iteration, so a cancel from onStop ends the
                    // loop at the next track.
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String trackUrl = track.url;
                            boolean sameAsCurrent = track.matches(currentTrack);

                            if (owner.cacheService.isDownloaded(trackUrl)) {
                                CacheItem container = owner.cacheService.getItem(trackUrl);
                                // A pinned record stays pinned only while caching is enabled and
                                // its file exists.
                                if (container.pinned == true) {
                                    boolean cacheValid = cacheEnabled
                                            &&  owner.isCachedFileValid(container.fileName);
                                    if (!cacheValid) {
                                        owner.cacheService.setPinned(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (container.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheValid = cacheEnabled
                                            &&  owner.isCachedFileValid(container.fileName);
                                    if (cacheValid) {
                                        owner.cacheService.setPinned(trackUrl, true);
                                    } else {
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = container.state;
                                // With auto-download on, a queued downloadable non-live track is
                                // queued again; a track marked PLAYING or STREAMING that is not
                                // the service's current track of this list is set to STOPPED.
                                if (autoDownload  &&  status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()  &&  !track.streamInfo.isLive()) {
                                        owner.cacheService.queueDownload(track.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!sameAsLoaded || !sameAsCurrent)) {
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, or PAUSED while paused.
                            if (sameAsLoaded && sameAsCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only pinning is reconciled; playback states are left
                    // alone.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String trackUrl = track.url;

                            if (owner.cacheService.isDownloaded(trackUrl)) {
                                CacheItem container = owner.cacheService.getItem(trackUrl);
                                if (container.pinned == true) {
                                    boolean cacheValid = cacheEnabled
                                            &&  owner.isCachedFileValid(container.fileName);
                                    if (cacheValid) {
                                        continue;
                                    }
                                    owner.cacheService.setPinned(trackUrl, false);
                                } else {
                                    if (container.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cacheValid = cacheEnabled
                                            &&  owner.isCachedFileValid(container.fileName);
                                    if (cacheValid) {
                                        owner.cacheService.setPinned(trackUrl, true);
                                    } else {
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged result skips the redraw.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result.booleanValue()) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view as the spinner. Without the item yet,
     * startProgressWhenReady records the request so onCreateOptionsMenu starts it; the flag is
     * also kept across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player bar from the service. The seek bar is looked up anew each time because
     * onStop clears it. When the service holds this list, the bar is enabled and filled with
     * duration, position, times and the title where needed, and the once-a-second updater starts
     * during playback. Otherwise the bar is disabled and reset to "0:00" and "no track", and the
     * list redraws.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null  &&  isSameAsLoaded()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    int position = -1;
                    // The service title replaces the current one only when the title view is not
                    // yet found, nothing is shown, or the "no track" text is shown, so error text
                    // set elsewhere stays.
                    if (trackTitleView == null  ||
                            statusText == null  ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingTitle());
                    }
                    // A position of -1 means unknown; the bar shows 0 and "0:00".
                    if ((position = audioService.getPosition()) != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime(START_TIME);
                    }
                    if ((position = audioService.getDuration()) != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime(START_TIME);
                    }

                    if (audioService.isPlaying()) {
                        // The first update comes after 1000 ms; seekBarUpdater keeps reposting
                        // itself while playback continues.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek, so the updater's own setProgress calls never move
                        // playback. A drag seeks only when the service holds this list, though the
                        // time label follows it either way.
                        if (fromUser  &&  audioService != null) {
                            if (isSameAsLoaded()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime(START_TIME);
                setTotalTime(START_TIME);

                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * Success arrives as PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes the receiver expand the list
     * instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.action.LOAD", null,
                this, Audio621297_PlaylistManager.class);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILENAME",
                "Audio621297_playlist.json");
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The current playlist is published to the manager before the SAVE intent, so the save acts on
     * this screen's latest list.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.action.SAVE", null,
                this, Audio621297_PlaylistManager.class);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILENAME",
                "Audio621297_playlist.json");
        Audio621297_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shown whenever a position or duration is unknown, or playback is reset.
     */
    private static final String START_TIME = "0:00";

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    protected RecyclerView recyclerView;
    int trackInfoScrollY;
    /**
     * -1 means no explicit track to start.
     */
    private int autoPlayIndex = -1;
    private boolean shouldAutoPlay;
    int shareIconIndex = -1;
    protected LinearLayoutManager layoutManager;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private SeekBar seekBar;
    /**
     * Rotation of the default display at creation; -1 when there was none.
     */
    private int displayRotation = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while the track-info dialog should be shown; saved in the bundle, and onPrepareDialog
     * fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Volatile, so a write from another thread is seen by the next read on the UI thread.
     */
    volatile String lastFailedInfoUrl;
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_FAILED_INFO_URL = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * The track whose metadata is being fetched, or null. It is saved across recreation so the
     * progress dialog can fetch it again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch; cancelled from the progress dialog's cancel handler and from
     * onDestroy.
     */
    InfoTask metadataTask;
    /**
     * Mirrors the bar title, even when the title view is missing; comparisons with the "no track"
     * text read it.
     */
    private String statusText;
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_READY
            = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PENDING_REQUEST_CODE = "PendingPermissionRequest";
    private static final String KEY_PENDING_ITEM_INDEX = "PendingPermissionCode";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * STREAM until onStart reads the stored player mode.
     */
    private PlayerMode sourceType = PlayerMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * serviceBound is true between connect and disconnect; serviceBinding marks a bind request
     * issued by onStart or playTrack.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags gate the context-menu entries both when the menu is built and when an entry is
     * chosen.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so the runnables posted to it update views
     * on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * On connect the cache service selects the shared "audio_cache.dat" store, then mergeAndDelete
     * is given this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio621297_cache.dat");
            isAutoPlayEnabled();
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; blinkOn holds the state
     * to apply next, and stopBlinkingTime forces the label visible again.
     */
    private BlinkController blinkHelper = new BlinkController(
            new Runnable() {
                @Override public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Updates bar and time label from the service position and reposts itself after 1000 ms while
     * the service plays. It stops without a service, when playback stops, or when onStop has
     * cleared seekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position;
                if ((position = audioService.getPosition()) != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime(START_TIME);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
                return;
            }
            isSeekDebugEnabled();
        }
    };

    /**
     * Valid means a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCachedFileValid(String fileName) {
        return cacheService != null  &&  fileName != null  &&  fileName.length() > 0
                &&  new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the current track position.
    private void syncServicePlaylist(Playlist newList) {
        // Runs after the receiver has set playlist to newList. If the service holds a different
        // but same-list instance, its current track is carried over: its current index is kept
        // when it still points at the service's current item, otherwise newList is searched for
        // that item and then its URL. Say it plays the item at index 4 of the old list; if that
        // item is at index 6 of the new one, index 6 becomes current.
        if (audioService != null  &&  newList != null) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.reset();

                if (loadedPlaylist.matches(playlist) == false) {
                    // A service holding another list altogether keeps it; the new list is not
                    // handed over.
                    if (!loadedPlaylist.isSameAs(newList)) {
                        return;
                    }
                    int index = loadedPlaylist.getCurrentIndex();
                    if (index == -1  ||
                            !AudioItem.isSameTrack(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The play state is copied so the rows show the service's playing or paused state.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private static boolean isPlayerRefreshEnabled() {
        return true;
    }

    private static boolean isSeekDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Applies manager results. LOADED and EXPANDED adopt the manager's playlist with the stored
     * modes, sync it to the service, reattach the list and update the mode buttons; LOADED also
     * saves the list and refreshes the bar. NOT_LOADED starts an expansion, and an ERROR carrying
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The check runs before playlist is replaced, since afterwards it would compare
                // the service with the new list. A service holding no list counts as the same; a
                // missing service does not.
                boolean sameAsLoaded = true;
                if (audioService == null  ||
                        (audioService.getPlaylist() != null  &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsLoaded = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlayOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audio621297_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playOrder = order;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    savePlaylistState();
                    // Only a service that held the old list is given the new one here; others keep
                    // their list.
                    if (sameAsLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlayerRefreshEnabled();
                    refreshPlayerUi();
                    isSeekDebugEnabled();
                    // Paused playback of this list makes the time label blink, as in
                    // onServiceConnected.
                    if (audioService != null  &&  isSameAsLoaded()
                            &&  audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinkingTime();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameAsLoaded = true;
                if (audioService == null  ||
                        (audioService.getPlaylist() != null  &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsLoaded = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlayOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audio621297_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playOrder = order;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (sameAsLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.milevo.christmaswhitemp3offline.Audio621297.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra(
                        "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the bar, and drops every broadcast while the service holds
     * another playlist. Preparing and Playing show the pause button; Stopped and Paused show play,
     * with Paused blinking the time. The list redraws after every state change. Position
     * broadcasts move the bar, title broadcasts set the title, and errors replace the title with
     * the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isSameAsLoaded() == false) {
                return;
            }

            if ("com.milevo.christmaswhitemp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra(
                        "com.milevo.christmaswhitemp3offline.extra.STATE");
                intent.getIntExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException when it names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(START_TIME);
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime(START_TIME);
                        setPlayPauseVisibility(false);
                        stopBlinkingTime();

                        // On stop, a real title is blanked while the "no track" text stays.
                        if (statusText != null
                                && statusText.equals(getString(R.string.no_track))
                                == false) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        isPlayerRefreshEnabled();
                        // A full refresh restarts the once-a-second updater that stopped with the
                        // previous pause or stop.
                        refreshPlayerUi();
                        setPlayPauseVisibility(true);
                        stopBlinkingTime();
                        break;
                    }
                    case Paused:
                    {
                        setPlayPauseVisibility(false);
                        startBlinkingTime();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.milevo.christmaswhitemp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.milevo.christmaswhitemp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isSeekDebugEnabled();
            } else if ("com.milevo.christmaswhitemp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra(
                        "com.milevo.christmaswhitemp3offline.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" text. Text arriving while the
                // service is stopped and a real title is shown blanks the title, matching the
                // Stopped branch above.
                if (nowPlaying != null  &&  nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(
                            getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.milevo.christmaswhitemp3offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.milevo.christmaswhitemp3offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.milevo.christmaswhitemp3offline.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Null or empty messages show nothing; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null  &&  message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and kept; without a time_total view nothing is shown.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and later comparisons
     * always see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startBlinkingTime() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stopping needs the time label to be known; it is then forced visible so a blink does not
     * leave it hidden.
     */
    private void stopBlinkingTime() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only while playing and the service holds this list; in every other
     * case the play button shows. The two are never visible together.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean hasActive = playing && isSameAsLoaded();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent color as off; SHUFFLE switches it to the
     * text color as on, keeping the icon; unknown values look like off.
     */
    private void updateShuffleButton(Playlist.PlayOrder order) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the accent color; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the text color as on.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

                    repeatButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
