package com.taldedex.moshi.skip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taldedex.moshi.Main;
import com.taldedex.moshi.Theme;
import com.taldedex.moshi.hide.AdFilter;
import com.taldedex.moshi.hide.HookKit;

/**
 * 移花接木（目标应用进程里）：Main 只对移花接木清单（快照 skipapps）里的包调 install。
 * 读的是 Main 启动时那份快照（HookKit.init，SkipStore.snapshotBlock 写的各行），
 * 挂 Instrumentation#callActivityOnCreate 之后，每个页面建好时：
 *  - skipmaster=1 且 skipon=1：页面是某条规则的开屏页（skiprules=开屏|目标|备注;…；标过开屏页时
 *    第一条是 skipsplash|首条留空规则的目标）→ 启动目标页、关掉开屏页。
 *    开屏页留空的规则 = 不管从哪页启动：管本进程建的第一个页面。
 *  - adfilter=1：AdFilter 认出的广告页关掉；其它页面每次布局后把认出的广告位藏起来。
 *  - skiphud=1：留下的页面顶上浮一行状态（当前页面类名 + 刚做了什么），HUD 外观：skiphudskin（没有就跟控件悬浮窗
 *    hidefloatskin）、skiphudalpha 框透明度、skip_hudtextalpha 文字透明度、skiphudscale 窗口、skiphudfont 字号。
 *  - skiplog=1：每次命中发给 App 记进命中记录（at|类名|结果码，见 RES_*），日志进「移花接木」分区；
 *    skipsample=1：经过的每个页面都记一条（RES_SAMPLE），给用户挑规则。
 */
public final class SkipHook {

    /** 命中记录的结果码（SkipStore.Rec.res）。 */
    public static final int RES_JUMP = 1, RES_AD_PAGE = 2, RES_SAMPLE = 3, RES_AD_VIEW = 4;

    private static volatile Bundle sCfg;
    private static volatile boolean sSeen;
    private static volatile String sLast;

    private SkipHook() {}

    public static void install(Main main, Bundle cfg) {
        sCfg = cfg;
        sSeen = false;
        sLast = null;
        HookKit.afterActivity(main, "callActivityOnCreate", SkipHook::onCreated);
        HookKit.funcLog("skip", "移花接木已挂：总开关 " + cfg.getString("skipmaster", "0") + "，本应用 "
                + cfg.getString("skipon", "0") + "，规则 " + cfg.getString("skiprules", ""));
    }

    private static void onCreated(Activity a) {
        Bundle c = sCfg;
        String cls = a.getClass().getName();
        boolean first = !sSeen;
        sSeen = true;
        if (on(c, "skipsample")) record(a, cls, RES_SAMPLE);
        boolean ad = c.getBoolean("adfilter", false);
        String home = on(c, "skipmaster") && on(c, "skipon") ? homeFor(c.getString("skiprules", ""), cls, first) : null;
        if (home != null) {
            try {
                a.startActivity(new Intent().setClassName(a, home));
                a.finish();
                sLast = "已跳过 " + shortName(cls) + " → " + shortName(home);
                hit(a, cls, RES_JUMP, "跳转 " + cls + " → " + home);
            } catch (Throwable t) {
                HookKit.funcLog("skip", "目标页打不开 " + home + "：" + t);
            }
        } else if (ad && AdFilter.isAdActivity(a, a)) {
            a.finish();
            sLast = "已关广告页 " + shortName(cls);
            hit(a, cls, RES_AD_PAGE, "关广告页 " + cls);
        } else if (ad) {
            final View decor = a.getWindow().getDecorView();
            decor.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                    hideAds(a, decor, (long) decor.getWidth() * decor.getHeight()));
        }
        // 关掉的页面不显示；做过的事在下一个显示的页面上说一次
        if (on(c, "skiphud") && !a.isFinishing()) {
            hud(a, shortName(cls) + " · " + (sLast == null ? "未命中规则" : sLast));
            sLast = null;
        }
    }

    /** cls 该跳去的目标页：开屏页是 cls 的规则优先；留空的规则只管第一个页面；没有为 null。 */
    private static String homeFor(String rules, String cls, boolean first) {
        String any = null;
        for (String r : rules.split(";")) {
            String[] p = r.split("\\|", -1);
            if (p.length < 2 || p[1].isEmpty() || p[1].equals(cls)) continue;
            if (p[0].equals(cls)) return p[1];
            if (p[0].isEmpty() && any == null) any = p[1];
        }
        return first ? any : null;
    }

    /** 从 v 往下找广告位（面积对照整个窗口），找到就藏起来。 */
    private static void hideAds(Activity a, View v, long area) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (AdFilter.isAdView(a, v, area)) {
            v.setVisibility(View.GONE);
            sLast = "已藏广告位 " + shortName(v.getClass().getName());
            hit(a, a.getClass().getName(), RES_AD_VIEW, "藏广告位 " + v.getClass().getName() + " @ " + a.getClass().getName());
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) hideAds(a, g.getChildAt(i), area);
        }
    }

    /** 一次命中：命中记录开着才记，日志由 funcLog 按同一开关（skiplog）放行。 */
    private static void hit(Activity a, String cls, int res, String line) {
        if (on(sCfg, "skiplog")) record(a, cls, res);
        HookKit.funcLog("skip", line);
    }

    private static void record(Activity a, String cls, int res) {
        HookKit.skipRecord(a, System.currentTimeMillis() + "|" + cls + "|" + res);
    }

    /** 状态行：加在窗口 decor 顶部居中。 */
    private static void hud(Activity a, String text) {
        Bundle c = sCfg;
        float dp = a.getResources().getDisplayMetrics().density * HookKit.num(c, "skiphudscale", 1f);
        int[] col = Theme.btnColors((int) HookKit.num(c, "skiphudskin", HookKit.num(c, "hidefloatskin", -1f)));
        TextView t = new TextView(a);
        t.setText(text);
        t.setSingleLine(true);
        t.setTextSize(12f * HookKit.num(c, "skiphudfont", 1f));
        t.setTextColor(Color.argb(Math.round(HookKit.num(c, "skip_hudtextalpha", 100f) * 2.55f), 255, 255, 255));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(col[0]);
        bg.setCornerRadius(8 * dp);
        bg.setStroke(Math.max(1, Math.round(dp)), col[1]);
        t.setBackground(bg);
        t.setPadding(Math.round(10 * dp), Math.round(4 * dp), Math.round(10 * dp), Math.round(4 * dp));
        t.setAlpha(HookKit.num(c, "skiphudalpha", 100f) / 100f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = Math.round(32 * dp);
        ((ViewGroup) a.getWindow().getDecorView()).addView(t, lp);
    }

    private static boolean on(Bundle c, String key) { return "1".equals(c.getString(key)); }

    private static String shortName(String cls) { return cls.substring(cls.lastIndexOf('.') + 1); }
}
