/*
 * Drives each screen's playlist manager service through intents built the way that screen builds
 * them, then checks the broadcasts it sends, the status it records, its static slot and the file
 * it saves. The parameterized runner makes one test instance per screen number, and each instance
 * holds a Manager that works out that screen's class name, action prefix and manager class. Every
 * test starts intents through Manager.run and compares the collected broadcast suffixes in the
 * order they arrive. Within a test, a SAVE or EXPAND writes the JSON file named after the screen
 * number, and a later LOAD reads that same file back.
 */
package com.milevo.christmaswhitemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/** LOAD, EXPAND and SAVE through each screen's real playlist manager, with the screen's intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * "{0}" puts the screen number into each run's name, for example Audio621297.
     */
    @Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        // Each array is one constructor argument list; these three numbers are the only ones the
        // slot, slot-setting and status switches in Manager cover.
        return Arrays.asList(new Object[] {"621295"}, new Object[] {"621297"}, new Object[] {"621299"});
    }

    private final Manager manager;
    private Host host;

    public PlaylistManagerTest(String number) {
        manager = new Manager(number);
    }

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void expandSavesAndAFreshLoadGivesTheSameListBack() throws Exception {
        // No file has been saved yet, so LOAD answers PLAYLIST_NOT_LOADED with status NOT_FOUND;
        // the large max age rules out age as the cause.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), manager.run(host, manager.load(86400000L)));
        assertEquals(PlaylistStatus.NOT_FOUND, manager.status());

        // The skeleton has the screen's path and class name but no tracks; EXPAND fills it from
        // the resource arrays whose ids the expand intent carries.
        Playlist skeleton = manager.screenList(false);
        // The server answers on port 8621 from stubs/media for the M3U entry in 621297's list;
        // stopping it in finally frees the port even when expansion throws.
        MediaServer server = MediaServer.start(8621, new File("stubs/media"));
        List<String> broadcasts;
        try {
            // The skeleton goes into the screen's static slot before EXPAND, and the expanded list
            // is read back from that slot afterwards.
            manager.setSlot(skeleton);
            broadcasts = manager.run(host, manager.expand());
        } finally {
            server.stop();
        }
        // SAVE_AFTER_EXPANDING makes one intent bring both broadcasts, expansion first and saving
        // second.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, manager.status());
        Playlist expanded = manager.slot();
        assertTrue(expanded.isSameAs(skeleton));
        assertEquals(manager.screen, expanded.activityClassName);
        List<String> tracks = manager.tracks(expanded);
        // Only 621297's list holds an M3U entry. For the other screens nothing is fetched, so the
        // expanded tracks must equal those the builder makes straight from the arrays.
        if (manager.number.equals("621297")) {
            // The M3U entry is replaced by its two entries, titled by #EXTINF, described by the entry.
            assertEquals(4, tracks.size());
            assertEquals("http://localhost:8621/remote2.mp3 Good King Wenceslas remote More carols from the web.",
                    tracks.get(2));
            assertEquals("http://localhost:8621/remote3.mp3 Hark! The Herald Angels Sing remote More carols from the web.",
                    tracks.get(3));
        } else {
            assertEquals(manager.tracks(manager.screenList(true)), tracks);
        }

        // This LOAD reads the file just written, which is younger than the max age, so the status
        // is FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), manager.run(host, manager.load(86400000L)));
        assertEquals(PlaylistStatus.FRESH, manager.status());
        Playlist loaded = manager.slot();
        // The loaded list is a new object built from the file, yet it keeps the identity, class
        // name and every track of the expanded one, so the round trip loses nothing.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(skeleton));
        assertEquals(manager.screen, loaded.activityClassName);
        assertEquals(tracks, manager.tracks(loaded));
    }

    @Test
    public void aSavedListOlderThanTheMaxAgeIsStale() throws Exception {
        Playlist list = manager.screenList(true);
        manager.setSlot(list);
        // SAVE writes whatever list is in the slot to the file named in the intent.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), manager.run(host, manager.intent("SAVE")));

        // After 20 ms the file is older than the 10 ms max age of the next LOAD (20 > 10), so it
        // is refused as STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), manager.run(host, manager.load(10L)));
        assertEquals(PlaylistStatus.STALE, manager.status());
        // A refused load leaves the slot holding the very list that was there before.
        assertSame(list, manager.slot());

        // Max age 0 (the screens' load while their info dialog is restored) takes any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), manager.run(host, manager.load(0L)));
        assertTrue(manager.slot().isSameAs(list));
    }

    @Test
    public void aSavedListThatCannotBeReadIsALoadingError() throws Exception {
        // Writes an unclosed JSON array under the file name the intents use, so the file exists
        // but cannot be parsed; the result is ERROR_LOADING rather than NOT_FOUND.
        Files.write(new File(manager.app.getFilesDir(), "Audio" + manager.number + "_playlist.json").toPath(),
                "{\"items\": [".getBytes("UTF-8"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), manager.run(host, manager.load(0L)));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.status());
    }

    /** One screen's manager as its screen drives it: its action names, extras and static slot. */
    static final class Manager {
        /**
         * Extra names share one prefix across all screens, while action and broadcast names carry
         * the screen number through prefix.
         */
        private static final String EXTRA = "com.milevo.christmaswhitemp3offline.PlaylistManager.extra.";
        final String number, screen, prefix;
        final Class<?> type;
        final Application app = RuntimeEnvironment.getApplication();

        Manager(String number) {
            this.number = number;
            screen = "com.milevo.christmaswhitemp3offline.Audio" + number;
            prefix = "com.milevo.christmaswhitemp3offline.Audio" + number + ".PlaylistManager.";
            try {
                // The manager class is looked up by name so one test class covers every screen; an
                // unknown number fails construction with IllegalStateException.
                type = Class.forName(screen + "_PlaylistManager");
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        Intent intent(String action) {
            // An explicit intent to the manager class, for example action
            // "com.milevo.christmaswhitemp3offline.Audio621295.PlaylistManager.action.LOAD",
            // always naming the file Audio<number>_playlist.json.
            return new Intent(prefix + "action." + action, null, app, type)
                    .putExtra(EXTRA + "FILENAME", "Audio" + number + "_playlist.json");
        }

        Intent load(long maxAge) {
            return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }

        Intent expand() {
            // Passes resource ids, not the arrays themselves, as the screen does.
            return intent("EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        int array(String kind) {
            // Finds for example R.array.Audio621295_track_files by its name; getIdentifier gives 0
            // when no such array exists.
            return app.getResources().getIdentifier("Audio" + number + "_track_" + kind, "array", app.getPackageName());
        }

        /** The list as the screen builds it: with its tracks, or the skeleton its expandPlaylist hands over. */
        Playlist screenList(boolean withTracks) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.playlistPath = "Audio" + number + "/playlist_1068995_715513_" + number;
            builder.activityClassName = screen;
            if (withTracks) {
                builder.addTracks(app, array("files"), array("titles"), array("descriptions"), array("types"));
            }
            return builder.build();
        }

        void setSlot(Playlist list) {
            // The slot accessors differ by screen: 621297's manager calls it the loaded playlist,
            // the others the current playlist.
            switch (number) {
                case "621295": Audio621295_PlaylistManager.setCurrentPlaylist(list); break;
                case "621297": Audio621297_PlaylistManager.setLoadedPlaylist(list); break;
                default: Audio621299_PlaylistManager.setCurrentPlaylist(list);
            }
        }

        Playlist slot() {
            switch (number) {
                case "621295": return Audio621295_PlaylistManager.getCurrentPlaylist();
                case "621297": return Audio621297_PlaylistManager.getLoadedPlaylist();
                default: return Audio621299_PlaylistManager.getCurrentPlaylist();
            }
        }

        PlaylistStatus status() {
            switch (number) {
                case "621295": return Audio621295_PlaylistManager.readStatus(app);
                case "621297": return Audio621297_PlaylistManager.readStatus(app);
                default: return Audio621299_PlaylistManager.readStatus(app);
            }
        }

        /** Starts the intent, lets the host run it and returns the manager's broadcasts (action suffixes). */
        List<String> run(Host host, Intent intent) {
            List<String> received = new ArrayList<>();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // Keeps only the suffix after prefix + "broadcast.", for example
                    // PLAYLIST_SAVED.
                    received.add(broadcast.getAction().substring((prefix + "broadcast.").length()));
                }
            };
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            // An intent matches a filter only if the filter lists each of its categories, so this
            // lets broadcasts that carry CATEGORY_DEFAULT through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
            // Registered before the service starts, so no broadcast sent while the host runs is
            // missed, and unregistered afterwards, so a later run collects only its own
            // broadcasts.
            broadcasts.registerReceiver(receiver, filter);
            app.startService(intent);
            host.run();
            broadcasts.unregisterReceiver(receiver);
            return received;
        }

        List<String> tracks(Playlist list) {
            List<String> tracks = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                AudioItem item = list.getItem(i);
                // Flattens each item to "url title type description", so two lists compare by
                // content rather than by object.
                tracks.add(item.url + " " + item.title + " " + item.type + " " + item.description);
            }
            return tracks;
        }
    }
}
