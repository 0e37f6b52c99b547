/*
 * Each test builds a Host, which binds one AudioService and gives every asset and remote track a
 * length. That length lets the MediaPlayer shadow reach a track's end. Steps either send an intent
 * through send or let time pass through finishTrack. The tests then assert on the service's state,
 * the playlist's current index, the foreground notification or the screen's title field. Screens
 * are launched with Robolectric, and the last test drives the playlist manager through
 * PlaylistManagerTest.Manager.
 */
package com.milevo.christmaswhitemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.milevo.christmaswhitemp3offline.AudioService.PlaybackState;
import com.milevo.christmaswhitemp3offline.Playlist.RepeatMode;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/** AudioService's own rules: track end, a failing address, the notification's target and the managers' hooks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * assets(n) cycles these names, so assets(6) holds each of the three files twice, in this
     * order.
     */
    private static final String[] ASSETS = {"the_first_noel.mp3", "away_in_a_manger.mp3", "o_come_all_ye_faithful.mp3"};

    // n asset tracks of Audio621299's folder (repeating its three files), as a screen builds them.
    private static Playlist assets(int n) {
        // The same names fill the first three arrays passed to addTracks, and each track is typed
        // as an asset.
        String[] files = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = ASSETS[i % 3];
            types[i] = AudioItem.TYPE_ASSET;
        }
        return new Playlist.PlaylistBuilder("Audio621299/playlist_1068995_715513_621299", "Radio")
                .addTracks(files, files, files, types).build();
    }

    /**
     * host.run hands the intent to the Host's AudioService through onStartCommand and idles the
     * looper, so the state has settled when send returns.
     */
    private static void send(Host host, String action, int index) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        host.run();
    }

    // Lets the playing track run to its end (and 5 ms of whatever follows).
    private static void finishTrack(Host host) {
        // For a 30000 ms track at 1200 ms, left is 28800 and the looper idles 28805 ms, just past
        // the completion.
        int left = host.audio.getDuration() - host.audio.getPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left + 5));
        host.run();
    }

    @Test
    public void trackEndMovesOnByRepeatModeAndPlayOrder() {
        Host host = new Host();
        Playlist list = assets(3);
        host.audio.setPlaylist(list);

        // Starting at index 1 of three leaves two tracks, so two finishes cover both moving on and
        // stopping after the last.
        send(host, AudioService.ACTION_PLAY, 1);
        finishTrack(host);                                    // OFF: on to the next
        assertEquals(2, list.getCurrentIndex());
        assertEquals(PlaybackState.Playing, host.audio.getState());
        finishTrack(host);                                    // OFF: stops after the last
        assertEquals(PlaybackState.Stopped, host.audio.getState());

        host.audio.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Play restarts on the last index so that the next finish has to wrap.
        send(host, AudioService.ACTION_PLAY, 2);
        finishTrack(host);                                    // wraps to the first
        assertEquals(0, list.getCurrentIndex());
        assertEquals(PlaybackState.Playing, host.audio.getState());

        host.audio.setRepeatMode(RepeatMode.ONE_TRACK);
        finishTrack(host);                                    // replays from the start
        assertEquals(0, list.getCurrentIndex());
        assertEquals(PlaybackState.Playing, host.audio.getState());
        // A replay starts from zero, so 5 ms after the finish the position is far under 100 ms.
        assertTrue(host.audio.getPosition() < 100);

        // SHUFFLE: the tracks follow the play order and stop after its last.
        Playlist shuffled = assets(6);
        shuffled.playOrder = Playlist.PlayOrder.SHUFFLE;
        shuffled.shuffle();
        List<Integer> order = new ArrayList<>();
        // order holds the index reached by each MANUAL advance until advance reports false, which
        // is the sequence playback must follow.
        while (shuffled.advance(Playlist.AdvanceReason.MANUAL)) {
            order.add(shuffled.getCurrentIndex());
        }
        host.audio.setPlaylist(shuffled);
        // Playback begins at order's first entry, and each finish must land on the next entry.
        send(host, AudioService.ACTION_PLAY, order.get(0));
        List<Integer> played = new ArrayList<>();
        // The loop ends when the last track finishes and the service stops playing.
        while (host.audio.isPlaying()) {
            played.add(shuffled.getCurrentIndex());
            finishTrack(host);
        }
        assertEquals(order, played);
        assertEquals(PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void notificationWhilePlayingOpensTheListsScreen() {
        // Each screen gets a new Host, whose constructor resets LocalBroadcastManager, and its
        // activity is destroyed at the end of the pass.
        for (Class<? extends Activity> screen : List.of(Audio621295.class, Audio621297.class, Audio621299.class)) {
            Host host = new Host();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            host.run();                                       // a fresh launch plays track 0
            assertEquals(screen.getSimpleName(), PlaybackState.Playing, host.audio.getState());

            ShadowService service = shadowOf(host.audio);
            Notification notification = service.getLastForegroundNotification();
            assertEquals(host.audio.getNowPlayingTitle(), notification.extras.getString(Notification.EXTRA_TITLE));
            // The content intent must name the same screen class and carry fromNotification, so a
            // tap returns to the list that was playing.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(screen.getName(), tap.getComponent().getClassName());
            assertTrue(tap.getBooleanExtra("fromNotification", false));

            // STOP must both leave the foreground and remove the notification.
            send(host, AudioService.ACTION_STOP, -1);
            assertTrue(service.isForegroundStopped());
            assertTrue(service.getNotificationShouldRemoved());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void anAddressThatFailsIsReportedOnTheScreen() {
        Host host = new Host();
        // The player cannot reach the remote file's address.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8621/remote1.mp3"),
                new IOException("unreachable"));
        Activity a = Robolectric.buildActivity(Audio621299.class,
                new Intent().putExtra("fromNotification", true)).setup().get();
        host.run();
        // layOut gives row 3 a view holder before the click; that row is expected to be the remote
        // track titled O Christmas Tree.
        Host.layOut(a).findViewHolderForAdapterPosition(3).itemView.performClick();
        host.run();
        // The failure leaves the service stopped and puts the error text, with the track's title,
        // in the title field.
        assertEquals(PlaybackState.Stopped, host.audio.getState());
        assertEquals(a.getString(R.string.error_unable_to_play, "O Christmas Tree"),
                ((TextView) a.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void managersHooksSwapAStoppedListAndLeaveAPlayingOne() {
        // One Host and one AudioService serve all three screen numbers in turn.
        Host host = new Host();
        for (String number : new String[] {"621295", "621297", "621299"}) {
            PlaylistManagerTest.Manager manager = new PlaylistManagerTest.Manager(number);
            Playlist list = manager.screenList(true);
            manager.setSlot(list);
            manager.run(host, manager.intent("SAVE"));

            // LOAD: a stopped service takes the loaded list in place of the same list it holds,
            // on the same track (a screen coming back reloads its list: play goes on from there)...
            host.audio.setPlaylist(list);
            list.setCurrentIndex(1);
            manager.run(host, manager.load(0L));
            Playlist loaded = manager.slot();
            // assertNotSame shows LOAD built a new list object; the next check shows the stopped
            // service took it, with index 1 carried over.
            assertNotSame(list, loaded);
            assertSame(number, loaded, host.audio.getPlaylist());
            assertEquals(1, loaded.getCurrentIndex());
            // ...but keeps a list it plays.
            send(host, AudioService.ACTION_PLAY, 0);
            manager.run(host, manager.load(0L));
            assertSame(loaded, host.audio.getPlaylist());
            assertEquals(PlaybackState.Playing, host.audio.getState());

            // EXPAND: the list being replaced stays while it plays; when stopped, the expanded
            // list takes its place.
            manager.run(host, manager.expand());
            assertSame(loaded, host.audio.getPlaylist());
            assertEquals(PlaybackState.Playing, host.audio.getState());
            send(host, AudioService.ACTION_STOP, -1);
            manager.setSlot(manager.screenList(false));
            manager.run(host, manager.expand());
            // The screen number is the assertion message, so a failure names the pass it came
            // from.
            assertSame(number, manager.slot(), host.audio.getPlaylist());
        }
    }
}
