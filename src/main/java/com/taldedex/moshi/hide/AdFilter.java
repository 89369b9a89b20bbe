/*
 * Decides whether an activity or view looks like an ad screen by keyword matching, and hooks the
 * show methods of known ad SDK classes so that those calls are skipped. Configuration lives in
 * volatile static fields that loadCfg refreshes at most once every 3 seconds. Each public check
 * calls loadCfg first, so switch and keyword changes apply within that window. Activity class
 * names are tested by hitKey under three matching rules. Views match on resource entry name or
 * class name, plus an optional area threshold. Errors make checks return false or hooks count 0
 * instead of propagating.
 */
package com.taldedex.moshi.hide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 去广告：识别开屏广告。
 *
 *  ①【Activity 类名】含点的关键词按小写子串匹配；大写开头的关键词按原样子串匹配；
 *    其余关键词按小写匹配，且两侧须为非字母数字边界。
 *  ②【视图 id/类名】关键词命中，且面积 ≥ 参考面积的 60%（参考面积 ≤ 0 时不校验面积）。
 *  ③【第三方广告 SDK 显示】HookKit.hookBefore 挂 SDK 展示方法，直接跳过。
 * 用户可在 hide_ad_keys 中逐行追加 Activity 关键词。
 */
public final class AdFilter {

    /**
     * Preferences file holding the user's extra activity keywords under K_KEYS, one per line.
     */
    private static final String SP = "hide_custom";
    private static final String K_ON = "hide_ad";
    private static final String K_SKIP = "hide_ad_skip";
    private static final String K_KEYS = "hide_ad_keys";

    /**
     * Entries containing a dot match case-insensitively as substrings, while capitalized ones
     * match case-sensitively. For example, "AdActivity" hits "com.x.AdActivity" and also
     * "com.x.MyAdActivityHost".
     */
    private static final String[] DEFAULT_ACTIVITY_KEYS = {"com.qq.e.ads.", "com.bytedance.sdk.openadsdk", "com.bykv.vk.openvk",
            "com.kwad.sdk", "com.sigmob.sdk", "com.mintegral.msdk",
            "com.baidu.mobads", "com.alibaba.mob.ad", "cn.manniu.ad", "com.mbridge.msdk",
            "com.vungle.", "com.unity3d.ads", "com.google.android.gms.ads", "com.applovin",
            "com.inmobi.ads", "com.chartboost", "com.ironsource", ".AdActivity", ".AdActivity$", "AdActivity",
            ".AdSplashActivity", "SplashAdActivity", "AdSplash", ".InterstitialAdActivity",
            "RewardVideoActivity", "RewardActivity", ".ad.Ad", ".ads.Splash", "SplashAd",
            "NativeAdActivity", "AdShowActivity", "com.android.settings.Ad"};
    /** 视图 id/类名关键词 */
    private static final String[] DEFAULT_VIEW_KEYS = {
            "splash_ad", "splashad", "ad_container", "adcontainer", "ad_layout", "adlayout",
            "ad_view", "adview", "ad_image_view", "adimageview", "ad_flash", "adflash",
            "ad_splash", "adsplash", "tt_splash", "ttsplash", "tt_ad", "ttad",
            "tt_splash_container", "ksad", "ks_ad", "kwad", "gdt_ad", "gdtad",
            "advert", "advertising", "advertisement"};
    /**
     * The fields are volatile so values written by loadCfg on one thread are visible to others.
     * Key arrays are replaced whole, never mutated in place.
     */
    private static volatile boolean sOn = true, sSkip = false;
    private static volatile String[] sActKeys = DEFAULT_ACTIVITY_KEYS;
    private static volatile String[] sViewKeys = DEFAULT_VIEW_KEYS;
    /**
     * Starting at 0 makes the first call always load.
     */
    private static volatile long sCfgAt = 0;

    private static void loadCfg(Context ctx) {
        if (ctx == null) return;
        try {
            long now = System.currentTimeMillis();
            // Throttle: a load at t=1000 makes a call at 3500 return early, while a call at 4000
            // reloads (4000-1000 is not < 3000). The timestamp is set before loading, so a failed
            // load is also not retried until the window passes.
            if (now - sCfgAt < 3000) return;
            sCfgAt = now;
            // 广告开关取自模块的隐藏配置；跳过开关固定为关
            Bundle rc = HookKit.hideConfig(HideStore.hookPkg(), false);
            // When no config Bundle comes back, sOn keeps its previous value, which starts as
            // true.
            if (rc != null) { sOn = rc.getBoolean("adfilter", true); sSkip = false; }
            try {
                String userKeys = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
                        .getString(K_KEYS, "");
                if (userKeys != null && !userKeys.trim().isEmpty()) {
                    // Defaults come first in insertion order, and duplicates are dropped. User
                    // lines are trimmed and blank ones skipped, so "Foo\n\n Bar " adds "Foo" and
                    // "Bar".
                    Set<String> merged = new LinkedHashSet<>();
                    merged.addAll(Arrays.asList(DEFAULT_ACTIVITY_KEYS));
                    for (String s : userKeys.split("\n")) if (!s.trim().isEmpty()) merged.add(s.trim());
                    sActKeys = merged.toArray(new String[0]);
                } else {
                    sActKeys = DEFAULT_ACTIVITY_KEYS;
                }
            } catch (Throwable ignored) {
                sActKeys = DEFAULT_ACTIVITY_KEYS;
            }
        } catch (Throwable ignored) {}
    }

    /** 广告过滤是否开启 */
    public static boolean on(Context ctx) { loadCfg(ctx); return sOn; }
    /**
     * Returns sSkip, which nothing in this class ever sets to true.
     */
    public static boolean skipOn(Context ctx) { loadCfg(ctx); return sSkip; }

    public static boolean isAdActivity(Context ctx, Activity act) {
        if (act == null) return false;
        try {
            loadCfg(ctx); if (!sOn) return false;
            String n = act.getClass().getName();
            if (n == null) return false;
            String ln = n.toLowerCase();
            for (String k : sActKeys) {
                if (k == null || k.isEmpty()) continue;
                if (hitKey(n, k, ln)) return true;
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }
    /**
     * 类名命中算法：
     * 含点 → 小写类名包含小写关键词即命中；
     * 首字大写 → 原类名包含关键词即命中；
     * 其它 → 小写匹配，且命中处两侧均非字母数字时才算命中。
     * ln 为调用方传入的小写类名，避免重复计算。
     */
    private static boolean hitKey(String n, String k, String ln) {
        try {
            // A dotted key such as "com.vungle." matches anywhere in the lowercased name, ignoring
            // case.
            if (k.indexOf('.') >= 0) {
                if (ln.contains(k.toLowerCase())) return true;
                return false;
            }
            // Callers skip null and empty keys, so charAt(0) is always valid here.
            if (Character.isUpperCase(k.charAt(0))) {
                if (n.contains(k)) return true;
                return false;
            }
            // A lowercase key needs non-alphanumeric neighbours. In "com.x.loader", "ad" is found
            // at index 8 after 'o', fails the left check, and no later match exists, so the result
            // is false. In "com.x.ad.main", the dots are boundaries, so it hits.
            String lk = k.toLowerCase();
            int i = ln.indexOf(lk);
            while (i >= 0) {
                boolean left = i - 1 < 0 || !isAlnum(ln.charAt(i - 1));
                int end = i + lk.length();
                boolean right = end >= ln.length() || !isAlnum(ln.charAt(end));
                if (left && right) return true;
                // Restarting one character later lets overlapping occurrences be tried too.
                i = ln.indexOf(lk, i + 1);
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }
    private static boolean isAlnum(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * 判定某个 View 是否广告位：
     *  ▸ id/类名 命中关键词 且 面积 ≥ 参考面积的 60% → 视为广告/全屏浮层。
     */
    public static boolean isAdView(Context ctx, View v, long refArea) {
        if (v == null) return false;
        try {
            loadCfg(ctx); if (!sOn) return false;
            String id = idName(v);
            String cls = v.getClass().getName();
            String hit = null;
            for (String k : sViewKeys) {
                if (k == null || k.isEmpty()) continue;
                // View keys are lowercase and compared against lowercased id and class names; the
                // first matching key ends the scan.
                if ((id != null && id.toLowerCase().contains(k))
                        || (cls != null && cls.toLowerCase().contains(k))) { hit = k; break; }
            }
            if (hit == null) return false;
            // 参考面积 ≤ 0 时不校验面积
            if (refArea > 0) {
                // Long multiplication avoids int overflow for large views. With refArea 1,000,000,
                // the threshold is 600,000, so a 900x700 view (630,000) passes and an 800x700 one
                // (560,000) fails.
                long area = (long) v.getWidth() * (long) v.getHeight();
                long need = (refArea * 60) / 100;
                return area >= need;
            }
            return true;
        } catch (Throwable ignored) { return false; }
    }

    private static String idName(View v) {
        try {
            int id = v.getId();
            // An id of 0 is treated like NO_ID, and both yield no name.
            if (id == View.NO_ID || id == 0) return null;
            String full = v.getResources().getResourceName(id); // package:id/name
            if (full == null) return null;
            int slash = full.indexOf('/');
            // Keeps only the entry name, so "com.app:id/splash_ad" becomes "splash_ad".
            return slash >= 0 ? full.substring(slash + 1) : full;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * 对已知第三方广告 SDK 的展示方法挂 before，直接跳过调用。
     */
    public static void installSdkHooks(final ClassLoader cl, Context ctx) {
        int n = 0;
        n += hookShow(cl, "com.qq.e.ads.splash.SplashAD", new String[]{"show", "fetchAndShowIn"});
        // Entries with a null method list still load the class but add no hook and contribute 0.
        n += hookShow(cl, "com.bytedance.sdk.openadsdk.AdSlot", null);
        n += hookShow(cl, "com.bykv.vk.openvk.TTSplashAd", new String[]{"show"});
        n += hookShow(cl, "com.bytedance.sdk.openadsdk.TTSplashAd", new String[]{"show"});
        n += hookShow(cl, "com.kwad.sdk.api.KsSplashScreenAd$SplashScreenAdInteractionListener", null);
        n += hookShow(cl, "com.kwad.sdk.core.response.model.AdTemplate", null);
        n += hookShow(cl, "com.sigmob.sdk.splash.SigmobSplashAd", new String[]{"show"});
        n += hookShow(cl, "com.mbridge.msdk.splash.out.SplashShowListener", null);
        if (n > 0) HookKit.trace("广告 SDK 钩子已挂 " + n + " 个");
        else HookKit.trace("广告 SDK 钩子：这个 App 里没有已知的 SplashAd 类（走结构特征那条路）");
    }

    /** 对类的指定方法挂 before：直接 skip，不展示；未指定方法时不挂，返回 0 */
    private static int hookShow(ClassLoader cl, String cls, String[] only) {
        try {
            Class<?> c = HookKit.loadClass(cl, cls);
            if (c == null) return 0;
            // The class is loaded before the list is checked, so a missing class and an empty list
            // both return 0.
            if (only == null || only.length == 0) return 0;
            int ok = 0;
            for (final String m : only) {
                try {
                    // Each hooked call runs ch.skip and logs class#method. A failure while hooking
                    // one method is caught, so the remaining methods are still tried.
                    HookKit.hookBefore(c, m, ch -> {
                        try { ch.skip(); HookKit.trace("★ 广告 SDK 拦截：" + cls + "#" + m); } catch (Throwable ig) {}
                    });
                    // Counts a method only when hookBefore returned without throwing.
                    ok++;
                } catch (Throwable ignored) {}
            }
            return ok;
        } catch (Throwable ignored) { return 0; }
    }

    private AdFilter() {}
}
