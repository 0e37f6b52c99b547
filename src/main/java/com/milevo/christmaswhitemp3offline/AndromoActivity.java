package com.milevo.christmaswhitemp3offline;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content view and the toolbar, colours the screen from the
 * toolbar theme and schedules the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen's parent activity exists, so the toolbar can offer Up. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * True when one of the activity's parent class names is an activity of this package that
         * the PackageManager knows. The style is not used.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            String pkg = activity.getPackageName();
            PackageManager pm = activity.getPackageManager();
            for (String name : names) {
                String className = name.startsWith(".") ? pkg + name : name;
                if (!className.startsWith(pkg + ".")) {
                    continue;
                }
                try {
                    pm.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next name
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout; called by onCreate right after super.onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = -1;
        int text = -1;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme theme = ThemeUtils.getThemeResource(this, toolbarTheme);
            background = ThemeUtils.getColor(theme, R.attr.colorPrimary, -1);
            text = ThemeUtils.getSwatchColor(theme);
        }
        onToolbarSwatchReady(background, text);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called once from onPostCreate with the toolbar theme's colours; -1 means none. */
    protected void onToolbarSwatchReady(int background, int text) {
    }

    /** Called once, a second after onCreate; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int res) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(res);
        } else {
            setTitle(res);
        }
    }

    /** The screens' menu entry point; the flag is not used. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
