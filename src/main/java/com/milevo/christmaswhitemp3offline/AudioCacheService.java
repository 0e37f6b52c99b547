/*
 * Downloads remote tracks on one background thread and records each url's file name, pin flag,
 * state and playback position in a JSON table held in memory and rewritten after each change.
 * Commands come in as intents through onStartCommand or as direct calls from a bound client that
 * got the service from AudioBinder; they add rows, queue downloads, cancel them or delete files.
 * The download thread writes a ".part" file, renames it when complete and reports to finish, which
 * sets the row to DOWNLOADED or NONE, sends any autoplay PendingIntent and asks the service to
 * stop once no download remains. selectCache switches the table file the calls act on, and
 * mergeAndDelete folds another table file into it.
 */
package com.milevo.christmaswhitemp3offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// Downloads remote tracks into getCacheDir() and keeps a table of CacheItem per url in the selected cache
// file (JSON in getFilesDir()). The table is used from the main thread, the screens' AsyncTasks and the
// download thread, so every method that touches it is synchronized.
public class AudioCacheService extends Service {
    private static final String PREFIX = "com.milevo.christmaswhitemp3offline.";
    public static final String ACTION_DOWNLOAD = PREFIX + "AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = PREFIX + "AudioCache.action.DELETE";
    public static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    public static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    /**
     * A single thread runs the downloads one at a time in submission order, so a queued url waits
     * until the earlier ones finish or are cancelled.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A url stays here from enqueue until finish or cancelDownload removes it; its presence keeps
     * enqueue from submitting the same url twice, and an empty map is what lets stopIfIdle stop
     * the service.
     */
    private final Map<String, Future<?>> downloads = new HashMap<>();          // queued or running, by url
    private final Map<String, PendingIntent> autoPlayIntents = new HashMap<>(); // sent when that url is done
    /**
     * Name of the table file in getFilesDir() that save writes; onCreate reads it and selectCache
     * may replace it.
     */
    private String cacheFile = "audio_cache.dat";
    /**
     * Rows keyed by url; read builds a LinkedHashMap, so save writes rows in the order they were
     * read or added.
     */
    private Map<String, CacheItem> items;
    /**
     * Volatile because stopIfIdle also runs from finish on the download thread; stopSelf(int) does
     * nothing when a newer start id has arrived since, so using the latest one avoids stopping
     * under a fresh command.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads the default table before any command or bind can use it; a missing file yields an
        // empty table.
        items = read(cacheFile);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        String url = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (ACTION_DOWNLOAD.equals(action) && url != null) {
            // With autoplay the row is marked unpinned and the PendingIntent from the extras is
            // kept for when the file is complete; without it the download is only queued and the
            // pin flag stays as it was.
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                startDownload(url, false, true, intent.<PendingIntent>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else {
                queueDownload(url);
            }
        } else if (ACTION_DELETE.equals(action) && url != null) {
            deleteCachedFile(url);
        }
        // Runs after every command, including a delete, a null intent or an unknown action, so the
        // service stops at once when nothing is downloading.
        stopIfIdle();
        // Not restarted after being killed; the in-memory queue is lost, while rows already saved
        // keep the QUEUED state that enqueue wrote.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts a running download; its finish call then sees the interrupt flag and returns
        // without touching the table.
        executor.shutdownNow();
        super.onDestroy();
    }

    public synchronized void selectCache(String fileName) {
        // Selecting the current file again keeps the in-memory table rather than rereading it.
        if (!fileName.equals(cacheFile)) {
            cacheFile = fileName;
            items = read(fileName);
        }
    }

    // Adds the rows of another cache file that the selected table lacks, then deletes that file.
    public synchronized void mergeAndDelete(String fileName) {
        File file = new File(getFilesDir(), fileName);
        // The selected file itself or a missing one is left alone and not deleted.
        if (fileName.equals(cacheFile) || !file.exists()) {
            return;
        }
        for (Map.Entry<String, CacheItem> e : read(fileName).entrySet()) {
            // Rows already in the selected table win: if both files hold url A, the selected row's
            // state, pin flag and position are kept and the other row is dropped.
            if (!items.containsKey(e.getKey())) {
                items.put(e.getKey(), e.getValue());
            }
        }
        save();
        // Deleted only after the merged table has been written.
        file.delete();
    }

    // Downloads url with the row's pin flag set to pinned; with autoPlay, sends autoPlayIntent once the file is in.
    public synchronized void startDownload(String url, boolean pinned, boolean autoPlay, PendingIntent autoPlayIntent) {
        // row creates the row when missing, so the pin flag is set on new and existing rows alike,
        // overwriting any earlier value.
        row(url).pinned = pinned;
        // An autoplay request without an intent still downloads, just with nothing to send
        // afterwards.
        if (autoPlay && autoPlayIntent != null) {
            autoPlayIntents.put(url, autoPlayIntent);
        }
        enqueue(url);
    }

    public synchronized void queueDownload(String url) {
        // Creates the row when missing without touching its pin flag.
        row(url);
        enqueue(url);
    }

    public synchronized void cancelDownload(String url) {
        // Removing the url lets a later enqueue submit it again; the autoplay intent is dropped
        // even when no download was pending.
        Future<?> download = downloads.remove(url);
        autoPlayIntents.remove(url);
        if (download != null) {
            // cancel(true) interrupts the thread if the download is running, or drops it if still
            // queued; the row goes back to NONE only when a download existed.
            download.cancel(true);
            setStatus(url, CacheItem.CacheState.NONE);
        }
    }

    public synchronized void deleteCachedFile(String url) {
        // Cancels any download of url first, which also drops its autoplay intent, before the row
        // and file are removed.
        cancelDownload(url);
        CacheItem item = items.remove(url);
        if (item != null) {
            // Deletes the finished file in getCacheDir(); the ".part" file of a cancelled download
            // is removed by the download thread.
            new File(getFilePath(item.fileName)).delete();
            save();
        }
    }

    public synchronized void setPosition(String url, int positionMs) {
        CacheItem item = items.get(url);
        if (item != null) {
            // Every position update rewrites the whole table file.
            item.position = positionMs;
            save();
        }
    }

    /**
     * Not synchronized because it reads no table state; it only joins getCacheDir() and the name.
     */
    public String getFilePath(String fileName) {
        return new File(getCacheDir(), fileName).getPath();
    }

    // True when the table has a row for url (queued, downloaded, or a state the screens set on it).
    public synchronized boolean isDownloaded(String url) {
        return items.containsKey(url);
    }

    /**
     * Returns the row object held in the table, so a caller changing its fields changes the table
     * without saving it.
     */
    public synchronized CacheItem getItem(String url) {
        return items.get(url);
    }

    public synchronized void setPinned(String url, boolean pinned) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.pinned = pinned;
            save();
        }
    }

    public synchronized void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.state = state;
            save();
        }
    }

    /**
     * Runs with the lock held by its callers. A new row's file name is the 32-character lowercase
     * MD5 hex of the url plus ".mp3", so the same url always maps to the same file.
     */
    private CacheItem row(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.fileName = hash(url) + ".mp3";
            items.put(url, item);
        }
        return item;
    }

    private void enqueue(final String url) {
        // A url already queued or running is not submitted again, but the table is saved either
        // way.
        if (!downloads.containsKey(url)) {
            // The file name is read here under the lock and passed in, so the download thread
            // never reads the map for it.
            final String fileName = items.get(url).fileName;
            items.get(url).state = CacheItem.CacheState.QUEUED;
            downloads.put(url, executor.submit(() -> download(url, fileName)));
        }
        save();
    }

    // On the download thread. A cancel interrupts it; the partial file is then dropped.
    private void download(String url, String fileName) {
        // Bytes go to fileName + ".part" and reach the final name only through renameTo after the
        // whole body arrived, so a failed or cancelled download never leaves a file under the
        // final name.
        File part = new File(getFilePath(fileName + ".part"));
        boolean ok = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any status other than 200 is treated as a failed download.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked once per 8192-byte chunk, so a cancel takes effect at the next
                    // chunk; InterruptedIOException is an IOException and lands in the catch
                    // below.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    out.write(buffer, 0, n);
                }
            }
            // A failed rename also counts as failure, and the finally block then deletes the part
            // file.
            ok = part.renameTo(new File(getFilePath(fileName)));
        } catch (IOException e) {
            ok = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!ok) {
                part.delete();
            }
        }
        // Called after success, failure and cancel alike; finish tells them apart by the thread's
        // interrupt flag.
        finish(url, ok);
    }

    private synchronized void finish(String url, boolean ok) {
        if (Thread.currentThread().isInterrupted()) {
            return;  // cancelled (cancelDownload has reset the row) or shutting down
        }
        downloads.remove(url);
        PendingIntent autoPlayIntent = autoPlayIntents.remove(url);
        // A failure keeps the row with state NONE; only deleteCachedFile removes rows.
        setStatus(url, ok ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE);
        if (ok && autoPlayIntent != null) {
            try {
                // Sent only after a successful download, with the lock held, from the download
                // thread.
                autoPlayIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // the screen's request is gone; the file stays downloaded
            }
        }
        stopIfIdle();
    }

    private synchronized void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private Map<String, CacheItem> read(String fileName) {
        Map<String, CacheItem> table = new LinkedHashMap<>();
        // openFileInput reads from getFilesDir(); a missing file throws here and leaves an empty
        // table.
        try (InputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                JSONObject row = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.fileName = row.getString("fileName");
                item.pinned = row.optBoolean("pinned");
                // States are stored by enum name; an unknown name throws IllegalArgumentException,
                // which ends reading with the rows before it kept.
                item.state = CacheItem.CacheState.valueOf(row.optString("state", "NONE"));
                item.position = row.optInt("position");
                table.put(url, item);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // no file yet, or an unreadable one: the rows read so far stay
        }
        return table;
    }

    private void save() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // Each row becomes an object such as
                // {"fileName":…,"pinned":false,"state":"DOWNLOADED","position":0} under its url
                // key, the shape read parses back.
                json.put(e.getKey(), new JSONObject().put("fileName", item.fileName).put("pinned", item.pinned)
                        .put("state", item.state.name()).put("position", item.position));
            }
            // MODE_PRIVATE replaces the file's content, so each save writes the full table.
            try (OutputStream out = openFileOutput(cacheFile, MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (IOException | JSONException e) {
            // the table stays in memory; the next change writes it again
        }
    }

    private static String hash(String url) {
        try {
            StringBuilder hex = new StringBuilder();
            // The 16 digest bytes give 32 hex characters; "%02x" keeps leading zeros, so a byte of
            // 10 becomes "0a".
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new AssertionError(e);  // every Android has MD5 and UTF-8
        }
    }
}
