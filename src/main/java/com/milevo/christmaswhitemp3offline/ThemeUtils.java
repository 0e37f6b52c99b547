package com.milevo.christmaswhitemp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours and styles read from themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points to, 0 when the theme lacks it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) {
            return 0;
        }
        return tv.resourceId;
    }

    /** The context's theme with the style applied on top (a style may be a partial overlay). */
    public static Resources.Theme getThemeResource(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The text and icon colour of the theme (its primary text colour). */
    public static int getSwatchColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The secondary colour: color blended halfway with the theme's colorPrimary, keeping color's alpha. */
    public static int getBlendedColor(Resources.Theme theme, int color) {
        int primary = getColor(theme, R.attr.colorPrimary, color);
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(primary)) / 2,
                (Color.green(color) + Color.green(primary)) / 2,
                (Color.blue(color) + Color.blue(primary)) / 2);
    }

    /** The colour of an attribute of the context's theme. */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    // A colour state list gives its default colour.
    static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
