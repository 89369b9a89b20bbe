/*
 * Launcher entry point: it loads the skin, opens HomeActivity or SettingsActivity in a fresh task
 * according to UiMode.isBottom, and marks the launch with from_launcher. It then finishes without
 * a transition. Errors are swallowed, so it finishes even if nothing was started.
 */
package com.taldedex.moshi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taldedex.moshi.hide.HideStore;

/**
 * 天帝模式 · 启动入口：按界面模式跳到首页或设置页后自行关闭。
 */
public final class BootActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try { HideStore.initSkin(this); } catch (Throwable ignored) {}

        // 跳页
        try {
            Class<?> target = UiMode.isBottom(this) ? HomeActivity.class : SettingsActivity.class;
            Intent i = new Intent(this, target);
            i.putExtra("from_launcher", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable ignored) {}

        finish();
        // 不播切换动画
        try { overridePendingTransition(0, 0); } catch (Throwable ignored) {}
    }

}
