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
 * Acts as its own click listener for the transport buttons, as the row click listener for the
 * adapter, and as the adapter's context menu builder; the adapter is created in
 * refreshPlaylistAdapter with this activity passed for those roles.
 */
public class Audio621295 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    // --------------------------------------------------------------------------------------------
    private static boolean enabled = true;

    // --------------------------------------------------------------------------------------------
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // --------------------------------------------------------------------------------------------
    private int toolbarBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText and restored in onCreate, and updatePlayerUi compares it with the no_track
     * string to decide whether the title must be read again from the service.
     */
    private String statusText;

    // --------------------------------------------------------------------------------------------
    private AudioService audioService;
    /**
     * Set from cacheConnection when the cache service connects and read by the cache-related
     * context menu actions; where it is null those actions either start AudioCacheService with an
     * intent instead or, for cancelling a download, do nothing.
     */
    private AudioCacheService cacheService;

    // --------------------------------------------------------------------------------------------
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null, so registrations always pair one to one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels this task with interruption allowed and drops the reference, so its
     * background loop, which checks isCancelled for every item, ends early once the activity is
     * hidden.
     */
    private CacheSyncTask cacheSyncTask;

    // --------------------------------------------------------------------------------------------
    private View trackInfoView;

    // --------------------------------------------------------------------------------------------
    // Values shown in the track info dialog
    int trackInfoScrollY;
    /**
     * These strings feed the track info dialog. loadTrackInfo fills them, onPrepareDialog hides
     * every section whose string is null or empty, and onSaveInstanceState writes each one so a
     * dialog that was open before recreation is rebuilt with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // --------------------------------------------------------------------------------------------
    InfoTask trackInfoTask;
    /**
     * Item whose information is being fetched. It is non-null from the moment the info context
     * action picks a track until loadTrackInfo or a cancel clears it; it is saved as
     * GettingTrackInfo, and its presence after recreation makes onCreate load the playlist with a
     * maximum age of zero.
     */
    AudioItem pendingTrack;

    // --------------------------------------------------------------------------------------------
    // Link that previously failed to return track information
    volatile String lastFailedInfoUrl;

    // --------------------------------------------------------------------------------------------
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is consumed,
     * whichever branch runs, by the first of onServiceConnected or refreshPlaylistAdapter that has
     * both a playlist and a service, so the first track plays at most once per launch.
     */
    private boolean autoPlayPending;

    // --------------------------------------------------------------------------------------------
    // Set while the activity is being recreated after a configuration change
    private boolean retainingConfig;

    // --------------------------------------------------------------------------------------------
    private Playlist playlist;

    // --------------------------------------------------------------------------------------------
    private AudioCacheManager cacheManager;

    // --------------------------------------------------------------------------------------------
    private SeekBar seekBar;

    // --------------------------------------------------------------------------------------------
    protected RecyclerView recyclerView;
    /**
     * Needed for the scroll position: saveListState asks it for the first fully visible row and
     * restoreListScroll scrolls it back to the stored row.
     */
    protected LinearLayoutManager layoutManager;

    // --------------------------------------------------------------------------------------------
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Views are looked up lazily by the setters below. onStop and playTrack set the title view
     * back to null, which both makes the next setTrackTitle look it up again and makes
     * updatePlayerUi reread the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // --------------------------------------------------------------------------------------------
    private MenuItem refreshMenuItem;

    // --------------------------------------------------------------------------------------------
    boolean showingTrackInfo;

    // --------------------------------------------------------------------------------------------
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh action only
     * while it is set. It is saved under NeedRefreshAction so a recreated activity keeps the
     * refresh action even while the playlist manager is still busy.
     */
    private boolean needRefreshAction;
    /**
     * -1 means no index chosen yet; onCreate picks a random index once per instance, and the share
     * actions pass it to AppUtils.getShareName to build the default share text when no track title
     * is available.
     */
    int shareIconIndex = -1;
    /**
     * During a permission flow, pendingPermissionRequest holds the type 1 to 3 and
     * pendingTrackIndex the track index; both are -1 otherwise.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Both values are written to the instance state, the track index under the key
     * PendingPermissionCode, so a flow interrupted by the system settings screen or the permission
     * dialog can resume after recreation.
     */
    private int pendingTrackIndex = -1;

    // --------------------------------------------------------------------------------------------
    private PlayerMode playerMode = PlayerMode.STREAM;

    // --------------------------------------------------------------------------------------------
    // Toast reused for mode change messages
    private Toast toast = null;

    // --------------------------------------------------------------------------------------------
    private int accentColor = 0xDFFFFFFF;

    // --------------------------------------------------------------------------------------------
    private int secondaryColor = 0xDFFFFFFF;

    // --------------------------------------------------------------------------------------------
    // Service binding flags
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and not cleared on connect, so after connecting both flags
     * are true. onStop unbinds when either is set and clears both, letting the next onStart bind
     * again exactly once.
     */
    private boolean serviceBinding = false;

    // --------------------------------------------------------------------------------------------
    // Feature flags
    private boolean cacheServiceBound;
    /**
     * Each flag gates one entry in populateContextMenu and, independently, the matching branch in
     * onContextItemSelected, which still returns true for a disabled entry without acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action: when set the share item is forced into the toolbar with
     * the share icon, otherwise it is removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink callback applies on its next tick; it flips after every tick, so the
     * current time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;

    // --------------------------------------------------------------------------------------------
    // References a handler on the main thread for posting deferred Runnables
    private final Handler mainHandler = new Handler();

    // --------------------------------------------------------------------------------------------
    private int displayRotation = -1;

    // --------------------------------------------------------------------------------------------
    // Zero-based index of track to play as soon as the playlist loads
    private int autoPlayIndex = -1;

    // --------------------------------------------------------------------------------------------
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        // Takes the service from the binder and reconciles playlists. When the service already
        // holds a non-empty list that isSameAs the activity's, the activity adopts the service's
        // own instance so both work on one object; when the service holds none or an empty one it
        // receives the activity's list. When the lists differ, neither side is replaced here. A
        // pending track or first-track autoplay is then started.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((AudioBinder)service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar and title reflect
            // whether the service is already on this activity's list at the moment of connecting.
            updatePlayerUi();
            isSeekBarRefreshNeeded();

            // A service paused on this same list makes the current time blink, so a user returning
            // to the screen sees the paused position.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        // Use the playlist the service already holds
                        playlist = audioServicePlaylist;
                        // startIndex is reset to zero each time the activity hands or confirms a
                        // playlist with the service, the same as in every other place that calls
                        // setPlaylist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(updateCacheIndicator());
                        updateCacheIndicator();

                        // The adapter is pointed at the service's instance too, so rows draw the
                        // index and state the service updates.
                        AudioListAdapter recyclerAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                        {
                            recyclerAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // Points AudioService to the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(updateCacheIndicator());
                }
                updateCacheIndicator();

                // An explicit track from the launch intent wins over first-track autoplay. Both
                // flags are cleared afterwards, so a later reconnect in another onStart does not
                // start playback again; for example, a launch with AutoPlayTrack 3 plays index 3
                // once.
                if (autoPlayIndex >= 0)
                {
                    // Play the specified track
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Play the first track, unless the service already plays this list
                    if (!(audioService.isPlaying() && isCurrentPlaylistPlaying()))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators use the stored preferences first, so they show the persisted shuffle and
            // repeat modes rather than whatever the service reports.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy,
            // and onStop still unbinds because serviceBinding stays set.
            serviceBound = false;
        }
    };

    // --------------------------------------------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is told which shared cache file to use first, then given this
            // activity's own cache file name for mergeAndDelete, and the cache indicator is
            // refreshed.
            cacheService = (AudioCacheService)((AudioBinder)service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio621295_cache.dat");
            updateCacheIndicator();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag and cacheManager; cacheService itself keeps its last
            // reference, which the context actions still test against null.
            cacheServiceBound = false;
            cacheManager = null;
            updateCacheIndicator();
        }
    };

    // --------------------------------------------------------------------------------------------
    // Timer that regulates blink interval
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        // Does nothing until timeCurrentView has been looked up. Each tick applies blinkOn and
        // then flips it, so two ticks give one full hidden-and-shown cycle.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // --------------------------------------------------------------------------------------------
    private Runnable progressUpdater = new Runnable()
    {
        // Redraws the seek bar and current time from the service, then reposts itself with
        // seekBar.postDelayed after 1000 ms while the service reports playing. It stops
        // rescheduling when playback stops or when seekBar is null, which onStop causes by
        // clearing the field.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 from the service shows 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // If playing, post back in 1 second
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    // Returning here skips the refresh check below; that check only runs when the
                    // seek bar has not been looked up yet.
                    return;
                }
                isSeekBarRefreshNeeded();
            }
        }
    };

    // --------------------------------------------------------------------------------------------
    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker whether the parent activity can be reached, passing the
        // literal theme key material.
        return parentChecker.isReachable(this, "material");
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource rather than being coded
        // here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio621295_activity_title);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void setContentView()
    {
        // Supplies the layout the base activity sets as content; the music control stub, recycler
        // and ad layout looked up in onCreate live in it.
        setContentView(R.layout.audio_main);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers the three receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Audio621295_activity_title);

        // Inflate music control panel
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. Passing View.NO_ID as the inflated id
        // makes ViewStub leave the inflated root with the id its own layout gives it; if inflation
        // yields nothing the stub is hidden.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are kept in fields because setPlayPauseVisibility toggles them
        // later; prev, next, shuffle and repeat only need their click listener, so they stay
        // local.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check throughout, so audio_main must contain it;
        // fixed size lets RecyclerView skip relayout when only item contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareIconIndex == -1)
        {
            shareIconIndex = AppUtils.getRandomIconIndex(this);
        }

        // showingInfo is true when the info dialog was open or an info request was in flight
        // before recreation; it forces a fresh playlist load with a maximum age of zero below.
        boolean showingInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;

            // Restored under the same key onSaveInstanceState writes, so a link that failed before
            // is not fetched again after recreation.
            lastFailedInfoUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // The -1 defaults match the no-pending-request state described on the fields, so a
            // bundle without these keys resumes no permission flow.
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionCode", -1);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 if no track is requested
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            // Launches from the notification never autoplay, because the notification returns the
            // user to playback that is already running.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh launch that did not come from the notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is loading or expanding, this activity only waits for its broadcast;
        // otherwise it decides here whether to load a saved list or build one from resources.
        if (!Audio621295_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Determine if this playlist needs to be expanded
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio621295_track_types,
                R.array.Audio621295_track_files);

            if (playlistExpandable)
            {
                // Expandable lists always get the refresh action in the options menu.
                needRefreshAction = true;

                // Max age is 0 while the info dialog is being restored, otherwise one day.
                loadPlaylist(
                    showingInfo ? 0L : Audio621295_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
            else
            {
                // Playlist is local: build it from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same playlist path is used by expandPlaylist, so a list built here and one
                // produced by the manager carry the same path.
                builder.playlistPath = "Audio621295/playlist_1068995_715513_621295";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                    R.array.Audio621295_track_files,
                    R.array.Audio621295_track_titles,
                    R.array.Audio621295_track_descriptions,
                    R.array.Audio621295_track_types);
                // Shuffle and repeat come from the stored preferences through getShuffleMode and
                // getRepeatMode, with playlist still null here so only the stored value or the
                // service can supply them.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = this.getClass().getName();
                playlist = trackBuilder.build();

                // Refresh the RecyclerView to show the new playlist
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On recreation the expandable and refresh flags were already restored from the
            // bundle, so they are only recomputed on a fresh launch.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621295_track_types, R.array.Audio621295_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the refresh animation; a pending load shows none, and
            // PLAYLIST_EXPANDED or ERROR_EXPANDING later stop the animation started here.
            if (Audio621295_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Handle hardware volume key presses to adjust music stream volume while activity is visible
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is stored, staying -1 when no display is returned.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Set the default color theme
        applyColorTheme(-1);
    }

    // --------------------------------------------------------------------------------------------
    private void applyColorTheme(int selectedColor)
    {
        // A selectedColor of -1 takes the accent from the toolbar theme's swatch, and any other
        // value is used as is; because the int -1 is opaque white, an explicit 0xFFFFFFFF is
        // treated as the default. If the theme attribute resolves to 0 the accent keeps its
        // previous value, starting at 0xDFFFFFFF.
        if (selectedColor == -1)
        {
            int toolbarThemeAttribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttribute != 0)
            {
                android.content.res.Resources.Theme theme = ThemeUtils.getThemeResource(this, toolbarThemeAttribute);
                accentColor = ThemeUtils.getSwatchColor(theme);
            }
        }
        else
        {
            accentColor = selectedColor;
        }

        // secondaryColor starts equal to the accent and is replaced by a theme blend when the
        // toolbar theme exists; shuffle and repeat icons use it while the other controls use the
        // accent.
        secondaryColor = accentColor;

        // The secondary color flows from the toolbar theme and the accent color
        int toolbarThemeAttribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttribute != 0)
        {
            android.content.res.Resources.Theme theme = ThemeUtils.getThemeResource(this, toolbarThemeAttribute);
            secondaryColor = ThemeUtils.getBlendedColor(theme, accentColor);
        }

        // Apply the selected color to UI text views and other elements
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int selectedColor)
    {
        // A primaryColor of -1 leaves the music control background unchanged; the color theme is
        // reapplied in every case with the selected color.
        if (primaryColor != -1)
        {
            toolbarBackgroundColor = primaryColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyColorTheme(selectedColor);
    }

    // --------------------------------------------------------------------------------------------
    private static String buildEventName()
    {
        // Builds the string audio_event by lowercasing the literal Audio and appending _event.
        return ("Audio".toLowerCase() + "_event");
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onStart()
    {
        // The player mode is read from podcast preferences on every start, so changes made
        // elsewhere apply when the screen returns.
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the service if not bound and not binding yet
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running yet.
            Intent bindIntent = new Intent("com.milevo.christmaswhitemp3offline.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages from AudioService
        if (audioServiceReceiver == null)
        {
            // The filter lists every AudioService broadcast this activity reacts to; the DEFAULT
            // category is added to match intents that carry it.
            IntentFilter audioIntentFilter = new IntentFilter("com.milevo.christmaswhitemp3offline.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.milevo.christmaswhitemp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.milevo.christmaswhitemp3offline.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.milevo.christmaswhitemp3offline.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.milevo.christmaswhitemp3offline.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Register to receive messages from the SetRingtoneService
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.milevo.christmaswhitemp3offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.milevo.christmaswhitemp3offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register to receive messages from the PlaylistManager service
        if (playlistReceiver == null)
        {
            // Actions carry this activity's name in their prefix, so only its own playlist
            // manager's broadcasts are delivered here.
            IntentFilter playlistFilter = new IntentFilter("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Force an update since some broadcasts are missed while the activity isn't ready
        updatePlayerUi();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onRestart()
    {
        // Only expandable lists can change while the activity is hidden. The manager's stored
        // status decides: EXPANDED starts a new expansion, SAVED reloads with the default one-day
        // maximum age, and any other status leaves the list as it is.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            // Check if the playlist changed in the meantime
            PlaylistStatus status = Audio621295_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(Audio621295_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        // The list position is saved on every pause. retainingConfig is cleared here because it is
        // set again, if at all, in onRetainCustomNonConfigurationInstance during the next
        // configuration change.
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        // Hidden state persists the expandable list, but not while the manager is already saving
        // or expanding one.
        super.onStop();

        if (playlistExpandable && !Audio621295_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // cancel(true) lets the background cache scan stop at its next isCancelled check, and the
        // reference is dropped so nothing points at a finished task.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens once bound or binding; both flags are cleared so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes updatePlayerUi and setTrackTitle look the views up again, and stops
        // progressUpdater from rescheduling, since it only reposts while seekBar is non-null.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a refresh animation requested while hidden does
        // not start when the menu is rebuilt.
        stopRefreshAnimation();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // A running info task is cancelled and the pending item dropped so no dialog is shown for
        // a destroyed activity; audioService is cleared so later callbacks see no service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only written when an info request is in flight; onCreate reads null otherwise.
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is showing and its view
        // exists; otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View container = trackInfoView.findViewById(R.id.scrollview);
            if (container != null)
            {
                trackInfoScrollY = container.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionCode", pendingTrackIndex);

        outState.putString("StatusText", statusText);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // --------------------------------------------------------------------------------------------
    private void expandPlaylist()
    {
        // Hands the manager a track-less playlist carrying path, load mode, modes and activity
        // class through its static current playlist, then starts it with the resource ids of the
        // track arrays. Setting the static playlist before startService matters because the
        // service reads it when handling EXPAND. With SAVE_AFTER_EXPANDING the result is saved
        // too, and PLAYLIST_EXPANDED or ERROR_EXPANDING later stop the animation started here.
        Intent intent = new Intent("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio621295_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistPath = "Audio621295/playlist_1068995_715513_621295";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();

        Audio621295_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621295_track_files);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621295_track_titles);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621295_track_descriptions);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621295_track_types);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILENAME", "Audio621295_playlist.json");
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // --------------------------------------------------------------------------------------------
    private void refreshPlaylistAdapter()
    {
        // Creates the adapter once and afterwards only swaps its playlist, then restores the saved
        // scroll row. With a playlist and a service it settles autoplay: an explicit index plays
        // when the service isActive or is paused on a different list; first-track autoplay plays
        // index 0 when the service isActive but not already playing this list, or is paused on a
        // different list.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // This activity is passed three times, covering the context, the row click listener
            // and the context menu listener it implements; the row layout is specific to this
            // playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621295));
        }
        else
        {
            AudioListAdapter recyclerAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (recyclerAdapter != null)
            {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // Restore the previous scroll position
        restoreListScroll();

        // Without a playlist or service the autoplay flags stay set, so onServiceConnected can
        // still act on them.
        if (playlist == null || audioService == null)
        {
            return;
        }

        if (autoPlayIndex >= 0)
        {
            boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !sameTracks))
            {
                playTrack(autoPlayIndex);
            }

            // Don't try again
            autoPlayIndex = -1;
        }
        else if (autoPlayPending)
        {
            boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
            // A service already playing this list goes on with its track.
            if ((audioService.isActive() && !(audioService.isPlaying() && sameTracks)) || (audioService.isPaused() && !sameTracks))
            {
                playTrack(0);
            }
        }
        // First-track autoplay is consumed whatever branch ran, so it is attempted at most once
        // per launch.
        autoPlayPending = false;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public final void onTrackClicked(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION from a row that is being removed, is
        // ignored.
        if (index < 0)
        {
            return;
        }

        // Play the selected track
        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    // --------------------------------------------------------------------------------------------
    private void playTrack(int index)
    {
        // Marks the track as current in the activity's list, then, when the adapter has an item
        // there and a service exists, hands the list to the service and sends the play action with
        // TRACK_INDEX. startService keeps playback running independently of the binding; if not
        // yet bound, the same intent is used to bind, and the connection callback redraws the UI.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null ?
            (AudioItem)adapter.getItem(index) : null);

        if (currentItem != null && audioService != null)
        {
            // Points service to the current playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autoplay is turned off because this intent names the track to play.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.milevo.christmaswhitemp3offline.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the next updatePlayerUi to look up the title view and read the new track
            // title from the service.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    private SharedPreferences getPrefs()
    {
        // This file holds REPEAT_MODE and PLAYLIST_MODE, apart from the
        // per-activity preferences used for the list position.
        return getSharedPreferences("com.milevo.christmaswhitemp3offline.AudioActivity", MODE_PRIVATE);
    }

    // --------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        // Applies the mode to the service, the activity list and the indicator, then stores its
        // name with a synchronous commit. Menu paths pass a null message, so only the transport
        // button shows a toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // --------------------------------------------------------------------------------------------
    private void setShuffleMode(Playlist.PlayOrder newMode, String message)
    {
        // Shuffles the activity list when switching to SHUFFLE. The service's list takes the new
        // order and is shuffled only when it does not matchesOrder the activity's list or when the
        // activity has none, then the choice is stored under PLAYLIST_MODE.
        if (playlist != null)
        {
            playlist.playOrder = newMode;
            if (newMode == Playlist.PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ?
            audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.playOrder = newMode;
            if (newMode == Playlist.PlayOrder.SHUFFLE &&
                (playlist != null ? !servicePlaylist.matchesOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // --------------------------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads repeat mode persisted from previous activation
        Playlist.RepeatMode repeatMode = readStoredRepeatMode();

        // While preferences are available the stored read never returns null, because getString
        // falls back to OFF; the playlist and service fallbacks are reached only when getPrefs
        // returns null.
        if (repeatMode == null)
        {
            // Not found: get the value from the current playlist or service
            repeatMode = (playlist != null ?
                playlist.repeatMode :
                (audioService != null ?
                    audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF));
        }
        return repeatMode;
    }

    // --------------------------------------------------------------------------------------------
    private Playlist.PlayOrder getShuffleMode()
    {
        // Check if a shuffle mode is stored
        Playlist.PlayOrder order = readStoredShuffleMode();

        // Same rule as repeat: with preferences available the stored value, defaulting to
        // SEQUENTIAL, always wins.
        if (order == null)
        {
            // Not found: get the value from the current playlist or service
            order = (playlist != null ?
                playlist.playOrder :
                (audioService != null ?
                    audioService.getPlayOrder() :
                    Playlist.PlayOrder.SEQUENTIAL));
        }
        return order;
    }

    // --------------------------------------------------------------------------------------------
    private Playlist.RepeatMode readStoredRepeatMode()
    {
        // Returns null only when preferences are unavailable; a stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String repeatModeValue = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
        }

        return repeatMode;
    }

    // --------------------------------------------------------------------------------------------
    private Playlist.PlayOrder readStoredShuffleMode()
    {
        // Returns null only when preferences are unavailable; valueOf throws
        // IllegalArgumentException for a stored name that is not a PlayOrder constant.
        Playlist.PlayOrder playOrder = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String order = preferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            playOrder = Playlist.PlayOrder.valueOf(order);
        }

        return playOrder;
    }

    // --------------------------------------------------------------------------------------------
    private void restoreListScroll()
    {
        // getPreferences(MODE_PRIVATE) is this activity's own private file, separate from getPrefs;
        // listIndex defaults to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Restore the last saved position
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                // scrollToPosition only brings the row into view; it does not align it to the top.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    private void saveListState()
    {
        // Stores the first fully visible row for restoreListScroll. NO_POSITION, which an empty
        // list or a row taller than the screen gives, is stored as 0, so the list reopens at the
        // top.
        if (layoutManager != null)
        {
            // Get the position of the first completely visible view
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    // Store the state and current track, if possible
                    if (playlist != null)
                    {
                        // The playlist's state name and current index are written to the same
                        // per-activity file next to the list position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item goes to the toolbar only when enabled. The refresh item is kept and
        // remembered only while needRefreshAction is set; an animation requested before the menu
        // existed starts here. The base class overload receives the inflater and false.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // With no refresh item, later startRefreshAnimation calls only set
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio item matching the current modes each time the menu opens. Any play
        // order other than SEQUENTIAL checks shuffle on; repeat modes other than ONE_TRACK and
        // ALL_TRACKS check repeat off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() ==
                    Playlist.PlayOrder.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                int repeatModeId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // processed is set for items handled here; the shuffle items and the repeat items without
        // a playlist leave it false, so the base class also receives them.
        boolean processed = false;
        switch (item.getItemId())
        {
            case R.id.share:
                processed = true;
            {
                String message = "";
                // Share text is built from the service when it holds a track. For example, a
                // now-playing title Song A on a remote item with link U gives the listening_to
                // text for Song A followed by a space and U; the link is appended after the
                // formatted string, not inside it.
                if (audioService != null && audioService.hasTrack())
                {
                    // If a track is loaded, get the current track info
                    String nowPlaying = audioService.getNowPlayingTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    // If the current item is remote, append the link URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Show information about the currently selected item
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = formatNowPlaying(currentItem);
                }

                // Create default share text if no title was found
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppUtils.getShareName(this, shareIconIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;

            case R.id.goto_current_track:
                processed = true;
                // This item shows the no_current_track message and moves nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                processed = true;
                if (audioService != null)
                {
                    // Stopping is sent as a service action rather than a direct call, like every
                    // other transport command.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat changes from the menu need a playlist; without one nothing is changed.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.refresh:
                processed = true;
                // The scroll row is saved before expanding so the refreshed list can reopen at it.
                saveListState();

                // Ask PlaylistManager to expand the playlist again
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    // --------------------------------------------------------------------------------------------
    private boolean isCurrentPlaylistPlaying()
    {
        // Compares lists only; it returns true for a service that holds this list while paused or
        // stopped, and false when either side is null.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public final void populateContextMenu(ContextMenu menu, int viewIndex)
    {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the track index, which onContextItemSelected decodes. An invalid
        // index adds no entries at all.
        if (playlist == null || !playlist.isValidIndex(viewIndex))
        {
            return;
        }

        AudioItem selectedItem = playlist.getItem(viewIndex);
        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);

            // Add information for the selected track
            menu.add(6, viewIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with telephony, as reported by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService())
        {
            // Add option to set the selected track as the phone ringtone
            menu.add(1, viewIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            // Add option to set the selected track as the notification sound
            menu.add(2, viewIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            // Add option to set the selected track as the alarm sound
            menu.add(3, viewIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            // Add option to share the selected item
            menu.add(4, viewIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the index of the selected track
        int selectedIndex = item.getItemId();
        // An id of -1 carries no track index, so the item belongs to another menu.
        if (selectedIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Set as ringtone
            case 1:
                if (ringtoneEnabled)
                {
                    // Setting a system sound is a two-step flow: without write-settings access the
                    // user is sent to the settings screen first, and onActivityResult continues
                    // with the storage step when they return; with access the storage step runs at
                    // once.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;

            // Set as notification sound
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;

            // Set as alarm sound
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;

            // Share selected item
            case 4:
                if (shareEnabled)
                {
                    // The intent stays null when there is no playlist or the item is missing; a
                    // toast explains which, and nothing is started.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null)
                        {
                            String message = formatNowPlaying(selectedItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppUtils.getShareName(this, shareIconIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Download the selected track and play it when ready
            case 11:
                // The play intent is wrapped in a PendingIntent and given to the cache download,
                // so the cached track can be played when it is ready. It carries the track index,
                // player type, playlist id, manager action prefix, title when non-empty and a
                // second PendingIntent that reloads the saved playlist file.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(selectedIndex);
                    // Live streams and items that are not downloadable cannot be cached.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamInfo.isLive())
                    {
                        // Two separate codes from RequestCodeGenerator.next keep the load and play
                        // PendingIntents distinct, since PendingIntents with equal request codes
                        // and matching intents would be shared.
                        int requestCode = RequestCodeGenerator.next();

                        Playlist downloadList = playlist;
                        String downloadTitle = selectedItem.title;

                        Intent intent = new Intent(
                            "com.milevo.christmaswhitemp3offline.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.milevo.christmaswhitemp3offline.extra.TRACK_INDEX", selectedIndex);
                        intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);
                        if (downloadList != null)
                        {
                            intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYLIST_ID",
                                downloadList.id);
                        }
                        intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio621295_PlaylistManager.getActionPrefix());
                        if (downloadTitle != null && !downloadTitle.isEmpty())
                        {
                            intent.putExtra("com.milevo.christmaswhitemp3offline.extra.TITLE",
                                downloadTitle);
                        }

                        Intent loadIntent = Audio621295_PlaylistManager.createLoadIntent(this, "Audio621295_playlist.json");
                        intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set carries the same PendingIntent to the
                            // service.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(selectedItem.url, false, true, autoPlayIntent);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent(
                                    "com.milevo.christmaswhitemp3offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download the selected track in the background
            case 12:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamInfo.isLive())
                    {
                        // Background caching uses the same rules as above but without autoplay:
                        // queueDownload when bound, otherwise a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(selectedItem.url);
                        }
                        else
                        {
                            final Intent itemIntent = new Intent(
                                "com.milevo.christmaswhitemp3offline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            itemIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.FROM_URI", selectedItem.url);
                            itemIntent.putExtra("com.milevo.christmaswhitemp3offline.extra.AUTOPLAY", false);
                            startService(itemIntent);
                        }
                    }
                }
                break;

            // Cancel download queued/in-progress
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback for this
                // action.
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;

            // Play the selected item
            case 14:
                playTrack(selectedIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Play the selected item
            case 15:
                playTrack(selectedIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause the selected item
            case 16:
                // Pause is sent only when the service is on this list and isSelectable accepts the
                // index; autoplay is turned off first.
                if (audioService != null && playlist != null &&
                    (isCurrentPlaylistPlaying() && playlist.isSelectable(selectedIndex)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
                break;

            // Stop the selected item
            case 17:
                if (audioService != null && playlist != null &&
                    (isCurrentPlaylistPlaying() && playlist.isSelectable(selectedIndex)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                break;

            // Replay the selected item from the start
            case 18:
                // A track the service is on is sought to the start and its cached position reset;
                // any other track only has its cached position reset, which needs a bound cache
                // service. The list is redrawn only when something was reset.
                boolean replay = false;
                if (audioService != null && playlist != null)
                {
                    boolean currentTrack = (isCurrentPlaylistPlaying() && playlist.isSelectable(selectedIndex));
                    if (currentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUrl(selectedIndex), 0);
                        }
                        replay = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPosition(playlist.getUrl(selectedIndex), 0);
                        replay = true;
                    }

                    if (replay)
                    {
                        // Force a recycler view refresh
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete the cached file of the selected item
            case 19:
                // Deleting the cached copy goes to the bound service directly or, when unbound,
                // through a DELETE intent carrying the item's link.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selectedItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.milevo.christmaswhitemp3offline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.milevo.christmaswhitemp3offline.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            // Show track information
            case 6:
                // pendingTrack must be set before showDialog, because onPrepareDialog for dialog 3
                // reads it to start the fetch.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null)
                    {
                        pendingTrack = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every known group returns true, including ones whose enabling flag was off and did
        // nothing.
        return true;
    }

    // --------------------------------------------------------------------------------------------
    private void requestStoragePermission(int type, int selectedIndex)
    {
        // Save state regarding the desired action
        pendingPermissionRequest = type;
        // The type doubles as the permission request code, which onRequestPermissionsResult maps
        // back to the sound type.
        pendingTrackIndex = selectedIndex;

        // With storage access already granted the sound is set at once and the pending state
        // cleared; otherwise the user gets an explanation first when the system advises one, or
        // the plain request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Add an explanation for the user and wait for input
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionRationale(rationale,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type is the request code, so
                                    // onRequestPermissionsResult selects the same sound type.
                                    ActivityCompat.requestPermissions(Audio621295.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;

                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // Request the storage permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm sound types; any other
            // type sets nothing but still clears the pending state.
            switch (type)
            {
                case 1:
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    // --------------------------------------------------------------------------------------------
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share okListener and are told apart by the which argument; backing out of
        // the dialog goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(rationale)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener);

        alertDialogBuilder.create().show();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The track index comes from pendingTrackIndex, restored from the bundle if the activity
        // was recreated. An empty result array, which a dismissed request gives, sets nothing, and
        // the pending state is cleared for every request code.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    // --------------------------------------------------------------------------------------------
    private void requestWriteSettingsPermission(int type, int selectedIndex)
    {
        // Save state regarding the desired action
        pendingPermissionRequest = type;
        pendingTrackIndex = selectedIndex;

        // Add an explanation for the user and wait for input
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionRationale(rationale,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Targets this app's own package so the settings screen opens on its
                            // toggle.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.milevo.christmaswhitemp3offline"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // --------------------------------------------------------------------------------------------
    private boolean canWriteSettings()
    {
        // From API 23 changing system settings needs the separate write-settings grant checked
        // here; on older versions it is granted by the manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    // --------------------------------------------------------------------------------------------
    private void loadTrackInfo(final AudioItem selectedItem, final StreamInfo streamInfo)
    {
        // Clears the task and pending item, then posts the dialog work to the main thread. It
        // replaces the progress dialog with the info dialog built from the item and the stream
        // data. A description such as Live Carols is joined under the title by two line
        // separators; the metadata block lists online status, current listeners over the limit,
        // peak, maximum and bitrate.
        trackInfoTask = null;
        pendingTrack = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so passing that object shows
                    // only the title and no metadata.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getDescription().length() > 0)
                        {
                            trackInfoTitle = selectedItem.title + lineSeparator + lineSeparator + streamInfo.getDescription();
                        }
                        else
                        {
                            trackInfoTitle = selectedItem.title;
                        }
                        trackInfoShoutcast = (
                            getString(streamInfo.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.listenerLimit) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // three sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Display information
                    showDialog(2);

                    isNewTrackInfo(selectedItem.url);
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------------
    private boolean isNewTrackInfo(String url)
    {
        // Allow the link if it was not previously identified as a bad link
        final boolean isNew;
        // A null URL counts as not new. Otherwise a URL is new when it differs from lastFailedInfoUrl;
        // while lastFailedInfoUrl is null, every non-null URL is new.
        if (url != null)
        {
            isNew = !url.equals(lastFailedInfoUrl);
        }
        else
        {
            isNew = false;
        }

        return isNew;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched. With the
        // activity's managed dialogs each is created once and reused until removeDialog, while
        // onPrepareDialog runs on every show.
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its sections and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dlg, int which)
                        {
                            // Closing by button or by back clears showingTrackInfo, so the dialog
                            // is not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dlg)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                // Shown until getting info about the selected track completes
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request creates
                // it again and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            Audio621295.this.removeDialog(3);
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

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each section (artist, album, year, stream metadata, description) shows its
                // heading, divider and text only when its string is non-empty, and all three are
                // hidden otherwise. An empty title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View metadataHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView metadataText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (metadataHeading != null)
                        {
                            metadataHeading.setVisibility(View.VISIBLE);
                        }

                        if (metadataLine != null)
                        {
                            metadataLine.setVisibility(View.VISIBLE);
                        }

                        if (metadataText != null)
                        {
                            metadataText.setText(trackInfoShoutcast);
                            metadataText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (metadataHeading != null)
                        {
                            metadataHeading.setVisibility(View.GONE);
                        }

                        if (metadataLine != null)
                        {
                            metadataLine.setVisibility(View.GONE);
                        }

                        if (metadataText != null)
                        {
                            metadataText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted Runnable so it runs
                            // after the dialog is laid out; it only happens when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the saved scroll position once laid out
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch for the pending item. Live streams use MetadataFetchTask on the
                // link unless that link failed before; asset tracks use AssetInfoTask on an opened
                // AssetFileDescriptor; other tracks use RemoteInfoTask on the link. Each reports
                // through a callback into loadTrackInfo, which replaces this dialog with the info
                // dialog.
                final AudioItem trackToFind = pendingTrack;
                if (trackToFind != null)
                {
                    // For live streams, metadata is fetched only for URLs other than lastFailedInfoUrl.
                    // A repeat of that URL shows the dialog without stream metadata.
                    if (trackToFind.streamInfo.isLive())
                    {
                        // Fetch stream metadata only for links that have not failed before
                        if (isNewTrackInfo(trackToFind.url))
                        {
                            pendingTrack = trackToFind;
                            MetadataFetchTask task = new MetadataFetchTask(new InfoTask.Callback()
                            {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo)
                                {
                                    // No info means the fetch failed: the link is not asked again.
                                    if (streamInfo == null)
                                    {
                                        // A null result marks the link as failed, so the next
                                        // request for it skips fetching. The field is volatile, so
                                        // a callback writing it off the main thread is seen by
                                        // later reads.
                                        lastFailedInfoUrl = trackToFind.url;
                                    }
                                    loadTrackInfo(trackToFind, streamInfo);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(trackToFind.url);
                        }
                        else
                        {
                            // A link that failed before shows the dialog immediately with no
                            // stream metadata.
                            loadTrackInfo(trackToFind, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = trackToFind;
                        final InfoTask.Callback callback = new InfoTask.Callback()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo)
                            {
                                loadTrackInfo(trackToFind, streamInfo);
                            }
                        };
                        if (trackToFind.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            // The asset path joins the playlist folder and the item's link: folder
                            // music and link a.mp3 give music/a.mp3, while a null or empty folder
                            // leaves a.mp3.
                            try
                            {
                                // Name of the asset file, inside the playlist folder if one is set
                                String assetFileName = trackToFind.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                                task.execute(fd);
                            }
                            catch (IOException exc)
                            {
                                exc.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            loadTrackInfo(trackToFind, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(trackToFind.url);
                        }
                    }
                }
                else if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the return from the write-settings screen. If access is now granted
        // and a request is still pending, the storage step continues; if not, the pending state is
        // dropped. The base class sees every result.
        switch (requestCode)
        {
            // Returning from the write settings screen
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // --------------------------------------------------------------------------------------------
    private boolean hasPhoneService()
    {
        // A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports a
        // device without telephony.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // --------------------------------------------------------------------------------------------
    private void setAsRingtone(int selectedIndex, int type)
    {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and, for ringtones only, that the device has telephony.
        // The item, its playlist folder and the type then go to SetRingtoneService, which reports
        // back with broadcasts for SetRingtoneReceiver.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(selectedIndex) ?
                    playlist.getItem(selectedIndex) : null);

                if (item != null)
                {
                    if (item.streamInfo.isLive())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.milevo.christmaswhitemp3offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.milevo.christmaswhitemp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.milevo.christmaswhitemp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
        }
    }

    // --------------------------------------------------------------------------------------------
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Accepts only the three RingtoneManager constants the callers pass and throws
        // IllegalArgumentException for any other value.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    // --------------------------------------------------------------------------------------------
    private static boolean isExternalStorageMounted()
    {
        // True only when the external storage state equals MEDIA_MOUNTED, so read-only or removed
        // storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // --------------------------------------------------------------------------------------------
    private String formatNowPlaying(AudioItem item)
    {
        // The listening_to text, or an empty string when a null or empty item gives nothing to name.
        String text = "";

        if (item != null)
        {
            // Format artist, album and year on the same line as the title
            String title, artist, album, year;
            // Extra fields go in parentheses after the title, comma-separated. For example, title
            // Carol with artist Choir and year 1999 but no album gives Carol (Choir, 1999); album
            // Best alone gives Carol (Best). With no title the link is used on its own.
            if ((title = item.title) != null && title.length() > 0)
            {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += (", " + album);
                        }

                        if (hasYear)
                        {
                            title += (", " + year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += (", " + year);
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote())
                {
                    // The title is non-empty on this path, so a space always separates it from the
                    // link of a remote item.
                    text = title + (title.length() > 0 ? " " : "") + item.url;
                }
                else
                {
                    text = title;
                }
            }
            else if ((title = item.url) != null && title.length() > 0)
            {
                text = item.url;
            }
        }

        // Only a non-empty result is wrapped in the listening_to string; empty text is returned as
        // is so callers can test its length.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        // Buttons are dispatched by view id, so one listener serves all transport controls.
        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            // Play hands the activity's list to the service and plays its current index, or index
            // 0 when there is no list, with player type 0.
            if (audioService != null)
            {
                // Points service to the current playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.milevo.christmaswhitemp3offline.extra.TRACK_INDEX",
                    (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service is on this list the command goes to the service; otherwise only the
            // activity's selection moves and the rows are redrawn, with nothing played.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                // Force a recycler view refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            // Next follows the same rule as previous, advancing the activity's list with the
            // MANUAL reason when the service is on another list.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Force a recycler view refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Any order other than SEQUENTIAL counts as shuffled, so the button toggles between
            // the two values.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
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

    // --------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint()
    {
    }

    // --------------------------------------------------------------------------------------------
    private void startRefreshAnimation()
    {
        // The expand call uses the refresh item's action view when the menu exists; before that
        // the request is stored in startProgressWhenReady, which onCreateOptionsMenu consumes and
        // the instance state keeps.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
        {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    // --------------------------------------------------------------------------------------------
    private void stopRefreshAnimation()
    {
        // Collapses the action view if the menu exists and always clears the deferred request.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    // --------------------------------------------------------------------------------------------
    private void updatePlayerUi()
    {
        // The seek bar is looked up on every call because onStop clears it; without one in the
        // layout nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Live controls are shown only when the service holds this list. The maximum becomes the
        // track duration, the title is reread when needed, current and total times are set, and
        // progressUpdater is posted for one second later while playing. Otherwise every control is
        // reset, blinking stops and the rows are redrawn.
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // Set the seek bar maximum
                seekBar.setMax(audioService.getDuration());

                // The title is reread from the service when the view was cleared, no title was
                // stored, or the stored one is no_track; for example, after playTrack cleared the
                // title view.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingTitle());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                position = audioService.getDuration();
                // A duration of -1 shows 0:00 as the total.
                if (position != -1)
                {
                    setTotalTime(TimeFormatter.format(position));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // If playing, post back in 1 second
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // The listener is installed again on every call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                {
                    // Only user drags seek; progress set from code arrives with fromTouch false,
                    // so the updater's own setProgress never starts a seek. A drag while the
                    // service is on another list only moves the time text.
                    if (fromTouch && audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            setPlayPauseVisibility(audioService.isPlaying());
        }
        else
        {
            // Disable the seek bar and show empty times
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Force a recycler view refresh
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved playlist file no older than maxAge milliseconds. It
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        Intent intent = new Intent("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.action.LOAD",
            null, this, Audio621295_PlaylistManager.class);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILENAME", "Audio621295_playlist.json");
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // --------------------------------------------------------------------------------------------
    private void savePlaylist()
    {
        // The list is placed in the manager's static current playlist before the SAVE intent is
        // started, because the service reads it from there.
        Intent intent = new Intent("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.action.SAVE",
            null, this, Audio621295_PlaylistManager.class);
        intent.putExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.FILENAME", "Audio621295_playlist.json");
        Audio621295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // --------------------------------------------------------------------------------------------
    private void setPlayPauseVisibility(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible: pause only while playing and the service
        // holds this list, play in every other case.
        final boolean showPauseButton = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    private void updateShuffleIndicator(Playlist.PlayOrder order)
    {
        // SHUFFLE keeps the current drawable and takes the accent tint; SEQUENTIAL and any other
        // order reset the shuffle icon with the secondary tint.
        ImageButton modeIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (modeIcon != null)
        {
            switch (order)
            {
                case SEQUENTIAL:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    modeIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    /** Displays an indicator for the current repeat mode */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS take the accent tint
        // while OFF and any other mode use the secondary tint.
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    private void showToast(String message)
    {
        // One Toast is reused, so repeated mode toggles replace its text instead of queuing
        // several messages; null or empty text shows nothing.
        if (message != null && message.length() > 0)
        {
            // Reuse a single toast
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    private void setTotalTime(String time)
    {
        // Both time setters look their view up only once and ignore the call when the layout has
        // no such view.
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    // --------------------------------------------------------------------------------------------
    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    // --------------------------------------------------------------------------------------------
    private void setTrackTitle(String trackTitle)
    {
        // statusText is stored before the view lookup, so the text is kept for saving and for the
        // no_track comparisons even when the view is missing.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    // --------------------------------------------------------------------------------------------
    private void stopBlinking()
    {
        // The current time is forced visible when blinking stops, so it never stays hidden from a
        // blink's off phase; nothing happens before the view has been looked up.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // --------------------------------------------------------------------------------------------
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    // --------------------------------------------------------------------------------------------
    private void resetProgress()
    {
        // Looks up the seek bar if needed and resets it and the current time to the start.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // --------------------------------------------------------------------------------------------
    private boolean cachedFileExists(String fileName)
    {
        // True only with a bound cache service and a non-empty name whose path, resolved by the
        // service, exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getFilePath(fileName)).exists();
    }

    // --------------------------------------------------------------------------------------------
    private static String format(int time)
    {
        return TimeFormatter.format(time);
    }

    // --------------------------------------------------------------------------------------------
    private void updateModeIndicators()
    {
        // Reads both modes through the stored-preference getters and redraws the two indicators.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // --------------------------------------------------------------------------------------------
    private static boolean isPlayerUiRefreshNeeded()
    {
        return true;
    }

    // --------------------------------------------------------------------------------------------
    private static boolean isSeekBarRefreshNeeded()
    {
        return false;
    }

    // --------------------------------------------------------------------------------------------
    private static boolean isNowPlayingRefreshNeeded()
    {
        return true;
    }

    // --------------------------------------------------------------------------------------------
    private static boolean updateCacheIndicator()
    {
        return false;
    }

    // --------------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The background work reads the activity's playlist and services through this reference.
         */
        Audio621295 activity;

        /**
         * Runs on the main thread; the rows are redrawn only when the scan changed a cache record
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles cache records with files and playback. For each downloaded track, a pinned
         * record whose file is gone or whose caching is off is unpinned, and an unpinned
         * DOWNLOADED record is pinned when its file exists or reset to NONE. With a service,
         * QUEUED records are queued again when auto-queue is on, and only the service's current
         * track may stay marked as playing.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // This local shadows the class's static enabled field; the cache preference is
                // what the checks below use.
                boolean enabled = CachePreferences.isEnabled();
                boolean autoQueue = CachePreferences.isAutoQueue();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no track in this list counts as current.
                    AudioItem currentItem = (samePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem iterationItem = activity.playlist.getItem(index);
                        if (iterationItem != null)
                        {
                            final String audioUrl = iterationItem.url;
                            boolean isCurrentItem = iterationItem.matches(currentItem);
                            if (activity.cacheService.isDownloaded(audioUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                if (cacheItem.pinned)
                                {
                                    if (!(enabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // The pinned file is missing
                                        activity.cacheService.setPinned(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (enabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setPinned(audioUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (iterationItem.isDownloadable() && !iterationItem.streamInfo.isLive())
                                    {
                                        activity.cacheService.queueDownload(iterationItem.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrentItem))
                                {
                                    // Only the current track of the service playlist can be playing
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the state of the track the service is on
                            if (samePlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else // Not bound to a service
                {
                    // Without a service only the pin reconciliation runs; records that are already
                    // consistent are skipped with continue and do not count as changes.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem iterationItem = activity.playlist.getItem(index);
                        if (iterationItem != null)
                        {
                            final String audioUrl = iterationItem.url;
                            if (activity.cacheService.isDownloaded(audioUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                if (cacheItem.pinned)
                                {
                                    if (enabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(audioUrl, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (enabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setPinned(audioUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    // --------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is dropped unless the service holds this list, so another list's
            // playback never redraws this screen.
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.milevo.christmaswhitemp3offline.broadcast.STATE_CHANGED".equals(action))
            {
                String name = intent.getStringExtra("com.milevo.christmaswhitemp3offline.extra.STATE");
                intent.getIntExtra("com.milevo.christmaswhitemp3offline.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(name);
                switch (playerState)
                {
                    // Preparing shows the pause button and zeroed progress before playback starts;
                    // Stopped clears progress and blanks the title unless it already reads
                    // no_track; Playing runs a full updatePlayerUi, which restarts the progress
                    // updater; Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isPlayerUiRefreshNeeded();
                        updatePlayerUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Force a recycler view refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.milevo.christmaswhitemp3offline.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and updates the bar and time directly without
                // asking the service.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.milevo.christmaswhitemp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(format(pos));
                }
                else
                {
                    isSeekBarRefreshNeeded();
                }
            }
            else if ("com.milevo.christmaswhitemp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // blanked instead when the title shows something other than no_track; for example,
                // a stopped service sending Song A over a title Song B gives an empty title.
                isNowPlayingRefreshNeeded();
                String nowPlaying = intent.getStringExtra("com.milevo.christmaswhitemp3offline.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.milevo.christmaswhitemp3offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.milevo.christmaswhitemp3offline.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title; a broadcast without a message changes nothing.
                String error = intent.getStringExtra("com.milevo.christmaswhitemp3offline.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.milevo.christmaswhitemp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.milevo.christmaswhitemp3offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Loaded lists replace the activity's list while keeping the current shuffle and
            // repeat modes. Whether the service held the old list, or none, is computed before the
            // swap, because afterwards the comparison would use the new list. The list is synced
            // with the service, shown, saved back and handed to the service when that test passed.
            String action = intent.getAction();

            if ("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean sameAsAudioService = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));

                // Restore repeat and playlist mode to the activity playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder order = getShuffleMode();

                Playlist newPlaylist = Audio621295_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;

                    // Assign index and state from the AudioService
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    savePlaylist();

                    if (sameAsAudioService)
                    {
                        // Give the new playlist to the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isPlayerUiRefreshNeeded();
                    updatePlayerUi();
                    isSeekBarRefreshNeeded();

                    if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    updateCacheIndicator();
                }
            }
            else if ("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist expansion required
                expandPlaylist();
            }
            else if ("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expansion follows the same steps as loading but does not save, since the expand
                // request asked the manager to save, and does not redraw the player bar. The
                // refresh animation stops even when no new list arrived.
                boolean sameAsAudioService = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));

                // Restore repeat and playlist mode to the activity playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder order = getShuffleMode();

                Playlist newPlaylist = Audio621295_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;

                    // Assign index and state from the AudioService
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (sameAsAudioService)
                    {
                        // Give the new playlist to the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateCacheIndicator();
                }

                stopRefreshAnimation();
            }
            else if ("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // needs a reaction, stopping the refresh animation.
                String message = intent.getStringExtra("com.milevo.christmaswhitemp3offline.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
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

    // --------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateCacheIndicator();
        }
    }

    // --------------------------------------------------------------------------------------------
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Carries the service's position into a new list. In both receiver callers the playlist
        // field already points at newPlaylist here. If the service's list differs from both, the
        // service keeps it. Otherwise the index comes from the service's list when it still points
        // at the service's current item, or from searching the new list by item and then by link.
        // The state is copied and the new list given to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.reset();

                // If AudioService is using a different playlist than the activity...
                if (!oldPlaylist.matches(playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is on within the new playlist
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // For example, when the service list's index 4 no longer isSameTrack as the
                    // service's current item, indexOf on the new list might give 2, and
                    // setCurrentIndex(2) is applied; an index of -1 leaves the new list's
                    // selection unchanged.
                    if (newIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            newIndex = newPlaylist.indexOf(item);

                            // Try the URL of the item
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copy the player state from the service
                newPlaylist.state = audioService.getState();
            }
            // The service receives the new list even when it held none before, with startIndex
            // reset like every other handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
}
