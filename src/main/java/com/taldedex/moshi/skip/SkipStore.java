/*
 * Persists each app's splash-skip settings in the SharedPreferences returned by HideStore.sp. It
 * stores an app list, per-package switches keyed as prefix plus package name, from→to rules with a
 * parallel set of disabled rule indices, newest-first hit records, and global overlay appearance
 * values. Readers parse newline-separated strings and fall back to defaults on any Throwable, so
 * callers never see exceptions. Nearly every mutator ends in notifyChanged, which passes the
 * package to HideStore.pushCfgFile and then resyncs snapshots; snapshotBlock renders the current
 * state as key=value text. Disabled indices are positions in the stored rule order, so every rule
 * removal must shift that set as well.
 */
package com.taldedex.moshi.skip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.taldedex.moshi.Theme;
import com.taldedex.moshi.hide.HideStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SkipStore {

    public static final String K_APPS       = "skip_apps";
    public static final String K_MASTER     = "skip_master";
    public static final String K_HUD_SKIN   = "skip_hud_skin";
    public static final String K_HUD_ALPHA  = "skip_hud_alpha";   // 30..100
    private static final String K_HUD_TEXT_ALPHA = "skip_hud_text_alpha"; // 字体透明度 30..100（独立于框）
    public static final String K_HUD_SCALE  = "skip_hud_scale";
    public static final String K_HUD_FONT   = "skip_hud_font";
    public static final String K_AD         = "skip_ad";

    public static final float DEF_HUD_SCALE = 0.94f;
    public static final float DEF_HUD_FONT  = 1.0f;

    /**
     * Per-package keys are the prefix followed by the package name, e.g. skip_ + "com.x.app" gives
     * "skip_com.x.app". onApps and clearAll recognise these keys by requiring a dot in the text
     * after the prefix.
     */
    private static final String P_ON       = "skip_";      // skip_<pkg> boolean
    private static final String P_HOME     = "skipact_";   // skipact_<pkg> 默认/主页入口（迁移/手填用）
    private static final String P_SPLASH   = "skipsplash_";// skipsplash_<pkg> 用户标记的开屏页
    private static final String P_REC      = "skiplog_";   // skiplog_<pkg> boolean（录制开关）
    private static final String P_SAMPLE   = "skipsample_";// skipsample_<pkg> boolean（采样开关）
    private static final String P_RULES    = "skiprules_"; // skiprules_<pkg> "from|to|note" 多行
    private static final String P_RECORDS  = "skiprec_";   // skiprec_<pkg> 命中记录多行
    /**
     * Holds a readable summary of the latest importRules call and is reset to empty at the start
     * of each call. It is volatile, so a reader on another thread sees the newest assignment.
     */
    public static volatile String LAST_IMPORT = "";
    private static final String P_HUD      = "skiphud_";   // skiphud_<pkg> boolean（悬浮状态栏开关）
    /**
     * Upper bound on stored rules per package; both addRule overloads drop entries from the front
     * of the list once it is exceeded.
     */
    public static final int RULE_MAX  = 50;
    public static final int REC_MAX   = 500;               // 每包最多保留的命中记录行数
    private static final String SKIP_OFF_PREFIX = "skipoff_"; // skipoff_<pkg> = "idx\nidx..." 被停用的规则下标（不删除，放行）

    private SkipStore() {}

    /**
     * Every read and write goes through HideStore's preferences, so skip keys share one store with
     * other keys. The "skip" prefix tested by isSkipKey is what exportKeys, restoreKeys and
     * clearAll use to pick out this class's keys.
     */
    public static SharedPreferences sp(Context ctx) { return HideStore.sp(ctx); }

    /* ---------------- 应用清单 ---------------- */

    /** 用户加入清单的应用包名集合（按换行分隔存储，空行跳过） */
    public static Set<String> apps(Context ctx) {
        // The insertion-ordered set keeps the stored order and collapses duplicates. For example,
        // "a.b\n\n a.b \nc.d" yields [a.b, c.d]. A read failure returns whatever was gathered
        // before it.
        Set<String> out = new LinkedHashSet<String>();
        try {
            String raw = sp(ctx).getString(K_APPS, "");
            if (raw == null) return out;
            for (String p : raw.split("\n")) {
                String pt = p.trim();
                if (!pt.isEmpty()) out.add(pt);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** 加入跳过清单（默认勾选）。同时落 skip_<pkg> */
    public static void addApp(Context ctx, String pkg) {
        try {
            // Blank names are ignored. The trimmed name is appended to the list and also given an
            // explicit skip_<pkg>=true, so both on() and onApps report it. The list write commits
            // synchronously inside saveApps, while the switch is applied asynchronously.
            if (pkg == null || pkg.trim().isEmpty()) return;
            String p = pkg.trim();
            Set<String> set = apps(ctx);
            set.add(p);
            saveApps(ctx, set);
            sp(ctx).edit().putBoolean(P_ON + p, true).apply();
        } catch (Throwable ignored) {}
    }

    public static void removeApp(Context ctx, String pkg) {
        if (pkg == null) return;
        try {
            // Drops the package from the list and then removes every per-package key through
            // clear, so its rules, records and disabled indices go too. notifyChanged runs even if
            // the removal threw.
            Set<String> set = apps(ctx);
            set.remove(pkg);
            saveApps(ctx, set);
            clear(ctx, pkg);
        } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }

    /** 批量保存应用清单（换行分隔，commit 立刻落盘） */
    private static void saveApps(Context ctx, Set<String> set) {
        try {
            // Rebuilds the whole newline-joined list from the set, skipping null and empty
            // entries. It commits synchronously before sync runs, so the snapshot step reads the
            // new list.
            StringBuilder sb = new StringBuilder();
            for (String p : set) {
                if (p == null || p.isEmpty()) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(p);
            }
            sp(ctx).edit().putString(K_APPS, sb.toString()).commit();
        } catch (Throwable ignored) {}
        sync(ctx);
    }

    /** 实际生效的目标包名集合 = 清单 ∪ 有 skip_pkg 开关的包 */
    public static Set<String> targets(Context ctx) {
        // Returns the union of the explicit list and every package whose skip_<pkg> is stored as
        // true. List entries come first, so a package present in both appears once, at its list
        // position.
        Set<String> all = new LinkedHashSet<String>(apps(ctx));
        try { all.addAll(onApps(ctx)); } catch (Throwable ignored) {}
        return all;
    }

    /* ---------------- 单个应用的跳过开关 ---------------- */

    /** 由各 skip_<pkg> 推导出开关为 true 的包名集合 */
    public static Set<String> onApps(Context ctx) {
        Set<String> out = new LinkedHashSet<String>();
        try {
            // Scans every stored key. The dot test keeps global keys out: skip_master and skip_ad
            // share the skip_ prefix, but "master" and "ad" contain no dot, so a true skip_master
            // is never taken for a package.
            Map<String, ?> all = sp(ctx).getAll();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                if (k == null || !k.startsWith(P_ON)) continue;
                String pkg = k.substring(P_ON.length());
                if (pkg.indexOf('.') <= 0) continue; // 跳过非包名形态的杂键
                Object v = e.getValue();
                if (v instanceof Boolean && (Boolean) v) out.add(pkg);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** 默认开启：未写过 skip_<pkg> 时即 true；包名空返 false */
    public static boolean on(Context ctx, String pkg) {
        try {
            if (pkg == null || pkg.isEmpty()) return false;
            String k = P_ON + pkg;
            // An absent key means enabled, so a package with no stored switch counts as on and
            // only an explicit false turns it off. A null or empty package, or any read failure,
            // returns false.
            if (!sp(ctx).contains(k)) return true;
            return sp(ctx).getBoolean(k, true);
        } catch (Throwable e) { return false; }
    }

    /** 设置单个应用的跳过开关，并推送配置、同步快照 */
    public static void setOn(Context ctx, String pkg, boolean on) {
        try {
            if (pkg == null || pkg.isEmpty()) return;
            // Committed synchronously so that the config push and snapshot built in notifyChanged
            // already see the new value.
            sp(ctx).edit().putBoolean(P_ON + pkg, on).commit();
        } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }

    /* ---------------- 单个应用配置（默认/主页 skipact_<pkg>） ---------------- */

    /** 默认/主页入口（迁移 legacy + 手填覆盖） */
    public static String home(Context ctx, String pkg) { return readString(ctx, P_HOME + pkg); }
    public static void setHome(Context ctx, String pkg, String cls) {
        // The class is normalised first. A value that normalises to null or blank removes the key
        // through writeString instead of storing an empty string.
        writeString(ctx, P_HOME + pkg, normClass(cls)); notifyChanged(ctx, pkg);
    }

    /** normClass：把抓取/粘贴里的"残缺"类名规整成全名（规则落盘前统一过它）。
     *  先只保留 ASCII 可见字符（去掉 NBSP 等不可见/非 ASCII 字符），再依次处理：
     *   1) 含 {…}：取花括号内的部分；
     *   2) 以 ")" 结尾：去掉最后一个 "(" 起的尾巴；
     *   3) "com.x.A#0"：去掉 #序号；
     *   4) 含 "/"：取斜杠后的类名，若以 "." 开头则补回斜杠前的包名。
     *  结果为空返 null；异常返原串。 */
    public static String normClass(String cls) {
        // Null stays null. Any exception returns the original untrimmed input rather than null.
        if (cls == null) return null;
        try {
            // asciiOnly also deletes ordinary spaces, so "com.x .Main" becomes "com.x.Main" before
            // any step below.
            String c0 = asciiOnly(cls.trim());
            // 1) 取花括号内的类名部分
            int bi = c0.indexOf('{');
            // When no closing brace follows the opening one, everything after "{" is kept. An
            // empty inner part leaves the string unchanged, so "{}" passes on as "{}". Example:
            // "{com.x/.Splash}" becomes "com.x/.Splash", which the slash step turns into
            // "com.x.Splash".
            if (bi >= 0) {
                int be = c0.lastIndexOf('}');
                String inner = (be > bi) ? c0.substring(bi + 1, be) : c0.substring(bi + 1);
                if (!inner.isEmpty()) c0 = inner;
            }
            // 2) 去掉尾部 "(...)"
            int paren = c0.endsWith(")") ? c0.lastIndexOf('(') : -1;
            if (paren > 0) c0 = c0.substring(0, paren);
            // 3) 剥掉 #序号
            if (c0.matches("^[A-Za-z_$][\\w.$]*#\\d+$")) c0 = c0.substring(0, c0.indexOf('#'));
            // 4) 斜杠 = 包/类名分隔符
            int slash = c0.lastIndexOf('/');
            if (slash >= 0 && slash < c0.length() - 1) {
                String pkg = c0.substring(0, slash);
                String cls2 = c0.substring(slash + 1);
                if (cls2.startsWith(".")) cls2 = pkg + cls2; // 简写形式补回包名
                c0 = cls2;
            }
            // Input made only of whitespace or non-ASCII characters ends up empty here and returns
            // null. addRule treats null as an unusable target, and writeString removes the key
            // instead of storing it.
            return c0.isEmpty() ? null : c0;
        } catch (Throwable e) { return cls; }
    }

    /* ---------------- 开屏页（splash 标记）skipsplash_<pkg> ---------------- */
    /** 用户记录过的开屏页（空 = 未标记）。 */
    public static String splash(Context ctx, String pkg) { return readString(ctx, P_SPLASH + pkg); }
    public static void setSplash(Context ctx, String pkg, String cls) {
        writeString(ctx, P_SPLASH + pkg, normClass(cls)); notifyChanged(ctx, pkg);
    }

    /** 该应用悬浮状态栏开关，默认关 */
    public static boolean hudOn(Context ctx, String pkg) {
        // Unlike on(), a missing key here means off.
        try { return sp(ctx).getBoolean(P_HUD + pkg, false); } catch (Throwable e) { return false; }
    }
    public static void setHudOn(Context ctx, String pkg, boolean on) {
        try { sp(ctx).edit().putBoolean(P_HUD + pkg, on).commit(); } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }

    /** 录制开关（skiplog_<pkg>），默认关；空包名直接返 false。 */
    public static boolean recOn(Context ctx, String pkg) {
        try { if (pkg == null || pkg.isEmpty()) return false; return sp(ctx).getBoolean(P_REC + pkg, false); } catch (Throwable e) { return false; }
    }

    /** 采样开关（skipsample_<pkg>）：默认关。 */
    public static boolean sampleOn(Context ctx, String pkg) {
        try { return sp(ctx).getBoolean(P_SAMPLE + pkg, false); } catch (Throwable e) { return false; }
    }
    public static void setSampleOn(Context ctx, String pkg, boolean on) {
        try { sp(ctx).edit().putBoolean(P_SAMPLE + pkg, on).commit(); } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }
    public static void setRecOn(Context ctx, String pkg, boolean on) {
        try { if (pkg == null || pkg.isEmpty()) return; sp(ctx).edit().putBoolean(P_REC + pkg, on).commit(); } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }

    /** 批量开/关：把清单里【所有】包的录制开关设为同一值。包名空直接跳过。 */
    public static void setRecOnAll(Context ctx, boolean on) {
        try {
            // Covers only the explicit app list, not packages enabled solely through skip_<pkg>.
            // All edits are batched into one editor and applied asynchronously. notifyChanged gets
            // a null package because several packages changed at once.
            Set<String> targets = apps(ctx);
            SharedPreferences.Editor e = sp(ctx).edit();
            for (String pkg : targets) {
                if (pkg == null || pkg.isEmpty()) continue;
                e.putBoolean(P_REC + pkg, on);
            }
            e.apply();
        } catch (Throwable ignored) {}
        notifyChanged(ctx, null);
    }

    /** 清单里【全部】包录制都开 → true，否则 false。空清单 → false。 */
    public static boolean recAllOn(Context ctx) {
        try {
            Set<String> targets = apps(ctx);
            // An empty list counts as false rather than as vacuously all-on. Otherwise the method
            // returns false at the first listed package whose recording switch is off.
            if (targets.isEmpty()) return false;
            for (String pkg : targets) if (!recOn(ctx, pkg)) return false;
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /* ---------------- 规则列表（多条 from→to，from 可空）skiprules_<pkg> ----------------
     * 编码 skiprules_<pkg>: "from|to|note" 逐行，| ; 换行被转义。from = 用户标的开屏页(可空)，
     * to = 目标 Activity，note = 用户标签(到哪去了，如"登录/首页")。无 note 的老数据读为空串。 */

    /** 转义分隔符，保证 1 条规则 = 1 行且不会撕裂 */
    private static String esc(String s) {
        // Replaces the field separator "|" and the rule separator ";" with their full-width forms,
        // and line breaks with spaces. This keeps one encoded rule on one stored line and lets
        // snapshotBlock join rules with ";" without ambiguity. Null becomes "".
        if (s == null) return "";
        return s.replace("|", "｜").replace(";", "；").replace("\n", " ").replace("\r", " ");
    }

    /** 一条规则；encode() 拼成 "from|to|note"（各段已转义） */
    public static final class Rule {
        public final String splash; // 用户标的开屏页(原 from，可空)
        public final String home;   // 目标 Activity(原 to)
        public final String note;   // 用户标签：到哪去了（如"登录/首页"），可空

        public Rule(String splash, String home) { this(splash, home, ""); }
        public Rule(String splash, String home, String note) {
            this.splash = splash == null ? "" : splash;
            this.home   = home   == null ? "" : home;
            this.note   = note   == null ? "" : note;
        }

        /**
         * Example: splash "com.x.S", home "com.x.M" and note "login" encode as
         * "com.x.S|com.x.M|login". An empty splash gives "|com.x.M|login".
         */
        public String encode() { return esc(splash) + "|" + esc(home) + "|" + esc(note); }
    }

    /** 解析该包全部规则（多条 from→to，from 可空）。兼容老 2 段编码（from|to，无 note）。
     *  健壮：坏行/缺目标整行跳过，解析异常返已解析部分。 */
    public static List<Rule> rules(Context ctx, String pkg) {
        List<Rule> out = new ArrayList<Rule>();
        try {
            String raw = sp(ctx).getString(P_RULES + pkg, "");
            if (raw == null) return out;
            for (String line : raw.split("\n")) {
                String l = line.trim();
                if (l.isEmpty()) continue;
                // The limit of -1 keeps empty fields, so "|com.x.M|" splits into ["", "com.x.M",
                // ""], a rule with no splash. from and to go through clean, which is normClass
                // plus removal of | and ;, while the note is only trimmed. Lines with fewer than
                // two fields or an empty target are left out of the result.
                String[] a = l.split("\\|", -1);
                if (a.length >= 2) {
                    String from = clean(a[0]);
                    String to   = clean(a[1]);
                    String note = a.length >= 3 ? a[2].trim() : ""; // 已转义字符无需反转义
                    if (to != null && !to.isEmpty())
                        out.add(new Rule(from == null ? "" : from, to, note));
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** activityInPackage：home Activity 是否在该包的 Activity 列表里（查 PackageManager）。
     *  - ctx/pkg/cls 为 null 或 cls 规整后为空 → true（无法判定不报错）
     *  - activities == null / length == 0 → true（拿不到列表，不冤枉）
     *  - 列表里能 == cls → true
     *  - 列表里有同"类短名"（按最后一段 . 切）→ true
     *  - 其它 → false
     *  - 异常 → true */
    public static boolean activityInPackage(Context ctx, String pkg, String cls) {
        // Null inputs count as a match. Every failure is caught and returns true, including the
        // exception PackageManager throws when the package is not installed.
        if (ctx == null || pkg == null || cls == null) return true;
        try {
            cls = normClass(cls);
            if (cls == null || cls.isEmpty()) return true;
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            PackageInfo pi =
                    pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_ACTIVITIES);
            if (pi == null || pi.activities == null || pi.activities.length == 0) return true;
            // The short-name comparison is loose: "com.x.Main" matches a listed "com.y.other.Main"
            // because both end in "Main". A class with no dot uses the whole string as its short
            // name.
            String sn = cls.substring(cls.lastIndexOf('.') + 1);
            for (ActivityInfo ai : pi.activities) {
                if (ai == null || ai.name == null) continue;
                if (ai.name.equals(cls)) return true;
                String an = ai.name.substring(ai.name.lastIndexOf('.') + 1);
                if (sn.equals(an)) return true;
            }
            return false;
        } catch (Throwable t) { return true; }
    }

    /** classInPackage：启发式判断 cls 前缀是否跟 pkg 吻合（不调用 PackageManager）。
     *  规则：
     *   - cls (normClass 后) 为空/null、pkg 空 → true（没法判）
     *   - cls 以 pkg+"." 开头 → true
     *   - cls 去掉最后一段后与 pkg 互为前缀 → true
     *   - 两边前两段点分（如 "com.x"）相同 → true
     *   - 其它 → false；异常 → true。 */
    public static boolean classInPackage(String cls, String pkg) {
        try {
            // Trace with pkg "com.x": "com.x.ui.Main" passes the first prefix test. "com.xy.Main"
            // gives clsPkg "com.xy", which textually starts with "com.x", so it passes too.
            // "com.y.Main" fails both tests, and twoSeg then compares "com.x" with "com.y", so the
            // result is false.
            if (cls == null || pkg == null || pkg.isEmpty()) return true;
            String c = normClass(cls);
            if (c == null || c.isEmpty()) return true;
            if (c.startsWith(pkg + ".")) return true;
            // 取 cls 点分前缀 = "包名候选"（最后一段是 Activity 短名，前几段是包名）
            int lastDot = c.lastIndexOf('.');
            if (lastDot > 0) {
                String clsPkg = c.substring(0, lastDot);
                // The reverse test lets a class in a parent package through. For example, pkg
                // "com.x.app" with class "com.x.Main" gives clsPkg "com.x", which is a prefix of
                // pkg.
                if (clsPkg.startsWith(pkg) || pkg.startsWith(clsPkg)) return true;
            }
            // 粗校验：两边前面两段点分（"com.x"）相同 → 通过
            String a = twoSeg(pkg);
            String b = twoSeg(c);
            return a != null && a.equals(b);
        } catch (Throwable ignored) { return true; }
    }

    private static String twoSeg(String s) {
        if (s == null) return null;
        try {
            // Returns the first two dot-separated segments, e.g. "com.x.app" → "com.x". A string
            // with fewer than two segments, such as "abc" or "com.", gives null, and null never
            // counts as equal in classInPackage.
            String[] p = s.split("\\.");
            if (p.length < 2) return null;
            return p[0] + "." + p[1];
        } catch (Throwable e) { return null; }
    }

    /** 新增一条规则 from→to（from 可空）并带 note。已存在且给了不同的非空 note → 只更新 note；
     * 否则已存在即跳过。落盘前 normClass 双侧规整，超出 RULE_MAX 从头部裁掉。 */
    public static void addRule(Context ctx, String pkg, String from, String to, String note) {
        try {
            // Both sides are normalised before comparing, so "com.x/.Main" and "com.x.Main" count
            // as the same rule. Early returns inside the try, including the one for an existing
            // rule, leave without calling notifyChanged.
            if (pkg == null) return;
            if (to == null || to.trim().isEmpty()) return;
            List<Rule> rules = rules(ctx, pkg);
            String f = normClass(from);
            if (f == null) f = "";
            String h = normClass(to);
            if (h == null) return;          // to 必须是能规整的合法类名
            String n = (note == null) ? "" : note.trim();
            for (Rule r : rules) {
                // For an existing from→to pair, a new non-blank note that differs from the stored
                // one rewrites just that rule in place. A blank or identical note leaves storage
                // untouched.
                if (r.splash.equals(f) && r.home.equals(h)) {
                    if (!n.isEmpty() && !n.equals(r.note)) {
                        rules.set(rules.indexOf(r), new Rule(f, h, n));
                        saveRules(ctx, pkg, rules);
                    }
                    return; // 已存在
                }
            }
            rules.add(new Rule(f, h, n));
            // Example: with 50 rules stored, adding one gives 51. Rule 0 is dropped, and
            // shiftOffIdxOnDelete(…, 0) discards disabled index 0 and moves every other disabled
            // index down by one, so each disabled flag stays on the same rule.
            while (rules.size() > RULE_MAX) { rules.remove(0); shiftOffIdxOnDelete(ctx, pkg, 0); } // 退栈式：旧的裁掉，停用位图跟着移
            saveRules(ctx, pkg, rules);
            // Records the time, package, rule pair and new rule count under a key that starts with
            // "skip". exportKeys therefore includes it, and clearAll's prefix scan does not remove
            // it.
            sp(ctx).edit().putString("skiplastwrite",
                    System.currentTimeMillis() + " add " + pkg + " " + f + " => " + h + " (共 " + rules.size() + " 条)").commit();
        } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }

    /** 按给定顺序整体保存该包规则。 */
    private static void saveRules(Context ctx, String pkg, List<Rule> rules) {
        // Replaces all stored rules with the given list, in order. The disabled-index set is not
        // touched here, so any caller that removes rules must shift it itself.
        try {
            StringBuilder sb = new StringBuilder();
            for (Rule r : rules) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(r.encode());
            }
            sp(ctx).edit().putString(P_RULES + pkg, sb.toString()).commit();
        } catch (Throwable ignored) {}
    }

    /** 编辑某条规则（按下标 idx）：原地覆写该行的 splash/home/note，**不动下标**——所以不用 shift
     *  停用位图（与 delRule 不同）。splash/home 走 normClass 规整；note 可空。 */
    public static void updateRule(Context ctx, String pkg, int idx, String splash, String home, String note) {
        try {
            List<Rule> rules = rules(ctx, pkg);
            // An index outside the current list, or a home that is blank or cannot be normalised,
            // ends the call without writing. A splash that normalises to null is stored as "".
            // Because the list keeps its length and order, disabled indices stay valid.
            if (idx < 0 || idx >= rules.size()) return;
            String h = normClass(home == null ? "" : home.trim());
            if (h == null || h.isEmpty()) return;                       // home 必须非空
            String s = normClass(splash == null ? "" : splash.trim());
            rules.set(idx, new Rule(s == null || s.isEmpty() ? "" : s, h, note == null ? "" : note.trim()));
            saveRules(ctx, pkg, rules);
        } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }

    /** 从文件内容导入规则（三种格式依次尝试），返回导入条数。
     *  格式：
     *    1) 数组形态：[{"from":{"mClass":"…"},"note":"…","to":{"mClass":"…","mPackage":"target.pkg"}}, …]
     *       整段当 JSON 数组解析。归属按 to.mPackage（其次 from.mPackage），缺失回退调用方 pkg；
     *       目标包不在清单会被自动加入。
     *    2) 逐行 JSON：每行一个 {"from":{…},"to":{…}}
     *    3) 行文本：from → to 或 from|to 等
     *  坏行跳过，只导解析通过的；计数在各阶段间累计；结果说明写入 LAST_IMPORT。 */
    public static int importRules(Context ctx, String pkg, String text) {
        LAST_IMPORT = "";                                                   // 复位诊断串
        StringBuilder diagBad = new StringBuilder();                        // 解析不了的行首 n 个
        if (text == null) return 0;
        int ok = 0, bad = 0;
        try {
            if (text.trim().isEmpty()) return 0;
            String trim = text.trim();
            // Stage 1 parses the text from the first "[" to the last "]" as one JSON array. It
            // returns only when at least one element was added or already existed. Otherwise,
            // including on a parse failure, it falls through, and its bad count carries into the
            // later stages' totals.
            int arrStart = trim.indexOf('[');
            int arrEnd   = trim.lastIndexOf(']');
            // 1) 数组形态：从第一个 [ 到最后一个 ]
            if (arrStart >= 0 && arrEnd > arrStart) {
                try {
                    JSONArray arr = new JSONArray(trim.substring(arrStart, arrEnd + 1));
                    int dup = 0, foreign = 0;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jo = arr.optJSONObject(i);
                        if (jo == null) { bad++; continue; }
                        // Novelty is checked before adding, because after addFromJson the rule
                        // would always look existing. Example: three elements where one is new,
                        // one is already stored and one is not an object give ok=1, dup=1 and
                        // bad=1, and 2 is returned.
                        boolean wasNew = isNewRule(ctx, pkg, jo);
                        if (addFromJson(ctx, pkg, jo)) {
                            if (wasNew) ok++; else dup++;
                            if (isForeign(jo, pkg)) foreign++;
                        }
                        else bad++;
                    }
                    int imp = ok + dup;
                    if (imp > 0) {
                        LAST_IMPORT = "数组JSON：新增 " + ok + " 条" + (dup > 0 ? "，已存在 " + dup + " 条（没变化）" : "")
                                + (bad > 0 ? "，略过 " + bad + " 条" : "")
                                + (foreign > 0 ? "；其中 " + foreign + " 条按 `mPackage` 写进了别的应用（已加进清单，去那个应用的规则管理看）" : "");
                        notifyChanged(ctx, pkg);
                        return imp;
                    }
                } catch (Throwable ignored) {}
            }
            // 2) 逐行 JSON
            String[] parts = text.split("\n");
            // Stage 2 only tries lines that both start with "{" and end with "}". parsed counts
            // lines that parsed as JSON objects, whether or not a rule came from them. diagBad
            // collects labels such as "L3 " until it reaches 80 characters. If nothing was added,
            // the stage-3 summary later replaces the stage-2 one.
            int parsed = 0, far = 0;
            for (int i = 0; i < parts.length; i++) {
                String ln = parts[i].trim();
                if (!(ln.startsWith("{") && ln.endsWith("}"))) continue;
                try {
                    JSONObject jo = new JSONObject(ln);
                    boolean wasNew = isNewRule(ctx, pkg, jo);
                    if (addFromJson(ctx, pkg, jo)) {
                        if (wasNew) ok++; else far++;
                    } else {
                        bad++;
                        if (diagBad.length() < 80) diagBad.append("L").append(i + 1).append(" ");
                    }
                    parsed++;
                } catch (Throwable e) {
                    bad++;
                    if (diagBad.length() < 80) diagBad.append("L").append(i + 1).append(" ");
                }
            }
            if (parsed > 0) {
                LAST_IMPORT = "逐行JSON：新增 " + ok + " 条" + (far > 0 ? "，已存在 " + far + " 条（没变化）" : "")
                        + (bad > 0 ? "，略过 " + bad + " 条" : "")
                        + (diagBad.length() > 0 ? "（解析不了的行：" + diagBad + "）" : "");
                if (ok + far > 0) {
                    notifyChanged(ctx, pkg);
                    return ok + far;
                }
            }
            // 3) 行文本（老格式：from→to）
            for (String p : parts) {
                String ln = p.trim();
                // Stage 3 skips comment lines and bare JSON punctuation, then splits each
                // remaining line with splitPair. Every line that yields a pair is counted in ok,
                // even when addRule finds that rule already stored.
                if (ln.isEmpty() || ln.startsWith("#") || ln.startsWith("//")) continue;
                if (ln.startsWith("{") || ln.startsWith("[") || ln.startsWith("}") || ln.startsWith("]") || ln.equals(",")) continue;
                String[] pair = splitPair(ln);
                if (pair == null) { bad++; continue; }
                String to = pair[1];
                if (to != null && to.contains(".")) {
                    addRule(ctx, pkg, pair[0], pair[1], "");
                    ok++;
                } else bad++;
            }
            LAST_IMPORT = "行文本：成功 " + ok + " 条，略过 " + bad;
        } catch (Throwable ignored) {}
        if (ok > 0) notifyChanged(ctx, pkg);
        return ok;
    }

    /** 判断 jo 代表的规则在目标包规则里是否已有（同 splash+home 精确匹配）→ 已有返 false。
     * 用于导入计数：新规则算"新增"，已存在算"已存在"。 */
    private static boolean isNewRule(Context ctx, String pkg, JSONObject jo) {
        // Resolves the destination package the same way addFromJson does: to.mPackage, then
        // from.mPackage, then the caller's pkg. The duplicate check therefore reads the rule list
        // the import will write into. A missing target, or any failure, reports false.
        try {
            String from = pickClass(jo.optJSONObject("from"), jo.optString("from", ""));
            String to   = pickClass(jo.optJSONObject("to"),   jo.optString("to",   ""));
            if (to == null || to.isEmpty()) return false;
            // 用 to.mPackage 作规则落点包（与 addFromJson 一致）；回退调用方 pkg。
            JSONObject toJo = jo.optJSONObject("to");
            String tgtPkg = (toJo != null) ? trimOrEmpty(toJo.optString("mPackage", "")) : "";
            if (tgtPkg.isEmpty()) { JSONObject fromJo = jo.optJSONObject("from"); if (fromJo != null) tgtPkg = trimOrEmpty(fromJo.optString("mPackage", "")); }
            if (!tgtPkg.isEmpty()) pkg = tgtPkg;
            String f = (from == null) ? "" : from;
            java.util.List<Rule> existed = rules(ctx, pkg);
            for (Rule r : existed) {
                if (r.splash.equals(f) && r.home.equals(to)) return false; // 已存在
            }
            return true; // 新规则
        } catch (Throwable e) { return false; }
    }

    /** 判断 JSON 规则的 to.mPackage/from.mPackage 是否写了非 pkg 的别的包。
     * true = 导入会写进另一个应用的规则，供导入说明提示用户去那个应用查看。 */
    private static boolean isForeign(JSONObject jo, String pkg) {
        // Example: importing into "com.x" an object whose to.mPackage is "com.y" returns true. An
        // object with no mPackage at all, or with one equal to pkg, returns false.
        try {
            JSONObject toJo = jo.optJSONObject("to");
            String tgt = (toJo != null) ? trimOrEmpty(toJo.optString("mPackage", "")) : "";
            if (tgt.isEmpty()) { JSONObject fromJo = jo.optJSONObject("from"); if (fromJo != null) tgt = trimOrEmpty(fromJo.optString("mPackage", "")); }
            return !tgt.isEmpty() && !tgt.equals(pkg);
        } catch (Throwable e) { return false; }
    }

    private static String trimOrEmpty(String s) { return s == null ? "" : s.trim(); }

    /** 从单个 JSON 对象取 from/to/note，折 addRule。from 空 OK。
     * 落点包优先 to.mPackage，其次 from.mPackage，都缺失回退调用方 pkg；
     * 落点包不在应用清单时自动加进。 */
    private static boolean addFromJson(Context ctx, String pkg, JSONObject jo) {
        // Returns true once a non-empty target class is found and addRule has been called. A
        // destination package that is not yet listed is added through addApp, which also sets its
        // skip_<pkg> switch to true.
        try {
            String from = pickClass(jo.optJSONObject("from"), jo.optString("from", ""));
            String to   = pickClass(jo.optJSONObject("to"),   jo.optString("to",   ""));
            String note = jo.optString("note", "");   // 可空
            if (to == null || to.isEmpty()) return false;
            // 落点包：优先 to.mPackage，其次 from.mPackage，回退调用方 pkg。
            JSONObject toJo = jo.optJSONObject("to");
            String tgtPkg = (toJo != null) ? trimOrEmpty(toJo.optString("mPackage", "")) : "";
            if (tgtPkg.isEmpty()) { JSONObject fromJo = jo.optJSONObject("from"); if (fromJo != null) tgtPkg = trimOrEmpty(fromJo.optString("mPackage", "")); }
            if (tgtPkg.isEmpty()) tgtPkg = pkg;
            addRule(ctx, tgtPkg, from, to, note);   // 归属目标应用
            // 落点包不在应用列表 → 自动加进，规则才可见可管
            try { if (!apps(ctx).contains(tgtPkg)) addApp(ctx, tgtPkg); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable e) { return false; }
    }

    /** JSONObject 取 mClass（其次 class 字段，取第一个非空并规整；都空为空串，mPackage 是包名不当类名） */
    private static String pickClass(JSONObject jo, String altStr) {
        // When the object is present, mClass wins over class. If both are blank the result is ""
        // and altStr is never consulted. altStr is used only when the field is missing or is not
        // an object, e.g. "to":"com.x.Main" given as a plain string.
        if (jo != null) {
            try {
                String v = jo.optString("mClass", "");
                if (v != null && !v.trim().isEmpty()) return normClass(v);
                v = jo.optString("class", "");
                if (v != null && !v.trim().isEmpty()) return normClass(v);
                return "";
            } catch (Throwable ignored) {}
        }
        return normClass(altStr); // 兜底：对象里取不到时用原串
    }

    /** 分隔一行为 [from, to]（按 →、->、=>、=、|、制表符、空格、, 依次尝试；to 须含 "."） */
    private static String[] splitPair(String line) {
        try {
            // Separators are tried in this order, and the first one that yields two non-empty
            // halves with a dot in the second half wins. "=>" comes before "=" so "a=>com.x.M" is
            // not cut into "a" and ">com.x.M". A separator found at position 0 is ignored.
            // Example: "com.x.S -> com.x.M" splits on "->" into ["com.x.S", "com.x.M"].
            String[] seps = {"→", "->", "=>", "=", "|", "\t", " ", ","};
            for (String s : seps) {
                int idx = line.indexOf(s);
                if (idx > 0) {
                    String a = line.substring(0, idx).trim();
                    String b = line.substring(idx + s.length()).trim();
                    if (!a.isEmpty() && !b.isEmpty() && b.contains("."))
                        return new String[]{a, b};
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** 导出规则为 JSON（跳转映射，from→to）：
     *  [{"from":{"mClass":"开屏","mPackage":"包名"},"note":"…","to":{"mClass":"主页","mPackage":"包名"}},...] */
    public static String exportJson(Context ctx, String pkg) {
        // Each rule becomes one element of the array form that importRules stage 1 reads, with
        // each mPackage derived from its class by pkgOfClass. The output is indented by two
        // spaces, and any failure yields "[]".
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            String pkgStr = (pkg == null) ? "" : pkg;
            for (Rule r : rules(ctx, pkg)) {
                org.json.JSONObject item = new org.json.JSONObject();
                org.json.JSONObject from = new org.json.JSONObject();
                String frPkg = pkgOfClass(r.splash, pkgStr);
                from.put("mClass", r.splash);
                from.put("mPackage", frPkg);
                org.json.JSONObject to = new org.json.JSONObject();
                to.put("mClass", r.home);
                to.put("mPackage", pkgOfClass(r.home, pkgStr));
                item.put("from", from);
                item.put("note", r.note == null ? "" : r.note);   // note 一并导出
                item.put("to", to);
                arr.put(item);
            }
            return arr.toString(2);
        } catch (Throwable e) {
            return "[]";
        }
    }

    /** 从完整类名推 mPackage：类在 fallback（规则所属包名）之下就是 fallback；否则去掉最后一段，
     *  若剩余部分仍含点再去掉一段；cls 空或无点时回退到 fallback。 */
    private static String pkgOfClass(String cls, String fallback) {
        // Example with fallback "com.x": "com.x.ui.Main" gives "com.x". "com.y.ui.Main" gives part
        // "com.y.ui", which is cut to "com.y". "y.Main" gives "y". "" and "Main" give "com.x".
        try {
            if (cls == null || cls.isEmpty() || cls.startsWith(fallback + ".")) return fallback;
            int dot = cls.lastIndexOf('.');
            if (dot <= 0) return fallback;
            String part = cls.substring(0, dot);
            int near = part.lastIndexOf('.');
            if (near > 0) return part.substring(0, near);
            return part;
        } catch (Throwable e) { return fallback; }
    }

    /** 只新增（from→to）。已存在（同 from→to）就跳过。 */
    public static void addRule(Context ctx, String pkg, String from, String to) {
        // Uses the same normalisation and duplicate test as the five-argument form, but stores no
        // note. An existing pair is left as it is whatever its note, and no skiplastwrite entry is
        // written. migrateLegacyAll calls this form.
        try {
            if (pkg == null) return;
            if (to == null || to.trim().isEmpty()) return;
            List<Rule> rules = rules(ctx, pkg);
            String f = (from == null) ? "" : from.trim();
            String h = to.trim();
            String nf = normClass(f), nh = normClass(h);
            if (nh == null) return;          // to 必须是能规整的合法类名
            f = (nf == null) ? "" : nf; h = nh;
            for (Rule r : rules) if (r.splash.equals(f) && r.home.equals(h)) return;
            rules.add(new Rule(f, h));
            while (rules.size() > RULE_MAX) { rules.remove(0); shiftOffIdxOnDelete(ctx, pkg, 0); } // 退栈式：旧的裁掉，停用位图跟着移
            StringBuilder sb = new StringBuilder();
            for (Rule r : rules) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(r.encode());
            }
            sp(ctx).edit().putString(P_RULES + pkg, sb.toString()).commit();
        } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }

    /** 该包被"停用"的规则下标集合（skipoff_<pkg> 多行 idx）。被停用的规则不删除，只是不生效。 */
    public static Set<Integer> offRuleIdx(Context ctx, String pkg) {
        // Indices are positions in the list returned by rules(). Lines that are not integers are
        // skipped, and repeated values collapse in the set.
        Set<Integer> out = new LinkedHashSet<Integer>();
        try {
            String raw = sp(ctx).getString(SKIP_OFF_PREFIX + pkg, "");
            if (raw == null) return out;
            for (String ln : raw.split("\n")) {
                String t = (ln == null) ? "" : ln.trim();
                if (t.isEmpty()) continue;
                try { out.add(Integer.parseInt(t)); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** 规则 idx 是否处于停用中。 */
    public static boolean isRuleIdxOff(Context ctx, String pkg, int idx) {
        try { return offRuleIdx(ctx, pkg).contains(idx); } catch (Throwable e) { return false; }
    }

    /** 停用（on=true）/ 重新启用（on=false）一条规则，下标维护。 */
    public static void setRuleIdxOff(Context ctx, String pkg, int idx, boolean on) {
        try {
            // on=true means disabled and on=false re-enables the rule. Negative indices are
            // rejected here and are also filtered out while writing, and the whole set is
            // rewritten with one index per line.
            if (pkg == null || idx < 0) return;
            Set<Integer> indices = offRuleIdx(ctx, pkg);
            if (on) indices.add(idx); else indices.remove(idx);
            StringBuilder sb = new StringBuilder();
            for (Integer i : indices) {
                if (i == null || i < 0) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(i);
            }
            sp(ctx).edit().putString(SKIP_OFF_PREFIX + pkg, sb.toString()).commit();
        } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }

    /** 删第 idx 条后维护停用位图：删掉 idx，比 idx 大的通通 -1。不维护会让停用态指错条。 */
    public static void shiftOffIdxOnDelete(Context ctx, String pkg, int idx) {
        try {
            // Example: disabled {1,3,5} and deleting rule 3 gives {1,4}. Index 3 is dropped, 5
            // moves down to 4, and 1 stays. An empty set returns without writing anything.
            Set<Integer> indices = offRuleIdx(ctx, pkg);
            if (indices.isEmpty()) return;
            Set<Integer> n = new LinkedHashSet<Integer>();
            for (Integer i : indices) {
                if (i == null || i == idx) continue;
                n.add(i > idx ? i - 1 : i);
            }
            StringBuilder sb = new StringBuilder();
            for (Integer i : n) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(i);
            }
            sp(ctx).edit().putString(SKIP_OFF_PREFIX + pkg, sb.toString()).commit();
        } catch (Throwable ignored) {}
    }

    /** 全清停用位图（下标整体失效时用，如 clearRules）。 */
    public static void clearOffIdx(Context ctx, String pkg) {
        try { sp(ctx).edit().remove(SKIP_OFF_PREFIX + pkg).commit(); } catch (Throwable ignored) {}
    }

    /** 清空该包全部规则（停用位图一起清）。 */
    public static void clearRules(Context ctx, String pkg) {
        try {
            // Clearing the rules makes every stored index meaningless, so the disabled set is
            // wiped rather than shifted.
            sp(ctx).edit().remove(P_RULES + pkg).commit();
            clearOffIdx(ctx, pkg);
        } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }

    /** 删除该包第 idx 条规则（先维护停用位图）。 */
    public static void delRule(Context ctx, String pkg, int idx) {
        // The disabled set is shifted before the rule list is read and rewritten, so the flags and
        // the rules move down together.
        try { shiftOffIdxOnDelete(ctx, pkg, idx); } catch (Throwable ignored) {}
        try {
            List<Rule> rules = rules(ctx, pkg);
            if (idx < 0 || idx >= rules.size()) return;
            rules.remove(idx);
            StringBuilder sb = new StringBuilder();
            for (Rule r : rules) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(r.encode());
            }
            sp(ctx).edit().putString(P_RULES + pkg, sb.toString()).commit();
        } catch (Throwable ignored) {}
        notifyChanged(ctx, pkg);
    }

    /* ---------------- 命中记录 skiprec_<pkg> ---------------- */
    public static final class Rec {
        /**
         * One hit record built from a stored "at|cls|res" line. at and res default to 0 when their
         * fields are missing or not numbers.
         */
        public final long at; public final String cls; public final int res;
        public Rec(long at, String cls, int res) { this.at = at; this.cls = cls; this.res = res; }
    }
    public static List<Rec> records(Context ctx, String pkg) {
        List<Rec> out = new ArrayList<Rec>();
        try {
            String raw = sp(ctx).getString(P_RECORDS + pkg, "");
            if (raw == null) return out;
            for (String ln : raw.split("\n")) {
                String l = ln.trim();
                if (l.isEmpty()) continue;
                // Without a limit, split drops trailing empty fields. A line needs at least two
                // fields to become a record.
                String[] a = l.split("\\|");
                if (a.length >= 2) {
                    long at = 0; try { at = Long.parseLong(a[0].trim()); } catch (Throwable ignored) {}
                    int res = 0; if (a.length >= 3) try { res = Integer.parseInt(a[2].trim()); } catch (Throwable ignored) {}
                    out.add(new Rec(at, a[1].trim(), res));
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }
    /** 把一条 "at|cls|res" 记录放到该包最前，超 REC_MAX 弃尾。空串直接跳过。 */
    public static void appendRecord(Context ctx, String pkg, String line) {
        try {
            if (pkg == null || line == null || line.trim().isEmpty()) return;
            String existing = sp(ctx).getString(P_RECORDS + pkg, "");
            // The new line goes first and older lines follow in stored order, so the list is
            // newest-first. room counts kept lines including the new one, so at most REC_MAX lines
            // remain, e.g. the new line plus 499 older ones, and the rest are cut. Blank stored
            // lines are dropped while copying.
            StringBuilder sb = new StringBuilder(line.trim());
            if (existing != null && !existing.isEmpty()) {
                int room = 1;                                                  // 第 1 条已用
                for (String ln : existing.split("\n")) {
                    if (ln == null || ln.trim().isEmpty()) continue;
                    if (room >= REC_MAX) break;                                // 满了丢弃更老的
                    sb.append('\n').append(ln.trim());
                    room++;
                }
            }
            sp(ctx).edit().putString(P_RECORDS + pkg, sb.toString()).commit();
        } catch (Throwable ignored) {}
    }

    public static void delRecord(Context ctx, String pkg, int idx) {
        try {
            List<Rec> recs = records(ctx, pkg);
            if (idx < 0 || idx >= recs.size()) return;
            recs.remove(idx);
            StringBuilder sb = new StringBuilder();
            for (Rec r : recs) {
                if (sb.length() > 0) sb.append('\n');
                // Rewrites the remaining records in at|cls|res form, so a record that was stored
                // with only two fields is written back with res 0.
                sb.append(r.at).append('|').append(r.cls).append('|').append(r.res);
            }
            sp(ctx).edit().putString(P_RECORDS + pkg, sb.toString()).commit();
        } catch (Throwable ignored) {}
    }
    public static void clearRecords(Context ctx, String pkg) {
        try { sp(ctx).edit().remove(P_RECORDS + pkg).commit(); } catch (Throwable ignored) {}
    }

    /* ---------------- legacy 迁移（skipact_<pkg> → 规则） ---------------- */

    public static int migrateLegacyAll(Context ctx) {
        int n = 0;
        try {
            // For each listed package with a skipact_ value, adds a rule with an empty from that
            // points at that class, then removes the legacy key, so a second run finds nothing
            // left to migrate. n counts migrated packages, including ones whose rule already
            // existed.
            for (String pkg : apps(ctx)) {
                String firstClass = readString(ctx, P_HOME + pkg);
                if (firstClass == null || firstClass.isEmpty()) continue;
                addRule(ctx, pkg, "", firstClass);
                try { sp(ctx).edit().remove(P_HOME + pkg).commit(); } catch (Throwable ignored) {}
                n++;
            }
        } catch (Throwable ignored) {}
        return n;
    }

    /* ---------------- 外观/广告 ---------------- */
    public static boolean masterOn(Context c) { try { return sp(c).getBoolean(K_MASTER, true); } catch (Throwable t) { return true; } }
    public static void setMaster(Context c, boolean on) { try { sp(c).edit().putBoolean(K_MASTER, on).commit(); } catch (Throwable ignored) {} notifyChanged(c, null); }
    /** 皮肤 id；已失效的皮肤 id 会被清掉并返 -1。 */
    public static int hudSkin(Context c) {
        // A negative stored value, including the default -1, is returned as it is. A non-negative
        // id that Theme.isSkinAlive rejects falls out of the first try; the key is then removed
        // asynchronously and -1 is returned.
        try { int s = sp(c).getInt(K_HUD_SKIN, -1); if (s < 0 || Theme.isSkinAlive(s)) return s; } catch (Throwable t) { return -1; }
        try { sp(c).edit().remove(K_HUD_SKIN).apply(); } catch (Throwable ignored) {}
        return -1;
    }
    public static void setHudSkin(Context c, int id) { try { sp(c).edit().putInt(K_HUD_SKIN, id).commit(); } catch (Throwable ignored) {} notifyChanged(c, null); }
    /**
     * Clamped to 30..100 on read as well as on write, e.g. a stored 10 reads as 30 and 150 reads
     * as 100.
     */
    public static int hudAlpha(Context c) { try { return Math.max(30, Math.min(100, sp(c).getInt(K_HUD_ALPHA, 100))); } catch (Throwable t) { return 100; } }
    /**
     * Clamped to 0.7..1.6 on read and on write, e.g. 2.0 becomes 1.6. A missing key reads as
     * DEF_HUD_SCALE.
     */
    public static float hudScale(Context c) { try { float s = sp(c).getFloat(K_HUD_SCALE, DEF_HUD_SCALE); if (s < 0.7f) s = 0.7f; return s > 1.6f ? 1.6f : s; } catch (Throwable t) { return DEF_HUD_SCALE; } }
    public static void setHudScale(Context c, float s) { if (s < 0.7f) s = 0.7f; try { sp(c).edit().putFloat(K_HUD_SCALE, s > 1.6f ? 1.6f : s).commit(); } catch (Throwable ignored) {} notifyChanged(c, null); }
    public static float hudFont(Context c) { try { float s = sp(c).getFloat(K_HUD_FONT, DEF_HUD_FONT); if (s < 0.7f) s = 0.7f; return s > 1.6f ? 1.6f : s; } catch (Throwable t) { return DEF_HUD_FONT; } }
    public static void setHudFont(Context c, float s) { if (s < 0.7f) s = 0.7f; try { sp(c).edit().putFloat(K_HUD_FONT, s > 1.6f ? 1.6f : s).commit(); } catch (Throwable ignored) {} notifyChanged(c, null); }
    /** 字体透明度 30..100：独立于框透明度（框用 hudAlpha），改字不改框。 */
    public static int hudTextAlpha(Context c) { try { return Math.max(30, Math.min(100, sp(c).getInt(K_HUD_TEXT_ALPHA, 100))); } catch (Throwable t) { return 100; } }
    public static void setHudTextAlpha(Context c, int a) { try { sp(c).edit().putInt(K_HUD_TEXT_ALPHA, Math.max(30, Math.min(100, a))).apply(); } catch (Throwable ignored) {} notifyChanged(c, null); }
    /** 框透明度 30..100。 */
    public static void setHudAlpha(Context c, int pct) { try { sp(c).edit().putInt(K_HUD_ALPHA, Math.max(30, Math.min(100, pct))).commit(); } catch (Throwable ignored) {} notifyChanged(c, null); }
    /** 广告过滤开关：优先 skip_ad，其次旧键 hide_ad，默认开。 */
    public static boolean adFilterOn(Context c) { try { if (sp(c).contains(K_AD)) return sp(c).getBoolean(K_AD, true); if (sp(c).contains("hide_ad")) return sp(c).getBoolean("hide_ad", true); return true; } catch (Throwable t) { return true; } }
    /**
     * Writes skip_ad and the older hide_ad key together, so adFilterOn returns the same value
     * whichever of the two it finds.
     */
    public static void setAdFilter(Context c, boolean on) { try { sp(c).edit().putBoolean(K_AD, on).commit(); sp(c).edit().putBoolean("hide_ad", on).commit(); } catch (Throwable ignored) {} notifyChanged(c, null); }

    /**
     * Matches any key that begins with "skip". This includes skiplastwrite and global keys such as
     * skip_master, not only the per-package keys.
     */
    public static boolean isSkipKey(String k) { return k != null && k.startsWith("skip"); }
    public static Map<String, Object> exportKeys(Context c) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        // Collects every skip key that has a non-null value, keeping its stored type, in the order
        // the preferences map iterates.
        try { for (Map.Entry<String, ?> e : sp(c).getAll().entrySet()) { if (isSkipKey(e.getKey()) && e.getValue() != null) o.put(e.getKey(), e.getValue()); } } catch (Throwable ignored) {}
        return o;
    }
    public static int restoreKeys(Context c, Map<String, Object> data) {
        // Writes only keys that pass isSkipKey and are not already stored, so existing local
        // values always win. Boolean, Integer, Long and Float keep their type; anything else is
        // stored as String.valueOf text. The return value counts written keys, e.g. 5 incoming
        // with 2 already present gives 3.
        int n = 0; if (data == null || data.isEmpty()) return 0;
        try {
            SharedPreferences.Editor ed = sp(c).edit();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String k = e.getKey(); if (!isSkipKey(k) || sp(c).contains(k)) continue; Object v = e.getValue();
                if (v instanceof Boolean) ed.putBoolean(k, (Boolean) v); else if (v instanceof Integer) ed.putInt(k, (Integer) v);
                else if (v instanceof Long) ed.putLong(k, (Long) v); else if (v instanceof Float) ed.putFloat(k, (Float) v); else ed.putString(k, String.valueOf(v)); n++;
            }
            ed.commit();
        } catch (Throwable ignored) {}
        return n;
    }

    /** 一键清空：清掉清单里各包及所有"前缀+包名"形态的 skip* 键（skip_* / skipact_* / skipsplash_* /
     *  skiplog_* / skipsample_* / skiprules_* / skiprec_* / skiphud_* / skipoff_*）、清单本身，并把 skip_master 关掉；
     *  外观设置（skin/alpha/scale/font）不动。返回清空前的清单条数。 */
    public static int clearAll(Context c) {
        int n = 0;
        Set<String> preTargets = null;
        try {
            Set<String> set = apps(c);
            n = set.size();
            // 清空前先抓 targets（清单 ∪ 开关开着的包），清空后要给它们推空快照
            preTargets = targets(c);
            SharedPreferences.Editor ed = sp(c).edit();
            for (String p : set) { if (p == null || p.isEmpty()) continue; ed.remove(P_ON + p).remove(P_HOME + p).remove(P_SPLASH + p).remove(P_REC + p).remove(P_SAMPLE + p).remove(P_RULES + p).remove(P_RECORDS + p).remove(P_HUD + p).remove(SKIP_OFF_PREFIX + p); }
            // The key scan also catches packages that are not in the list, such as a leftover
            // skiprules_com.y.app. A key is removed only when the text after its prefix has a dot
            // past position 0. So skip_master, skip_apps and skip_hud_skin survive the scan, since
            // "master", "apps" and "hud_skin" contain no dot.
            String[] prefixes = {P_ON, P_HOME, P_SPLASH, P_REC, P_SAMPLE, P_RULES, P_RECORDS, P_HUD, SKIP_OFF_PREFIX};
            for (String k : sp(c).getAll().keySet()) {
                if (k == null || !isSkipKey(k)) continue;
                boolean consumed = false; int idxDot = 0;
                for (String pfx : prefixes) { if (k.startsWith(pfx)) { consumed = true; String rest = k.substring(pfx.length()); idxDot = rest.indexOf('.'); break; } }
                if (consumed && idxDot > 0) ed.remove(k);
            }
            // The list key is removed explicitly. The master switch is written as false rather
            // than removed, because masterOn treats a missing key as on.
            ed.remove(K_APPS); ed.putBoolean(K_MASTER, false);
            ed.commit();
        } catch (Throwable ignored) { sync(c); return n; }
        // 先给目标包推一份空快照，再整体同步快照
        try { if (preTargets != null && !preTargets.isEmpty()) HideStore.pushEmptySnapshots(c, preTargets); } catch (Throwable ignored) {}
        sync(c);
        return n;
    }

    /** 清空单个包的 skip 相关持久化键。 */
    public static void clear(Context c, String pkg) {
        // Removes the same nine per-package keys that clearAll removes for listed packages. The
        // app list itself is left alone, so removeApp updates it separately.
        if (pkg == null) return;
        try {
            sp(c).edit()
                    .remove(P_ON + pkg)
                    .remove(P_HOME + pkg)
                    .remove(P_SPLASH + pkg)
                    .remove(P_REC + pkg)
                    .remove(P_RULES + pkg)
                    .remove(P_RECORDS + pkg)
                    .remove(P_SAMPLE + pkg)
                    .remove(P_HUD + pkg)
                    .remove(SKIP_OFF_PREFIX + pkg)
                    .commit();
        } catch (Throwable ignored) {}
    }

    /** 把全局及该包的跳过配置拼成 "key=value" 多行文本块。 */
    public static String snapshotBlock(Context c, String pkg) {
        // Global lines come first. Appearance values appear only when they differ from the neutral
        // value: alpha and text alpha when not 100, and scale and font when more than 0.001 away
        // from 1.0. The scale default of 0.94 is therefore still emitted.
        StringBuilder sb = new StringBuilder();
        try {
            StringBuilder names = new StringBuilder();
            for (String p : targets(c)) { if (p == null || p.isEmpty()) continue; if (names.length() > 0) names.append(','); names.append(p); }
            sb.append("skipapps=").append(names).append('\n');
            sb.append("skipmaster=").append(masterOn(c) ? 1 : 0).append('\n');
            sb.append("adfilter=").append(adFilterOn(c) ? 1 : 0).append('\n');
            int skin = hudSkin(c); if (skin >= 0) sb.append("skiphudskin=").append(skin).append('\n');
            int alpha = hudAlpha(c); if (alpha != 100) sb.append("skiphudalpha=").append(alpha).append('\n');
            int txa = hudTextAlpha(c); if (txa != 100) sb.append("skip_hudtextalpha=").append(txa).append('\n');
            float scale = hudScale(c); if (scale < 0.999f || scale > 1.001f) sb.append("skiphudscale=").append(scale).append('\n');
            float font = hudFont(c); if (font < 0.999f || font > 1.001f) sb.append("skiphudfont=").append(font).append('\n');
            // Rules are emitted only when on() is true for the package, which includes a package
            // that never had a switch stored.
            if (on(c, pkg)) sb.append("skipon=1\n");
            if (on(c, pkg)) {
                StringBuilder rb = new StringBuilder();
                String spl = splash(c, pkg);
                String first = null;
                try {
                    for (Rule r : rules(c, pkg)) { if ((r.splash == null || r.splash.isEmpty()) && r.home != null && !r.home.isEmpty()) { first = r.home; break; } }
                } catch (Throwable ignored) {}
                // When a splash is marked and some rule has an empty from, a two-field
                // "splash|home" pair goes first. For example, splash "com.x.S" with the first
                // empty-from rule pointing to "com.x.M" gives "com.x.S|com.x.M".
                if (spl != null && !spl.isEmpty() && first != null && !first.isEmpty()) rb.append(spl).append('|').append(first);
                // Every rule whose position is not in the disabled set follows in encoded
                // three-field form, and all entries are joined by ";".
                Set<Integer> off = offRuleIdx(c, pkg);
                int idx = -1;
                for (Rule r : rules(c, pkg)) {
                    idx++;
                    if (off.contains(idx)) continue;
                    if (rb.length() > 0) rb.append(';');
                    rb.append(r.encode());
                }
                if (rb.length() > 0) sb.append("skiprules=").append(rb).append('\n');
            }
            if (recOn(c, pkg)) sb.append("skiplog=1\n");
            if (sampleOn(c, pkg)) sb.append("skipsample=1\n");
            if (hudOn(c, pkg)) sb.append("skiphud=1\n");
            String spl = splash(c, pkg);
            if (spl != null && !spl.isEmpty()) sb.append("skipsplash=").append(spl).append('\n');
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    /**
     * pkg is null for global settings. The two HideStore calls are guarded separately, so a
     * failure in pushCfgFile still lets the snapshot sync run.
     */
    private static void notifyChanged(Context ctx, String pkg) {
        try { HideStore.pushCfgFile(ctx, pkg); } catch (Throwable ignored) {}
        sync(ctx);
    }
    public static void sync(Context ctx) { try { HideStore.syncSnapshots(ctx); } catch (Throwable ignored) {} }

    /* ---------------- 内部工具 ---------------- */

    private static String readString(Context ctx, String key) {
        // Returns the trimmed value, with a missing key and a blank value both reported as null.
        try {
            String v = sp(ctx).getString(key, null);
            if (v == null) return null;
            v = v.trim();
            return v.isEmpty() ? null : v;
        } catch (Throwable e) { return null; }
    }
    private static void writeString(Context ctx, String key, String val) {
        try {
            // Null or blank removes the key rather than storing an empty string, so readString,
            // home() and splash() all report the value as unset.
            if (val == null || val.trim().isEmpty()) sp(ctx).edit().remove(key).commit();
            else sp(ctx).edit().putString(key, val.trim()).commit();
        } catch (Throwable ignored) {}
    }

    /** 只保留 ASCII 可见字符（0x21..0x7e），去掉空白、NBSP(\u00A0) 等不可见/非 ASCII 字符。 */
    public static String asciiOnly(String s) {
        if (s == null) return null;
        try {
            StringBuilder sb = new StringBuilder(s.length());
            // Keeps only characters 0x21..0x7e, which also deletes ordinary spaces, tabs and all
            // non-ASCII letters, e.g. "com.x .Main" becomes "com.x.Main".
            for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (c >= 0x21 && c <= 0x7e) sb.append(c); }
            return sb.toString();
        } catch (Throwable e) { return s; }
    }
    /* 串里是否含 ASCII 可见区间(0x21-0x7e)之外的字符（空白/不可见/非 ASCII），
     * 可用来找出看着正常但夹带隐形字符的规则。 */
    public static boolean hasInvisible(String s) {
        if (s == null) return false;
        try {
            // Also returns true for a plain space, since 0x20 lies just below the kept range.
            for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (c < 0x21 || c > 0x7e) return true; }
        } catch (Throwable ignored) {}
        return false;
    }

    public static String clean(String s) {
        // Normalises first and then deletes "|" and ";". For example, "{com.x/.A;}" becomes
        // "com.x/.A;", then "com.x.A;", then "com.x.A". A null from normClass stays null.
        try { String n = normClass(s); return (n == null) ? null : n.replace("|", "").replace(";", "").trim(); } catch (Throwable e) { return s; }
    }

}
