/*
 * Plays one Playlist through a MediaPlayer, driven by intent actions (play, pause, stop, previous,
 * next) and by direct calls from bound screens. play picks the track, resumes a paused one or
 * builds a new player from an asset descriptor or the url, then prepares it asynchronously;
 * completion advances the list or stops, and player errors stop and broadcast a message. Every
 * state change is copied into playlist.state, broadcast locally, and moves the service into or out
 * of the foreground. The static running instance lets list-loading code swap in a reloaded copy of
 * the list while playback is stopped.
 */
package com.milevo.christmaswhitemp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioService extends Service {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused is entered only from Playing
     * through ACTION_PAUSE.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.milevo.christmaswhitemp3offline.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so they reach only receivers
     * registered in this process.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int FLAG_IMMUTABLE = 0x04000000;  // PendingIntent.FLAG_IMMUTABLE (API 23)

    // The running instance, read and written on the main thread only.
    private static AudioService running;

    /**
     * Read once in onPrepared to seek the new track and then reset to 0, so it applies to a single
     * start; 0 or less plays from the beginning.
     */
    public int startIndex;                  // start offset (ms) of the next track that starts
    /**
     * When true, setPlaylist starts the list's current track at once.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Kept apart from the list's current item so a paused track can be told apart from a newly
     * selected one.
     */
    private AudioItem playingItem;          // the track the player holds
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives -1, which play turns into the list's current index.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing; a request during Preparing is dropped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // When previous or advance returns false, nothing is played and the state is
            // unchanged.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // A manual skip passes MANUAL to advance, while the completion listener passes
            // TRACK_ENDED.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        // Clears the static only if it still points here, so a newer instance is not lost.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    // Called on a manager's worker thread with the list freshly loaded from file.
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, where running and the playlist are otherwise used, so the
        // swap never runs alongside playback calls.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService s = running;
            // Only a list that isSameAs the held one replaces it, and only while stopped, so a
            // preparing, playing or paused track keeps its player and list.
            if (s != null && s.playlist != null && s.playlist.isSameAs(loaded) && s.isStopped()) {
                // Carries the selection over by item: if the old current item sits at index 3 in
                // the loaded copy, the copy's current index becomes 3.
                loaded.setCurrentIndex(loaded.indexOf(s.playlist.getCurrentItem()));  // keep the track
                // With autoPlay set, setPlaylist then starts that track.
                s.setPlaylist(loaded);
            }
        });
    }

    // Called on a manager's worker thread with the list freshly expanded: it takes the place of
    // the same list, as a loaded one does.
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public void setAutoPlay(boolean b) {
        autoPlay = b;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        if (playlist != null && playlist != p) {
            playlist.state = PlaybackState.Stopped;  // the dropped list no longer shows a playing row
        }
        playlist = p;
        if (p != null && autoPlay) {
            play(p.getCurrentIndex());
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPosition() {
        // -1 while Preparing or Stopped, since only a prepared player is asked.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Any item that is not an asset counts, live and remote alike.
        return isPlaying() && playingItem != null && !playingItem.isAsset();
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state != PlaybackState.Paused;
    }

    public String getNowPlayingTitle() {
        AudioItem item = getCurrentItem();
        // Falls back to the no_track string when there is no item or its title is null.
        return item != null && item.title != null ? item.title : getString(R.string.no_track);
    }

    // The track the player holds; without one, the list's current item.
    public AudioItem getCurrentItem() {
        // While a track is loaded this is the player's item, even if the list's current index has
        // moved since.
        if (hasTrack()) {
            return playingItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not one read back from the player.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private boolean isPrepared() {
        // Preparing is excluded because the player exists but is not yet prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    // Resumes when paused on that track, else starts it. index -1 = the list's current index, else 0.
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // play(-1) with current index 2 plays index 2; an invalid index such as 7 in a 5-item list
        // falls back to 0.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resumes without preparing again only when paused on an item with the same url and title;
        // a stopped same track gets a new player.
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(item, playingItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player is released before the new one is made, so only one MediaPlayer exists at
        // a time.
        release();
        playingItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(mp -> {
            // The seek happens before start, so playback begins at the offset.
            if (startIndex > 0) {
                mp.seekTo(startIndex);
                startIndex = 0;
            }
            mp.start();
            setState(PlaybackState.Playing);
        });
        player.setOnCompletionListener(mp -> {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                // advance decides whether another track follows a finished one; otherwise playback
                // stops.
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        });
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener, which would advance the list.
        player.setOnErrorListener((mp, what, extra) -> {
            fail(getString(R.string.error_unable_to_play, item.title));
            return true;
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Joins the list's folder and the item's file name: folder "music" and url "a.mp3"
                // give "music/a.mp3"; a null or empty folder uses the url as is.
                String path = folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // openFd works only for assets stored uncompressed; otherwise it throws and the
                // catch below reports the failure.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed right away.
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the IllegalArgumentException or IllegalStateException
            // setDataSource may throw.
            fail(getString(R.string.error_unable_to_play, item.title));
            return;
        }
        // The broadcasts go out before prepareAsync, so screens show the new title while the track
        // buffers.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        player.prepareAsync();
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    // ERROR goes out after Stopped: the screens blank the title on Stopped and then show the message.
    private void fail(String message) {
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState s) {
        state = s;
        if (playlist != null) {
            // The copy in playlist.state is what AudioListAdapter reads for its row label.
            playlist.state = s;
        }
        // The player type extra is always 0.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, s.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        if (s == PlaybackState.Stopped) {
            // Stopped removes the notification; Paused leaves the foreground but keeps it posted;
            // Preparing and Playing post or refresh it, only when the list names an activity to
            // open.
            stopForeground(true);
        } else if (s == PlaybackState.Paused) {
            stopForeground(false);
        } else if (playlist != null && playlist.activityClassName != null) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists with these values changes nothing, so this
            // runs on every notification.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity forward instead of
        // stacking another; the extra marks the launch as coming from the notification.
        Intent open = new Intent().setClassName(this, playlist.activityClassName)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the extras of
        // the same PendingIntent.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingTitle())
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
