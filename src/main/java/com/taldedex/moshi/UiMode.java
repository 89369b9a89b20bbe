/*
 * Stores which home layout to show, list or bottom bar, as an int in Prefs and reads it back
 * normalised to one of those two values.
 */
package com.taldedex.moshi;

import android.content.Context;

/** 底栏 / 列表界面模式，存 Prefs。 */
public final class UiMode {
    public static final int LIST = 0;     // 列表版
    public static final int BOTTOM = 1;   // 底栏版

    private static final String KEY = "ui_home_mode";

    private UiMode() {}

    public static int get(Context ctx) {
        try {
            // Any stored value other than BOTTOM reads as LIST.
            return Prefs.get(ctx).getInt(KEY, LIST) == BOTTOM ? BOTTOM : LIST;
        } catch (Throwable t) {
            return LIST;
        }
    }

    public static void set(Context ctx, int mode) {
        try {
            // commit() writes synchronously; unknown modes are saved as LIST.
            Prefs.get(ctx).edit().putInt(KEY, mode == BOTTOM ? BOTTOM : LIST).commit();
        } catch (Throwable t) {
            // ignore
        }
    }

    public static boolean isBottom(Context ctx) {
        return get(ctx) == BOTTOM;
    }

    public static String name(Context ctx) {
        // Label shown for the current mode.
        return isBottom(ctx) ? "底栏版" : "列表版";
    }
}
