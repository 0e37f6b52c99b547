/*
 * Each test opens Audio621297 with a Host that delivers the services' intents, then reads the row
 * titles. A MediaServer on port 8621 serving stubs/media runs only while the expanded list must be
 * fetched. Which titles appear therefore shows where the list came from. The first test checks the
 * saved file by reopening without the server. The second starts without the server and refreshes
 * once it is up.
 */
package com.milevo.christmaswhitemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Audio621297's own jobs: its list comes through its playlist manager, and refresh expands it again. */
@RunWith(RobolectricTestRunner.class)
public class Audio621297ListTest {
    /**
     * Lists compare in order, so the expanded rows must keep the two asset titles first.
     */
    private static final List<String> ASSETS = Arrays.asList("Joy to the World", "We Wish You a Merry Christmas");
    private static final List<String> EXPANDED = Arrays.asList("Joy to the World", "We Wish You a Merry Christmas",
            "Good King Wenceslas", "Hark! The Herald Angels Sing");

    private final Host host = new Host();
    private ActivityController<Audio621297> controller;

    /**
     * Closes the last opened controller; the first test closes its first screen itself before
     * reopening.
     */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void listIsExpandedAndSavedThenLoaded() throws Exception {
        MediaServer server = MediaServer.start(8621, new File("stubs/media"));
        try {
            open();
            assertEquals(EXPANDED, ScreenJobsTest.rowTitles(controller.get()));
        } finally {
            server.stop();
        }
        assertTrue(new File(controller.get().getFilesDir(), "Audio621297_playlist.json").exists());
        close();
        open();   // without the server, the expanded rows can only come from the saved file
        assertEquals(EXPANDED, ScreenJobsTest.rowTitles(controller.get()));
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() throws Exception {
        open();   // without the server, the M3U entry is dropped
        assertEquals(ASSETS, ScreenJobsTest.rowTitles(controller.get()));
        MediaServer server = MediaServer.start(8621, new File("stubs/media"));
        try {
            menu().performIdentifierAction(R.id.refresh, 0);
            // The refresh item's action view stays expanded, as the spinner, until host.run lets
            // the job finish.
            assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
            host.run();
        } finally {
            server.stop();
        }
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(EXPANDED, ScreenJobsTest.rowTitles(controller.get()));
    }

    private void open() {
        // The extra is the one the notification's tap intent carries; host.run then delivers
        // whatever the launch started.
        controller = Robolectric.buildActivity(Audio621297.class, new Intent().putExtra("fromNotification", true)).setup();
        host.run();
    }

    private Menu menu() {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
    }
}
