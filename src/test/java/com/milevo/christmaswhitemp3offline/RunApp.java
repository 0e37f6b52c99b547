/*
 * Builds each selected screen under Robolectric through show, lays its window out at exactly 1080
 * by 1920 pixels, and prints the toolbar title, the rows the list has laid out and the player bar.
 * It then draws the same window into a PNG. A Host is made before each activity is built, and its
 * run is called once after setup and before any view is read.
 */
package com.milevo.christmaswhitemp3offline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=RunApp [-Dscreen=Audio621297]` opens one screen, or all three,
 * under Robolectric, prints what it shows and writes target/<screen>.png. It is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        // The default empty value selects all three names; any other value selects only an exact
        // match, so a misspelt name shows nothing.
        String screen = System.getProperty("screen", "");
        for (String name : new String[] {"Audio621295", "Audio621297", "Audio621299"}) {
            if (screen.isEmpty() || screen.equals(name)) {
                // asSubclass throws ClassCastException if the named class is not an Activity.
                show(Class.forName("com.milevo.christmaswhitemp3offline." + name).asSubclass(Activity.class));
            }
        }
    }

    private static void show(Class<? extends Activity> screen) throws Exception {
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        View root = activity.getWindow().getDecorView();
        // The explicit measure and layout give the RecyclerView its children and match the bitmap
        // size below, so the drawing neither crops nor leaves the image blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        System.out.println("== " + screen.getSimpleName() + ": "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_state) + " " + text(row, R.id.row_title)
                    + (row.findViewById(R.id.row_description) != null ? " - " + text(row, R.id.row_description) : "")
                    + (row.isActivated() ? "  (current)" : ""));
        }
        System.out.println("  now playing: " + text(root, R.id.track_title) + "  "
                + text(root, R.id.time_current) + " / " + text(root, R.id.time_total)
                + "  [" + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + "]");

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist in the working directory.
        try (FileOutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.finish();
    }

    /**
     * A missing view gives an empty string instead of an exception, so rows without a description
     * still print.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }
}
