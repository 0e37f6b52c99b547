/*
 * Handles one intent at a time on the IntentService worker. onHandleIntent reads the track, its
 * asset folder and the sound type, and calls setSound only when there is a track and storage write
 * permission. setSound picks the public folder, has copy fill the file, replaces the file's media
 * store row and makes the new row the default for that type. A false return or a thrown
 * IOException or RuntimeException ends in BROADCAST_ERROR and success in BROADCAST_RINGTONE_SET,
 * so each handled intent sends exactly one local broadcast.
 */
package com.milevo.christmaswhitemp3offline;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Copies a track into the public ringtone/notification/alarm folder and makes it the default sound.
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.milevo.christmaswhitemp3offline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        if (item != null && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                done = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                // SecurityException (no WRITE_SETTINGS), or a provider that refuses the row
                done = false;
            }
        }
        // Every category on the intent must appear in a receiver's IntentFilter for it to match,
        // so receivers need CATEGORY_DEFAULT in their filters to hear either result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION gives the Notifications folder and TYPE_ALARM the Alarms folder; any
        // other type, not only TYPE_RINGTONE, falls to Ringtones.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The mkdirs result is not checked: if the folder cannot be made, opening the
        // FileOutputStream in copy throws and the caller broadcasts the error.
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        copy(item, folder, file);

        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A row left by an earlier set of the same file would block the insert.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one of the three flags is true for each of the three standard types, and none
        // for any other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(contentUri, values);
        // A refused insert leaves the copied file on disk and makes onHandleIntent broadcast the
        // error.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Opens the source and streams it into file; a failed read or write deletes the file and
     * rethrows, so no partial copy is left behind.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        // Without a folder the asset path is the URL itself; otherwise the two are joined, so
        // Audio621299 and the_first_noel.mp3 give Audio621299/the_first_noel.mp3.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            int code = connection.getResponseCode();
            // Any code but 200 fails here, so a 206 is rejected too; a 404 throws an IOException
            // with the message HTTP 404.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            in = connection.getInputStream();
        }
        // Try-with-resources closes both streams before the catch runs, so the file is already
        // closed when it is deleted.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
