/*
 * Moves this module's rules to and from shareable JSON text: the export methods read per-app
 * settings from SkipStore or HideStore and build either a tagged object (app, v, kind, at, items)
 * or a bare array of SkipStore's own entries. importAny is the single entry point for pasted text;
 * it first looks for a from/to array and otherwise for a kind-tagged object, then hands off to
 * importSkipNative, importSkip or importHide, which write into the stores. Every import path
 * resets and then fills the shared static LAST with a human-readable summary or error, so callers
 * should read LAST right after the call returns.
 */
package com.taldedex.moshi;

import android.content.Context;

import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.skip.SkipStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 规则分享：导出 / 导入本模块规则（移花接木 + 自定义应用控件）。
 *
 * ===== 分享格式（JSON）=====
 * 移花接木：
 * {
 *   "app": "天帝模式",
 *   "v": 1,
 *   "kind": "skip",
 *   "at": <毫秒时间戳>,
 *   "items": [
 *     { "pkg": "包名", "on": true, "hud": true, "rec": true,
 *       "rules": [ {"splash":"起始类名","home":"目标类名","note":"备注"} ] }
 *   ]
 * }
 * 自定义应用控件：
 * {
 *   "app": "天帝模式", "v": 1, "kind": "hide", "at": <毫秒时间戳>,
 *   "items": [
 *     { "pkg": "包名",
 *       "hideRules": ["隐藏规则1"],           // 隐藏规则
 *       "dlgBlocks": ["弹窗特征1"],           // 弹窗特征（一行一条）
 *       "edits": { "键": "编辑规则" },         // 编辑规则
 *       "names": { "键": "自定义名" }          // 自定义名
 *     } ] }
 *
 * 另外也能导入通用格式：[{ from:{ mClass, mPackage }, to:{ mClass, mPackage }, note }, ...]（移花接木）。
 */
public final class Share {

    /**
     * Values of the "kind" field; importAny compares against these exactly, so an export and the
     * matching import must agree on them.
     */
    public static final String KIND_SKIP = "skip";
    public static final String KIND_HIDE = "hide";

    private Share() {}

    /** 最近一次导入/解析的提示（成功时带识别统计；失败时带原因）。 */
    public static volatile String LAST = "";

    /* ================= 导出 ================= */

    public static String exportSkip(Context ctx, Set<String> packages) {
        // The envelope is built outside the try so it always exists; any exception while reading
        // the store or writing JSON makes the method return the literal "{}" rather than a partial
        // document.
        JSONObject root = base(KIND_SKIP);
        JSONArray items = new JSONArray();
        try {
            // safe() drops null and blank package names and trims the rest, so the caller's set
            // never reaches the store unfiltered.
            for (String pkg : safe(packages)) {
                JSONObject item = new JSONObject();
                item.put("pkg", pkg);
                item.put("on", SkipStore.on(ctx, pkg));
                item.put("hud", SkipStore.hudOn(ctx, pkg));
                item.put("rec", SkipStore.recOn(ctx, pkg));
                JSONArray rules = new JSONArray();
                for (SkipStore.Rule r : SkipStore.rules(ctx, pkg)) {
                    JSONObject ro = new JSONObject();
                    // Null rule fields become empty strings, so each exported rule always has all
                    // three keys and importSkip's optString reads them back as "".
                    ro.put("splash", r.splash == null ? "" : r.splash);
                    ro.put("home", r.home == null ? "" : r.home);
                    ro.put("note", r.note == null ? "" : r.note);
                    rules.put(ro);
                }
                item.put("rules", rules);
                items.put(item);
            }
            root.put("items", items);
            // Pretty-printed with two-space indentation; importAny ignores whitespace, so the
            // indentation has no effect on re-import.
            return root.toString(2);
        } catch (Throwable t) {
            return "{}";
        }
    }

    /**
     * Same envelope and failure behaviour as exportSkip, but each item holds the four hide-side
     * collections for one package.
     */
    public static String exportHide(Context ctx, Set<String> packages) {
        JSONObject root = base(KIND_HIDE);
        JSONArray items = new JSONArray();
        try {
            for (String pkg : safe(packages)) {
                JSONObject item = new JSONObject();
                item.put("pkg", pkg);
                JSONArray words = new JSONArray();
                // Blank or null hide rules are left out so an import does not merge empty entries.
                for (String w : HideStore.rules(ctx, pkg)) {
                    if (w != null && !w.trim().isEmpty()) words.put(w);
                }
                item.put("hideRules", words);
                JSONArray dlg = new JSONArray();
                // The dialog blocks are stored as one newline-separated string; each non-blank
                // trimmed line becomes one array element, e.g. "a\n\n b " exports as ["a","b"].
                for (String line : HideStore.dlgBlocks(ctx, pkg).split("\n")) {
                    String s = line == null ? "" : line.trim();
                    if (!s.isEmpty()) dlg.put(s);
                }
                item.put("dlgBlocks", dlg);
                JSONObject edits = new JSONObject();
                // Entries with a null key or value are skipped because JSONObject.put cannot hold
                // them as a usable pair.
                for (Map.Entry<String, String> e : HideStore.editSpecs(ctx, pkg).entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) edits.put(e.getKey(), e.getValue());
                }
                item.put("edits", edits);
                JSONObject names = new JSONObject();
                for (Map.Entry<String, String> e : HideStore.names(ctx, pkg).entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) names.put(e.getKey(), e.getValue());
                }
                item.put("names", names);
                items.put(item);
            }
            root.put("items", items);
            return root.toString(2);
        } catch (Throwable t) {
            return "{}";
        }
    }

    /** 移花接木：把各应用 SkipStore.exportJson 导出的条目合并成一个数组。 */
    public static String exportSkipNative(Context ctx, Set<String> packages) {
        // Produces a bare array with no envelope, which importAny can later recognise through its
        // from/to branch if the entries carry those keys.
        JSONArray all = new JSONArray();
        try {
            for (String pkg : safe(packages)) {
                String json = SkipStore.exportJson(ctx, pkg);
                try {
                    // Each package's export is parsed separately; if one package's text is not a
                    // valid array it is silently skipped and the rest are still merged.
                    JSONArray ja = new JSONArray(json);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject o = ja.optJSONObject(i);
                        if (o != null) all.put(o);
                    }
                } catch (Throwable ignored) {}
            }
            // Only a failure outside the per-package parsing yields "[]"; an empty or all-invalid
            // input yields an empty array too.
            return all.toString(2);
        } catch (Throwable t) {
            return "[]";
        }
    }

    /**
     * Null-tolerant trim used on every field read from imported JSON, so missing values compare as
     * "".
     */
    private static String nz(String t) { return t == null ? "" : t.trim(); }

    /** object 里挑 class 名：先 "mClass"，再 "class"，都没有就用 fallback。 */
    private static String pickCls(JSONObject o, String fallback) {
        try {
            if (o != null) {
                // "mClass" wins over "class"; the chosen value goes through SkipStore.normClass
                // before use, so comparisons below see the normalised form.
                String c = nz(o.optString("mClass", ""));
                if (!c.isEmpty()) return SkipStore.normClass(c);
                c = nz(o.optString("class", ""));
                if (!c.isEmpty()) return SkipStore.normClass(c);
            }
        } catch (Throwable ignored) {}
        // The fallback is the plain string form of "from"/"to" when those keys are not objects; a
        // blank fallback returns "" without calling normClass.
        String trimmed = nz(fallback);
        return trimmed.isEmpty() ? "" : SkipStore.normClass(trimmed);
    }

    /** 从完整类名倒推包名：去掉类名后再去掉一级包；不够两级就取类所在的包。 */
    private static String pkgOfClass(String cls) {
        if (cls == null) return "";
        try {
            // Example: "com.a.b.Main" gives parent "com.a.b" and then "com.a"; "a.Main" gives
            // parent "a", which has no dot, so "a" is returned.
            int dot = cls.lastIndexOf('.');
            // A name with no dot, or one starting with a dot such as ".Main", has no usable
            // package and yields "".
            if (dot <= 0) return "";
            String parent = cls.substring(0, dot);
            int dot2 = parent.lastIndexOf('.');
            return dot2 > 0 ? parent.substring(0, dot2) : parent;
        } catch (Throwable t) { return ""; }
    }

    /**
     * Common header for both exports; "at" is the export time in epoch milliseconds.
     */
    private static JSONObject base(String kind) {
        JSONObject o = new JSONObject();
        try {
            o.put("app", "天帝模式");
            o.put("v", 1);
            o.put("kind", kind);
            o.put("at", System.currentTimeMillis());
        } catch (Throwable ignored) {}
        return o;
    }

    /* ================= 通用智能导入（移花接木 / 自定义应用控件 / 通用格式都走这） ================= */

    /**
     * 智能导入：吃任意带层级的 JSON / 格式化文本。
     * 1) 先按通用格式认：在内容里取第一个 [ 到最后一个 ] 的一段，里面带 "from" 和 "to" 键，
     *    就按 mClass / mPackage 字段挑出来导入移花接木规则；
     * 2) 否则认整段格式：{ "kind":"skip"/"hide", "items":[...] }；
     * 3) 都不是 → 报"认不出来"，不假装成功；
     * 4) 前后废话、缩进、换行没关系，只要里面能扒出那段 [..] 或 {..}。
     * @return 导入的条数（0 表示没导进规则）。提示写进 LAST
     */
    public static int importAny(Context ctx, String text) {
        // LAST is cleared first so a stale message from an earlier call can never be mistaken for
        // this one's result.
        LAST = "";
        try {
            if (text == null || text.trim().isEmpty()) { LAST = "内容为空"; return 0; }
            String trimmed = text.trim();

            /* 优先：通用格式（裸数组，或夹在废话/缩进里、需要扒出来） */
            int first = trimmed.indexOf('[');
            // Takes the span from the first '[' to the last ']', so text like "see: [ {...} ]
            // thanks" still yields the array.
            int last = trimmed.lastIndexOf(']');
            if (first >= 0 && last > first) {
                String sub = trimmed.substring(first, last + 1);
                // A cheap substring test on quoted keys decides whether to try the from/to format
                // at all; the tagged export also contains brackets, so without this check its
                // items array would be parsed here.
                if (sub.indexOf("\"from\"") >= 0 && sub.indexOf("\"to\"") >= 0) {
                    try {
                        JSONArray ja = new JSONArray(sub);
                        // If the span fails to parse, the exception is swallowed and control falls
                        // through to the object branch below instead of reporting an error.
                        int n = importSkipNative(ctx, ja);
                        // Returns the count from importSkipNative, which has already written LAST;
                        // an empty array returns 0 here as well.
                        if (n > 0 || ja.length() == 0) return n;
                        return 0;
                    } catch (Throwable ignored) {}
                }
            }

            /* 其次：最外层是带 kind + items 的整段 */
            int s = trimmed.indexOf('{'), e = trimmed.lastIndexOf('}');
            // Braces are located the same way, first '{' to last '}', so surrounding chatter is
            // tolerated; a parse error here lands in the outer catch and is reported as a failure.
            if (s >= 0 && e > s) {
                JSONObject root = new JSONObject(trimmed.substring(s, e + 1));
                String kind = root.optString("kind", "");
                JSONArray items = root.optJSONArray("items");
                // A missing items array is reported before kind is checked, so an object without
                // items never reaches either importer.
                if (items == null) { LAST = "这段配置里没有 items（可能不是本模块导出的）"; return 0; }
                if (KIND_SKIP.equals(kind)) return importSkip(ctx, items);
                if (KIND_HIDE.equals(kind)) return importHide(ctx, items);
                LAST = "认不出类型 kind=" + kind + "（只认 skip / hide）";
                return 0;
            }

            LAST = "没找到 JSON（要么是 [{...}] 通用格式，要么是整段带 kind 的配置）";
            return 0;
        } catch (Throwable t) {
            LAST = "解析失败：" + t;
            return 0;
        }
    }

    /* ===== 移花接木：导入通用格式 [{ from, to }] ===== */

    private static int importSkipNative(Context ctx, JSONArray ja) {
        // Insertion-ordered set so the later setOn and addApp passes visit apps in the order they
        // first appeared in the input.
        Set<String> touchedApps = new LinkedHashSet<>();
        int added = 0, dup = 0, appCount = 0;
        int appAdded = 0;
        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject o = ja.optJSONObject(i);
                if (o == null) continue;
                JSONObject fo = o.optJSONObject("from");
                JSONObject to = o.optJSONObject("to");
                // The target class is required; "to" may be an object with mClass/class or a plain
                // class-name string, and entries with neither are skipped.
                String home = pickCls(to, o.optString("to", ""));
                if (home.isEmpty()) continue;
                String splash = pickCls(fo, o.optString("from", ""));
                String note = nz(o.optString("note", ""));
                String pkg = "";
                // Package priority is to.mPackage, then from.mPackage, then a guess from the
                // target class name via pkgOfClass.
                if (to != null) pkg = nz(to.optString("mPackage", ""));
                if (pkg.isEmpty() && fo != null) pkg = nz(fo.optString("mPackage", ""));
                if (pkg.isEmpty()) pkg = pkgOfClass(home);
                if (pkg.isEmpty()) continue;

                // The pre-check against existing rules only decides whether the pair counts as new
                // or duplicate; addRule is called either way.
                boolean isNew = true;
                try {
                    for (SkipStore.Rule r : SkipStore.rules(ctx, pkg)) {
                        // Both sides are compared after normalisation by pickCls, so a pair is a
                        // duplicate only when the stored splash and home match exactly.
                        if (r.splash.equals(splash == null ? "" : splash) && r.home.equals(home)) { isNew = false; break; }
                    }
                } catch (Throwable ignored) {}
                SkipStore.addRule(ctx, pkg, splash, home, note);
                touchedApps.add(pkg);
                if (isNew) { added++; } else { dup++; }
            }
            // Counted before the enabling passes so it reflects apps that actually received a
            // rule.
            appCount = touchedApps.size();

            /* 每个应用顺手：开总开关 + 加入“移花接木”清单（不然列表里看不到这些规则） */
            for (String pkg : touchedApps) {
                // Every touched app gets its master switch turned on, and any app not yet in the
                // SkipStore list is added and counted in appAdded.
                try { SkipStore.setOn(ctx, pkg, true); } catch (Throwable ignored) {}
            }
            for (String pkg : touchedApps) {
                try { if (!SkipStore.apps(ctx).contains(pkg)) { SkipStore.addApp(ctx, pkg); appAdded++; } }
                catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Zero apps means no entry had both a usable target class and a package, so the message
        // lists the required fields.
        if (appCount == 0) {
            LAST = "通用格式：**一条都没认出来**。\n· 每条必须同时有 `from.mClass` 和 `to.mClass`；\n· 包名取 `to.mPackage`（没有就退 `from.mPackage`）；\n· 可以直接粘整段 `[ { … } ]`，不用管缩进/换行。";
        } else {
            LAST = "通用格式：识别到 " + appCount + " 个应用，"
                + "共 " + (added + dup) + " 条规则（**新增 " + added + " 条**"
                + (dup > 0 ? "，已存在 " + dup + " 条（没变化）" : "") + "）"
                + (appAdded > 0 ? "\n· 已把 " + appAdded + " 个应用加进「移花接木」清单（不然列表里根本看不到这些规则）" : "")
                + (added == 0 && dup > 0 ? "\n· 这些规则之前就已经导入过了 —— 去「移花接木」列表里看那个应用的「规则管理（N）」就能看到" : "");
        }
        // Returns new plus already-present rules, so re-importing the same text returns the same
        // nonzero count with added at 0.
        return added + dup;
    }

    /** 移花接木（自带格式）：items[].rules[] 为主，缺 pkg 回退从 home/splash 类名倒推。 */
    private static int importSkip(Context ctx, JSONArray items) {
        List<String> notFound = new ArrayList<>();
        Set<String> installed = new LinkedHashSet<>();
        // A failure to read the app list leaves the set empty rather than aborting the import.
        try { installed.addAll(SkipStore.apps(ctx)); } catch (Throwable ignored) {}

        int appCount = 0, added = 0, dup = 0, appsAdded = 0;
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                String pkg = nz(o.optString("pkg", ""));
                JSONArray rs = o.optJSONArray("rules");
                /* 缺 pkg：从各规则 home/splash 类名倒推宿主包名（只要一条命中） */
                if (pkg.isEmpty() && rs != null) {
                    // When an item has no pkg, the first rule whose home (or, failing that,
                    // splash) yields a package decides it for the whole item; later rules are not
                    // consulted.
                    for (int j = 0; j < rs.length(); j++) {
                        JSONObject ro = rs.optJSONObject(j);
                        if (ro == null) continue;
                        String hp = pkgOfClass(nz(ro.optString("home", "")));
                        if (hp.isEmpty()) hp = pkgOfClass(nz(ro.optString("splash", "")));
                        if (!hp.isEmpty()) { pkg = hp; break; }
                    }
                }
                // Items whose package cannot be determined are dropped and do not count toward
                // appCount.
                if (pkg.isEmpty()) continue;
                appCount++;
                if (!installed.contains(pkg)) notFound.add(pkg);

                if (rs != null) {
                    for (int j = 0; j < rs.length(); j++) {
                        JSONObject ro = rs.optJSONObject(j);
                        if (ro == null) continue;
                        String home = nz(ro.optString("home", ""));
                        // Rules without a home class are ignored, while an empty splash is kept as
                        // "".
                        if (home.isEmpty()) continue; // 无 home = 误配，跳过
                        String splash = nz(ro.optString("splash", ""));
                        String note = nz(ro.optString("note", ""));
                        boolean isNew = true;
                        try {
                            for (SkipStore.Rule r : SkipStore.rules(ctx, pkg)) {
                                // Duplicate detection compares trimmed strings as read from the
                                // JSON, without normClass, unlike the from/to path.
                                if (r.splash.equals(splash) && r.home.equals(home)) { isNew = false; break; }
                            }
                        } catch (Throwable ignored) {}
                        // addRule runs for duplicates too; added and dup only reflect the
                        // pre-check above.
                        SkipStore.addRule(ctx, pkg, splash, home, note);
                        if (isNew) added++; else dup++;
                    }
                }
                /* 没在清单里就加进去，再打开总开关 */
                try { if (!SkipStore.apps(ctx).contains(pkg)) { SkipStore.addApp(ctx, pkg); appsAdded++; } }
                catch (Throwable ignored) {}
                // Unlike importSkipNative, the list entry and switch are handled per item inside
                // the loop, so an item with no rules still gets its app listed and enabled.
                try { SkipStore.setOn(ctx, pkg, true); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // appCount counts items with a resolved package even if none of their rules had a home, so
        // a nonzero appCount can come with zero rules.
        if (appCount == 0) {
            LAST = "移花接木：**一条都没认出来**。\n· 自带格式需要 `items[].rules[]`（每条要有 `home`）；\n· 包名取 `items[].pkg`，没有就从 `home` 的类名推。";
        } else {
            LAST = "移花接木：识别到 " + appCount + " 个应用，"
                + "共 " + (added + dup) + " 条规则（**新增 " + added + " 条**"
                + (dup > 0 ? "，已存在 " + dup + " 条（没变化）" : "") + "）"
                + (appsAdded > 0 ? "\n· 已把 " + appsAdded + " 个应用加进「移花接木」清单" : "")
                + (added == 0 && dup > 0 ? "\n· 这些规则之前就已经在清单里了 —— 直接去「移花接木」看那张卡" : "");
        }
        // Sum of new and existing rules, matching importSkipNative's meaning.
        return added + dup;
    }

    private static int importHide(Context ctx, JSONArray items) {
        List<String> notFound = new ArrayList<>();
        Set<String> installed = new LinkedHashSet<>();
        try { installed.addAll(HideStore.apps(ctx)); } catch (Throwable ignored) {}

        int appCount = 0, ruleAdded = 0, dlgAdded = 0, editCount = 0;
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                String pkg = nz(o.optString("pkg", ""));
                // The hide format has no package fallback; items without pkg are skipped entirely.
                if (pkg.isEmpty()) continue;
                appCount++;
                if (!installed.contains(pkg)) notFound.add(pkg);

                /* 隐藏规则（合并去重） */
                Set<String> rules = HideStore.rules(ctx, pkg);
                JSONArray hr = o.optJSONArray("hideRules");
                if (hr != null) {
                    // Starts from the stored rules so the merged set keeps existing entries first
                    // and appends only unseen trimmed words.
                    Set<String> merged = new LinkedHashSet<>(rules);
                    for (int j = 0; j < hr.length(); j++) {
                        String w = nz(hr.optString(j, ""));
                        if (!w.isEmpty()) merged.add(w);
                    }
                    /* 只有真多出来才写库 */
                    if (merged.size() != rules.size()) {
                        // Saved only when the set grew; the difference is the number of genuinely
                        // new words, e.g. 3 stored plus ["a","a","b"] with "a" already present
                        // adds 1.
                        HideStore.saveRules(ctx, pkg, merged);
                        ruleAdded += (merged.size() - rules.size());
                    }
                }
                /* 弹窗特征：按条合并追加 */
                JSONArray db = o.optJSONArray("dlgBlocks");
                if (db != null) {
                    // Appends to the stored newline-separated text instead of rebuilding it, so
                    // existing lines, including blanks, keep their exact form.
                    StringBuilder sb = new StringBuilder(HideStore.dlgBlocks(ctx, pkg));
                    Set<String> seenBlocks = new LinkedHashSet<>();
                    // Seeds the seen set with the trimmed stored lines so an incoming block
                    // already present, or repeated within the input, is skipped.
                    for (String x : sb.toString().split("\n")) { String t = x.trim(); if (!t.isEmpty()) seenBlocks.add(t); }
                    for (int j = 0; j < db.length(); j++) {
                        String b = nz(db.optString(j, ""));
                        if (b.isEmpty() || seenBlocks.contains(b)) continue;
                        // Adds a separator only when the text is non-empty and does not already
                        // end in a newline, avoiding a leading or doubled line break.
                        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
                        sb.append(b);
                        seenBlocks.add(b);
                        dlgAdded++;
                    }
                    // The rebuilt text is written back when the import-wide count of appended
                    // blocks is above zero.
                    if (dlgAdded > 0) HideStore.setDlgBlocks(ctx, pkg, sb.toString());
                }
                /* 编辑规则 */
                JSONObject ed = o.optJSONObject("edits");
                if (ed != null) {
                    for (Iterator<String> it = ed.keys(); it.hasNext(); ) {
                        String k = it.next();
                        String v = ed.optString(k, "");
                        // Empty keys or values are skipped; optString returns "" for missing
                        // values, so such entries never reach the store.
                        if (k == null || k.isEmpty() || v == null || v.isEmpty()) continue;
                        // Edits are written without a prior comparison, so editCount counts every
                        // non-empty entry, including ones already stored.
                        HideStore.putEdit(ctx, pkg, k, v);
                        editCount++;
                    }
                }
                /* 自定义名 */
                JSONObject nm = o.optJSONObject("names");
                if (nm != null) {
                    for (Iterator<String> it = nm.keys(); it.hasNext(); ) {
                        String k = it.next();
                        String v = nm.optString(k, "");
                        if (k == null || k.isEmpty() || v == null || v.isEmpty()) continue;
                        // Custom names are written the same way but are not counted in the return
                        // value or the summary.
                        HideStore.putName(ctx, pkg, k, v);
                    }
                }
            }
            /* 全部导完后同步一遍控件快照 */
            try { HideStore.syncSnapshots(ctx); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}

        // The summary lists packages not present in HideStore's app list, shortened by brief.
        LAST = "自定义应用控件：导入 " + appCount + " 个应用"
            + "（新增隐藏规则 " + ruleAdded + " 条 / 弹窗特征 " + dlgAdded + " 条 / 编辑规则 " + editCount + " 条）"
            + (!notFound.isEmpty() ? "。\n⚠ 其中 " + notFound.size() + " 个应用还没加进控件的应用清单：" + brief(notFound) : "");
        // Total of new hide words, appended dialog blocks and written edits; names do not
        // contribute.
        return ruleAdded + dlgAdded + editCount;
    }

    /**
     * Returns a fresh insertion-ordered set, so trimming can merge entries such as "a" and " a"
     * into one.
     */
    private static Set<String> safe(Set<String> src) {
        Set<String> out = new LinkedHashSet<>();
        if (src == null) return out;
        for (String s : src) if (s != null && !s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static String brief(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // At most three names are shown, e.g. five packages a to e give "a, b, c 等 5 个".
        int show = Math.min(3, list.size());
        for (int i = 0; i < show; i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(list.get(i));
        }
        // The full count is appended only when some names were left out.
        if (list.size() > show) sb.append(" 等 ").append(list.size()).append(" 个");
        return sb.toString();
    }
}
