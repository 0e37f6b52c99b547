package com.milevo.christmaswhitemp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Robolectric leaves out: started services get their intents, bound
 * services hand over their real binder, the looper runs, and the MediaPlayer stand-in knows each
 * track's length (from the MP3 file's size and bitrate).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    private final Map<String, Integer> lengths = new HashMap<>();
    private int startId;

    Host() {
        // The screens of earlier tests stay registered with the support library's process-wide
        // LocalBroadcastManager and would answer this test's broadcasts: start with a fresh one.
        try {
            java.lang.reflect.Field instance =
                    android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        try {
            for (String folder : new String[] {"Audio621295", "Audio621297", "Audio621299"}) {
                for (String name : app.getAssets().list(folder)) {
                    String path = folder + "/" + name;
                    try (AssetFileDescriptor fd = app.getAssets().openFd(path);
                            InputStream in = app.getAssets().open(path)) {
                        long offset = fd.getStartOffset();
                        lengths.put("asset@" + offset, lengthOf(in.readAllBytes()));
                    }
                }
            }
            for (String name : new String[] {"remote1.mp3", "remote2.mp3", "remote3.mp3"}) {
                lengths.put("http://localhost:8621/" + name,
                        lengthOf(Files.readAllBytes(Paths.get("stubs/media", name))));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (Map.Entry<String, Integer> track : lengths.entrySet()) {
                if (source.equals(DataSource.toDataSource(track.getKey()))) {
                    return new ShadowMediaPlayer.MediaInfo(track.getValue(), 0);
                }
            }
            // A live stream has no end.
            return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
        });
    }

    /** Lets the main looper run and delivers every started service's intent until none is left. */
    void run() {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    /** Runs the host until the condition holds (background tasks post their results later). */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Long-presses row `row` of the screen's list: the window's context menu opens as a dialog
     * (filled by the screen's populateContextMenu) and its entry of group `group` is chosen, so the
     * selection reaches the screen's onContextItemSelected. Returns the entry, null (menu closed)
     * when the menu has none.
     */
    static MenuItem chooseContextItem(Activity screen, int row, int group) {
        layOut(screen).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem) entries.getItemAtPosition(i);
            if (item.getGroupId() == group) {
                entries.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return item;
            }
        }
        menu.dismiss();
        return null;
    }

    /** The screen's list with every row laid out, so rows can be found by position. */
    static RecyclerView layOut(Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    private void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Length in ms of a constant-bitrate MP3: its audio bytes over the bitrate of its first frame. */
    private static int lengthOf(byte[] mp3) {
        int start = 0;
        if (mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
            start = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        }
        while ((mp3[start] & 0xff) != 0xff || (mp3[start + 1] & 0xe0) != 0xe0) {
            start++;
        }
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int kbps = ((mp3[start + 1] >> 3) & 3) == 3 ? mpeg1[(mp3[start + 2] >> 4) & 15] : mpeg2[(mp3[start + 2] >> 4) & 15];
        return (int) ((mp3.length - start) * 8L / kbps);
    }
}
