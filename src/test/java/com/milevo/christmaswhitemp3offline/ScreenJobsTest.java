/*
 * Runs every test once for each of the three screens, with the class from screens passed to the
 * constructor. Each test calls open, which tears down the previous activity, makes a new Host and
 * builds the screen. The test then drives it with clicks, row taps and menu actions, calling
 * host.run after each so the effect reaches the service in host.audio and the views before the
 * asserts. The fields host, controller, a and the two off tints are the state shared by open, the
 * helpers and close. Mode checks look at shared preferences, the service's playlist, the indicator
 * tint and the menu check mark together.
 */
package com.milevo.christmaswhitemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job the screens' own code offers, run from the screen with the real services, on all three. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * The name column becomes each run's label, so a failure shows which screen it came from.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio621295", Audio621295.class}, {"Audio621297", Audio621297.class}, {"Audio621299", Audio621299.class}});
    }

    /**
     * Prefix of the screen's resource arrays, read by array as name_track_titles and
     * name_track_types.
     */
    private final String name;
    private final Class<? extends Activity> screen;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity a;
    /**
     * Read by open before any click; assertShuffle and assertRepeat treat a tint equal to these as
     * the mode being off.
     */
    private Object shuffleOff, repeatOff;   // the indicators' tints when off

    public ScreenJobsTest(String name, Class<? extends Activity> screen) {
        this.name = name;
        this.screen = screen;
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensWithItsRowsInTheToolbarsColours() {
        open();
        // Rows are compared to the arrays' titles in order, so row count and order must match the
        // resources exactly.
        assertEquals(titles(), rowTitles(a));
        // The toolbar theme's swatch: its background behind the controls, its text colour on them.
        int text = a.getResources().getColor(R.color.toolbarText);
        assertEquals(a.getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
        // PorterDuffColorFilter compares by colour and mode, so this checks that the play icon is
        // tinted with exactly the toolbar text colour.
        assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN), tint(R.id.play));
        assertEquals(text, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void tapPlaysTheRowAndTheSeekBarSeeks() {
        open();
        tap(1);
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("▶", rowText(1, R.id.row_state));
        assertEquals(titles().get(1), text(R.id.track_title));
        // Formatted with TimeFormatter from the service's duration, so the expectation follows
        // whatever track length is loaded.
        assertEquals(TimeFormatter.format(host.audio.getDuration()), text(R.id.time_total));
        assertTrue(showsPause());
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(host.audio.getDuration(), seekBar.getMax());
        // Advances the paused main looper by one second, running the screen's updates due in it;
        // positions are in milliseconds, as progress of at least 1000 and the text 0:01 show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        // A drag reaches the screen as a change of progress made by the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 0, true);
        // The seek reaches the service only when host.run processes it; position 0 then shows as
        // 0:00.
        host.run();
        assertEquals(0, host.audio.getPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void transportButtons() {
        open();
        // The service holds another list: prev and next move this list's own current row.
        Playlist other = new Playlist.PlaylistBuilder("Other/list", "Other").build();
        host.audio.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        // Nothing is playing, so the two clicks move only the screen's activated row, and prev
        // takes it back to row 0; the service stays stopped on the other list.
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertTrue(host.audio.isStopped());
        assertEquals(other, host.audio.getPlaylist());

        // Play hands this list to the service; then the buttons drive it.
        click(R.id.play);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
        click(R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
        click(R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertFalse(showsPause());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertTrue(showsPause());
    }

    @Test
    public void shuffleByButtonAndMenu() {
        open();
        // Starting from off, one click turns shuffle on and a second turns it off, each with its
        // own toast.
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertShuffle(Playlist.PlayOrder.SHUFFLE, R.id.shuffle_mode_on);
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertShuffle(Playlist.PlayOrder.SEQUENTIAL, R.id.shuffle_mode_off);

        // The menu items reach the same states, checked the same ways.
        menu(R.id.shuffle_mode_on);
        assertShuffle(Playlist.PlayOrder.SHUFFLE, R.id.shuffle_mode_on);
        menu(R.id.shuffle_mode_off);
        assertShuffle(Playlist.PlayOrder.SEQUENTIAL, R.id.shuffle_mode_off);
    }

    @Test
    public void repeatByButtonAndMenu() {
        open();
        // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click.
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertRepeat(Playlist.RepeatMode.ONE_TRACK, R.id.repeat_mode_single);
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertRepeat(Playlist.RepeatMode.ALL_TRACKS, R.id.repeat_mode_all);
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertRepeat(Playlist.RepeatMode.OFF, R.id.repeat_mode_off);

        // The menu is used in an order other than the click cycle, so each item is shown to select
        // its own mode.
        menu(R.id.repeat_mode_all);
        assertRepeat(Playlist.RepeatMode.ALL_TRACKS, R.id.repeat_mode_all);
        menu(R.id.repeat_mode_single);
        assertRepeat(Playlist.RepeatMode.ONE_TRACK, R.id.repeat_mode_single);
        menu(R.id.repeat_mode_off);
        assertRepeat(Playlist.RepeatMode.OFF, R.id.repeat_mode_off);
    }

    @Test
    public void shareFromMenuAndRow() {
        open();
        menu(R.id.share);
        // Nothing has played yet, so the share text names the app.
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)), shared());
        tap(1);
        menu(R.id.share);
        assertEquals(a.getString(R.string.listening_to, titles().get(1)), shared());
        // Group 4 of row 0's context menu shares that row's title even while row 1 is the one
        // playing.
        Host.chooseContextItem(a, 0, 4);
        assertEquals(a.getString(R.string.listening_to, titles().get(0)), shared());
    }

    @Test
    public void stopAndGoToCurrentTrack() {
        open();
        tap(0);
        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertFalse(showsPause());
        // After stop there is no current track, so going to it only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchExtras() {
        // With no extras the screen starts playing its first track on launch; AutoPlayTrack picks
        // the index and fromNotification leaves playback stopped.
        open(new Intent());
        assertTrue(host.audio.isPlaying());
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        open(new Intent().putExtra("fromNotification", true));
        assertTrue(host.audio.isStopped());

        // A fresh launch while the service plays this list goes on with its track.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        controller.pause().stop().destroy();
        // This launch keeps the same host, whose service still plays row 1, so the screen carries
        // on with it instead of starting row 0.
        controller = Robolectric.buildActivity(screen, new Intent()).setup();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")   // the list shows a row and a bit, so it can scroll
    public void recreationKeepsInfoDialogModesAndPosition() throws Exception {
        // With the server, Audio621297's list has four rows, enough to scroll.
        MediaServer server = MediaServer.start(8621, new File("stubs/media"));
        try {
            open();
            click(R.id.indicator_shuffle);
            menu(R.id.repeat_mode_all);
            // Group 6 asks for row 0's track info; runUntil waits until the info dialog shows its
            // title.
            Host.chooseContextItem(a, 0, 6);
            host.runUntil(() -> infoTitle() != null);
            // Row 1 at offset 0 becomes the first fully visible row, the position that must
            // survive recreation.
            list().scrollToPositionWithOffset(1, 0);
            host.run();
            assertEquals(1, list().findFirstCompletelyVisibleItemPosition());

            // recreate destroys the activity and builds a new one from its saved state, so a is
            // read again from the controller.
            controller.recreate();
            host.run();
            a = controller.get();
            assertEquals(titles().get(0), infoTitle());
            assertShuffle(Playlist.PlayOrder.SHUFFLE, R.id.shuffle_mode_on);
            assertRepeat(Playlist.RepeatMode.ALL_TRACKS, R.id.repeat_mode_all);
            assertEquals(1, list().findFirstCompletelyVisibleItemPosition());
        } finally {
            // Stopped in finally so the port is free for the next screen's run even when an assert
            // fails.
            server.stop();
        }
    }

    // ---- helpers

    private void open() {
        // fromNotification keeps the screen from starting playback on launch, as launchExtras
        // checks.
        open(new Intent().putExtra("fromNotification", true));
    }

    /** Opens the screen on a fresh host (closing the one open before). */
    private void open(Intent intent) {
        // The previous controller is torn down before a new Host replaces the one it used.
        close();
        host = new Host();
        controller = Robolectric.buildActivity(screen, intent).setup();
        host.run();
        a = controller.get();
        shuffleOff = tint(R.id.indicator_shuffle);
        repeatOff = tint(R.id.indicator_repeat);
    }

    /** The titles of the screen's arrays, less the M3U entry (it expands only with the server). */
    private List<String> titles() {
        String[] titles = array("titles");
        String[] types = array("types");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Drops entries typed playlist: with titles A, B, L, C, where L is typed playlist, the
            // result is A, B, C.
            if (!types[i].equals("playlist")) {
                list.add(titles[i]);
            }
        }
        return list;
    }

    private String[] array(String kind) {
        // getIdentifier returns 0 for a missing array, and getStringArray(0) then throws
        // Resources.NotFoundException.
        return a.getResources().getStringArray(
                a.getResources().getIdentifier(name + "_track_" + kind, "array", a.getPackageName()));
    }

    /** The titles the screen's rows show, all laid out. */
    static List<String> rowTitles(Activity a) {
        RecyclerView rows = Host.layOut(a);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            list.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return list;
    }

    private View row(int index) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so an index off
        // screen throws NullPointerException here.
        return Host.layOut(a).findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowText(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    private LinearLayoutManager list() {
        return (LinearLayoutManager) ((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager();
    }

    private void tap(int index) {
        row(index).performClick();
        host.run();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    private Menu menu() {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks an item of the toolbar's menu (submenu items too), as a tap on it does. */
    private void menu(int id) {
        // host.run after the action lets its effect reach the service before the caller asserts.
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    /** Whether the item is checked once the menu is prepared again (as when it opens). */
    private boolean checked(int id) {
        // The menu's checks are set when it is prepared; invalidation queues that on the main
        // looper, and idle runs it before the item is read.
        a.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return menu().findItem(id).isChecked();
    }

    /** Stored, in the service's list, on the indicator and checked in the menu. */
    private void assertShuffle(Playlist.PlayOrder order, int item) {
        assertEquals(order.name(), prefs("PLAYLIST_MODE"));
        assertEquals(order, host.audio.getPlaylist().playOrder);
        // Example: for SHUFFLE the tint must differ from shuffleOff; for SEQUENTIAL it must equal
        // it.
        assertEquals(order == Playlist.PlayOrder.SEQUENTIAL, shuffleOff.equals(tint(R.id.indicator_shuffle)));
        assertTrue(checked(item));
    }

    private void assertRepeat(Playlist.RepeatMode mode, int item) {
        assertEquals(mode.name(), prefs("REPEAT_MODE"));
        assertEquals(mode, host.audio.getRepeatMode());
        assertEquals(mode == Playlist.RepeatMode.OFF, repeatOff.equals(tint(R.id.indicator_repeat)));
        assertTrue(checked(item));
    }

    private String prefs(String key) {
        // The same preference file is read for all three screens; mode 0 is MODE_PRIVATE.
        return a.getSharedPreferences("com.milevo.christmaswhitemp3offline.AudioActivity", 0).getString(key, null);
    }

    private Object tint(int id) {
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    private boolean showsPause() {
        // Both are checked, so a screen showing both buttons or neither counts as not showing
        // pause.
        return a.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.play).getVisibility() != View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String shared() {
        // Takes the next started intent off Robolectric's queue, so each call reads a newer share;
        // with none queued it is null and getAction throws.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The title line of the track info dialog while it shows, else null. */
    private String infoTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so only a showing dialog counts.
        TextView title = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.title_text) : null;
        return title != null ? title.getText().toString() : null;
    }
}
