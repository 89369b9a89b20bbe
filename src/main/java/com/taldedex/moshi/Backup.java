/*
 * Packs the two SharedPreferences stores, an optional background image and an optional DPI file
 * into one zip, and unpacks such a zip to overwrite them. export snapshots both stores as JSON,
 * writes the entries in a fixed order and ends with a readable summary. importFrom buffers every
 * known entry in memory before anything is changed. It then rewrites the stores through restore,
 * which clears a store and re-types each JSON value. dump and restore mirror each other, and after
 * a restore importFrom reloads the skin and re-pushes snapshots.
 */
package com.taldedex.moshi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.sight.SightPrefs;
import com.taldedex.moshi.skip.SkipStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 天帝模式 · 全量配置备份 / 恢复
 *
 * .zip 里的文件：
 *   · settings.json    : Prefs.get 的所有 key
 *   · hide_custom.json : hide_custom sp 的所有 key
 *   · bg_custom.jpg    : 当前自定义背景图（可选）
 *   · dpi_cfg.json     : filesDir 里的 dpi_cfg.json（可选）
 *   · info.txt         : 人读的时间 / 包名 / 版本 / 键数
 */
public final class Backup {

    private Backup() { }

    /**
     * NAME_PREFIX and EXT frame the name built by suggestFileName; MIME is the type handed to the
     * document picker.
     */
    public static final String EXT = ".zip";
    public static final String MIME = "application/zip";
    public static final String NAME_PREFIX = "天帝模式_备份_";
    private static final String ENTRY_SETTINGS = "settings.json";
    private static final String ENTRY_HIDE = "hide_custom.json";
    private static final String ENTRY_BG = "bg_custom.jpg";
    private static final String ENTRY_DPI = "dpi_cfg.json";
    private static final String ENTRY_INFO = "info.txt";

    public static String suggestFileName() {
        // Locale.US keeps the digits ASCII whatever the device locale; the pattern yields 8 date
        // digits, an underscore and 6 time digits between prefix and extension.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return NAME_PREFIX + ts + EXT;
    }

    /** 把当前所有配置写到给定输出流。成功返回打包的 key 数 */
    public static int export(Context ctx, OutputStream out) throws Exception {
        // Both stores are turned into JSON before the zip is opened, so the key counts in info.txt
        // and the return value describe exactly what was written.
        SharedPreferences sd = Prefs.get(ctx);
        SharedPreferences hc = ctx.getApplicationContext()
                .getSharedPreferences("hide_custom", Context.MODE_PRIVATE);
        JSONObject sdJson = dump(sd);
        JSONObject hcJson = dump(hc);
        ZipOutputStream zip = new ZipOutputStream(out);
        try {
            zip.putNextEntry(new ZipEntry(ENTRY_SETTINGS));
            zip.write(sdJson.toString().getBytes("UTF-8"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(ENTRY_HIDE));
            zip.write(hcJson.toString().getBytes("UTF-8"));
            zip.closeEntry();
            int bgBytes = 0;
            try {
                // Any failure while copying the image is swallowed so the export still completes;
                // bgBytes is used only for the summary line.
                File bg = ThemeBg.file(ctx);
                if (bg != null && bg.exists() && bg.length() > 0) {
                    bgBytes = (int) bg.length();
                    zip.putNextEntry(new ZipEntry(ENTRY_BG));
                    try (FileInputStream fis = new FileInputStream(bg)) {
                        // Copies in 8 KB chunks; read returns -1 at end of file, which ends the
                        // loop.
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = fis.read(buf)) > 0) zip.write(buf, 0, n);
                    }
                    zip.closeEntry();
                }
            } catch (Throwable ignored) { }
            // dpi_cfg.json：filesDir 里的 DPI 底本（可选）
            int dpiBytes = 0;
            try {
                // Same optional-copy pattern as the background image, reading the file from the
                // app's private files directory.
                File dpiF = new File(ctx.getFilesDir(), ENTRY_DPI);
                if (dpiF.exists() && dpiF.length() > 0) {
                    dpiBytes = (int) dpiF.length();
                    zip.putNextEntry(new ZipEntry(ENTRY_DPI));
                    try (FileInputStream fis = new FileInputStream(dpiF)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = fis.read(buf)) > 0) zip.write(buf, 0, n);
                    }
                    zip.closeEntry();
                }
            } catch (Throwable ignored) { }
            // info.txt：人读的
            StringBuilder info = new StringBuilder();
            info.append("天帝模式 配置备份\n");
            info.append("时间: ").append(new Date().toString()).append('\n');
            info.append("包名: ").append(ctx.getPackageName()).append('\n');
            info.append("版本: ").append(versionName(ctx)).append('\n');
            info.append("sp sd_zs 键数: ").append(sdJson.length()).append('\n');
            info.append("sp hide_custom 键数: ").append(hcJson.length()).append('\n');
            // countIcons counts hide_custom keys that begin with icons_, so a store holding
            // icons_a, icons_b and theme reports 2.
            info.append("控件缩略图: ").append(countIcons(hcJson)).append(" 张\n");
            info.append("自定义背景图: ").append(bgBytes > 0 ? (bgBytes + " 字节") : "无").append('\n');
            info.append("DPI 底本: ").append(dpiBytes > 0 ? (dpiBytes + " 字节") : "无").append('\n');
            info.append("\n说明：恢复后会自动重推配置快照到各目标应用，不需要手动再改一遍。\n");
            zip.putNextEntry(new ZipEntry(ENTRY_INFO));
            zip.write(info.toString().getBytes("UTF-8"));
            zip.closeEntry();
        } finally {
            // finish() writes the zip central directory but does not close the stream. The caller
            // owns out and closes it. A failure here fails the export: the archive is unreadable.
            zip.finish();
        }
        // The return is the sum of both stores' key counts, e.g. 30 settings keys plus 12
        // hide_custom keys gives 42; the image, DPI file and info.txt are not counted.
        return sdJson.length() + hcJson.length();
    }

    private static int countIcons(JSONObject hc) {
        int n = 0;
        try {
            // Walks the exported JSON rather than the store, so only keys that dump kept are
            // counted; a failure returns the count reached so far.
            Iterator<String> it = hc.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (k != null && k.startsWith("icons_")) n++;
            }
        } catch (Throwable ignored) { }
        return n;
    }

    /** 把 sp 所有 key 转成 JSONObject（Set 转成字符串数组） */
    private static JSONObject dump(SharedPreferences sp) {
        // Only the five scalar types and Sets are copied; null keys or values and any other value
        // type are dropped without notice, and a failure part way returns whatever was copied
        // until then.
        JSONObject obj = new JSONObject();
        try {
            Map<String, ?> all = sp.getAll();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();
                if (k == null || v == null) continue;
                if (v instanceof Boolean || v instanceof Integer || v instanceof Long
                        || v instanceof Float || v instanceof String) {
                    obj.put(k, v);
                } else if (v instanceof Set<?>) {
                    JSONArray ja = new JSONArray();
                    // Each Set member is stringified, so a string set {a, b} becomes the JSON
                    // array ["a","b"].
                    for (Object o : (Set<?>) v) ja.put(String.valueOf(o));
                    obj.put(k, ja);
                }
            }
        } catch (Throwable ignored) { }
        return obj;
    }

    private static String versionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            // A lookup failure yields ? instead of aborting the export.
            return "?";
        }
    }

    /** 从输入流读 zip 整体覆盖配置。成功返回 sp key 数 */
    public static int importFrom(Context ctx, InputStream in) throws Exception {
        // Each slot stays null until the zip supplies that entry; a repeated entry name overwrites
        // the earlier one.
        String sdJson = null, hcJson = null;
        byte[] bgBytes = null;
        // 旧版本备份没有 dpi_cfg.json
        byte[] dpiBytes = null;
        ZipInputStream zis = new ZipInputStream(in);
        try {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName();
                // Only the four known names are buffered; info.txt and any other entry are
                // skipped, so the summary never affects a restore.
                if (ENTRY_SETTINGS.equals(name) || ENTRY_HIDE.equals(name)
                        || ENTRY_BG.equals(name) || ENTRY_DPI.equals(name)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = zis.read(buf)) > 0) bos.write(buf, 0, n);
                    if (ENTRY_BG.equals(name)) {
                        bgBytes = bos.toByteArray();
                    } else if (ENTRY_DPI.equals(name)) {
                        dpiBytes = bos.toByteArray();
                    } else {
                        String s = new String(bos.toByteArray(), "UTF-8");
                        if (ENTRY_SETTINGS.equals(name)) sdJson = s; else hcJson = s;
                    }
                }
                zis.closeEntry();
            }
        } finally {
            // Closing the ZipInputStream also closes in, the caller's stream; errors from that
            // close are ignored.
            try { zis.close(); } catch (Throwable ignored) { }
        }
        // This check runs after the whole zip is read and before either store is touched, so a zip
        // without settings.json changes nothing.
        if (sdJson == null) {
            throw new IllegalArgumentException("这个 zip 里没有 settings.json，不是本模块的备份");
        }
        int total = 0;
        // hide_custom.json is parsed before the settings are committed, so a malformed one throws
        // while both stores are still untouched.
        JSONObject hcObj = hcJson == null ? null : new JSONObject(hcJson);
        // settings.json is restored first; hide_custom is rewritten only if the backup carried it,
        // otherwise that store keeps its current keys.
        total += restore(Prefs.get(ctx), sdJson);
        if (hcJson != null) {
            // 备份里没有「移花接木」的键（旧版本备份）才先记下当前那份，覆盖 hide_custom 后补回来
            boolean hasSkip = false;
            // A single key accepted by SkipStore.isSkipKey is enough to treat the backup as
            // carrying its own skip section; keepSkip is then null and the backup's values win.
            for (Iterator<String> it = hcObj.keys(); it.hasNext(); ) hasSkip |= SkipStore.isSkipKey(it.next());
            // Current skip keys must be captured here, before restore clears hide_custom and
            // commits, because afterwards they are gone.
            Map<String, Object> keepSkip = hasSkip ? null : SkipStore.exportKeys(ctx);
            total += restore(ctx.getApplicationContext().getSharedPreferences("hide_custom", Context.MODE_PRIVATE),
                    hcJson);
            // kept is the number of re-applied keys and is logged only when positive.
            int kept = SkipStore.restoreKeys(ctx, keepSkip);
            if (kept > 0) {
                try {
                    Log.i("天帝模式", "恢复备份：旧备份里没有「移花接木」那部分，保留当前的 " + kept + " 个键");
                } catch (Throwable ignored) {
                }
            }
        } else {
            try {
                Log.w("天帝模式", "备份里没有 hide_custom.json：控件侧配置 / 主题 / 悬浮窗设置将保持原样");
            } catch (Throwable ignored) {
            }
        }
        try {
            // From here on every step swallows its own errors, so once both stores are committed
            // the import is reported as a success.
            SightPrefs.load(ctx);
        } catch (Throwable ignored) { }
        // 备份里带 dpi_cfg.json 才重写配置文件（旧备份没有就跳过、保持现值）
        if (dpiBytes != null && dpiBytes.length > 0) {
            try {
                SightPrefs.writeCfgFile(ctx);
            } catch (Throwable ignored) { }
        }
        // 自定义背景图
        if (bgBytes != null && bgBytes.length > 0) {
            try {
                // The image bytes overwrite whatever file ThemeBg.file returns; nothing is written
                // when it returns null.
                File bg = ThemeBg.file(ctx);
                if (bg != null) {
                    try (FileOutputStream fos = new FileOutputStream(bg)) {
                        fos.write(bgBytes);
                        fos.flush();
                    }
                }
            } catch (Throwable ignored) { }
        } else {
            // 没图：若当前是背景图模式就切回主题色
            try {
                // An image file already on disk is neither deleted nor replaced, so mode 1 is
                // reset to 0 only when no image exists.
                if (ThemeBg.mode(ctx) == 1 && !ThemeBg.hasImage(ctx)) {
                    ThemeBg.setMode(ctx, 0);
                }
            } catch (Throwable ignored) { }
        }
        // 按恢复后的配置重新加载皮肤
        try { HideStore.initSkin(ctx); Theme.fireSkinChanged(); } catch (Throwable ignored) { }
        // 配置快照全重推到各目标应用
        try { HideStore.syncSnapshots(ctx, true); } catch (Throwable ignored) { }
        // total counts the keys written to the stores; for a backup holding both JSON entries it
        // equals what export returned.
        return total;
    }

    /** 把 JSON 对象整体写回 sp（清掉老 key，即整体覆盖） */
    private static int restore(SharedPreferences sp, String json) throws Exception {
        // was must be read before editing; on commit the Editor applies clear before the puts, so
        // every key missing from the JSON is removed.
        JSONObject obj = new JSONObject(json);
        // JSON writes a small long or a whole float as a plain int, so such a value takes back the
        // type its key already has here.
        Map<String, ?> was = sp.getAll();
        SharedPreferences.Editor ed = sp.edit();
        ed.clear();
        List<String> keys = new ArrayList<String>();
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        for (String key : keys) {
            Object v = obj.get(key);
            // Example: the store holds size as a Long and the JSON has size: 5, parsed as Integer,
            // so putLong(size, 5) is written; a key new to the store with 5 gets putInt.
            if (v instanceof Number && was.get(key) instanceof Long) {
                ed.putLong(key, ((Number) v).longValue());
            } else if (v instanceof Number && was.get(key) instanceof Float) {
                ed.putFloat(key, ((Number) v).floatValue());
            } else if (v instanceof Boolean) {
                ed.putBoolean(key, (Boolean) v);
            } else if (v instanceof Integer) {
                ed.putInt(key, (Integer) v);
            } else if (v instanceof Long) {
                ed.putLong(key, (Long) v);
            } else if (v instanceof Double) {
                ed.putFloat(key, ((Double) v).floatValue());
            } else if (v instanceof JSONArray) {
                // 数组按行拼成一个字符串存回
                JSONArray ja = (JSONArray) v;
                // Example: ["a","b"] is stored as the single String "a\nb", and an empty array
                // becomes "".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ja.length(); i++) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(ja.optString(i, ""));
                }
                ed.putString(key, sb.toString());
            } else {
                // Strings, JSONObject.NULL and nested objects all end up as their string form, so
                // NULL becomes "null".
                ed.putString(key, String.valueOf(v));
            }
        }
        // commit writes synchronously and its result is not checked; the return is the number of
        // JSON keys, not the number that changed.
        ed.commit();
        return keys.size();
    }
}
