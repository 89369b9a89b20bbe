/*
 * Keeps timestamped text logs, partitioned by tag and then by name, as one string value per key in
 * the SharedPreferences returned by HideStore.sp, and builds the card and dialog UI for reading
 * them. append is the only method that adds entries; load collects every value under a tag's key
 * prefix, and totalLines, dump and show all read through it. clear removes the same prefix.
 * section builds a card whose switch reports through caller callbacks and whose button opens show
 * (or a caller-supplied action), and show renders dump output row by row with copy-all and clear
 * actions.
 */
package com.taldedex.moshi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldedex.moshi.hide.HideStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * 轻量日志(按 tag 分区)。
 *
 *  - 每条最长 MAX_LEN 字符(超出截断)；
 *  - 每 key FIFO 保留最近 MAX_LINES 行(超出丢最老)；
 *  - 存 SharedPreferences(HideStore.sp)，key = logrec_<tag>_<name>。
 */
public final class AppLog {

    // 分区(tag)
    public static final String FUNC_SKIP     = "skip";
    /**
     * Each tag becomes the middle part of the storage key, so different tags use different key
     * prefixes.
     */
    public static final String FUNC_HIDE     = "hide";
    public static final String FUNC_DPI      = "dpi";

    /**
     * append trims each key's value to this many lines and dump prints at most this many per key;
     * show uses MAX_LINES + 100 as its overall row cap.
     */
    private static final int MAX_LINES = 300;   // 每 key 最多保留行数(超出丢最老)
    private static final int MAX_LEN   = 200;   // 单条最长字符(自动截断)

    /**
     * Timestamps have month, day and 24-hour time but no year; this shared instance is only
     * formatted inside the synchronized append.
     */
    private static final SimpleDateFormat FMT =
            new SimpleDateFormat("MM-dd HH:mm:ss");

    private AppLog() {}

    private static String key(String tag, String name) {
        // The name is trimmed and null becomes empty, so tag "hide" with name " foo " maps to
        // "logrec_hide_foo" and a null name to "logrec_hide_".
        return "logrec_" + tag + "_" + (name == null ? "" : name.trim());
    }

    /** 追加一条；超长截断、超 MAX_LINES 丢最老。任何异常吞掉。同步：FMT 不是线程安全的。 */
    public static synchronized void append(Context ctx, String tag, String name, String line) {
        try {
            // A null context, tag or line, or a line that is blank after trimming, writes nothing.
            if (ctx == null || tag == null || line == null) return;
            String msg = line.trim(); if (msg.isEmpty()) return;
            // A 250-character message keeps its first 200 characters plus the ellipsis, 201 in
            // total.
            if (msg.length() > MAX_LEN) msg = msg.substring(0, MAX_LEN) + "…";
            String k = key(tag, name);
            // Read-modify-write of one key; the synchronized method keeps two appends in this
            // process from overwriting each other's entry.
            String cur = HideStore.sp(ctx).getString(k, "");
            StringBuilder sb = new StringBuilder(cur == null ? "" : cur);
            // A newline goes only between entries, so values written here do not end with one and
            // their line count equals their entry count.
            if (sb.length() > 0) sb.append('\n');
            sb.append(FMT.format(new Date())).append(' ').append(msg);
            // 截到最近 MAX_LINES 行(FIFO：删头部最老行)
            int lines = countLines(sb);
            // With 300 stored lines, the new entry makes 301, so drop is 1 and everything up to
            // the first newline is removed.
            if (lines > MAX_LINES) {
                int drop = lines - MAX_LINES;
                for (int i = 0; i < drop; i++) {
                    int nl = sb.indexOf("\n");
                    if (nl < 0) break;
                    sb.delete(0, nl + 1);
                }
            }
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            HideStore.sp(ctx).edit().putString(k, sb.toString()).apply();
        } catch (Throwable t) { /* swallow: 日志写失败不影响主流程 */ }
    }

    private static int countLines(CharSequence cs) {
        // Counts newlines plus one: "a\nb" gives 2, and an empty sequence still gives 1.
        int n = 1; for (int i = 0; i < cs.length(); i++) if (cs.charAt(i) == '\n') n++; return n;
    }

    /** 取某分区全部记录(按 key 排序)。异常返空。 */
    private static Map<String, String> load(Context ctx, String tag) {
        // The TreeMap sorts sections by name suffix, so the empty suffix from a null name comes
        // first.
        Map<String, String> out = new TreeMap<>();
        try {
            String prefix = "logrec_" + tag + "_";
            Map<String, ?> all = HideStore.sp(ctx).getAll();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                // Only String values under this tag's prefix are kept, and values that are blank
                // after trimming are skipped.
                String k = e.getKey(); if (k == null || !k.startsWith(prefix)) continue;
                Object v = e.getValue(); if (!(v instanceof String)) continue;
                String s = ((String) v).trim(); if (s.isEmpty()) continue;
                out.put(k.substring(prefix.length()), s);
            }
        } catch (Throwable t) { }
        return out;
    }

    /** 某分区总行数(跨 key 汇总)。 */
    public static int totalLines(Context ctx, String tag) {
        // Sums countLines over each stored value, which holds one line per entry.
        int n = 0; for (String s : load(ctx, tag).values()) n += countLines(s) - 1 + 1; return n;
    }

    /** 拼成文本(各 key 一段，标题 -> 内容)。 */
    public static String dump(Context ctx, String tag) {
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (Map.Entry<String, String> e : load(ctx, tag).entrySet()) {
            // shown is used only to put a blank line between sections.
            if (shown > 0) sb.append('\n');
            sb.append("===== ").append(e.getKey()).append(" =====\n");
            String[] lines = e.getValue().split("\n");
            // Keeps the newest MAX_LINES lines per key; a value with 350 lines starts at index 50.
            int start = Math.max(0, lines.length - MAX_LINES);
            for (int i = start; i < lines.length; i++) sb.append(lines[i]).append('\n');
            shown += lines.length - start;
        }
        return sb.toString();
    }

    /** 清空某分区。 */
    public static void clear(Context ctx, String tag) {
        try {
            String prefix = "logrec_" + tag + "_";
            android.content.SharedPreferences.Editor ed = HideStore.sp(ctx).edit();
            // Takes a copy of the keys before queuing removals, and a single apply() commits every
            // removal together.
            String[] keys = new ArrayList<>(HideStore.sp(ctx).getAll().keySet()).toArray(new String[0]);
            for (String k : keys) if (k != null && k.startsWith(prefix)) ed.remove(k);
            ed.apply();
        } catch (Throwable t) { }
    }

    // ===== UI：开关区块 + 查看日志对话框 =====

    /**
     * 构建一个【日志开关区块】卡片：标题(加粗) + 说明 + 开关。isOn / onChange 可为 null。
     * 返回的容器先不挂父，由调用方 addView。
     */
    public static LinearLayout section(Activity act, String tag, String title, String desc,
                                       java.util.function.BooleanSupplier isOn, java.util.function.Consumer<Boolean> onChange) {
        // A null onOpen makes the card's button fall back to show.
        return section(act, tag, title, desc, isOn, onChange, null);
    }

    /**
     * 同上，但可传 onOpen(非 null 则点"查看日志"时由它处理；否则调用 show)。
     */
    public static LinearLayout section(Activity act, String tag, String title, String desc,
                                       java.util.function.BooleanSupplier isOn,
                                       java.util.function.Consumer<Boolean> onChange, Runnable onOpen) {
        LinearLayout box = UiKit.card(act);
        // 标题行(加粗) + 右侧开关
        LinearLayout hdr = new LinearLayout(act);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        hdr.setPadding(0, UiKit.dp(act, 8), 0, UiKit.dp(act, 8));
        TextView ttl = new TextView(act);
        ttl.setText(GodVoice.text(title)); ttl.setTextSize(16);
        ttl.setTypeface(null, android.graphics.Typeface.BOLD); ttl.setTextColor(Theme.TEXT);
        ttl.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        hdr.addView(ttl);
        // The one-slot array lets the switch lambda record the new state; with a null isOn the
        // switch starts off.
        final boolean[] cur = { isOn != null && isOn.getAsBoolean() };
        UiKit.MiniSwitch sw = new UiKit.MiniSwitch(act, cur[0], on -> {
            cur[0] = on; // 记到本地
            // Callback exceptions are swallowed so the toast still appears.
            if (onChange != null) { try { onChange.accept(on); } catch (Throwable t) { } }
            Toast.makeText(act, GodVoice.text(on ? "已打开日志（重进一次目标应用开始记录）" : "已关闭日志"), Toast.LENGTH_SHORT).show();
        });
        hdr.addView(sw);
        box.addView(hdr);
        // 说明
        if (desc != null && !desc.isEmpty()) {
            TextView d = new TextView(act); d.setText(GodVoice.desc(desc));
            d.setTextSize(11); d.setTextColor(Theme.HINT); d.setLineSpacing(UiKit.dp(act, 2), 1f);
            d.setPadding(0, 0, 0, UiKit.dp(act, 8)); box.addView(d);
        }
        // "查看日志"按钮：有 onOpen 由它处理，否则 show
        TextView viewBtn = action(act, "查看日志", Theme.PRIMARY, v -> {
            // The tag and title given to section are the ones show later reads and displays.
            if (onOpen != null) onOpen.run(); else show(act, tag, title);
        });
        viewBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                UiKit.dp(act, 40)));
        box.addView(viewBtn);
        return box;
    }

    public static LinearLayout.LayoutParams lp(Activity a, int gap, float w) {
        // Zero width plus weight w shares the row by weight; in show the two buttons both use
        // weight 1 and the second gets an 8dp left margin.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, UiKit.dp(a, 38), w);
        p.leftMargin = gap; return p;
    }

    /** 着色胶囊动作按钮。 */
    public static TextView action(Activity act, String text, int color, View.OnClickListener l) {
        TextView t = new TextView(act);
        t.setText(GodVoice.text(text)); t.setTextSize(13);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setGravity(Gravity.CENTER); t.setSingleLine(true);
        GradientDrawable bg = new GradientDrawable();
        // The fill uses the color tinted with 0x33 and the border uses 0x66, with a border at
        // least 1 pixel wide.
        bg.setColor(Theme.tint(color, 0x33)); bg.setCornerRadius(UiKit.dp(act, 9));
        bg.setStroke(Math.max(1, UiKit.dp(act, 1)), Theme.tint(color, 0x66));
        t.setBackground(bg); t.setTextColor(color);
        t.setPadding(UiKit.dp(act, 6), UiKit.dp(act, 9), UiKit.dp(act, 6), UiKit.dp(act, 9));
        t.setClickable(true); t.setOnClickListener(l);
        return t;
    }

    /**
     * 弹出查看/操作日志的对话框：显示该分区内容 + "复制全部" + "清空"。
     */
    public static void show(Activity act, String tag, String title) {
        String content = dump(act, tag);
        // The count includes the section header lines, and it is 0 only when dump returned an
        // empty string because no key under the tag holds content.
        int lines = content.isEmpty() ? 0 : countLines(content);
        ScrollView sv = null;
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UiKit.dp(act, 12), UiKit.dp(act, 6), UiKit.dp(act, 12), UiKit.dp(act, 6));
        if (lines == 0) {
            TextView empty = new TextView(act);
            empty.setText(GodVoice.desc("（本子上还空着）\n\n· 先把上面的开关打开\n· 再重进一次目标应用（开关是它启动时读的）\n· 在目标应用里把出问题的地方走一遍，回来看这儿"));
            empty.setTextSize(12); empty.setTextColor(Theme.HINT); empty.setLineSpacing(UiKit.dp(act, 3), 1f);
            body.addView(empty);
        } else {
            sv = new ScrollView(act);
            LinearLayout col = new LinearLayout(act); col.setOrientation(LinearLayout.VERTICAL);
            sv.addView(col);
            String[] ln = content.split("\n");
            // Caps rows at MAX_LINES + 100 across all sections; 450 rows start at index 50.
            int start = Math.max(0, ln.length - (MAX_LINES + 100));
            for (int i = start; i < ln.length; i++) {
                TextView v = new TextView(act); v.setText(ln[i]); v.setTextSize(11);
                // Header rows written by dump begin with "=====" and take the primary color.
                v.setTextColor(ln[i].startsWith("=====") ? Theme.PRIMARY : Theme.TEXT);
                v.setTextIsSelectable(true); v.setPadding(0, UiKit.dp(act, 2), 0, UiKit.dp(act, 2));
                col.addView(v);
            }
            sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Math.min(UiKit.dp(act, 420), UiKit.dp(act, 414))));
            body.addView(sv);
        }
        // 底部两个动作：复制全部 + 清空（放进 body）
        android.app.AlertDialog[] dh = new android.app.AlertDialog[1];
        // dh is a one-slot holder: the clear button's lambda is built before the dialog exists,
        // and it reads dh[0] at click time, after the dialog is created below.
        LinearLayout btnRow = new LinearLayout(act); btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, UiKit.dp(act, 10), 0, 0);
        btnRow.addView(action(act, "复制全部", Theme.PRIMARY, x -> {
            try {
                android.content.ClipboardManager cm = (android.content.ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the text captured when the dialog opened, not a fresh read, and uses a
                // placeholder when it is empty.
                if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("sdlog", content.isEmpty() ? "(空)" : content));
                Toast.makeText(act, GodVoice.text("已复制到剪贴板"), Toast.LENGTH_SHORT).show();
            } catch (Throwable t) { Toast.makeText(act, "复制失败：" + t, Toast.LENGTH_SHORT).show(); }
        }), lp(act, 0, 1f));
        btnRow.addView(action(act, "清空", Theme.DANGER, x -> {
            // The dialog's rows are not rebuilt after clearing, so the dialog is dismissed instead
            // of left showing stale lines.
            clear(act, tag);
            Toast.makeText(act, GodVoice.text("已清空日志"), Toast.LENGTH_SHORT).show();
            if (dh[0] != null) try { dh[0].dismiss(); } catch (Throwable t) { }
        }), lp(act, UiKit.dp(act, 8), 1f));
        body.addView(btnRow);
        dh[0] = new UiKit.ThemedBuilder(act).setCustomTitle(dialogTitle(act, GodVoice.text("查看日志") + "（" + lines + " 行）"))
                .setView(body).setNegativeButton("关闭", null).create();
        // A sizing failure is ignored and the dialog is still shown at its default size.
        try { UiKit.sizeDialogBeforeShow(dh[0], 0.92f); } catch (Throwable t) { }
        UiKit.showThemed(dh[0]);
    }

    private static TextView dialogTitle(Activity act, String text) {
        TextView tv = new TextView(act); tv.setText(text); tv.setTextSize(16);
        tv.setTypeface(null, android.graphics.Typeface.BOLD); tv.setTextColor(Theme.TEXT); tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, UiKit.dp(act, 18), 0, UiKit.dp(act, 6)); return tv;
    }
}
