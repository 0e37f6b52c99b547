/*
 * Keeps an ordered list of AudioItems with a current index, metadata, and a play order and repeat
 * mode. previous() and advance() move the current index either in list order or through a shuffled
 * permutation, and the repeat mode decides what happens at either end. PlaylistBuilder gathers
 * items from parallel string arrays, expands each "playlist" entry by fetching its M3U file, and
 * build() copies the items into a new Playlist. PlaylistFile saves a Playlist as JSON through a
 * temporary file and loads it back. Its state changes by compare-and-set, so another thread can
 * cancel either step.
 */
package com.milevo.christmaswhitemp3offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a current index and a play order. The play order is a permutation of the
 * item indexes; it is followed only while playOrder is SHUFFLE, SEQUENTIAL uses list order.
 */
public class Playlist {
    public enum LoadMode { AUTOMATIC }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * TRACK_ENDED lets ONE_TRACK replay the same item. MANUAL always moves on, even under
     * ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by every playlist; java.util.Random can be used from several threads.
     */
    private static final Random RANDOM = new Random();

    public String id, title, description, artwork, author, category, genre, folder, activityClassName;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * order[p] is the item index at play position p. It has one slot per item, sized once in the
     * constructor.
     */
    private int[] order;
    /**
     * Records whether order has been permuted, so a playlist set to SHUFFLE through its public
     * field is shuffled on first use.
     */
    private boolean shuffled;
    /**
     * -1 means there is no current item; previous() and advance() then jump to play position 0.
     */
    private int currentIndex = -1;

    /**
     * The given list is kept as it is; build() and load() each pass a fresh one. order starts as
     * the identity 0..n-1 and is permuted only for SHUFFLE.
     */
    private Playlist(List<AudioItem> items, PlayOrder playOrder) {
        this.items = items;
        this.playOrder = playOrder;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (playOrder == PlayOrder.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * True if any type paired with a file is the playlist type. The files array only limits how
     * many types are checked: with 3 types and 2 files, only the first 2 types are checked.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public static void reset() {
        // Playlists keep no shared state between syncs, so there is nothing to reset.
    }

    public int size() {
        return items.size();
    }

    /**
     * Compares by id, so two playlists whose ids are null are never the same.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Reference identity, unlike isSameAs, which compares ids.
     */
    public boolean matches(Object o) {
        return this == o;
    }

    /**
     * Compares play orders element by element. Two playlists of the same size that were never
     * shuffled match, because both keep the identity order.
     */
    public boolean matchesOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Fisher–Yates: each slot, from the end down, swaps with a random slot at or before it, so
     * every permutation is equally likely. Calling it while SEQUENTIAL permutes order, but order
     * is not followed until playOrder is SHUFFLE.
     */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        shuffled = true;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isSelectable(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public String getUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    /**
     * Steps back one play position and returns whether the index was set. An unset index goes to
     * play position 0, not to the end. At position 0 it wraps to the last position only under
     * ALL_TRACKS, and ONE_TRACK has no effect when going back. It returns false only for an empty
     * list, or at the start without ALL_TRACKS.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = itemAt(0);
            return true;
        }
        // Never -1 here, because order holds every valid item index.
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = itemAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Steps forward one play position. For example, with 3 items in SEQUENTIAL order and the
     * current index at 2, ALL_TRACKS wraps to 0 and returns true, while OFF keeps 2 and returns
     * false. Under ONE_TRACK, a TRACK_ENDED advance keeps the index and returns true so the track
     * plays again.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            // Under SHUFFLE, the first play position is order[0], which need not be item 0.
            currentIndex = itemAt(0);
            return true;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex);
        if (position < items.size() - 1) {
            currentIndex = itemAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(0);
            return true;
        }
        return false;
    }

    /**
     * The first matching item wins; returns -1 when no item matches.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs an exact URL match; the first duplicate wins, and a null URL gives -1.
     */
    public int indexOf(String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // The item index at a position of the play order in force
    private int itemAt(int position) {
        // Under SEQUENTIAL, a play position is the item index itself.
        return playOrder == PlayOrder.SHUFFLE ? shuffledOrder()[position] : position;
    }

    // The position of an item index in the play order in force
    private int positionOf(int index) {
        if (playOrder != PlayOrder.SHUFFLE) {
            return index;
        }
        // A linear search, so each step under SHUFFLE costs time proportional to the list size.
        int[] order = shuffledOrder();
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    // The play order of SHUFFLE; a list set to SHUFFLE through its field is shuffled on first use
    private int[] shuffledOrder() {
        if (!shuffled) {
            shuffle();
        }
        return order;
    }

    // The asset folder: the id up to its last '/'
    private static String folderOf(String id) {
        // For example, "christmas/list.json" gives "christmas". A null id or an id with no slash
        // gives "".
        int slash = id != null ? id.lastIndexOf('/') : -1;
        return slash >= 0 ? id.substring(0, slash) : "";
    }

    /**
     * Makes a Playlist from track arrays. addTracks may run on a worker thread while cancel() is
     * called from the main thread; a "playlist" track is fetched over HTTP and replaced by the
     * entries of its M3U file.
     */
    public static class PlaylistBuilder {
        private enum Progress { PENDING, RUNNING, DONE }

        private static final int TIMEOUT_MILLIS = 10000;

        public String playlistPath, activityClassName, title, description, artwork, author, category, genre;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because addTracks and build may run on a worker thread while isPending and
         * isRunning are read on another.
         */
        private volatile Progress progress = Progress.PENDING;
        /**
         * volatile so that a cancel() from the main thread is seen by the loops of addTracks and
         * addEntries on the worker thread.
         */
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            // The context is not used. id stays null, so build() uses playlistPath as the id.
            id = null;
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Reads the four arrays in parallel by index, with files setting the count, so the other
         * three must be at least as long as files. A cancel stops the loop before the next track,
         * and the items added so far are kept.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            progress = Progress.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (AudioItem.TYPE_PLAYLIST.equals(types[i])) {
                    // Does network I/O on the calling thread, so this must not run on the main
                    // thread.
                    addEntries(files[i], titles[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            return this;
        }

        /**
         * Moves progress through RUNNING to DONE whatever it was before. The Playlist gets its own
         * copy of the items, so later addTracks calls do not change it.
         */
        public Playlist build() {
            progress = Progress.RUNNING;
            Playlist playlist = new Playlist(new ArrayList<>(items), playOrder);
            // An id given to the constructor wins over playlistPath.
            playlist.id = id != null ? id : playlistPath;
            playlist.folder = folderOf(playlist.id);
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.genre = genre;
            playlist.activityClassName = activityClassName;
            playlist.repeatMode = repeatMode;
            progress = Progress.DONE;
            return playlist;
        }

        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Fetches an M3U file and adds its entries as remote items. Entries are resolved against
         * the file's URL; "#EXTINF:n,Title" names the next entry, else the playlist track's title
         * is used. A failed fetch adds nothing.
         */
        private void addEntries(String m3uUrl, String fallbackTitle, String description) {
            List<AudioItem> entries = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(m3uUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Read after getInputStream(), so it is the URL reached after any redirect, and
                // relative entries resolve against where the file came from.
                URL base = connection.getURL();
                String entryTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    // Removing a byte-order mark and trimming lets "#EXTINF" lines and blank lines
                    // be recognised.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // For example, "#EXTINF:180,Silent Night" gives "Silent Night". A line
                        // with no comma clears the title.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String title = entryTitle != null && entryTitle.length() > 0 ? entryTitle : fallbackTitle;
                        // Resolves a relative entry such as "a.mp3" against the folder of the M3U
                        // file. An absolute URL is used as it is.
                        entries.add(new AudioItem(new URL(base, line).toString(), title, description,
                                AudioItem.TYPE_REMOTE));
                        // An EXTINF title names only the one entry that follows it.
                        entryTitle = null;
                    }
                }
                reader.close();
                // Entries are added all at once and only if no cancel came, so a cancelled or
                // failed fetch leaves items unchanged.
                if (!cancelled) {
                    items.addAll(entries);
                }
            } catch (IOException e) {
                // The failure is only logged, and addTracks goes on with the next track.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * A playlist stored as JSON in the app's files folder. Another thread may set state to
     * CANCELLED at any time to cut a load or a save short.
     */
    public static class PlaylistFile {
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Lets moveTo change the volatile state by compare-and-set, so a CANCELLED set by another
         * thread is never overwritten by a later step such as LOADING to DONE.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, State.class, "state");

        /**
         * Both load and save start only from PENDING, so each object runs at most one of them.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch, set by save or read back by load.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Runs only from PENDING; otherwise it returns silently. A read error moves the state to
         * FAILED and is rethrown. A cancel while reading or parsing items returns, leaving the
         * state CANCELLED and the playlist unchanged. Bad JSON, a missing key, or an unknown
         * playOrder or repeatMode name (valueOf throws IllegalArgumentException) moves the state
         * to FAILED without throwing.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(State.PENDING, State.LOADING)) {
                return;
            }
            String text;
            try {
                text = read(new File(context.getFilesDir(), filename));
            } catch (IOException e) {
                moveTo(State.LOADING, State.FAILED);
                throw e;
            }
            if (text == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (state == State.CANCELLED) {
                        return;
                    }
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(string(item, "url"), string(item, "title"),
                            string(item, "description"), string(item, "type")));
                }
                // The order itself is not saved, so a SHUFFLE playlist gets a fresh shuffle on
                // every load.
                Playlist loaded = new Playlist(items, PlayOrder.valueOf(json.getString("playOrder")));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.id = string(json, "id");
                loaded.title = string(json, "title");
                loaded.description = string(json, "description");
                loaded.artwork = string(json, "artwork");
                loaded.author = string(json, "author");
                loaded.category = string(json, "category");
                loaded.genre = string(json, "genre");
                loaded.folder = string(json, "folder");
                loaded.activityClassName = string(json, "activityClassName");
                timestamp = json.getLong("timestamp");
                // Set before the move to DONE. If a cancel came in between, the move fails and the
                // state stays CANCELLED, but the loaded playlist is still kept.
                playlist = loaded;
                moveTo(State.LOADING, State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                moveTo(State.LOADING, State.FAILED);
            }
        }

        public Playlist toPlaylist(Context context) {
            // Null until a load reaches its last step, or when the object was made without a
            // playlist. The context is not used.
            return playlist;
        }

        /**
         * Writes the JSON to filename.tmp, syncs it, then renames it over the target, so the
         * target is replaced only by fully written text. A cancel between items or before the
         * rename throws InterruptedIOException. The catch below then cannot move the state away
         * from CANCELLED and rethrows.
         */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(State.PENDING, State.SAVING)) {
                // This is also thrown when the object has already run a save or load, not only
                // after a cancel.
                throw new InterruptedIOException("Save cancelled");
            }
            File target = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("genre", playlist.genre);
                json.put("folder", playlist.folder);
                json.put("activityClassName", playlist.activityClassName);
                json.put("playOrder", playlist.playOrder.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    checkCancelled();
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type);
                    array.put(entry);
                }
                json.put("items", array);
                write(temp, json.toString());
                checkCancelled();
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot replace " + target);
                }
                moveTo(State.SAVING, State.DONE);
            } catch (JSONException e) {
                // JSON errors are wrapped so that callers deal only with IOException.
                moveTo(State.SAVING, State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(State.SAVING, State.FAILED);
                throw e;
            } finally {
                // After a successful rename the temp file is gone; in any other case the partial
                // temp file is deleted here.
                if (temp.exists()) {
                    temp.delete();
                }
            }
        }

        private boolean moveTo(State from, State to) {
            // Fails when the state is not from, for example after a cancel, so each step only
            // moves on from the state it expects.
            return STATE.compareAndSet(this, from, to);
        }

        private void checkCancelled() throws InterruptedIOException {
            if (state == State.CANCELLED) {
                throw new InterruptedIOException("Save cancelled");
            }
        }

        // The file's text, or null when the load was cancelled while reading
        private String read(File file) throws IOException {
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // The cancel is checked after each chunk of up to 8192 chars.
                    if (state == State.CANCELLED) {
                        return null;
                    }
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                reader.close();
            }
        }

        private static void write(File file, String text) throws IOException {
            FileOutputStream out = new FileOutputStream(file);
            try {
                Writer writer = new OutputStreamWriter(out, "UTF-8");
                writer.write(text);
                writer.flush();
                // Forces the bytes to storage before save renames the file.
                out.getFD().sync();
            } finally {
                out.close();
            }
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // Turns JSON null into Java null. put with a null value removes the key, and isNull is
            // also true for a missing key, so null fields survive a save and load.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
