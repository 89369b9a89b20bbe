/*
 * Wraps DpiConfig's in-memory state together with the switches kept directly in Prefs, and pushes
 * every change outward. Mutators call ensureLoaded first so DpiConfig holds the stored entries
 * before they are changed, then DpiConfig.save, then push rewrites dpi_cfg.json and calls
 * HideStore.syncSnapshots so each target's snapshot reflects the change. The master switch lives
 * in Prefs and is mirrored into DpiConfig by load and setMaster.
 */
package com.taldedex.moshi.sight;

import android.content.Context;
import android.content.pm.PackageManager;

import com.taldedex.moshi.DpiConfig;
import com.taldedex.moshi.Prefs;
import com.taldedex.moshi.hide.HideStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * 「DPI & 分辨率」页的存储：DpiConfig（sd_zs 里的 dpi_configs）外加总开关、调试日志开关。
 * 每次改动：存盘 → 重写 files/dpi_cfg.json（DPI 底本）→ 重推各目标应用的配置快照。
 */
public final class SightPrefs {

    /** sd_zs 里的 DPI 总开关，默认开。 */
    private static final String K_MASTER = "dpi_master";
    /** sd_zs 里的 DPI 调试日志开关，默认关。 */
    private static final String K_LOG = "dpi_log";
    /** filesDir 里的 DPI 底本（Backup 会打包它）。 */
    private static final String CFG_FILE = "dpi_cfg.json";

    private SightPrefs() {}

    /** 从 sd_zs 读进内存，总开关也一并交给 DpiConfig。 */
    public static void load(Context ctx) {
        DpiConfig.load(ctx);
        // The master switch comes from Prefs, not from dpi_configs, so it is applied again after
        // every load.
        DpiConfig.setMaster(masterOn(ctx));
    }

    private static void ensureLoaded(Context ctx) {
        if (!DpiConfig.isLoaded()) load(ctx);
    }

    public static boolean masterOn(Context ctx) {
        // A read error counts as on, the same as the default.
        try { return Prefs.get(ctx).getBoolean(K_MASTER, true); } catch (Throwable t) { return true; }
    }

    /** 改总开关；目标应用重启后生效。 */
    public static void setMaster(Context ctx, boolean on) {
        // commit writes synchronously, so the new value is on disk before push rebuilds the
        // snapshots.
        try { Prefs.get(ctx).edit().putBoolean(K_MASTER, on).commit(); } catch (Throwable ignored) {}
        DpiConfig.setMaster(on);
        push(ctx);
    }

    public static Map<String, DpiConfig.Entry> snapshot() { return DpiConfig.snapshot(); }

    public static DpiConfig.Entry getApp(String pkg) { return DpiConfig.getApp(pkg); }

    /** 卡片上的一行摘要：自己的值，字体没设就显示全局值。 */
    public static String origSummary(DpiConfig.Entry e) {
        if (e == null) return "跟随全局";
        return e.summarize(DpiConfig.getGlobalDpi(), DpiConfig.getGlobalFontScale());
    }

    /** 1.15 → "1.15"，0.9 → "0.9"，1.0 → "1"（小数点固定为 "."）。 */
    public static String fmtFloat(float f) {
        // Rounds to two decimals first, e.g. 1.149 becomes 1.15; Locale.US keeps the decimal point
        // a dot whatever the device language.
        String s = String.format(Locale.US, "%.2f", f);
        if (s.indexOf('.') >= 0) {
            while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** 系统里的应用名，拿不到就用包名。 */
    public static String labelOf(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
            // A blank label falls back to the package; a package that is not installed throws and
            // is caught below with the same fallback.
            return label.trim().isEmpty() ? pkg : label;
        } catch (Throwable t) {
            return pkg;
        }
    }

    public static void putApp(Context ctx, String pkg, DpiConfig.Entry e) {
        ensureLoaded(ctx);
        DpiConfig.putApp(pkg, e);
        saveAndPush(ctx);
    }

    /** 删掉这个应用的 DPI 配置；目标应用下次启动就不再改 DPI。 */
    public static void clear(Context ctx, String pkg) {
        ensureLoaded(ctx);
        DpiConfig.removeApp(pkg);
        saveAndPush(ctx);
    }

    /** 整体替换 DPI 配置；导入后什么都没有（如 "{}" 清空）时总开关也关掉。 */
    public static void importJson(Context ctx, String json) {
        // No ensureLoaded here, since syncFrom replaces the whole configuration.
        DpiConfig.syncFrom(json);
        // The master is turned off only when nothing remains: no app entries, a global DPI of at
        // most 0 and a global font scale of at most 0.
        if (DpiConfig.getAllConfiguredPackages().isEmpty()
                && DpiConfig.getGlobalDpi() <= 0 && DpiConfig.getGlobalFontScale() <= 0f) {
            try { Prefs.get(ctx).edit().putBoolean(K_MASTER, false).commit(); } catch (Throwable ignored) {}
            DpiConfig.setMaster(false);
        }
        saveAndPush(ctx);
    }

    public static Collection<String> appsOf(Context ctx) {
        ensureLoaded(ctx);
        return DpiConfig.getAllConfiguredPackages();
    }

    public static boolean hasApp(Context ctx, String pkg) {
        ensureLoaded(ctx);
        return DpiConfig.getApp(pkg) != null;
    }

    public static boolean logDpiOn(Context ctx) {
        try { return Prefs.get(ctx).getBoolean(K_LOG, false); } catch (Throwable t) { return false; }
    }

    public static void setLogDpi(Context ctx, boolean on) {
        try { Prefs.get(ctx).edit().putBoolean(K_LOG, on).commit(); } catch (Throwable ignored) {}
    }

    /** 日志开关随快照（logdpi=0|1）送到各目标应用；目标应用重进一次才开始记。 */
    public static void pushLogFlag(Context ctx, boolean on) {
        // The pref is written only when it changes, but snapshots are synced every time.
        if (logDpiOn(ctx) != on) setLogDpi(ctx, on);
        HideStore.syncSnapshots(ctx);
    }

    /** 把当前 DPI 配置（DpiConfig.toJson）写成 filesDir/dpi_cfg.json。 */
    public static void writeCfgFile(Context ctx) {
        ensureLoaded(ctx);
        FileOutputStream out = null;
        try {
            // The file is overwritten on each call; a write error leaves whatever was written so
            // far.
            out = new FileOutputStream(new File(ctx.getFilesDir(), CFG_FILE));
            out.write(DpiConfig.toJson().getBytes("UTF-8"));
        } catch (Throwable ignored) {
        } finally {
            if (out != null) { try { out.close(); } catch (Throwable ignored) {} }
        }
    }

    private static void saveAndPush(Context ctx) {
        DpiConfig.save(ctx);
        push(ctx);
    }

    private static void push(Context ctx) {
        writeCfgFile(ctx);
        // A sync failure is ignored, so the saved prefs and the JSON file stay written even if the
        // snapshots are not refreshed.
        try { HideStore.syncSnapshots(ctx); } catch (Throwable ignored) {}
    }
}
