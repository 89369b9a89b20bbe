package com.taldedex.moshi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.skip.SkipStore;

/**
 * 目标应用里的模块（HookKit.funcLog）发来的日志行 → AppLog；带 rec 的是移花接木命中记录（HookKit.skipRecord）→ SkipStore。
 * 只收带对口令的：口令是 HideStore.logKey，随快照（logkey=）只送到各目标应用。
 */
public class AppLogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent in) {
        try {
            String key = in.getStringExtra("key");
            if (key == null || key.isEmpty() || !key.equals(HideStore.logKey(ctx))) return;
            if (in.getBooleanExtra("rec", false)) SkipStore.appendRecord(ctx, in.getStringExtra("name"), in.getStringExtra("line"));
            else AppLog.append(ctx, in.getStringExtra("tag"), in.getStringExtra("name"), in.getStringExtra("line"));
        } catch (Throwable ignored) {}
    }
}
