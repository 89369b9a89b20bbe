/*
 * Keeps global and per-package DPI, size and font-scale overrides in static memory, persisted as
 * one JSON string under KEY. load reads that string from SharedPreferences and hands it to
 * syncFrom, which rebuilds the cache; save serialises the cache with toJson and writes it back.
 * The lookup methods read the shared static state: DPI and font scale fall back to the global
 * values when a package's own value is not positive, while width and height have no fallback. The
 * master flag is stored separately and is not persisted here.
 */
package com.taldedex.moshi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 分应用 DPI / 字体缩放 配置中心。
 *
 * 存储结构：
 * <pre>
 * {
 *   "global": { "dpi": ..., "font": ... },
 *   "apps": {
 *     "包名": { "dpi": ..., "w": ..., "h": ..., "font": ... }
 *   }
 * }
 * </pre>
 *
 * DPI、字体缩放为 0 表示跟随全局；全局 DPI 若为 0 则不启用全局覆盖。
 */
public final class DpiConfig {

    /** 顶层 key。 */
    public static final String KEY = "dpi_configs";
    private static final String SP = "sd_zs";

    /** 全局值，0 表示不覆盖。 */
    private static volatile int sGlobalDpi = 0;
    private static volatile float sGlobalFont = 0f;
    /** 以 package name 为 key 的应用配置。 */
    private static final Map<String, Entry> sApps = new LinkedHashMap<>();
    private static volatile boolean sLoaded = false;
    /** 全局 Master 开关。 */
    private static volatile boolean sMaster = true;

    public static boolean isMaster() { return sMaster; }
    public static void setMaster(boolean on) { sMaster = on; }

    private DpiConfig() {}

    private static SharedPreferences sp(Context ctx) {
        return Prefs.get(ctx);
    }

    /** 读取并同步到内存缓存。 */
    public static synchronized void load(Context ctx) {
        try {
            syncFrom(sp(ctx).getString(KEY, null));
        } catch (Throwable e) {
            // Reached if reading the preference throws, such as getString on a value stored under
            // KEY as another type, so the cache is reset to its no-override state.
            sApps.clear(); sGlobalDpi = 0; sGlobalFont = 0f;
        }
        // Set even after a failure, so isLoaded only reports that a load was attempted.
        sLoaded = true;
    }

    /** 把当前内存缓存写回 SharedPreferences（同步提交）。 */
    public static synchronized void save(Context ctx) {
        // commit writes synchronously and its boolean result is ignored, so a failed write goes
        // unnoticed.
        try { sp(ctx).edit().putString(KEY, toJson()).commit(); }
        catch (Throwable ignored) { }
    }

    /** 从 JSON 字符串同步到内存缓存。 */
    public static synchronized void syncFrom(String json) {
        // The cache is reset first, so null, blank or unparseable input leaves no overrides. A
        // malformed string throws in the JSONObject constructor, before any value is copied in.
        sApps.clear(); sGlobalDpi = 0; sGlobalFont = 0f;
        if (json == null || json.trim().isEmpty()) return;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject gobj = root.optJSONObject("global");
            if (gobj != null) {
                sGlobalDpi = gobj.optInt("dpi", 0);
                sGlobalFont = (float) gobj.optDouble("font", 0);
            }
            JSONObject pkgs = root.optJSONObject("apps");
            if (pkgs != null) {
                Iterator<String> keys = pkgs.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    JSONObject v = pkgs.optJSONObject(k);
                    // Values under "apps" that are not objects are skipped instead of becoming
                    // empty entries.
                    if (v == null) continue;
                    Entry e = new Entry();
                    e.dpi = v.optInt("dpi", 0);
                    e.width = v.optInt("w", 0);
                    e.height = v.optInt("h", 0);
                    e.fontScale = (float) v.optDouble("font", 0);
                    sApps.put(k, e);
                }
            }
        } catch (Throwable ignored) { }
    }

    public static synchronized String toJson() {
        try {
            JSONObject out = new JSONObject();
            JSONObject g = new JSONObject();
            g.put("dpi", sGlobalDpi);
            // The float is widened to double for JSONObject, so 1.1f is written as
            // 1.100000023841858.
            g.put("font", (double) sGlobalFont);
            out.put("global", g);
            JSONObject pkgs = new JSONObject();
            for (Map.Entry<String, Entry> entry : sApps.entrySet()) {
                Entry e = entry.getValue();
                if (e == null) continue;
                JSONObject v = new JSONObject();
                v.put("dpi", e.dpi);
                v.put("w", e.width);
                v.put("h", e.height);
                v.put("font", (double) e.fontScale);
                pkgs.put(entry.getKey(), v);
            }
            out.put("apps", pkgs);
            return out.toString();
        } catch (Throwable ignored) {
            // syncFrom reads this fallback as "no overrides".
            return "{}";
        }
    }

    public static boolean isLoaded() { return sLoaded; }

    // ---------- Global ----------

    public static int getGlobalDpi() { return sGlobalDpi; }
    public static void setGlobalDpi(int dpi) {
        // Negative input clamps to 0, which turns the global override off, for example -5 becomes
        // 0.
        sGlobalDpi = Math.max(0, dpi);
    }

    public static float getGlobalFontScale() { return sGlobalFont; }
    public static void setGlobalFontScale(float scale) {
        sGlobalFont = Math.max(0f, scale);
    }

    // ---------- Per app ----------

    public static Entry getApp(String pkg) {
        // Returns the cached Entry itself, so changing its fields changes the lookups immediately.
        if (pkg == null) return null;
        return sApps.get(pkg);
    }

    public static void putApp(String pkg, Entry entry) {
        if (pkg == null || pkg.isEmpty()) return;
        // A null entry removes the package, and an empty package name is ignored.
        if (entry == null) sApps.remove(pkg);
        else sApps.put(pkg, entry);
    }

    public static void removeApp(String pkg) {
        if (pkg != null) sApps.remove(pkg);
    }

    public static void clearAppConfig(String pkg) { removeApp(pkg); }

    public static synchronized List<String> getAllConfiguredPackages() {
        List<String> out = new ArrayList<>(sApps.keySet());
        // Returns a sorted copy, independent of insertion order in the map.
        Collections.sort(out);
        return out;
    }

    /** 返回当前快照。 */
    public static synchronized Map<String, Entry> snapshot() {
        // The map is copied, but the Entry objects in it are the same ones the cache holds.
        return new LinkedHashMap<>(sApps);
    }

    // ---------- Lookup ----------

    public static int dpiFor(String pkg) {
        Entry app = pkg == null ? null : sApps.get(pkg);
        // Example: with app dpi 0 and global 320 the result is 320, and with app dpi 480 it is
        // 480.
        if (app != null && app.dpi > 0) return app.dpi;
        return sGlobalDpi;
    }

    public static int widthFor(String pkg) {
        Entry app = pkg == null ? null : sApps.get(pkg);
        // There is no global fallback here, and a negative stored width reads as 0.
        return app != null ? Math.max(0, app.width) : 0;
    }

    public static int heightFor(String pkg) {
        Entry app = pkg == null ? null : sApps.get(pkg);
        return app != null ? Math.max(0, app.height) : 0;
    }

    public static float fontScaleFor(String pkg) {
        Entry app = pkg == null ? null : sApps.get(pkg);
        if (app != null && app.fontScale > 0) return app.fontScale;
        return sGlobalFont;
    }

    /** 是否对该 App 至少有一项覆盖。 */
    public static boolean hasAny(String pkg) {
        // The global values count too, so a global DPI of 320 makes this true for every package,
        // even one with no entry.
        return dpiFor(pkg) > 0
                || widthFor(pkg) > 0
                || heightFor(pkg) > 0
                || fontScaleFor(pkg) > 0f;
    }

    // ---------- Entry ----------

    public static final class Entry {
        public int dpi;        // 0 表示跟随全局
        public int width;       // 0 表示不覆盖
        public int height;      // 0 表示不覆盖
        public float fontScale; // 0 表示跟随全局

        public Entry() {}
        public Entry(int dpi, int width, int height, float fontScale) {
            this.dpi = dpi; this.width = width; this.height = height; this.fontScale = fontScale;
        }

        /** 是否全字段都未设置。 */
        public boolean isEmpty() {
            // Looks only at this entry's fields and ignores the global values.
            return dpi <= 0 && width <= 0 && height <= 0 && fontScale <= 0f;
        }

        public String summarize(int globalDpi, float globalFont) {
            StringBuilder sb = new StringBuilder();
            if (dpi > 0) sb.append("DPI ").append(dpi);
            // Size is shown only when both dimensions are positive.
            if (width > 0 && height > 0) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(width).append("×").append(height);
            }
            float f = fontScale > 0 ? fontScale : globalFont;
            // The font part is left out when the scale is within 0.001 of 1.0. Example: dpi 400,
            // 1080×2400, fontScale 0 and globalFont 1.15 give "DPI 400 · 1080×2400 · 字体 1.15x".
            // Locale.US keeps the decimal point a dot.
            if (f > 0 && Math.abs(f - 1f) > 0.001f) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append("字体 ").append(String.format(Locale.US, "%.2f", f)).append("x");
            }
            // Reached only when there is no DPI, no full size and no non-1.0 font; dpi is then not
            // positive, so the "enabled, following global" label is appended and returned.
            if (sb.length() == 0) {
                sb.append(dpi > 0 ? "" : "已启用（跟随全局）").append("");
            }
            return sb.length() == 0 ? "跟随全局" : sb.toString();
        }
    }
}
