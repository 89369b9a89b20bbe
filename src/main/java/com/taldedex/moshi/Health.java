/*
 * Tracks two readiness flags, framework activation and root grant, in static volatile fields and
 * renders them in two layouts: a compact capsule card and a larger pair of state cards. Checks run
 * on background threads. A busy timestamp marks a check in flight; it is cleared when the thread
 * finishes or treated as stale after a timeout. Each finished check posts the caller's refresh
 * runnable to the main thread. The views copy the current values when they are built, so a refresh
 * must rebuild them to show new state. Both builders end by calling autoCheck, which is debounced
 * so that rebuilding the page does not start a check loop.
 */
package com.taldedex.moshi;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 模块体检（一眼看懂状态）：框架激活、Root 授权、作用域、版本、设备。
 * <p>
 * 体验保障：
 * - 不在主线程阻塞：所有检测走后台线程，完成后回主线程刷新状态。
 * - 未就绪的状态在页面绘制时会到期自动重检。
 * - 胶囊条：可嵌入页面的紧凑状态条，点击行为由调用方传入。
 */
public final class Health {
    /**
     * Static-only holder; all state lives in the static fields below.
     */
    private Health() {}

    // 状态：0=未知(提示色) / 1=已就绪(成功色) / 2=不可用(危险色)
    private static volatile int sXp = Health.UNKNOWN, sRoot = Health.UNKNOWN;
    /**
     * 0 means idle; any positive value is the wall-clock millis when a check started. It is reset
     * by the worker thread or by the timeout in xpBusyNow/rootBusyNow.
     */
    private static volatile long sXpBusyAt = 0, sRootBusyAt = 0;
    /** 自动重检时间戳（防抖）。 */
    private static volatile long sXpAutoAt = 0, sRootAutoAt = 0;
    /** 自动重检间隔（ms）：防止短时间内反复跑 init 阻塞。 */
    private static final long AUTO_RECHECK_MS = 2500;
    /** 检测中状态超过该时长视为异常，强制解除，避免永久按钮锁死/显示忙。 */
    private static final long CHECK_TIMEOUT_MS = 15_000;

    /**
     * sXp and sRoot always hold one of these three codes; stateColor and the value texts branch on
     * them.
     */
    public static final int UNKNOWN = 0, OK = 1, BAD = 2;

    public static final String INTRO =
            "管三样：每个应用的 DPI 与字体、烦人的控件与弹窗、开屏广告。有人管它叫天帝模式。";

    /**
     * Busy only while the marker is set and younger than CHECK_TIMEOUT_MS. A stale marker is
     * cleared as a side effect: started at t and queried at t+16000, it resets to 0 and returns
     * false, so a hung thread cannot keep the cell stuck on "检测中…".
     */
    private static boolean xpBusyNow() {
        if (sXpBusyAt <= 0) return false;
        if (System.currentTimeMillis() - sXpBusyAt > CHECK_TIMEOUT_MS) { sXpBusyAt = 0; return false; }
        return true;
    }
    private static boolean rootBusyNow() {
        if (sRootBusyAt <= 0) return false;
        if (System.currentTimeMillis() - sRootBusyAt > CHECK_TIMEOUT_MS) { sRootBusyAt = 0; return false; }
        return true;
    }

    public static int xpState() { return sXp; }
    public static int rootState() { return sRoot; }

    /**
     * Busy text takes precedence over the stored state, so a recheck of an already OK flag still
     * shows "检测中…" until the thread ends.
     */
    public static String xpValue() { return xpBusyNow() ? "检测中…" : sXp == OK ? "已激活" : sXp == BAD ? "未激活" : "点一下检测"; }
    public static String rootValue() { return rootBusyNow() ? "检测中…" : sRoot == OK ? "已授权" : sRoot == BAD ? "未授权" : "点一下检测"; }

    /**
     * Any code other than OK or BAD, including UNKNOWN, falls to the hint colour.
     */
    public static int stateColor(int s) { return s == OK ? Theme.SUCCESS : (s == BAD ? Theme.DANGER : Theme.HINT); }

    /** 框架名（优先框架自报，否则 LSPosed）。 */
    public static String frameworkNameOr() {
        // A null, blank or throwing lookup yields the fixed fallback name.
        try { String n = ScopeHelper.frameworkName(); if (n != null && !n.trim().isEmpty()) return n.trim(); } catch (Throwable ignored) {}
        return "LSPosed";
    }

    /**
     * 自动重检：页面绘制时调用。状态未就绪（已就绪就不再打扰）且不在检测中时，
     * 到期后台静默重检并刷新——无需手动“检测”。
     */
    public static void autoCheck(Activity a, Runnable refresh) {
        // Initialisation failure is ignored here; the checks themselves call init again.
        try { ScopeHelper.init(a); } catch (Throwable ignored) {}
        long now = System.currentTimeMillis();
        // Only non-OK states are retried, so OK stays until a click resets it to UNKNOWN. Example:
        // last auto run at 1000 ms; at 3000 the gap of 2000 is not above 2500 and the check is
        // skipped; at 3600 it runs and stamps 3600.
        if (sXp != OK && !xpBusyNow() && now - sXpAutoAt > AUTO_RECHECK_MS) {
            sXpAutoAt = now; checkXp(a, refresh);
        }
        if (sRoot != OK && !rootBusyNow() && now - sRootAutoAt > AUTO_RECHECK_MS) {
            sRootAutoAt = now; checkRoot(a, refresh);
        }
    }

    /**
     * 页面恢复时调用：框架未就绪且不在检测中时重检框架状态（短间隔去重）。
     */
    public static void recheckOnResume(Activity a, Runnable refresh) {
        try { ScopeHelper.init(a); } catch (Throwable ignored) {}
        long now = System.currentTimeMillis();
        if (sXp == OK) return;
        if (xpBusyNow()) return;
        // Shares sXpAutoAt with autoCheck, so a resume recheck also pushes back autoCheck's next
        // 2500 ms window.
        if (now - sXpAutoAt < 600) return;   // 轻去重，防连点
        sXpAutoAt = now;
        checkXp(a, refresh);
    }

    /** 真正检测 XPosed/框架是否激活（后台线程 + 重试 + 错误隔离，绝不阻塞/崩溃 UI）。 */
    public static void checkXp(Activity a, Runnable refresh) {
        // The busy marker is set before the thread starts, so repeated calls return early until
        // the worker clears it or the timeout expires.
        if (xpBusyNow()) return;
        sXpBusyAt = System.currentTimeMillis();
        new Thread(() -> {
            int finalState = BAD;
            try {
                ScopeHelper.init(a);
                // 第一次探测可能踩到框架未就绪的竞态——多重试几次再下结论。
                for (int i = 0; i < 2 && !ScopeHelper.available(); i++) {
                    try { Thread.sleep(900); } catch (Throwable ignored) {}
                    try { ScopeHelper.init(a); } catch (Throwable ignored) {}
                }
                finalState = ScopeHelper.available() ? OK : BAD;
            } catch (Throwable ignored) {
                finalState = BAD;   // 任何异常都记为“不可用”，不能让线程静默死 → 避免“检测中”永久卡死
            }
            // State is written before the busy marker is cleared, so a refresh that reads
            // xpValue() sees the final text and not "检测中…".
            sXp = finalState;
            sXpBusyAt = 0;
            post(refresh);
        }, "sd-zs-check-xp").start();
    }

    /** 真正检测 Root 授权（后台线程 + 错误隔离）。 */
    public static void checkRoot(Activity a, Runnable refresh) {
        if (rootBusyNow()) return;
        sRootBusyAt = System.currentTimeMillis();
        new Thread(() -> {
            int finalState = BAD;
            try {
                // Any exception from the root probe is recorded as BAD, and the busy marker is
                // still cleared below.
                finalState = Shell.hasRootCached(true) ? OK : BAD;
            } catch (Throwable ignored) {
                finalState = BAD;
            }
            sRoot = finalState;
            sRootBusyAt = 0;
            post(refresh);
        }, "sd-zs-check-root").start();
    }

    /**
     * A null refresh is a no-op. The handler is bound to the main looper, so this works from the
     * worker threads, and exceptions thrown by the refresh itself are swallowed on the main
     * thread.
     */
    private static void post(Runnable r) {
        if (r == null) return;
        try {
            new Handler(Looper.getMainLooper()).post(() -> { try { r.run(); } catch (Throwable ignored) {} });
        } catch (Throwable ignored) {}
    }

    // ===================== 胶囊条 =====================

    /**
     * 构建嵌入胶囊条：「框架 / root / 作用域」三格 + 「版本 / 设备」二行。
     * onReCheck     —— 点框架/root 任一格触发检测。
     * onScopeClick  —— 点作用域格时调用。
     * count<0 表示尚未获取到作用域数（显示读取中）。
     */
    public static LinearLayout capsules(Activity a, int count, Runnable onReCheck, Runnable onScopeClick) {
        // Passing null for extraCell makes the bottom row use a blank placeholder.
        return capsules(a, count, onReCheck, onScopeClick, null);
    }

    /** 嵌入胶囊条；extraCell 为可选的下行第三格，为空时放占位视图。 */
    public static LinearLayout capsules(Activity a, int count, Runnable onReCheck, Runnable onScopeClick, android.view.View extraCell) {
        // 一个融合小卡：上行 框架/root/作用域 三格等分；下行 版本格 + 设备格，并排居中。
        LinearLayout card = UiKit.card(a);
        card.setPadding(UiKit.dp(a, 10), UiKit.dp(a, 8), UiKit.dp(a, 10), UiKit.dp(a, 8));

        LinearLayout top = new LinearLayout(a);
        top.setOrientation(LinearLayout.HORIZONTAL);
        // A click resets the state to UNKNOWN and starts a check whose completion callback is
        // onReCheck. It then runs onReCheck immediately, so the page redraws with "检测中…" at once
        // and redraws again when the check ends.
        top.addView(cell(a, frameworkNameOr(), xpValue(), stateColor(sXp), v -> {
            sXp = UNKNOWN; checkXp(a, onReCheck); if (onReCheck != null) onReCheck.run();
        }), cellLp(a, 0));
        top.addView(cell(a, "root", rootValue(), stateColor(sRoot), v -> {
            sRoot = UNKNOWN; checkRoot(a, onReCheck); if (onReCheck != null) onReCheck.run();
        }), cellLp(a, UiKit.dp(a, 8)));
        // A negative count means not yet read and shows hint-coloured "读取中…"; otherwise the count
        // shows as, for example, "3 处". A null onScopeClick gives a flat cell with no arrow.
        top.addView(cell(a, "作用域", count < 0 ? "读取中…" : (count + " 处"), count < 0 ? Theme.HINT : Theme.PRIMARY, onScopeClick == null ? null : v -> onScopeClick.run()), cellLp(a, UiKit.dp(a, 8)));
        card.addView(top);

        // 下行：版本 / 设备（点开可看完整系统信息）/ 可选附加格。
        LinearLayout bot = new LinearLayout(a);
        bot.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = UiKit.dp(a, 6);
        bot.setLayoutParams(blp);
        bot.addView(cell(a, "版本", moduleVersion(a), Theme.TEXT, null), cellLp(a, 0));
        bot.addView(cell(a, "设备", deviceTextShort(), Theme.TEXT, v -> showDeviceInfo(a)), cellLp(a, UiKit.dp(a, 8)));
        // The placeholder keeps three equal-weight cells, so the version and device cells stay one
        // third wide and line up with the top row.
        if (extraCell != null) bot.addView(extraCell, cellLp(a, UiKit.dp(a, 8)));
        else bot.addView(new android.view.View(a), cellLp(a, UiKit.dp(a, 8)));   // 占位对齐
        card.addView(bot);

        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, UiKit.dp(a, 6), 0, UiKit.dp(a, 2));
        wrap.addView(card);

        // Rebuilding the page on each refresh calls this again. The non-OK, busy and 2500 ms
        // conditions inside autoCheck stop that from starting a fresh check every time.
        autoCheck(a, onReCheck);   // 页面绘制时静默自检
        return wrap;
    }

    /**
     * Zero width with weight 1 splits the row equally among cells; left is the gap before the
     * cell.
     */
    private static LinearLayout.LayoutParams cellLp(Activity a, int left) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p.leftMargin = left;
        p.gravity = Gravity.CENTER_VERTICAL;
        return p;
    }

    /**
     * The arrow and tinted rounded background are added only when a listener exists, so
     * display-only cells look flat and are not clickable.
     */
    private static View cell(Activity a, String name, String value, int color, View.OnClickListener listener) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(UiKit.dp(a, 8), UiKit.dp(a, 6), UiKit.dp(a, 8), UiKit.dp(a, 6));

        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView n = new TextView(a);
        n.setText(GodVoice.text(name)); n.setTextSize(11); n.setTextColor(Theme.HINT); n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        n.setLayoutParams(nlp);
        head.addView(n);
        if (listener != null) {
            TextView more = new TextView(a);
            more.setText("›"); more.setTextSize(13); more.setTypeface(null, android.graphics.Typeface.BOLD);
            more.setTextColor(Theme.HINT);
            head.addView(more);
        }
        c.addView(head);

        TextView v = new TextView(a);
        v.setText(GodVoice.text(value)); v.setTextSize(13); v.setTypeface(null, android.graphics.Typeface.BOLD);
        v.setTextColor(color); v.setSingleLine(true); v.setEllipsize(TextUtils.TruncateAt.END);
        v.setPadding(0, UiKit.dp(a, 2), 0, 0);
        c.addView(v);

        if (listener != null) {
            c.setClickable(true); c.setFocusable(true); c.setOnClickListener(listener);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Theme.tint(Theme.PRIMARY, 20));
            bg.setCornerRadius(UiKit.dp(a, 8));
            c.setBackground(bg);
        }
        return c;
    }

    /**
     * Any failure reading package info yields "未知".
     */
    private static String moduleVersion(Activity a) {
        try { return "v" + a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (Throwable e) { return "未知"; }
    }

    /** 设备一句话：Android 版本（点开看对话框有完整型号/屏幕/ABI）。 */
    private static String deviceTextShort() {
        try { return "Android " + Build.VERSION.RELEASE; } catch (Throwable e) { return "未知"; }
    }

    // ===================== 大卡版 =====================

    /**
     * 两部分：① 状态卡（点可重检；状态色底）② 版本与作用域（模块/框架版本一行，
     * 设备与作用域胶囊一行）。
     */
    public static LinearLayout cards(Activity a, int count, Runnable onReCheck, Runnable onScopeClick) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);

        // ---- ① 状态卡（两卡并排，点哪个检测哪个） ----
        LinearLayout stateRow = new LinearLayout(a);
        stateRow.setOrientation(LinearLayout.HORIZONTAL);
        stateRow.setPadding(0, UiKit.dp(a, 8), 0, 0);
        // Same click flow as the capsule cells: reset, background check, then an immediate redraw.
        stateRow.addView(stateCard(a, frameworkNameOr(), xpValue(), stateColor(sXp), v -> {
            sXp = UNKNOWN; checkXp(a, onReCheck); if (onReCheck != null) onReCheck.run();
        }), pairLp(a, 0));
        stateRow.addView(stateCard(a, "root", rootValue(), stateColor(sRoot), v -> {
            sRoot = UNKNOWN; checkRoot(a, onReCheck); if (onReCheck != null) onReCheck.run();
        }), pairLp(a, UiKit.dp(a, 8)));
        root.addView(stateRow);

        // ---- ② 基本信息（版本一行键值 + 横排胶囊入口） ----
        LinearLayout info = cardBox(a);
        info.addView(caption(a, "版本与作用域"));

        // 键值行：模块版本 / 框架版本
        LinearLayout kv = new LinearLayout(a);
        kv.setOrientation(LinearLayout.HORIZONTAL);
        kv.setPadding(0, UiKit.dp(a, 4), 0, 0);
        kv.addView(kv(a, "模块版本", moduleVersion(a), Theme.TEXT), lp(a, 0, 1f));
        kv.addView(kv(a, "框架版本", frameworkText(), Theme.TEXT), lp(a, UiKit.dp(a, 10), 1f));
        info.addView(kv);

        // 胶囊行：设备（点开完整信息）/ 作用域
        LinearLayout pills = new LinearLayout(a);
        pills.setOrientation(LinearLayout.HORIZONTAL);
        pills.setGravity(Gravity.CENTER_VERTICAL);
        pills.setPadding(0, UiKit.dp(a, 8), 0, 0);
        pills.addView(chip(a, "设备", deviceTextShort(), Theme.TEXT, v -> showDeviceInfo(a)), lp(a, 0, 1f));
        // Same negative-count rule as the capsule bar, but the count is labelled with "个".
        pills.addView(chip(a, "作用域", count < 0 ? "读取中…" : (count + " 个"), count < 0 ? Theme.HINT : Theme.PRIMARY,
                onScopeClick == null ? null : v -> onScopeClick.run()), lp(a, UiKit.dp(a, 10), 1f));
        info.addView(pills);
        root.addView(info);

        autoCheck(a, onReCheck);   // 页面绘制时静默自检
        return root;
    }

    /** 大状态卡：以状态色淡染底色并描边，一眼定性。 */
    private static View stateCard(Activity a, String name, String value, int color, View.OnClickListener listener) {
        // Fill and stroke derive from the same state colour with different second arguments to
        // Theme.tint. The card is always clickable, and the listener is whatever the caller
        // passed.
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Theme.tint(color, 38));
        bg.setCornerRadius(UiKit.dp(a, 12));
        bg.setStroke(Math.max(1, UiKit.dp(a, 1)), Theme.tint(color, 136));
        c.setBackground(bg);
        c.setPadding(UiKit.dp(a, 12), UiKit.dp(a, 14), UiKit.dp(a, 12), UiKit.dp(a, 14));
        TextView n = new TextView(a);
        n.setText(GodVoice.text(name)); n.setTextSize(12);
        n.setTextColor(nameColorOn(color)); n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(n);
        TextView v = new TextView(a);
        v.setText(GodVoice.text(value)); v.setTextSize(16); v.setTypeface(null, android.graphics.Typeface.BOLD);
        v.setTextColor(color); v.setPadding(0, UiKit.dp(a, 3), 0, 0); v.setSingleLine(true);
        c.addView(v);
        c.setClickable(true); c.setOnClickListener(listener);
        return c;
    }

    /** 状态卡上框架名的颜色：状态色亮度高时用正文色，否则用状态色本身（不透明）。 */
    private static int nameColorOn(int vc) {
        // Weighted RGB luma with 0.299/0.587/0.114; the top byte is ignored. Example: 0x2E7D32
        // gives 46·0.299 + 125·0.587 + 50·0.114 ≈ 92.8, which is not above 140, so the state
        // colour itself is used. A near-white colour scores above 140 and gets the body text
        // colour.
        double lum = ((vc >> 16 & 0xff) * 0.299) + ((vc >> 8 & 0xff) * 0.587) + ((vc & 0xff) * 0.114);
        try { return lum > 140.0 ? Theme.TEXT : Theme.tint(vc, 0xFF); } catch (Throwable e) { return Theme.TEXT; }
    }

    private static LinearLayout.LayoutParams pairLp(Activity a, int left) {
        // Match-parent height lets both state cards stretch to the taller card in the row.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        p.leftMargin = left;
        return p;
    }

    /** 框架版本：框架名 + 版本号（来自框架 API）；拿不到给“未知”。 */
    private static String frameworkText() {
        try {
            // Joins the trimmed non-blank parts with a space. Name "Fw" with version "2" gives "Fw
            // 2"; version only gives "2"; neither, or any exception, gives "未知".
            String n = ScopeHelper.frameworkName(), v = ScopeHelper.frameworkVersion();
            String s = "";
            if (n != null && !n.trim().isEmpty()) s = n.trim();
            if (v != null && !v.trim().isEmpty()) s = (s.isEmpty() ? "" : s + " ") + v.trim();
            return s.isEmpty() ? "未知" : s;
        } catch (Throwable e) { return "未知"; }
    }

    /**
     * Sets its own layout params with an 8 dp top margin; callers add it without params, so that
     * margin is kept.
     */
    private static LinearLayout cardBox(Activity a) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Theme.CARD);
        bg.setCornerRadius(UiKit.dp(a, 12));
        bg.setStroke(Math.max(1, UiKit.dp(a, 1)), Theme.CARD_STROKE);
        c.setBackground(bg);
        c.setPadding(UiKit.dp(a, 12), UiKit.dp(a, 14), UiKit.dp(a, 12), UiKit.dp(a, 14));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = UiKit.dp(a, 8);
        c.setLayoutParams(p); return c;
    }

    /**
     * 胶囊：小药丸——灰小字标签（左）+ 彩色加粗值（右），整体紧凑；
     * 有 click 时带 › 号和底色暗示可点。
     */
    private static View chip(Activity a, String label, String value, int color, View.OnClickListener listener) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.CENTER_VERTICAL);
        c.setPadding(UiKit.dp(a, 10), UiKit.dp(a, 7), UiKit.dp(a, 10), UiKit.dp(a, 7));
        TextView l = new TextView(a);
        // The two trailing spaces act as the gap between label and value. Unlike the label, the
        // value is not passed through GodVoice.text.
        l.setText(GodVoice.text(label) + "  ");
        l.setTextSize(12); l.setTextColor(Theme.HINT); l.setSingleLine(true);
        c.addView(l);
        TextView v = new TextView(a);
        v.setText(value); v.setTextSize(12); v.setTypeface(null, android.graphics.Typeface.BOLD);
        v.setTextColor(color); v.setSingleLine(true); v.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 gives the value all remaining width, so a long value is ellipsized before the
        // arrow is pushed out.
        v.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        c.addView(v);
        if (listener != null) {
            TextView more = new TextView(a);
            more.setText("›"); more.setTextSize(13); more.setTypeface(null, android.graphics.Typeface.BOLD);
            more.setTextColor(Theme.HINT);
            c.addView(more);
            c.setBackground(clickBox(a));
            c.setClickable(true); c.setFocusable(true); c.setOnClickListener(listener);
        }
        return c;
    }

    /**
     * 设备完整信息对话框：机型/型号/品牌/厂商/系统版本/API/屏幕/密度/ABI。
     */
    public static void showDeviceInfo(Activity a) {
        // The inner try blocks write "未知" for their own section, so one failed section does not
        // lose the rest. The outer try means any other failure simply shows no dialog.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("机型：").append(textOrUnknown(Build.MODEL)).append('\n');
            sb.append("型号：").append(textOrUnknown(Build.DEVICE)).append('\n');
            sb.append("品牌：").append(textOrUnknown(Build.BRAND)).append('\n');
            sb.append("厂商：").append(textOrUnknown(Build.MANUFACTURER)).append('\n');
            sb.append("系统：Android ").append(textOrUnknown(Build.VERSION.RELEASE))
              .append("（API ").append(Build.VERSION.SDK_INT).append("）\n");
            try {
                android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
                sb.append("屏幕：").append(dm.widthPixels).append(" × ").append(dm.heightPixels).append(" px\n");
                sb.append("密度：").append(dm.densityDpi).append(" dpi（")
                  .append(String.format(java.util.Locale.US, "%.2f", dm.density)).append("x）\n");
            } catch (Throwable ignored) { sb.append("屏幕：未知\n"); }
            try {
                String[] abis = Build.SUPPORTED_ABIS;
                // Only the first entry of SUPPORTED_ABIS, the most preferred ABI, is shown; a null
                // or empty array shows "未知".
                sb.append("ABI：").append(abis != null && abis.length > 0 ? abis[0] : "未知");
            } catch (Throwable ignored) { sb.append("ABI：未知"); }
            UiKit.themedDialog(a, "设备信息", sb.toString(), "知道了", null, null,
                    null).show();
        } catch (Throwable ignored) {}
    }

    /**
     * Null or whitespace-only input becomes "未知"; anything else is returned trimmed.
     */
    private static String textOrUnknown(String s) { return s == null || s.trim().isEmpty() ? "未知" : s.trim(); }

    private static android.graphics.drawable.GradientDrawable clickBox(Activity a) {
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Theme.tint(Theme.PRIMARY, 36));
        bg.setCornerRadius(UiKit.dp(a, 9));
        return bg;
    }

    private static TextView caption(Activity a, String t) {
        TextView v = new TextView(a); v.setText(GodVoice.text(t)); v.setTextSize(12); v.setTextColor(Theme.HINT); return v;
    }

    private static TextView kv(Activity a, String k, String v, int color) {
        TextView tv = new TextView(a);
        // Key and value share one TextView, capped at two lines with an end ellipsis.
        tv.setText(GodVoice.text(k) + "  " + v); tv.setTextSize(12); tv.setTextColor(color);
        tv.setMaxLines(2); tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    /**
     * Zero width with the given weight; callers pass 1f so the two items in a row split it evenly,
     * with left as the gap.
     */
    private static LinearLayout.LayoutParams lp(Activity a, int left, float weight) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        p.leftMargin = left; return p;
    }
}
