package com.taldedex.moshi;

import android.content.Context;
import android.content.SharedPreferences;

/** 应用主设置 sd_zs（界面模式、向导、DPI 配置都在这里）。 */
public final class Prefs {
    private static final String NAME = "sd_zs";

    private Prefs() {}

    public static SharedPreferences get(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
