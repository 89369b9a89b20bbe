/*
 * Builds the page that keeps a per-app list of DPI, resolution and font-scale settings in
 * SightPrefs, with a master switch, add/delete/clear actions and a scope request button for each
 * app. onCreate applies the skin, loads prefs, copies app labels into HideStore and builds the
 * frame; rebuild() then clears and refills the scrollable content from the current prefs snapshot.
 * onResume reloads prefs, rebuilds and starts an async scope query, and its callback rebuilds
 * again only when the returned scope set differs from the last known one. The config dialog edits
 * four fields and saveEntry keeps the old value of any field left blank. Scope state lives in
 * scopeSet, scopeKnown and scopeQuerying: ScopeHelper callbacks write it and appCard reads it
 * under the scopeSet lock.
 */
package com.taldedex.moshi.sight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldedex.moshi.AppActions;
import com.taldedex.moshi.AppLog;
import com.taldedex.moshi.DpiConfig;
import com.taldedex.moshi.GodVoice;
import com.taldedex.moshi.ScopeHelper;
import com.taldedex.moshi.Theme;
import com.taldedex.moshi.UiKit;
import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.skip.SkipStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * 按应用配置 DPI / 分辨率 / 字体缩放的页面。
 */
public final class SightActivity extends Activity {

    /**
     * Container that rebuild() empties and refills. It is assigned in onCreate, so rebuild must
     * not run before that.
     */
    private LinearLayout content;
    /**
     * True only after a successful getScope result. While false, every card shows the request
     * button, even for packages already in scope. onFailed and scope approval reset it to false.
     */
    private volatile boolean scopeKnown = false;
    /**
     * Set while a getScope call is in flight so refreshScope does not start a second one; onScopes
     * and onFailed both clear it.
     */
    private volatile boolean scopeQuerying = false;
    /**
     * Last package list returned by getScope. Access is synchronized on the set itself because the
     * callback replaces its contents while appCard reads it.
     */
    private final Set<String> scopeSet = new HashSet<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 换肤要在 setContentView 之前
        HideStore.initSkin(this);
        // Skin revision at creation time; onResume compares it with Theme.rev() to detect a skin
        // change.
        skinRevAtCreate = Theme.rev();
        Theme.apply(this);
        // Prefs are loaded before syncNamesToHideSide and rebuild because both read SightPrefs.
        SightPrefs.load(this);

        // 名字同步到 hide 那边
        syncNamesToHideSide();

        LinearLayout root = UiKit.pageRoot(this);
        root.setBackground(UiKit.pageBg(this));
        root.addView(UiKit.titleBar(this, "DPI & 分辨率"));

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.TRANSPARENT);
        content = UiKit.content(this);
        sv.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // 从底栏进来时显示底部 Tab
        boolean fromTab = UiKit.fromBottomBar(this);
        // The bottom tab bar (58dp high) appears only when the page was opened from it; otherwise
        // the scroll view takes the full height below the title.
        if (fromTab) {
            root.addView(UiKit.bottomBar(this, 1), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(this, 58)));
        }
        setContentView(root);
        UiKit.slideInContent(sv, UiKit.animDir(this));   // 主体内容滑入动画

        // onResume runs right after and rebuilds again with freshly loaded prefs plus a scope
        // query, so this first build uses the prefs loaded above.
        rebuild();
    }

    /**
     * 手势交给 UiKit 处理，之后照常分发。
     * try/catch：手势出错不影响本页。
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any Throwable from the swipe handler is swallowed so the event still reaches super and
        // the page stays usable.
        try {
            UiKit.swipeDispatch(this, ev);
        } catch (Throwable _t) {}
        return super.dispatchTouchEvent(ev);
    }

    @Override public void onBackPressed() {
        // Opened from the bottom bar: backToHomeTab returning true means it handled navigation;
        // otherwise the default back action runs.
        if (UiKit.fromBottomBar(this)) { if (UiKit.backToHomeTab(this)) return; super.onBackPressed(); return; }
        super.onBackPressed();
    }

    /**
     * Starts at -1 and is overwritten in onCreate before any onResume, so the comparison always
     * uses this instance's creation revision.
     */
    private int skinRevAtCreate = -1;

    @Override protected void onResume() {
        super.onResume();
        // 皮肤变了就重建本页
        if (skinRevAtCreate != Theme.rev()) { recreate(); return; }
        SightPrefs.load(this);
        rebuild();
        // Cards are drawn first with the last known scope state; the query result triggers a
        // second rebuild only if the set changed.
        refreshScope();
    }

    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only an OK result for REQ_ADD_APP with a non-blank "pkg" extra is used; the trimmed
        // package opens the config dialog, and nothing is stored until the user presses save
        // there.
        if (req == REQ_ADD_APP && res == RESULT_OK && data != null) {
            String pkg = data.getStringExtra("pkg");
            if (pkg != null && !pkg.trim().isEmpty()) showConfigDialog(pkg.trim());
        }
    }

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int REQ_ADD_APP = 0x7bb1;

    private void rebuild() {
        // The whole page is rebuilt from scratch each time, so switches, counts and cards always
        // reflect current prefs and scope state.
        content.removeAllViews();

        // ===== 设备信息 =====
        content.addView(UiKit.section(this, "DPI & 分辨率"));
        LinearLayout dc = UiKit.card(this);
        TextView dev = new TextView(this);
        dev.setText(deviceLine());
        dev.setTextSize(13);
        dev.setTextColor(Theme.HINT);
        dev.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 12));
        dc.addView(dev);
        content.addView(dc);

        // ===== 总开关 =====
        content.addView(UiKit.section(this, "总开关"));
        LinearLayout sc = UiKit.card(this);
        sc.addView(UiKit.switchRow(this, "启用 DPI 调整",
                "关掉后所有应用的 DPI / 分辨率 / 字体配置都不生效（配置保留）",
                SightPrefs.masterOn(this),
                on -> {
                    // Only the master flag changes; per-app entries stay stored, as the toast
                    // says.
                    SightPrefs.setMaster(this, on);
                    Toast.makeText(this, on ? "已开启" : "已关闭（配置全部暂停）", Toast.LENGTH_SHORT).show();
                }));
        content.addView(sc);

        // ===== 添加应用（选一个包名建配置）=====
        content.addView(UiKit.section(this, "添加应用"));
        LinearLayout ac = UiKit.card(this);
        TextView addHint = new TextView(this);
        addHint.setText(GodVoice.desc("加进来的应用才会按你设的 DPI / 分辨率 / 字体显示 —— 这是「DPI」自己的一份清单。每个应用还要单独申请作用域。"));
        addHint.setTextSize(11); addHint.setTextColor(Theme.HINT);
        addHint.setLineSpacing(UiKit.dp(this, 2), 1f);
        addHint.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 2));
        ac.addView(addHint);
        ac.addView(UiKit.button(this, "＋ 添加应用", Theme.PRIMARY, v -> {
            startActivityForResult(new Intent(this, AddAppActivity.class), REQ_ADD_APP);
        }));
        content.addView(ac);

        // ===== 已配置的应用 =====
        Map<String, DpiConfig.Entry> apps = SightPrefs.snapshot();
        // The header count is the snapshot's size, and cards follow the snapshot map's iteration
        // order.
        content.addView(UiKit.section(this, "已配置的应用（" + apps.size() + "）"));
        if (apps.isEmpty()) {
            LinearLayout ec = UiKit.card(this);
            TextView et = new TextView(this);
            et.setText("还没有配置。先用上面的「＋ 添加应用」选一个。");
            et.setTextSize(13); et.setTextColor(Theme.HINT);
            et.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 14));
            ec.addView(et); content.addView(ec);
        } else {
            for (Map.Entry<String, DpiConfig.Entry> e : apps.entrySet()) {
                content.addView(appCard(e.getKey(), SightPrefs.origSummary(e.getValue())));
            }
        }

        // ===== 注意事项 =====
        content.addView(UiKit.section(this, "注意事项"));
        LinearLayout nc = UiKit.card(this);
        TextView n = noteText("· 改完要**重启**那个应用才生效（卡片右边的 ↻）。\n"
                + "· 每个应用要单独申请作用域，否则注入不进去。\n"
                + "· 总开关关掉 = 全部暂停（配置保留）。");
        nc.addView(n); content.addView(nc);

        // ===== 清空（只清 DPI 这一份）=====
        content.addView(UiKit.section(this, "清空"));
        LinearLayout ec = UiKit.card(this);
        TextView en = new TextView(this);
        en.setText(GodVoice.desc("只清 DPI 这一份：每个应用的 DPI / 分辨率 / 字体（总开关也关）。不碰控件，也不碰移花接木。作用域不动。"));
        en.setTextSize(11); en.setTextColor(Theme.HINT);
        en.setLineSpacing(UiKit.dp(this, 2), 1f);
        en.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 2));
        ec.addView(en);
        ec.addView(UiKit.button(this, "清空全部 DPI 配置", Theme.DANGER, v -> {
            clearAll();
        }));
        content.addView(ec);

        // ===== 调试日志 =====
        // 持久化开关，并推送出去让它生效。
        content.addView(UiKit.section(this, "调试日志"));
        // The getter lambda supplies the current state; the setter persists the flag first, then
        // pushes it out, and a failed push is ignored so the persisted value still stands.
        content.addView(AppLog.section(this, AppLog.FUNC_DPI, "调试日志",
                "开了才记录：这个应用里 DPI 装上了没、改没改对。重进一次它才开始记。",
                () -> SightPrefs.logDpiOn(this), on -> {
                    SightPrefs.setLogDpi(this, on);
                    try { SightPrefs.pushLogFlag(this, on); } catch (Throwable ignored) {}
                }));
        TextView logHint = new TextView(this);
        logHint.setText("改完需要重启目标应用才生效（DPI/分辨率在进程启动时读取）。\n每个应用要单独「申请作用域」，框架才会把模块注入到它里面。");
        logHint.setTextSize(11); logHint.setTextColor(Theme.HINT);
        logHint.setLineSpacing(UiKit.dp(this, 2), 1f);
        logHint.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 14), 0, 0);
        content.addView(logHint);
    }

    /** 刷新 scope（异步）。 */
    private void refreshScope() {
        // Without ScopeHelper nothing is queried and scopeKnown stays false, so every card keeps
        // offering the request button.
        if (!ScopeHelper.available()) return;
        // A query already in flight will deliver its own result, so a second one is skipped.
        if (scopeQuerying) return;
        scopeQuerying = true;
        ScopeHelper.getScope(new ScopeHelper.Callback() {
            @Override public void onScopes(List<String> scopes) {
                Set<String> fresh = new HashSet<>();
                if (scopes != null) fresh.addAll(scopes);
                boolean changed;
                synchronized (scopeSet) {
                    // A first result always counts as changed, even an empty one. Example: first
                    // result {a} with scopeKnown false gives changed=true; a later identical {a}
                    // gives false and no rebuild.
                    changed = !(scopeKnown && scopeSet.equals(fresh));
                    scopeSet.clear(); scopeSet.addAll(fresh);
                }
                // Flags are set only after the set has been replaced, so a card built next sees
                // the new contents.
                scopeKnown = true; scopeQuerying = false;
                // 作用域有变化才重建卡片
                if (changed) runOnUiThread(SightActivity.this::rebuild);
            }
            @Override public void onApproved(List<String> approved) {}
            @Override public void onFailed(String reason) {
                // 取不到 scope：标成未知，下次 onResume 再查
                scopeKnown = false; scopeQuerying = false;
            }
        });
    }

    /** 一个已配置 app 的卡片：名字 + 操作图标、包名与摘要、配置/作用域按钮。 */
    private View appCard(String pkg, String summary) {
        LinearLayout c = UiKit.card(this);
        // 头：应用名（单行省略）+ 右边一排图标按钮
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 2));
        TextView t = new TextView(this);
        t.setText(SightPrefs.labelOf(this, pkg));
        t.setTextSize(16); t.setTypeface(null, Typeface.BOLD); t.setTextColor(Theme.TEXT);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(0, UiKit.dp(this, 6), 0, UiKit.dp(this, 6));
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(t);
        // 操作图标：启动 / 停止 / 重启 / 删除
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(UiKit.iconOnly(this, 1, Theme.SUCCESS, "启动", v -> AppActions.start(this, pkg)));
        actions.addView(UiKit.iconOnly(this, 2, Theme.DANGER, "停止", v -> AppActions.stop(this, pkg)));
        actions.addView(UiKit.iconOnly(this, 3, Theme.PRIMARY, "重启", v -> AppActions.restart(this, pkg)));
        actions.addView(UiKit.iconOnly(this, 6, Theme.DANGER, "删除", v -> confirmDelete(pkg)));
        head.addView(actions);
        c.addView(head);

        // 中：副行（包名 · 配置摘要）；作用域已知且包含才算已在
        boolean ready;
        // A package counts as in scope only when a query has succeeded and the last result
        // contains it.
        synchronized (scopeSet) { ready = scopeKnown && scopeSet.contains(pkg); }
        TextView sub = new TextView(this);
        StringBuilder sb = new StringBuilder(pkg);
        // Example sub line: "com.example.app · <summary>"; the separator and summary are left out
        // when the summary is null or empty.
        if (summary != null && !summary.isEmpty()) sb.append(" · ").append(summary);
        sub.setText(sb.toString());
        sub.setTextSize(11); sub.setTextColor(Theme.HINT);
        sub.setPadding(0, 0, 0, UiKit.dp(this, 8));
        c.addView(sub);

        // 底：「配置 DPI」+「申请/已在作用域」并排
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, 0, 0, UiKit.dp(this, 10));
        row.addView(smallBtn("配置 DPI", Theme.PRIMARY, v -> showConfigDialog(pkg)),
                new LinearLayout.LayoutParams(0, UiKit.dp(this, 38), 1));
        LinearLayout.LayoutParams scopeLp = new LinearLayout.LayoutParams(0, UiKit.dp(this, 38), 1);
        scopeLp.leftMargin = UiKit.dp(this, 8);
        // In scope gives a disabled, non-clickable badge; otherwise the button starts
        // requestScopeFor for this package.
        if (ready) {
            TextView ok = smallBtn("已在作用域", Theme.HINT, null);
            ok.setEnabled(false); row.addView(ok, scopeLp);
        } else {
            TextView apply = smallBtn("申请作用域", Theme.PRIMARY, v -> requestScopeFor(pkg));
            row.addView(apply, scopeLp);
        }
        c.addView(row);
        return c;
    }

    private TextView noteText(String s) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(12); t.setTextColor(Theme.HINT);
        t.setLineSpacing(UiKit.dp(this, 3), 1f);
        t.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 10));
        return t;
    }

    private TextView smallBtn(String text, int color, View.OnClickListener l) {
        TextView b = new TextView(this);
        b.setText(text); b.setTextSize(13.5f); b.setTextColor(color); b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Theme.tint(color, 0x33)); bg.setCornerRadius(UiKit.dp(this, 9));
        // Math.max keeps the stroke at least 1px on screens where 1dp rounds down to 0.
        bg.setStroke(Math.max(1, UiKit.dp(this, 1)), Theme.tint(color, 0x66));
        b.setBackground(bg);
        // null listener（仅信息徽章如"已在作用域"）= 纯展示，别把 clickable/focusable 强开成"像按钮"
        b.setClickable(l != null); b.setFocusable(l != null);
        if (l != null) b.setOnClickListener(l);
        return b;
    }

    private String deviceLine() {
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Produces text such as "设备 1080×2400  DPI 440"; any failure returns the fixed
            // fallback text instead.
            return "设备 " + dm.widthPixels + "×" + dm.heightPixels + "  DPI " + dm.densityDpi;
        } catch (Throwable t) { return "设备信息不可用"; }
    }

    // ===== 配置弹窗 =====

    private void showConfigDialog(String pkg) {
        // old is null for an app with no stored entry yet; the inputs then start empty.
        DpiConfig.Entry old = SightPrefs.getApp(pkg);
        final android.widget.EditText dpiInput = input("如 320", true);
        final android.widget.EditText wInput = input("如 1200", true);
        final android.widget.EditText hInput = input("如 2133", true);
        final android.widget.EditText scaleInput = input("如 0.9 / 1.1", false);
        if (old != null) {
            // Only positive values are prefilled. A 0 field stays blank, and blank means keep the
            // old value on save.
            if (old.dpi > 0) dpiInput.setText(String.valueOf(old.dpi));
            if (old.width > 0) wInput.setText(String.valueOf(old.width));
            if (old.height > 0) hInput.setText(String.valueOf(old.height));
            if (old.fontScale > 0) scaleInput.setText(SightPrefs.fmtFloat(old.fontScale));
        }

        LinearLayout box = dialogBox();
        TextView h = new TextView(this);
        h.setText(SightPrefs.labelOf(this, pkg) + "\n" + pkg);
        h.setTextSize(12); h.setTextColor(Theme.HINT);
        h.setPadding(0, 0, 0, UiKit.dp(this, 6));
        box.addView(h);
        box.addView(fieldLabel("DPI（留空=不修改）"));
        box.addView(dpiInput);
        box.addView(fieldLabel("分辨率宽（留空=不修改，失去焦点后自动计算高）"));
        box.addView(wInput);
        box.addView(fieldLabel("分辨率高（留空=不修改，失去焦点后自动计算宽）"));
        box.addView(hInput);
        box.addView(fieldLabel("字体缩放（留空=不修改，1.0=默认）"));
        box.addView(scaleInput);

        // 宽↔高自动计算（保持屏幕比例）：宽填完高自动算，反之亦然；另一边已填就不动
        wInput.setOnFocusChangeListener((v, hasFocus) -> { if (!hasFocus) autoCalc(wInput, hInput, true); });
        hInput.setOnFocusChangeListener((v, hasFocus) -> { if (!hasFocus) autoCalc(hInput, wInput, false); });

        // 推荐值：点一下填进上面的框
        box.addView(fieldLabel("推荐值（点一下填进上面的框）"));
        box.addView(chipRow(new String[]{"320", "400", "480", "540", "600", "640"}, v -> dpiInput.setText(v)));
        box.addView(chipRow(new String[]{"0.9", "1.0", "1.1", "1.15", "1.25"}, v -> scaleInput.setText(v)));
        box.addView(chipRow(new String[]{"1080×2340", "1220×2712", "1260×2800", "1440×3200"},
                v -> { int x = v.indexOf('×'); if (x > 0) { wInput.setText(v.substring(0, x)); hInput.setText(v.substring(x + 1)); } }));

        // 表单放进可滚动容器
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.setBackgroundColor(Theme.CARD);
        sv.addView(box);
        AlertDialog dlg = new UiKit.ThemedBuilder(this) .setCustomTitle(dialogTitle("配置：" + SightPrefs.labelOf(this, pkg)))
                .setView(sv)
                .setPositiveButton("保存", (d, w) -> {
                    // Saving stores the merged entry, then rebuild refreshes the card summary.
                    saveEntry(pkg, dpiInput, wInput, hInput, scaleInput, old);
                    Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
                    rebuild();
                })
                .setNegativeButton("关闭", null)
                .create();
        // Sizing happens before show, and any failure is ignored so the dialog still opens at
        // default size.
        try { UiKit.sizeDialogBeforeShow(dlg, 0.92f); } catch (Throwable ignored) {}
        // 点「关闭」先检查没保存的改动：有改就弹三选一（保存/不保存/继续编辑）
        dlg.setOnShowListener(d -> {
            android.widget.Button bn = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (bn != null) bn.setOnClickListener(cancel -> {
                // Three choices: save and close, discard (close without saving), or continue
                // editing, which has no handler so only the prompt closes.
                if (dpiFormChanged(pkg, dpiInput, wInput, hInput, scaleInput, old)) {
                    new UiKit.ThemedBuilder(this)
                            .setCustomTitle(dialogTitle("还没保存"))
                            .setMessage("这个应用的 DPI 设置改过了，要保存吗？\n\n选「不保存」= 丢掉这次改动，弹窗直接关掉。")
                            .setPositiveButton("保存", (pd, pw) -> {
                                saveEntry(pkg, dpiInput, wInput, hInput, scaleInput, old);
                                Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
                                dlg.dismiss(); rebuild();
                            })
                            .setNeutralButton("不保存", (nd, nw) -> { dlg.dismiss(); rebuild(); })
                            .setNegativeButton("继续编辑", null)
                            .show();
                } else dlg.dismiss();   // 没改动，直接关
            });
        });
        UiKit.showThemed(dlg);
    }

    /** 按屏幕宽高比由一边算出另一边；源框仍有焦点、为空或目标框已有值时不动。 */
    private void autoCalc(android.widget.EditText src, android.widget.EditText dst, boolean srcIsW) {
        try {
            // Returns while the source still has focus, in case focus has already returned to it.
            if (src.hasFocus()) return;
            String s = src.getText().toString().trim();
            if (s.isEmpty()) return;
            String d = dst.getText().toString().trim();
            // A value the user typed in the other box is never overwritten.
            if (!d.isEmpty()) return;   // dst 有值，不动（用户手填了）
            int v = Integer.parseInt(s);
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            int sw = dm.widthPixels, sh = dm.heightPixels;
            if (sw <= 0 || sh <= 0) return;
            long result;
            // Uses the current display size. Example: screen 1080×2400 with width 1200 gives
            // height round(1200*2400/1080) = round(2666.67) = 2667.
            if (srcIsW) result = Math.round((double) v * sh / sw);
            else result = Math.round((double) v * sw / sh);
            dst.setText(String.valueOf(result));
        } catch (Throwable ignored) {}
    }

    private void clearAll() {
        new UiKit.ThemedBuilder(this)
                .setCustomTitle(dialogTitle("清空全部 DPI 配置？"))
                .setMessage("只清「DPI & 分辨率」这一份：所有应用的 DPI / 分辨率 / 字体设置。\n\n「自定义应用控件」和「移花接木」的配置**不受影响**（三份各清各的）。\n作用域也不动。\n\n不可撤销。")
                .setPositiveButton("清空", (d, w) -> {
                    // All entries are cleared by importing an empty JSON object into SightPrefs.
                    SightPrefs.importJson(this, "{}");
                    Toast.makeText(this, "已清空 DPI 配置", Toast.LENGTH_SHORT).show();
                    rebuild();
                })
                .setNegativeButton("取消", null).show();
    }

    // ===== UI 小件 =====

    private LinearLayout dialogBox() {
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setBackgroundColor(Theme.CARD);
        int p = UiKit.dp(this, 16); b.setPadding(p, UiKit.dp(this, 8), p, UiKit.dp(this, 8));
        return b;
    }

    private EditText input(String hint, boolean number) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setSingleLine(true); e.setTypeface(Typeface.MONOSPACE);
        e.setTextColor(Theme.TEXT); e.setHintTextColor(Theme.HINT); e.setTextSize(16);
        e.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14));
        e.setBackground(makeInputBg());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiKit.dp(this, 4); lp.bottomMargin = UiKit.dp(this, 4);
        e.setLayoutParams(lp);
        // DPI, width and height accept digits only; the font-scale box also accepts a decimal
        // point.
        e.setInputType(number ? android.text.InputType.TYPE_CLASS_NUMBER
                              : android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return e;
    }

    private GradientDrawable makeInputBg() {
        GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.RECTANGLE);
        // Fixed light fill and border colors, not taken from Theme.
        bg.setColor(0xFFF2F2F7); bg.setCornerRadius(UiKit.dp(this, 10));
        bg.setStroke(UiKit.dp(this, 1), 0xFFE5E5EA); return bg;
    }

    private TextView fieldLabel(String s) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(13); t.setTextColor(Theme.HINT);
        t.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 4)); return t;
    }

    private LinearLayout chipRow(String[] items, Consumer<String> onPick) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, 0, 0, UiKit.dp(this, 6));
        // Every chip has weight 1, so the chips in a row share its width equally, each with a 4dp
        // left gap.
        for (final String it : items) {
            Button b = new Button(this);
            b.setText(it); b.setTextSize(12); b.setAllCaps(false);
            b.setTextColor(Theme.PRIMARY); b.setBackground(UiKit.btnBg(this));
            b.setStateListAnimator(null); b.setMinWidth(0); b.setMinimumWidth(0);
            b.setMinHeight(0); b.setMinimumHeight(0);
            b.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 10), UiKit.dp(this, 4), UiKit.dp(this, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.leftMargin = UiKit.dp(this, 4); b.setLayoutParams(lp);
            // it is captured per iteration, so each chip passes its own label.
            b.setOnClickListener(v -> onPick.accept(it));
            row.addView(b);
        }
        return row;
    }

    // ===== 行为 =====

    /** 删本应用 DPI 配置。别的功能（控件/移花接木）还在用就保留作用域，
     *  都不用了才一并移出作用域。 */
    private void confirmDelete(String pkg) {
        // Checks whether the widget and skip features still list this package; that decides
        // whether scope is removed.
        boolean inHide = HideStore.apps(this).contains(pkg);
        // A SkipStore failure is treated as not listed there.
        boolean inSkip = false; try { inSkip = SkipStore.apps(this).contains(pkg); } catch (Throwable ignored) {}
        final boolean usedElsewhere = inHide || inSkip;
        // The note names whichever other feature still uses the app, joined with " 和 " when both
        // do.
        String note = usedElsewhere
            ? "\n\n⚠ " + (inHide ? "「自定义应用控件」" : "") + (inHide && inSkip ? " 和 " : "") + (inSkip ? "「移花接木」" : "")
                + " 那边还在用这个应用，所以保留作用域（那边的配置不受影响）。"
            : "\n\n三边（DPI / 控件 / 移花接木）都没有它了，所以一并移出作用域。";
        new UiKit.ThemedBuilder(this).setCustomTitle(dialogTitle("确认删除"))
                .setMessage("删除 " + SightPrefs.labelOf(this, pkg) + " 的配置？" + note)
                .setPositiveButton("删除", (d, w) -> {
                    SightPrefs.clear(this, pkg);
                    // The DPI entry is always cleared. Scope is removed only when no other feature
                    // uses the app and ScopeHelper is available.
                    boolean rm = !usedElsewhere;
                    if (rm && ScopeHelper.available()) ScopeHelper.removeScope(Collections.singletonList(pkg));
                    Toast.makeText(this, rm ? "已删除配置（并移出作用域）"
                            : "已删除 DPI 配置（别的功能还在用 → 保留作用域）", Toast.LENGTH_LONG).show();
                    rebuild();
                })
                .setNegativeButton("取消", null).show();
    }

    private void saveEntry(String pkg, android.widget.EditText dpiInput, android.widget.EditText wInput, android.widget.EditText hInput, android.widget.EditText scaleInput, DpiConfig.Entry old) {
        DpiConfig.Entry e = new DpiConfig.Entry();
        // Blank keeps the old value, non-numeric text becomes 0. Example: old dpi 400 with a blank
        // box keeps 400; "abc" gives 0.
        e.dpi       = keepIfBlank(dpiInput.getText().toString(), old == null ? 0 : old.dpi);
        e.width     = keepIfBlank(wInput.getText().toString(), old == null ? 0 : old.width);
        e.height    = keepIfBlank(hInput.getText().toString(), old == null ? 0 : old.height);
        e.fontScale = keepFloatIfBlank(scaleInput.getText().toString(), old == null ? 0f : old.fontScale);
        // A whole new entry is stored, so the four fields are exactly the merged values computed
        // above.
        SightPrefs.putApp(this, pkg, e);
    }

    private void requestScopeFor(String pkg) {
        if (!ScopeHelper.available()) {
            new UiKit.ThemedBuilder(this).setCustomTitle(dialogTitle("无法自动申请"))
                    .setMessage(ScopeHelper.unavailableReason()).setPositiveButton("知道了", null).show();
            return;
        }
        // The toast shows before the request is sent; the result arrives later through the
        // callback.
        Toast.makeText(this, "已发出申请，请留意通知栏…", Toast.LENGTH_SHORT).show();
        ScopeHelper.requestScope(Collections.singletonList(pkg), new ScopeHelper.Callback() {
            @Override public void onScopes(List<String> scopes) {}
            @Override public void onApproved(List<String> approved) {
                // Setting scopeKnown to false forces the next onScopes to count as changed, so the
                // card is redrawn after approval.
                runOnUiThread(() -> { Toast.makeText(SightActivity.this, "已批准：" + approved, Toast.LENGTH_LONG).show(); scopeKnown = false; refreshScope(); });
            }
            @Override public void onFailed(String reason) {
                runOnUiThread(() -> Toast.makeText(SightActivity.this, "申请未通过：" + reason, Toast.LENGTH_LONG).show());
            }
        });
    }

    /** 表单和已存配置是否不同——关闭按钮靠它决定弹不弹"没保存"。 */
    private boolean dpiFormChanged(String pkg, android.widget.EditText dpiInput, android.widget.EditText wInput, android.widget.EditText hInput, android.widget.EditText scaleInput, DpiConfig.Entry old) {
        try {
            // A missing entry is treated as all zeros, the same defaults saveEntry uses, so
            // "changed" means the save would store something different.
            int od = old == null ? 0 : old.dpi, ow = old == null ? 0 : old.width, oh = old == null ? 0 : old.height;
            float os = old == null ? 0f : old.fontScale;
            int nd = keepIfBlank(dpiInput.getText().toString(), od), nw = keepIfBlank(wInput.getText().toString(), ow),
                    nh = keepIfBlank(hInput.getText().toString(), oh);
            float ns = keepFloatIfBlank(scaleInput.getText().toString(), os);
            // Font scales are compared with a 0.0001 tolerance, so float rounding alone does not
            // count as a change.
            return nd != od || nw != ow || nh != oh || Math.abs(ns - os) > 0.0001f;
        } catch (Throwable ignored) { return true; }   // 出错=按"改过"处理，宁可多问一句别丢改动
    }

    /** 留空 → 保留旧值。 */
    private static int keepIfBlank(String raw, int oldDefault) {
        // Null counts as blank. Erasing a field keeps the old value; typing 0 stores 0.
        String t = raw == null ? "" : raw.trim();
        if (t.isEmpty()) return oldDefault;
        return parseOr0(t);
    }

    private static float keepFloatIfBlank(String raw, float oldDefault) {
        String t = raw == null ? "" : raw.trim();
        if (t.isEmpty()) return oldDefault;
        return parseFloat0(t);
    }

    private static int parseOr0(String s) {
        try {
            String t = s == null ? "" : s.trim();
            if (t.isEmpty()) return 0;
            // Any parse failure, such as letters or an int overflow, gives 0.
            return Integer.parseInt(t);
        } catch (Throwable t) { return 0; }
    }

    private static float parseFloat0(String s) {
        try {
            String t = s == null ? "" : s.trim();
            if (t.isEmpty()) return 0f;
            float v = Float.parseFloat(t);
            // The threshold is exclusive: 10 stays 10, while 110 becomes 1.1 and 10.5 becomes
            // 0.105.
            if (v > 10f) v = v / 100f; // 用户写 90 → 0.9
            // Zero or negative results are stored as 0, the same value used for an unset scale.
            return v <= 0 ? 0f : v;
        } catch (Throwable t) { return 0f; }
    }

    private TextView dialogTitle(String s) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(16);
        t.setTypeface(null, Typeface.BOLD); t.setTextColor(Theme.TEXT);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, UiKit.dp(this, 18), 0, UiKit.dp(this, 6));
        return t;
    }

    /**
     * Copies each configured package's label into HideStore; the first failure ends the loop, and
     * later packages are skipped without notice.
     */
    private void syncNamesToHideSide() {
        try {
            for (String pkg : SightPrefs.appsOf(this)) {
                com.taldedex.moshi.hide.HideStore.putAppName(this, pkg, SightPrefs.labelOf(this, pkg));
            }
        } catch (Throwable ignored) {}
    }
}
