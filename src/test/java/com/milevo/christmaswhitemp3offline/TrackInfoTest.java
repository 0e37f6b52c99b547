/*
 * Opens a screen on a fresh Host with fromNotification set, picks context group 6 for one row
 * through askInfo, and reads the info dialog's sections with shown, where a hidden section reads
 * as null. Tests that need the live stream, its status page or the M3U entry's remote files start
 * MediaServer on port 8621 and stop it in finally. The failure test runs without the server so the
 * fetch fails.
 */
package com.milevo.christmaswhitemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The context menu's "track info" (group 6): progress dialog 3, then dialog 2 with what the task found. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts are joined with it, so they match only when the screen uses the
     * same separator.
     */
    private static final String NL = System.lineSeparator();

    private Host host;

    private Activity open(Class<? extends Activity> screen) {
        host = new Host();
        Activity a = Robolectric.buildActivity(screen, new Intent().putExtra("fromNotification", true)).setup().get();
        host.run();
        return a;
    }

    private void askInfo(Activity a, int row) {
        Host.chooseContextItem(a, row, 6);
        host.run();
    }

    /** Dialog 2 (the one with the info views) once it shows. */
    private Dialog infoDialog() {
        // The progress dialog is the latest one first, so the wait needs a showing dialog that has
        // the title view.
        host.runUntil(() -> isInfoDialog(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }

    private static boolean isInfoDialog(Dialog d) {
        return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
    }

    /** The text of a dialog section, null when the section is hidden. */
    private static String shown(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // Assumes the view exists in the dialog; a missing id throws NullPointerException.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsFileTags() {
        // Audio621295 shows title and description only (its own design); the others the file's tags.
        Object[][] screens = {
            {Audio621295.class, "Jingle Bells", "A bright sleigh-ride song.", null, null, null},
            {Audio621297.class, "Joy to the World", "A joyful hymn.", "Isaac Watts", "Christmas Playlist", "1719"},
            {Audio621299.class, "The First Noel", "An old English carol.", "Traditional Cornish", "Christmas Radio", "1823"},
        };
        for (Object[] s : screens) {
            Activity a = open((Class<? extends Activity>) s[0]);
            askInfo(a, 0);
            Dialog d = infoDialog();
            assertEquals(s[1], shown(d, R.id.title_text));
            assertEquals(s[3], shown(d, R.id.artist_text));
            assertEquals(s[4], shown(d, R.id.album_text));
            assertEquals(s[5], shown(d, R.id.year_text));
            assertNull(shown(d, R.id.shoutcast_text));
            assertEquals(s[2], shown(d, R.id.description_text));
            // Finished before the next screen opens on its new Host.
            a.finish();
        }
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        MediaServer server = MediaServer.start(8621, new File("stubs/media"));
        try {
            // Two listeners come and go: 0 now, 2 at peak, 1 address.
            Socket first = listen();
            Socket second = listen();
            first.close();
            second.close();
            // The server lowers its count only when it notices the closed sockets, so the page is
            // polled every 50 ms for up to ten seconds.
            long end = System.currentTimeMillis() + 10000;
            // The status line reads current 0, status 1, peak 2, max 32, unique 1 because both
            // sockets came from one address, bitrate 64, then the title.
            while (!statusPage().contains("<body>0,1,2,32,1,64,Christmas Radio Live</body>")) {
                assertFalse("server never saw the listeners leave", System.currentTimeMillis() > end);
                Thread.sleep(50);
            }
            // The dialog shows the same numbers as the status page, one per line.
            String figures = "Stream online" + NL + "Listeners: 0 (1 unique)" + NL + "Peak listeners: 2" + NL
                    + "Max listeners: 32" + NL + "Bitrate: 64 kbps";
            // Row 4 is the live stream in both screens; each pair is screen and row.
            Object[][] screens = {{Audio621295.class, 4}, {Audio621299.class, 4}};
            for (Object[] s : screens) {
                Activity a = open((Class<? extends Activity>) s[0]);
                askInfo(a, (Integer) s[1]);
                Dialog d = infoDialog();
                // The stream title appears twice, split by an empty line.
                assertEquals("Christmas Radio Live" + NL + NL + "Christmas Radio Live", shown(d, R.id.title_text));
                assertEquals(figures, shown(d, R.id.shoutcast_text));
                assertEquals("Christmas songs around the clock.", shown(d, R.id.description_text));
                a.finish();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        MediaServer server = MediaServer.start(8621, new File("stubs/media"));
        try {
            // Audio621297's M3U entry expands into remote files; row 2 is remote2.mp3.
            Activity a = open(Audio621297.class);
            askInfo(a, 2);
            Dialog d = infoDialog();
            assertEquals("Good King Wenceslas", shown(d, R.id.title_text));
            assertEquals("John Mason Neale", shown(d, R.id.artist_text));
            assertEquals("1853", shown(d, R.id.year_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failingStreamAddressGivesToastThenIsSkipped() {
        // No server: the fetch fails.
        Activity a = open(Audio621299.class);
        askInfo(a, 4);
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(isInfoDialog(ShadowDialog.getLatestDialog()));
        // The next request for that address opens dialog 2 at once, without stream figures.
        askInfo(a, 4);
        // No runUntil here: the info dialog must already be showing after askInfo's host.run.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(isInfoDialog(d));
        assertEquals("Christmas Radio Live", shown(d, R.id.title_text));
        assertNull(shown(d, R.id.shoutcast_text));
        assertEquals("Christmas songs around the clock.", shown(d, R.id.description_text));

        // Audio621295 has no failure helper: dialog 2 opens without stream figures.
        a = open(Audio621295.class);
        askInfo(a, 4);
        d = infoDialog();
        assertEquals("Christmas Radio Live", shown(d, R.id.title_text));
        assertNull(shown(d, R.id.shoutcast_text));
    }

    @Test
    public void rotatingWhileAnAssetsInfoLoadsReportsInsteadOfCrashing() {
        // Audio621297's list is reloaded after rotation; the fetch held here stays pending meanwhile.
        host = new Host();
        ActivityController<Audio621297> controller =
                Robolectric.buildActivity(Audio621297.class, new Intent().putExtra("fromNotification", true)).setup();
        host.run();
        // A no-op executor keeps the info task from running, so it stays pending across recreate;
        // null restores the default executor afterwards.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        askInfo(controller.get(), 0);
        controller.recreate();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Android restores the progress dialog by preparing it again (Robolectric's dialog
        // bookkeeping leaves this out): that starts the fetch while the list is still loading.
        Audio621297 a = controller.get();
        a.onPrepareDialog(3, a.onCreateDialog(3));
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private static Socket listen() throws Exception {
        Socket socket = new Socket("localhost", 8621);
        OutputStream out = socket.getOutputStream();
        // A raw HTTP/1.1 GET with a Host header, so the connection stays open as a counted
        // listener until it is closed.
        out.write("GET /live HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("US-ASCII"));
        out.flush();
        InputStream in = socket.getInputStream();
        in.read();  // the status line has come: the server counts this listener
        return socket;
    }

    private static String statusPage() throws Exception {
        try (Scanner s = new Scanner(new URL("http://localhost:8621/7.html").openStream(), "UTF-8")) {
            // The \A delimiter makes the whole body one token; an empty body would make next throw
            // NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }
}
