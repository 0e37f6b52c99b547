/*
 * Checks Playlist on its own: building it from resource or string arrays, expanding an M3U entry,
 * saving and loading through PlaylistFile, and how the current index moves under each repeat mode
 * and play order. The helper assets builds a list of n asset tracks. walk plays through it as if
 * each track ended and records the indexes it visits, and inListOrder tells whether that walk was
 * simply 0, 1, 2 and so on. Tests that fetch over the network start a MediaServer on port 8621 and
 * stop it in finally.
 */
package com.milevo.christmaswhitemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.milevo.christmaswhitemp3offline.Playlist.AdvanceReason;
import com.milevo.christmaswhitemp3offline.Playlist.PlayOrder;
import com.milevo.christmaswhitemp3offline.Playlist.PlaylistBuilder;
import com.milevo.christmaswhitemp3offline.Playlist.PlaylistFile;
import com.milevo.christmaswhitemp3offline.Playlist.RepeatMode;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.Set;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules the screens, managers and AudioService rest on (save/load by the managers: PlaylistManagerTest). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Track i is "t<i>.mp3", used as its file, title and description alike; the path
     * "Audio621299/list" makes the folder Audio621299, as checked after loading.
     */
    private static Playlist assets(int n, PlayOrder order) {
        String[] files = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = AudioItem.TYPE_ASSET;
        }
        PlaylistBuilder builder = new PlaylistBuilder("Audio621299/list", "List");
        builder.playOrder = order;
        // This addTracks overload takes plain string arrays instead of resource ids, so no screen
        // resources are needed.
        return builder.addTracks(files, files, files, types).build();
    }

    private static int[] walk(Playlist list) {
        // Each advance must succeed. Starting from no current track (index -1), size advances
        // visit each track once; from any other start the walk would run past the end.
        int[] visited = new int[list.size()];
        for (int i = 0; i < visited.length; i++) {
            assertTrue(list.advance(AdvanceReason.TRACK_ENDED));
            visited[i] = list.getCurrentIndex();
        }
        return visited;
    }

    private static boolean inListOrder(int[] visited) {
        // True only for exactly 0, 1, ..., n-1; for example {0, 2, 1} fails at position 1.
        for (int i = 0; i < visited.length; i++) {
            if (visited[i] != i) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void builderMakesOneItemPerTrackOfItsKind() {
        PlaylistBuilder builder = new PlaylistBuilder(app);
        builder.playlistPath = "Audio621295/playlist_1068995_715513_621295";
        Playlist list = builder.addTracks(app, R.array.Audio621295_track_files, R.array.Audio621295_track_titles,
                R.array.Audio621295_track_descriptions, R.array.Audio621295_track_types).build();
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audio621295_track_files);
        String[] titles = res.getStringArray(R.array.Audio621295_track_titles);
        String[] types = res.getStringArray(R.array.Audio621295_track_types);
        assertEquals(files.length, list.size());
        for (int i = 0; i < files.length; i++) {
            // One concatenated string compares url, title and type together, and a mismatch shows
            // the track's whole line at once.
            assertEquals(files[i] + titles[i] + types[i], list.getItem(i).url + list.getItem(i).title + list.getItem(i).type);
        }
        // The kinds checked at positions 0, 3 and 4 follow from Audio621295's type array.
        assertTrue(list.getItem(0).isAsset());
        assertTrue(list.getItem(3).isDownloadable());
        assertTrue(list.getItem(4).streamInfo.isLive());
        // The id is the whole playlist path, and the folder is the part before the slash.
        assertEquals("Audio621295/playlist_1068995_715513_621295", list.id);
        assertEquals("Audio621295", list.folder);
        // Comparing with null gives false rather than throwing.
        assertFalse(list.isSameAs(null));

        // Expandability is decided from the type and file arrays alone: 621297's contain an M3U
        // entry, 621295's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio621297_track_types, R.array.Audio621297_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio621295_track_types, R.array.Audio621295_track_files));
    }

    @Test
    public void expansionDropsAFailedFetchAndStopsWhenCancelled() throws Exception {
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audio621297_track_files);
        String[] titles = res.getStringArray(R.array.Audio621297_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio621297_track_descriptions);
        String[] types = res.getStringArray(R.array.Audio621297_track_types);
        // No server: the M3U entry goes, the two assets stay.
        assertEquals(2, new PlaylistBuilder("id", "t").addTracks(files, titles, descriptions, types).build().size());

        MediaServer server = MediaServer.start(8621, new File("stubs/media"));
        try {
            PlaylistBuilder builder = new PlaylistBuilder("id", "t");
            // Cancelled before adding, the builder yields no items at all, not even the two
            // assets, even though the server is up.
            builder.cancel();
            assertEquals(0, builder.addTracks(files, titles, descriptions, types).build().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fileKeepsSaveTimeAndModesAndHonoursCancel() throws Exception {
        Playlist list = assets(3, PlayOrder.SHUFFLE);
        list.repeatMode = RepeatMode.ALL_TRACKS;
        PlaylistFile saver = new PlaylistFile(list);
        long before = System.currentTimeMillis();
        saver.save(app, "list.json");
        // save stamps the file from the clock, so the timestamp lies between the times read just
        // before and just after it.
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());
        PlaylistFile loader = new PlaylistFile();
        loader.load(app, "list.json");
        Playlist loaded = loader.toPlaylist(app);
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals("Audio621299", loaded.folder);
        assertEquals(PlayOrder.SHUFFLE, loaded.playOrder);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // A cancelled save leaves the file as it was; a cancelled load yields nothing.
        PlaylistFile cancelledSave = new PlaylistFile(assets(1, PlayOrder.SEQUENTIAL));
        // The state is set directly, without a running save, to test how save and load honour it.
        cancelledSave.state = PlaylistFile.State.CANCELLED;
        assertThrows(InterruptedIOException.class, () -> cancelledSave.save(app, "list.json"));
        PlaylistFile cancelledLoad = new PlaylistFile();
        cancelledLoad.state = PlaylistFile.State.CANCELLED;
        cancelledLoad.load(app, "list.json");
        assertNull(cancelledLoad.toPlaylist(app));
        // A fresh load still finds three tracks, so the cancelled one-track save wrote nothing
        // over the earlier file.
        PlaylistFile again = new PlaylistFile();
        again.load(app, "list.json");
        assertEquals(3, again.toPlaylist(app).size());
    }

    @Test
    public void indexesMoveByRepeatModeWithoutPlaying() {
        Playlist list = assets(3, PlayOrder.SEQUENTIAL);
        // A new list has no current track: index -1, which isValidIndex rejects, and getItem past
        // the end gives null instead of throwing.
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(list.isValidIndex(-1));
        assertNull(list.getItem(3));
        assertEquals(1, list.indexOf(list.getItem(1)));
        assertEquals(2, list.indexOf("t2.mp3"));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertEquals(-1, list.indexOf("none.mp3"));

        assertTrue(list.advance(AdvanceReason.MANUAL));          // none -> the first
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.isSelectable(0));
        assertFalse(list.previous());                            // OFF: stays at the start
        // setCurrentIndex jumps straight to a track, without advance and without the repeat rules.
        list.setCurrentIndex(2);
        assertFalse(list.advance(AdvanceReason.TRACK_ENDED));    // OFF: stays at the end
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(list.advance(AdvanceReason.TRACK_ENDED));     // replays
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.previous());                             // a manual move still moves
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(AdvanceReason.MANUAL));          // wraps to the first
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());                             // wraps to the last
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleMakesANewPlayOrderThatAdvanceFollows() {
        // With 20 tracks, a shuffle that lands on list order has only a 1 in 20! chance, so the
        // inequality checks below are not flaky in practice.
        Playlist list = assets(20, PlayOrder.SEQUENTIAL);
        Playlist twin = assets(20, PlayOrder.SEQUENTIAL);
        assertTrue(list.matchesOrder(twin));
        list.playOrder = PlayOrder.SHUFFLE;
        list.shuffle();
        assertFalse(list.matchesOrder(twin));

        // Every track once, not in list order, then the end; previous walks the same order back.
        int[] visited = walk(list);
        Set<Integer> seen = new HashSet<>();
        for (int index : visited) {
            seen.add(index);
        }
        assertEquals(20, seen.size());
        assertFalse(inListOrder(visited));
        // The repeat mode is still the default OFF, so after the 20th track advance fails.
        assertFalse(list.advance(AdvanceReason.TRACK_ENDED));
        assertTrue(list.previous());
        // previous goes back to the track played before the last one, visited[18], not to index
        // 18.
        assertEquals(visited[18], list.getCurrentIndex());

        list.playOrder = PlayOrder.SEQUENTIAL;                   // back to list order
        // Resetting to -1 lets walk start again from the first track of the new order.
        list.setCurrentIndex(-1);
        assertTrue(inListOrder(walk(list)));
        // Built with SHUFFLE, or switched to it by the field as the screens' PLAYLIST_LOADED and
        // PLAYLIST_EXPANDED receivers do with the stored mode: shuffled too.
        assertFalse(inListOrder(walk(assets(20, PlayOrder.SHUFFLE))));
        Playlist switched = assets(20, PlayOrder.SEQUENTIAL);
        switched.playOrder = PlayOrder.SHUFFLE;
        assertFalse(inListOrder(walk(switched)));
    }
}
