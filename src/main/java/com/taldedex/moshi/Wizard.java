/*
 * Shows a two-page first-launch dialog sequence unless a stored flag says it was already accepted.
 * maybeShow checks the flag and posts showWelcome to the activity's decor view. The welcome page's
 * accept button saves the flag and then opens the risk page. Its decline button closes the
 * activity task. Both pages go through build, which puts a rounded card with a title, body, footer
 * line and up to two buttons (styled by btn) inside a non-cancelable AlertDialog. Platform calls
 * are wrapped so that failures are swallowed and never reach the caller.
 */
package com.taldedex.moshi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 首启向导：两页居中模态对话框（欢迎页可辞离或启用），第二页为红字风险警示。
 */
public final class Wizard {
    /**
     * Preference key whose true value suppresses the wizard. Only the accept button on the first
     * page writes it, so declining leaves it unset and the wizard returns on the next launch.
     */
    private static final String KEY_SEEN = "wizard_seen_v1";

    private Wizard() {}

    /** 首启调用：未见过则展示向导 */
    public static void maybeShow(Activity a) {
        if (a == null) return;
        try {
            if (Prefs.get(a).getBoolean(KEY_SEEN, false)) return;
            // Posting defers building the dialog until the decor view's message queue runs it,
            // instead of showing it synchronously inside the caller.
            a.getWindow().getDecorView().post(new Runnable() { public void run() {
                try { showWelcome(a); } catch (Throwable ig) {}
            }});
        } catch (Throwable ig) {}
    }

    // 第一页 · 迎门
    private static void showWelcome(final Activity a) {
        // Falls back to a fixed placeholder when the package lookup throws.
        final String ver = versionName(a);
        build(a, "启掌，入此乾坤",
            "吾掌此界界面法度。\n" +
            "今汝初启本器，可自定义界面控件，调正DIP字体尺度，行移花接木之术，改换构件排布。\n" +
            "万物界面，皆可由汝重整规制，莫乱根本纲常。\n" +
            "既入此门，可随心调御，切记有度。",
            "版本" + ver,
            "辞离此界", new Runnable() { public void run() { exitApp(a); } },
            "领旨启用", new Runnable() { public void run() {
                // The flag is saved before the risk page opens, so that page appears once even if
                // the app is then closed without confirming it.
                markSeen(a);
                showRisk(a);
            } },
            false);
    }

    // 第二页 · 警示
    private static void showRisk(final Activity a) {
        // No decline button and no OK callback, so clicking only dismisses; danger=true turns the
        // body text red.
        build(a, "慎行权柄",
            "权柄在手，不可恣意妄动。\n" +
            "若擅改DIP尺度、强移控件构件，越其本源，恐致界面崩乱、程序失序。\n" +
            "移花接木虽可重塑形貌，然根基不可轻毁。\n" +
            "行事先审，莫令此界倾覆。",
            "修改存在异常风险，请谨慎操作。",
            null, null,
            "谨受告诫", null,
            true);
    }

    private static void markSeen(Activity a) {
        try { Prefs.get(a).edit().putBoolean(KEY_SEEN, true).apply(); } catch (Throwable ig) {}
    }

    /**
     * Each call is attempted on its own, so if finishAffinity throws, finish still runs.
     */
    private static void exitApp(Activity a) {
        try { a.finishAffinity(); } catch (Throwable ig) {}
        try { a.finish(); } catch (Throwable ig) {}
    }

    private static String versionName(Activity a) {
        try {
            PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            return pi.versionName;
        } catch (Throwable e) { return "未知"; }
    }

    /** 构建居中模态对话框；onNo/onOk 为按钮点击回调，danger 时正文为红字警告 */
    private static void build(Activity a, String title, String msg, String ver,
                              String noText, final Runnable onNo,
                              String okText, final Runnable onOk,
                              boolean danger) {
        // Density converts dp values to pixels and the casts truncate; for example, at density 2.0
        // the 18dp padding becomes 36px.
        final float d = a.getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(18 * d);
        card.setPadding(pad, (int)(16 * d), pad, (int)(12 * d));
        GradientDrawable cg = new GradientDrawable();
        // Forces full opacity and keeps only the RGB of Theme.CARD, so the card is never
        // translucent whatever alpha that color carries.
        cg.setColor(0xFF000000 | (Theme.CARD & 0xFFFFFF));
        cg.setCornerRadius((int)(16 * d));
        // Keeps the border at least 1px where 1*d truncates to 0, for example at density 0.75.
        cg.setStroke(Math.max(1, (int)(1 * d)), Theme.CARD_STROKE);
        card.setBackground(cg);

        // 标题
        TextView tt = new TextView(a);
        tt.setText(title);
        tt.setTextSize(17);
        tt.setTypeface(null, Typeface.BOLD);
        tt.setTextColor(Theme.PRIMARY);
        tt.setGravity(Gravity.CENTER);
        tt.setPadding(0, 0, 0, (int)(4 * d));
        card.addView(tt);
        // 正文
        TextView tx = new TextView(a);
        tx.setText(msg);
        tx.setTextSize(13);
        tx.setTextColor(danger ? Theme.DANGER : Theme.TEXT);
        tx.setLineSpacing((int)(5 * d), 1.0f);
        tx.setPadding(0, (int)(10 * d), 0, (int)(6 * d));
        card.addView(tx);
        // 版本
        TextView tv = new TextView(a);
        tv.setText(ver);
        tv.setTextSize(11);
        tv.setTextColor(Theme.HINT);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, (int)(6 * d), 0, (int)(8 * d));
        card.addView(tv);

        // 按钮组：点击先关闭对话框，再执行回调
        LinearLayout btnRow = new LinearLayout(a);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, (int)(10 * d), 0, 0);
        // A one-element array lets click handlers, created before the dialog exists, reach it
        // later; the slot is filled just before show.
        final AlertDialog[] dlgHolder = new AlertDialog[1];
        final Runnable dismissDlg = new Runnable() { public void run() {
            try {
                AlertDialog d = dlgHolder[0];
                if (d != null) d.dismiss();
            } catch (Throwable ignored) {}
        }};
        // A null label omits that button. Because both buttons use width 0 with weight 1, a single
        // remaining button fills the row and two split it evenly.
        if (noText != null) {
            TextView bn = btn(a, noText, false);
            // Dismissing runs before the callback, so the welcome dialog is gone before showRisk
            // opens the next one.
            bn.setOnClickListener(v -> { dismissDlg.run(); if (onNo != null) onNo.run(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                (int)(40 * d), 1f);
            lp.rightMargin = (int)(8 * d);
            bn.setLayoutParams(lp);
            btnRow.addView(bn);
        }
        if (okText != null) {
            TextView bk = btn(a, okText, true);
            bk.setOnClickListener(v -> { dismissDlg.run(); if (onOk != null) onOk.run(); });
            bk.setLayoutParams(new LinearLayout.LayoutParams(0,
                (int)(40 * d), 1f));
            btnRow.addView(bk);
        }
        card.addView(btnRow);

        // 对话框建好后写入持有者，供按钮点击时关闭
        AlertDialog dlg = new AlertDialog.Builder(a,
            android.R.style.Theme_Material_Light_Dialog_Alert).setView(card).create();
        // Any exception in this styling block is swallowed, and the dialog is still stored and
        // shown, possibly without these settings.
        try {
            // With both disabled, only the buttons can close the dialog; back presses and outside
            // touches are ignored.
            dlg.setCanceledOnTouchOutside(false);
            dlg.setCancelable(false);
            Window win = dlg.getWindow();
            if (win != null) {
                // A transparent window background leaves only the rounded card visible. The width
                // is 86% of the screen, so 1080px gives 928px (928.8 truncated).
                win.setBackgroundDrawable(new ColorDrawable(0x00000000));
                win.setLayout((int)(a.getResources().getDisplayMetrics().widthPixels * 0.86f),
                             ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            UiKit.hideSystemDividerPublic(dlg.getWindow().getDecorView());
        } catch (Throwable ig) {}
        dlgHolder[0] = dlg;
        try { dlg.show(); } catch (Throwable ig) {}
    }

    /** 圆角按钮；primary 为实心主色 */
    private static TextView btn(Activity a, String txt, boolean primary) {
        TextView t = new TextView(a);
        t.setText(txt);
        t.setTextSize(14);
        t.setTypeface(null, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        GradientDrawable gb = new GradientDrawable();
        gb.setCornerRadius(UiKit.dp(a, 10));
        int bs = Math.max(1, UiKit.dp(a, 1));
        // The primary button is solid PRIMARY with white text. The other button uses Theme.tint
        // variants of PRIMARY for stroke and fill, with PRIMARY text.
        gb.setStroke(bs, primary ? Theme.PRIMARY : Theme.tint(Theme.PRIMARY, 224));
        gb.setColor(primary ? Theme.PRIMARY : Theme.tint(Theme.PRIMARY, 31));
        t.setBackground(gb);
        t.setTextColor(primary ? 0xFFFFFFFF : Theme.PRIMARY);
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }
}
