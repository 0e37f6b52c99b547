/*
 * Opens each screen and picks context menu entries on a track row to make that track the default
 * ringtone, notification sound or alarm sound. A test provider under the media authority records
 * the rows the screen inserts, so each test can map the system default sound back to what was
 * inserted. With storage granted, each entry sets its type's default to a row carrying the track's
 * title, the matching flag and a file holding the asset's bytes. When permissions must be asked
 * for, the write-settings screen comes first and the storage request second, and a refusal inserts
 * nothing. Missing storage, a live stream and a device without a phone each end in a toast
 * instead.
 */
package com.milevo.christmaswhitemp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The context menu's ringtone (group 1), notification sound (2) and alarm sound (3) entries. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    /** MediaStore's place: keeps the inserted rows (ids from 1); their type is audio/mpeg. */
    public static class Media extends ContentProvider {
        /**
         * Row i holds the values inserted with id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            long id = ContentUris.parseId(uri);
            // Ids outside 1..size give null; with two rows, id 2 maps to rows.get(1) and id 3 to
            // null.
            return id >= 1 && id <= rows.size() ? rows.get((int) id - 1) : null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's values leave the row as it was.
            rows.add(new ContentValues(values));
            // The id is the new row count, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public String getType(Uri uri) {
            // Only rows that exist have a type, so a default sound pointing nowhere has none.
            return row(uri) != null ? "audio/mpeg" : null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] c, String w, String[] a, String o) { return null; }
        @Override public int delete(Uri u, String w, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry gives the screen class, the title of row 1, its asset file in the screen's
        // asset folder, and the row of its live track, or -1.
        return Arrays.asList(new Object[][] {
            {"Audio621295", "Silent Night", "silent_night.mp3", 4},
            {"Audio621297", "We Wish You a Merry Christmas", "we_wish_you_a_merry_christmas.mp3", -1},  // no live track
            {"Audio621299", "Away in a Manger", "away_in_a_manger.mp3", 4},
        });
    }

    private final String screen;
    private final String title;
    private final String asset;
    private final int liveRow;
    private Media media;
    private Host host;
    private Activity a;

    public RingtoneTest(String screen, String title, String asset, int liveRow) {
        this.screen = screen;
        this.title = title;
        this.asset = asset;
        this.liveRow = liveRow;
    }

    @Before
    public void open() throws Exception {
        // MediaStore's content URIs use the "media" authority, so the screen's inserts reach this
        // provider.
        media = Robolectric.setupContentProvider(Media.class, "media");
        // Storage starts mounted; refusalsShowTheirToasts removes it for one case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // The activity class comes from the parameter; setup() brings it through create, start and
        // resume before the host runs.
        a = Robolectric.buildActivity(Class.forName("com.milevo.christmaswhitemp3offline." + screen)
                .asSubclass(Activity.class), new Intent().putExtra("fromNotification", true)).setup().get();
        host.run();
    }

    private void pick(int row, int group) {
        Host.chooseContextItem(a, row, group);
        host.run();
    }

    /** The MediaStore row of the default sound of that type, null when none is set. */
    private ContentValues defaultSound(int type) {
        // Reads the system's default for that type and maps it back to the values the screen
        // inserted.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, type);
        return uri == null ? null : media.row(uri);
    }

    @Test
    public void menuEntriesSetTheTrackAsDefaultSoundOfTheirType() throws Exception {
        // With storage already granted, no permission request comes between the pick and the
        // insert.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};
        // Group g uses types[g - 1] and flags[g - 1]; for example group 2 checks TYPE_NOTIFICATION
        // and IS_NOTIFICATION.
        for (int group = 1; group <= 3; group++) {
            pick(1, group);
            ContentValues sound = defaultSound(types[group - 1]);
            assertEquals(title, sound.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(sound.getAsBoolean(flags[group - 1]));
            // The file at DATA must hold exactly the asset's bytes, so the track is copied out of
            // the app's assets.
            try (InputStream in = a.getAssets().open(screen + "/" + asset)) {
                assertArrayEquals(in.readAllBytes(),
                        Files.readAllBytes(Paths.get(sound.getAsString(MediaStore.MediaColumns.DATA))));
            }
        }
    }

    @Test
    public void askedPermissionsLeadToTheSoundAndRefusalSetsNothing() {
        // With the write-settings operation refused, the screen has to ask before it can change
        // the default sound.
        AppOpsManager ops = a.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pick(1, 3);
        // First the system's write-settings screen, after the screen's own question
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.milevo.christmaswhitemp3offline", settings.intent.getDataString());
        // Allowed before the result arrives, so the screen finds the permission granted when it
        // handles that result.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        // Then storage: refused, nothing is set
        answerStorage(PackageManager.PERMISSION_DENIED);
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertEquals(0, media.rows.size());
        // Asked again and granted: the alarm sound is set
        pick(1, 3);
        // Granted before the answer arrives, so a check made while handling the answer sees it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorage(PackageManager.PERMISSION_GRANTED);
        assertEquals(title, defaultSound(RingtoneManager.TYPE_ALARM).getAsString(MediaStore.MediaColumns.TITLE));
    }

    /** The system's answer to the screen's request for the storage permission (code 3: alarm). */
    private void answerStorage(int result) {
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Delivers the permission dialog's result with one name and one result, as the system
        // reports a single-permission request.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        host.run();
    }

    @Test
    public void refusalsShowTheirToasts() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is removed while the permission is granted, so the only reason left to refuse is
        // the missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The ringtone item is kept, to be selected again once the menu no longer offers it.
        MenuItem ringtone = Host.chooseContextItem(a, 1, 1);
        host.run();
        assertEquals("No external storage: unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only screens with a live track can test refusing a stream as the notification sound.
        if (liveRow >= 0) {
            pick(liveRow, 2);
            assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        }
        // Without a phone the menu has no ringtone entry; one from a menu opened before says why.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Host.chooseContextItem(a, 1, 1));
        a.onContextItemSelected(ringtone);
        host.run();
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the refusals inserted a row.
        assertEquals(0, media.rows.size());
    }
}
