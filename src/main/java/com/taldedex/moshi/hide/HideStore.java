package com.taldedex.moshi.hide;

import android.content.Context;
import android.content.SharedPreferences;

/** 「自定义应用控件」的存储 hide_custom（主题背景、日志记录也存在这里）。 */
public final class HideStore {
    private HideStore() {}

    public static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("hide_custom", Context.MODE_PRIVATE);
    }
}
