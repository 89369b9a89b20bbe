package com.taldedex.moshi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.skip.SkipStore;

import java.util.Set;

/**
 * 目标应用里的模块（HookKit.funcLog）发来的日志行 → AppLog；带 rec 的是移花接木命中记录（HookKit.skipRecord）→ SkipStore；
 * 带 rule 的是编辑悬浮窗挑出的规则 / 控件名（HookKit.hideRule）→ HideStore，再推快照。
 */
public class AppLogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent in) {
        try {
            String rule = in.getStringExtra("rule");
            if (rule != null) panelRule(ctx, in.getStringExtra("name"), rule, in.getStringExtra("ctl"), in.getStringExtra("line"));
            else if (in.getBooleanExtra("rec", false)) SkipStore.appendRecord(ctx, in.getStringExtra("name"), in.getStringExtra("line"));
            else AppLog.append(ctx, in.getStringExtra("tag"), in.getStringExtra("name"), in.getStringExtra("line"));
        } catch (Throwable ignored) {}
    }

    /** 照「控件配置」页那样存（隐藏规则 / 编辑规则 / 控件名），再推该包的快照。只收控件清单里的包。 */
    private static void panelRule(Context ctx, String pkg, String rule, String ctl, String value) {
        if (pkg == null || ctl == null || !HideStore.apps(ctx).contains(pkg)) return;
        if ("hide".equals(rule)) {
            Set<String> r = HideStore.rules(ctx, pkg);
            r.add(ctl);
            HideStore.saveRules(ctx, pkg, r);
        } else if ("edit".equals(rule)) {
            HideStore.putEdit(ctx, pkg, ctl, value);
        } else if ("name".equals(rule)) {
            HideStore.putName(ctx, pkg, ctl, value);
        } else {
            return;
        }
        HideStore.pushCfgFile(ctx, pkg);
        HideStore.syncSnapshots(ctx);
    }
}
