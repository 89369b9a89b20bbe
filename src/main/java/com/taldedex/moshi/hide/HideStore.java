package com.taldedex.moshi.hide;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldedex.moshi.DpiConfig;
import com.taldedex.moshi.Shell;
import com.taldedex.moshi.Theme;
import com.taldedex.moshi.ThemeBg;
import com.taldedex.moshi.sight.SightPrefs;
import com.taldedex.moshi.skip.SkipStore;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「自定义应用控件」的存储 hide_custom（主题背景、移花接木 skip*、日志 logrec_* 也存在这里），
 * 以及推给各目标应用的配置快照。
 *
 * hide_custom 里本类的键（都不以 skip 开头；值只用 String / int / boolean，备份恢复原样回来）：
 *   hide_apps            已添加的应用，换行分隔
 *   hide_master          控件隐藏总开关（默认开）
 *   hide_skin / hide_float_skin            主界面 / 悬浮窗皮肤 id
 *   hide_float_font / hide_float_win / hide_float_alpha   悬浮窗文字 / 窗口 / 透明度 %（默认 100）
 *   hide_card_alpha / hide_btn_alpha       卡片 / 按钮透明度 %（10..100，默认 100）
 *   hide_block_toast / hide_a11y_force / hide_log          拦截提示 / 强制无障碍语义 / 调试日志
 *   hide_pushed          推过快照的包，换行分隔
 *   hide_label_<pkg>     别名
 *   hide_rules_<pkg>     隐藏规则，JSON 数组；hide_edits_<pkg> / hide_names_<pkg> 编辑规则 / 控件名，JSON 对象
 *   hide_dlg_<pkg>       弹窗特征，一行一条
 *   hide_panel_<pkg>     编辑悬浮窗开关
 *   icons_<pkg>_<键>     控件缩略图
 *
 * 快照 /data/data/<pkg>/files/sd_zs_hide.conf（经 su 写入，属主 / SELinux 上下文随该应用数据目录），
 * 另在 /data/local/tmp/sd_zs_cfg/<pkg>.conf 放一份同内容的副本（cfg 文件，读不到快照时的后备）。
 * UTF-8，一行一个 key=value：
 *   pkg=<包名>
 *   dpimaster=0|1                    DPI 总开关（给 DpiConfig.setMaster）
 *   dpi= dpiw= dpih= dpifont=        该包生效的 DPI / 宽 / 高 / 字体缩放（含全局回落），只写 >0 的，总开关关时不写
 *   logdpi=0|1  loghide=0|1          调试日志开关
 *   SkipStore.snapshotBlock 的各行（skip* / adfilter）
 *   以下只给已添加到控件清单的包：
 *   hidemaster=0|1  hidepanel=0|1  hideblocktoast=0|1  hidea11y=0|1
 *   hidefloatskin=<皮肤 id>  hidefloatfont= hidefloatwin= hidefloatalpha=<整数 %>
 *   hiderules=<JSON 数组>  hideedits=<JSON 对象 键→规则>  hidenames=<JSON 对象 键→名字>
 *   hidedlg=<JSON 数组，每条弹窗特征一项>    （这四行为空时不写）
 * 多行的值都用 JSON 编码成一行（换行写成 \n）。空快照只有 pkg=<包名> 一行。
 */
public final class HideStore {

    private static final String K_APPS = "hide_apps";
    private static final String K_MASTER = "hide_master";
    private static final String K_SKIN = "hide_skin";
    private static final String K_FLOAT_SKIN = "hide_float_skin";
    private static final String K_FLOAT_FONT = "hide_float_font";
    private static final String K_FLOAT_WIN = "hide_float_win";
    private static final String K_FLOAT_ALPHA = "hide_float_alpha";
    private static final String K_CARD_ALPHA = "hide_card_alpha";
    private static final String K_BTN_ALPHA = "hide_btn_alpha";
    private static final String K_BLOCK_TOAST = "hide_block_toast";
    private static final String K_A11Y = "hide_a11y_force";
    private static final String K_LOG = "hide_log";
    private static final String K_PUSHED = "hide_pushed";
    private static final String P_LABEL = "hide_label_";
    private static final String P_RULES = "hide_rules_";
    private static final String P_EDITS = "hide_edits_";
    private static final String P_NAMES = "hide_names_";
    private static final String P_DLG = "hide_dlg_";
    private static final String P_PANEL = "hide_panel_";
    private static final String P_ICONS = "icons_";

    /** 快照文件名和 cfg 副本目录（HookKit.hideConfig 从这里读）。 */
    static final String SNAP_NAME = "sd_zs_hide.conf";
    static final String CFG_DIR = "/data/local/tmp/sd_zs_cfg";

    /** 每个包最近一次推出去的快照内容；没变就不再起 su。 */
    private static final Map<String, String> SENT = new HashMap<>();
    /** 模块侧：当前被注入进程的包名（Main 设置）。 */
    private static volatile String sHookPkg;

    private HideStore() {}

    public static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("hide_custom", Context.MODE_PRIVATE);
    }

    /* ---------------- 皮肤 / 透明度 ---------------- */

    /** 按存下的皮肤、前景模式、卡片 / 按钮颜色和透明度设置 Theme（不通知监听者）。 */
    public static void initSkin(Context ctx) {
        Theme.applySkin(skin(ctx));
        Theme.applyFgMode(ThemeBg.fgMode(ctx));      // 会改卡片 / 按钮基色，所以在换色之前
        Theme.applyCardColor(ThemeBg.cardColor(ctx));
        Theme.applyBtnColor(ThemeBg.btnColor(ctx));
        Theme.setCardAlpha(cardAlphaPct(ctx));
        Theme.setBtnAlpha(btnAlphaPct(ctx));
    }

    /** 存的皮肤已删掉时回到「天帝模式」。 */
    public static int skin(Context ctx) {
        int s = getInt(ctx, K_SKIN, Theme.SKIN_GOD);
        return Theme.isSkinAlive(s) ? s : Theme.SKIN_GOD;
    }
    public static void setSkin(Context ctx, int skin) { putInt(ctx, K_SKIN, skin); }

    /** 悬浮窗皮肤，没设过就跟主界面。 */
    public static int floatSkin(Context ctx) {
        int s = getInt(ctx, K_FLOAT_SKIN, -1);
        return Theme.isSkinAlive(s) ? s : skin(ctx);
    }
    public static void setFloatSkin(Context ctx, int skin) { putInt(ctx, K_FLOAT_SKIN, skin); }

    public static float fontScale(Context ctx) { return getInt(ctx, K_FLOAT_FONT, 100) / 100f; }
    public static float winScale(Context ctx) { return getInt(ctx, K_FLOAT_WIN, 100) / 100f; }
    public static int floatAlphaPct(Context ctx) { return getInt(ctx, K_FLOAT_ALPHA, 100); }
    public static void setFontScale(Context ctx, float scale) { putInt(ctx, K_FLOAT_FONT, Math.round(scale * 100)); }
    public static void setWinScale(Context ctx, float scale) { putInt(ctx, K_FLOAT_WIN, Math.round(scale * 100)); }
    public static void setFloatAlphaPct(Context ctx, int pct) { putInt(ctx, K_FLOAT_ALPHA, pct); }

    public static int cardAlphaPct(Context ctx) { return clampPct(getInt(ctx, K_CARD_ALPHA, 100)); }
    public static void setCardAlphaPct(Context ctx, int pct) { putInt(ctx, K_CARD_ALPHA, clampPct(pct)); }
    public static int btnAlphaPct(Context ctx) { return clampPct(getInt(ctx, K_BTN_ALPHA, 100)); }
    public static void setBtnAlphaPct(Context ctx, int pct) { putInt(ctx, K_BTN_ALPHA, clampPct(pct)); }

    private static int clampPct(int pct) { return Math.max(10, Math.min(100, pct)); }

    /* ---------------- 开关 ---------------- */

    public static boolean masterOn(Context ctx) { return getBool(ctx, K_MASTER, true); }
    public static void setMaster(Context ctx, boolean on) { putBool(ctx, K_MASTER, on); }

    public static boolean blockToastOn(Context ctx) { return getBool(ctx, K_BLOCK_TOAST, true); }
    public static void setBlockToast(Context ctx, boolean on) { putBool(ctx, K_BLOCK_TOAST, on); }

    /** 目标应用启动时读；调用方不同步，所以这里自己推快照。 */
    public static boolean a11yForceOn(Context ctx) { return getBool(ctx, K_A11Y, false); }
    public static void setA11yForce(Context ctx, boolean on) {
        putBool(ctx, K_A11Y, on);
        syncSnapshots(ctx);
    }

    public static boolean logHideOn(Context ctx) { return getBool(ctx, K_LOG, false); }
    public static void setLogHide(Context ctx, boolean on) { putBool(ctx, K_LOG, on); }

    /* ---------------- 应用清单 / 别名 ---------------- */

    public static Set<String> apps(Context ctx) { return lines(getStr(ctx, K_APPS)); }

    public static void addApp(Context ctx, String pkg) {
        if (pkg == null || pkg.trim().isEmpty()) return;
        Set<String> set = apps(ctx);
        set.add(pkg.trim());
        putStr(ctx, K_APPS, join(set));
    }

    public static void removeApp(Context ctx, String pkg) {
        Set<String> set = apps(ctx);
        if (set.remove(pkg)) putStr(ctx, K_APPS, join(set));
    }

    /** 存下的别名；没有返回 null。 */
    public static String appName(Context ctx, String pkg) {
        String s = getStr(ctx, P_LABEL + pkg);
        return s.trim().isEmpty() ? null : s;
    }
    public static void putAppName(Context ctx, String pkg, String label) {
        if (pkg == null || label == null || label.trim().isEmpty()) return;
        putStr(ctx, P_LABEL + pkg, label.trim());
    }

    /* ---------------- 规则 / 编辑 / 名字 / 弹窗 / 缩略图 ---------------- */

    public static Set<String> rules(Context ctx, String pkg) { return jsonSet(getStr(ctx, P_RULES + pkg)); }
    public static void saveRules(Context ctx, String pkg, Set<String> rules) {
        JSONArray a = new JSONArray();
        if (rules != null) for (String r : rules) if (r != null) a.put(r);
        if (a.length() == 0) remove(ctx, P_RULES + pkg);
        else putStr(ctx, P_RULES + pkg, a.toString());
    }
    public static void clearRules(Context ctx, String pkg) { remove(ctx, P_RULES + pkg); }

    public static Map<String, String> editSpecs(Context ctx, String pkg) { return map(ctx, P_EDITS + pkg); }
    public static void putEdit(Context ctx, String pkg, String key, String spec) { putMap(ctx, P_EDITS + pkg, key, spec); }
    public static void clearEdits(Context ctx, String pkg) { remove(ctx, P_EDITS + pkg); }

    public static Map<String, String> names(Context ctx, String pkg) { return map(ctx, P_NAMES + pkg); }
    public static void putName(Context ctx, String pkg, String key, String name) { putMap(ctx, P_NAMES + pkg, key, name); }
    public static void clearNames(Context ctx, String pkg) { remove(ctx, P_NAMES + pkg); }

    /** 弹窗特征，一行一条；没有时为 ""（从不返回 null）。 */
    public static String dlgBlocks(Context ctx, String pkg) { return getStr(ctx, P_DLG + pkg); }
    public static void setDlgBlocks(Context ctx, String pkg, String text) {
        if (text == null || text.trim().isEmpty()) remove(ctx, P_DLG + pkg);
        else putStr(ctx, P_DLG + pkg, text);
    }

    /** 删掉该包的缩略图（icons_<pkg> 与 icons_<pkg>_*）。 */
    public static void clearIcons(Context ctx, String pkg) {
        try {
            SharedPreferences.Editor ed = sp(ctx).edit();
            removeIcons(ctx, pkg, ed);
            ed.commit();
        } catch (Throwable ignored) {}
    }

    private static void removeIcons(Context ctx, String pkg, SharedPreferences.Editor ed) {
        String one = P_ICONS + pkg;
        for (String k : sp(ctx).getAll().keySet()) {
            if (k != null && (k.equals(one) || k.startsWith(one + "_"))) ed.remove(k);
        }
    }

    /** 一次清掉该包的全部控件数据：规则、编辑、名字、弹窗特征、缩略图、悬浮窗开关（别名留着）。
     *  ed 不为 null 时只记进 ed，由调用方提交。 */
    public static void clearStrong(Context ctx, String pkg, SharedPreferences.Editor ed) {
        try {
            SharedPreferences.Editor e = ed != null ? ed : sp(ctx).edit();
            e.remove(P_RULES + pkg).remove(P_EDITS + pkg).remove(P_NAMES + pkg)
                    .remove(P_DLG + pkg).remove(P_PANEL + pkg);
            removeIcons(ctx, pkg, e);
            if (ed == null) e.commit();
        } catch (Throwable ignored) {}
    }

    /* ---------------- 编辑悬浮窗 ---------------- */

    public static boolean panelOn(Context ctx, String pkg) { return getBool(ctx, P_PANEL + pkg, false); }
    public static void setPanel(Context ctx, String pkg, boolean on) {
        if (on) putBool(ctx, P_PANEL + pkg, true); else remove(ctx, P_PANEL + pkg);
    }

    /** 悬浮窗开着的包。 */
    public static Collection<String> panelPkgs(Context ctx) {
        Set<String> out = new LinkedHashSet<>();
        try {
            for (Map.Entry<String, ?> e : sp(ctx).getAll().entrySet()) {
                String k = e.getKey();
                if (k != null && k.startsWith(P_PANEL) && Boolean.TRUE.equals(e.getValue())) {
                    out.add(k.substring(P_PANEL.length()));
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /* ---------------- 配置快照 ---------------- */

    public static void syncSnapshots(Context ctx) { syncSnapshots(ctx, false); }

    /** 给每个目标应用推一份当前快照（异步，经 su）；force=false 时内容没变的包跳过。 */
    public static void syncSnapshots(Context ctx, boolean force) {
        try { push(ctx, targets(ctx), false, force); } catch (Throwable ignored) {}
    }

    /** 把这些包的快照改成空配置（只有 pkg= 一行）：隐藏 / 改过的控件恢复原样。 */
    public static void pushEmptySnapshots(Context ctx, Collection<String> pkgs) {
        try { push(ctx, pkgs, true, true); } catch (Throwable ignored) {}
    }

    /** 立刻重推该包的快照和 cfg 文件（pkg 为 null：全部目标，全局开关就在每份里）。 */
    public static void pushCfgFile(Context ctx, String pkg) {
        try {
            push(ctx, pkg == null ? targets(ctx) : Collections.singletonList(pkg), false, true);
        } catch (Throwable ignored) {}
    }

    /** 删掉 /data/local/tmp 下的 cfg 文件副本。 */
    public static void clearStrayCfgFile() {
        Shell.su("rm -rf " + CFG_DIR);
    }

    /** 推过快照的包（按推送先后）。 */
    public static Collection<String> pushedPkgs(Context ctx) { return lines(getStr(ctx, K_PUSHED)); }

    public static String hookPkg() { return sHookPkg; }
    public static void setHookPkg(String pkg) { sHookPkg = pkg; }

    /** 目标 = 控件清单 ∪ 移花接木目标 ∪ DPI 应用 ∪ 推过快照的包（后者拿到的是去掉旧配置的快照）。 */
    private static Set<String> targets(Context ctx) {
        Set<String> out = new LinkedHashSet<>(apps(ctx));
        try { out.addAll(SkipStore.targets(ctx)); } catch (Throwable ignored) {}
        try { out.addAll(SightPrefs.appsOf(ctx)); } catch (Throwable ignored) {}
        out.addAll(pushedPkgs(ctx));
        return out;
    }

    private static void push(Context ctx, Collection<String> pkgs, boolean empty, boolean force) {
        if (pkgs == null) return;
        final Map<String, String> todo = new LinkedHashMap<>();
        for (String p : pkgs) {
            if (p == null || p.trim().isEmpty()) continue;
            String c = empty ? "pkg=" + p + "\n" : snapshotOf(ctx, p);
            synchronized (SENT) {
                if (!force && c.equals(SENT.get(p))) continue;
                SENT.put(p, c);
            }
            todo.put(p, c);
        }
        if (todo.isEmpty()) return;
        Set<String> pushed = new LinkedHashSet<>(pushedPkgs(ctx));
        if (pushed.addAll(todo.keySet())) putStr(ctx, K_PUSHED, join(pushed));
        Shell.su(script(todo), (ok, out) -> {
            if (ok) return;
            // 没写成：忘掉记录，下次同步再推
            synchronized (SENT) {
                for (Map.Entry<String, String> e : todo.entrySet()) {
                    if (e.getValue().equals(SENT.get(e.getKey()))) SENT.remove(e.getKey());
                }
            }
        });
    }

    /** 一个包的快照全文（格式见类注释）。 */
    private static String snapshotOf(Context ctx, String pkg) {
        StringBuilder sb = new StringBuilder();
        sb.append("pkg=").append(pkg).append('\n');
        if (!DpiConfig.isLoaded()) SightPrefs.load(ctx);
        boolean dm = SightPrefs.masterOn(ctx);
        sb.append("dpimaster=").append(dm ? 1 : 0).append('\n');
        if (dm) {
            int dpi = DpiConfig.dpiFor(pkg), w = DpiConfig.widthFor(pkg), h = DpiConfig.heightFor(pkg);
            float font = DpiConfig.fontScaleFor(pkg);
            if (dpi > 0) sb.append("dpi=").append(dpi).append('\n');
            if (w > 0) sb.append("dpiw=").append(w).append('\n');
            if (h > 0) sb.append("dpih=").append(h).append('\n');
            if (font > 0f) sb.append("dpifont=").append(String.format(Locale.US, "%.3f", font)).append('\n');
        }
        sb.append("logdpi=").append(SightPrefs.logDpiOn(ctx) ? 1 : 0).append('\n');
        sb.append("loghide=").append(logHideOn(ctx) ? 1 : 0).append('\n');
        try { sb.append(SkipStore.snapshotBlock(ctx, pkg)); } catch (Throwable ignored) {}
        if (!apps(ctx).contains(pkg)) return sb.toString();
        sb.append("hidemaster=").append(masterOn(ctx) ? 1 : 0).append('\n');
        sb.append("hidepanel=").append(panelOn(ctx, pkg) ? 1 : 0).append('\n');
        sb.append("hideblocktoast=").append(blockToastOn(ctx) ? 1 : 0).append('\n');
        sb.append("hidea11y=").append(a11yForceOn(ctx) ? 1 : 0).append('\n');
        sb.append("hidefloatskin=").append(floatSkin(ctx)).append('\n');
        sb.append("hidefloatfont=").append(getInt(ctx, K_FLOAT_FONT, 100)).append('\n');
        sb.append("hidefloatwin=").append(getInt(ctx, K_FLOAT_WIN, 100)).append('\n');
        sb.append("hidefloatalpha=").append(floatAlphaPct(ctx)).append('\n');
        Set<String> rules = rules(ctx, pkg);
        if (!rules.isEmpty()) sb.append("hiderules=").append(new JSONArray(rules)).append('\n');
        Map<String, String> edits = editSpecs(ctx, pkg);
        if (!edits.isEmpty()) sb.append("hideedits=").append(new JSONObject(edits)).append('\n');
        Map<String, String> names = names(ctx, pkg);
        if (!names.isEmpty()) sb.append("hidenames=").append(new JSONObject(names)).append('\n');
        JSONArray dlg = new JSONArray();
        for (String l : dlgBlocks(ctx, pkg).split("\n")) if (!l.trim().isEmpty()) dlg.put(l.trim());
        if (dlg.length() > 0) sb.append("hidedlg=").append(dlg).append('\n');
        return sb.toString();
    }

    /** 一个 su 脚本写完全部快照：应用数据目录在才写（属主 / 上下文随它），cfg 副本放 /data/local/tmp。 */
    private static String script(Map<String, String> todo) {
        StringBuilder sb = new StringBuilder();
        sb.append("rc=0\n")
          .append("sdzs_put() {\n")
          .append("  mkdir -p \"${1%/*}\" && cat > \"$1.tmp\" || return 1\n")
          .append("  chmod 644 \"$1.tmp\"\n")
          .append("  if [ -n \"$2\" ]; then chown \"$(stat -c %u:%g \"$2\")\" \"${1%/*}\" \"$1.tmp\";")
          .append(" chcon \"$(stat -c %C \"$2\")\" \"${1%/*}\" \"$1.tmp\"; else chmod 755 \"${1%/*}\"; fi 2>/dev/null\n")
          .append("  mv -f \"$1.tmp\" \"$1\"\n")
          .append("}\n")
          .append("sdzs_one() {\n")
          .append("  C=\"$(cat)\"\n")
          .append("  if [ -d \"/data/data/$1\" ]; then printf '%s\\n' \"$C\" | sdzs_put \"/data/data/$1/files/")
          .append(SNAP_NAME).append("\" \"/data/data/$1\" || rc=1; fi\n")
          .append("  if [ -d /data/local/tmp ]; then printf '%s\\n' \"$C\" | sdzs_put \"")
          .append(CFG_DIR).append("/$1.conf\" '' || rc=1; fi\n")
          .append("}\n");
        for (Map.Entry<String, String> e : todo.entrySet()) {
            sb.append("sdzs_one ").append(q(e.getKey())).append(" <<'SDZS_EOF'\n").append(e.getValue());
            if (!e.getValue().endsWith("\n")) sb.append('\n');
            sb.append("SDZS_EOF\n");
        }
        sb.append("exit $rc\n");
        return sb.toString();
    }

    /* ---------------- 内部工具 ---------------- */

    private static String q(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    private static Set<String> lines(String raw) {
        Set<String> out = new LinkedHashSet<>();
        for (String l : raw.split("\n")) if (!l.trim().isEmpty()) out.add(l.trim());
        return out;
    }

    private static String join(Collection<String> c) {
        StringBuilder sb = new StringBuilder();
        for (String s : c) { if (sb.length() > 0) sb.append('\n'); sb.append(s); }
        return sb.toString();
    }

    private static Map<String, String> map(Context ctx, String key) { return jsonMap(getStr(ctx, key)); }

    /** 隐藏规则的 JSON 数组 → 有序集合（HideCustom 读快照的 hiderules 也用它）；读不了为空。 */
    static Set<String> jsonSet(String raw) {
        Set<String> out = new LinkedHashSet<>();
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i, ""));
        } catch (Throwable ignored) {}
        return out;
    }

    /** 编辑规则 / 控件名的 JSON 对象 → 有序表（HideCustom 读快照的 hideedits / hidenames 也用它）；读不了为空。 */
    static Map<String, String> jsonMap(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            JSONObject o = new JSONObject(raw);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                out.put(k, o.optString(k, ""));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** value 为 null 时删掉这个键。 */
    private static void putMap(Context ctx, String key, String k, String v) {
        if (k == null) return;
        Map<String, String> m = map(ctx, key);
        if (v == null) m.remove(k); else m.put(k, v);
        if (m.isEmpty()) remove(ctx, key);
        else putStr(ctx, key, new JSONObject(m).toString());
    }

    private static String getStr(Context ctx, String key) {
        try { String v = sp(ctx).getString(key, ""); return v == null ? "" : v; } catch (Throwable t) { return ""; }
    }
    private static void putStr(Context ctx, String key, String v) {
        try { sp(ctx).edit().putString(key, v).commit(); } catch (Throwable ignored) {}
    }
    private static int getInt(Context ctx, String key, int def) {
        try { return sp(ctx).getInt(key, def); } catch (Throwable t) { return def; }
    }
    private static void putInt(Context ctx, String key, int v) {
        try { sp(ctx).edit().putInt(key, v).commit(); } catch (Throwable ignored) {}
    }
    private static boolean getBool(Context ctx, String key, boolean def) {
        try { return sp(ctx).getBoolean(key, def); } catch (Throwable t) { return def; }
    }
    private static void putBool(Context ctx, String key, boolean v) {
        try { sp(ctx).edit().putBoolean(key, v).commit(); } catch (Throwable ignored) {}
    }
    private static void remove(Context ctx, String key) {
        try { sp(ctx).edit().remove(key).commit(); } catch (Throwable ignored) {}
    }
}
