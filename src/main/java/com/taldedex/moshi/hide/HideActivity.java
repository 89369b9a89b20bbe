/*
 * Builds the hide-module home screen as one scrollable column, and rebuild() clears and refills it
 * from HideStore after every change. The sections are the master switches, a float-window
 * appearance summary, the add-app entry, one card per added package, notes, share/import,
 * clear-all and the debug log. Scope state is held in three fields: scopeSet (the last list
 * ScopeHelper reported), scopeKnown (whether that list counts) and scopePending (packages with a
 * request in flight). Callbacks move to the UI thread before touching them and then call
 * rebuild(). Stored changes are followed by pushCfgFile and/or syncSnapshots, and the static
 * askRestart/restartSelf pair restarts the whole app through an alarm.
 */
package com.taldedex.moshi.hide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldedex.moshi.AppActions;
import com.taldedex.moshi.AppLog;
import com.taldedex.moshi.GodVoice;
import com.taldedex.moshi.ScopeHelper;
import com.taldedex.moshi.Share;
import com.taldedex.moshi.ShareUi;
import com.taldedex.moshi.Theme;
import com.taldedex.moshi.UiKit;
import com.taldedex.moshi.sight.AddAppActivity;
import com.taldedex.moshi.sight.SightPrefs;
import com.taldedex.moshi.skip.SkipStore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 「自定义应用控件」首页 —— 全屏页面，带标题栏，内容跟随主题配色。
 *
 *   总开关 + 悬浮窗外观 + 添加应用 + 应用卡片（动作图标 + 编辑悬浮窗 / 规则管理 / 作用域按钮）。
 *   进应用的「控件配置」里管规则。
 */
public final class HideActivity extends Activity {

    /**
     * Request code for the add-app picker. onActivityResult treats any OK result that carries a
     * non-blank "pkg" extra as an added app, once ShareUi.onResult has declined it.
     */
    private static final int REQ_ADD_APP = 0x7BB2;

    /**
     * Column inside the ScrollView that rebuild() empties and refills. It is null until onCreate
     * assigns it, which is why rebuild() returns early on null.
     */
    private LinearLayout content;
    /**
     * Packages from the last successful getScope reply, kept in insertion order. Every contains()
     * check in this class is paired with scopeKnown, so stale contents are never shown as
     * in-scope.
     */
    private final Set<String> scopeSet = new LinkedHashSet<>();
    /**
     * Packages whose scope request is still outstanding. Each one shows a disabled "waiting"
     * button, and entries leave the set on approval or failure.
     */
    private final Set<String> scopePending = new LinkedHashSet<>();
    /**
     * False when the helper is unavailable or the last query failed. In that state cards offer
     * "request scope" instead of claiming the package is already in scope.
     */
    private volatile boolean scopeKnown = false;
    private boolean skinExpanded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HideStore.initSkin(this);
        skinRevAtCreate = com.taldedex.moshi.Theme.rev();   // ★ 缓存换肤计数，供 onResume 兜底比对
        // Applied before any view is built, because the widgets below read Theme colours when they
        // are created.
        com.taldedex.moshi.Theme.apply(this);

        LinearLayout root = UiKit.pageRoot(this);
        root.setBackground(UiKit.pageBg(this));     // 整页背景

        root.addView(UiKit.titleBar(this, "自定义应用控件"));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        // MATCH_PARENT width with WRAP_CONTENT height, so the column grows with its children and
        // the ScrollView scrolls it.
        content = UiKit.content(this); scroll.addView(content, new ViewGroup.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll area take all the space between the title bar and
        // the optional bottom bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        if (UiKit.fromBottomBar(this)) root.addView(UiKit.bottomBar(this, 2),
                new LinearLayout.LayoutParams(-1, UiKit.dp(this, 58)));   // 从底栏进来才带底部条
        setContentView(root);
        UiKit.slideInContent(scroll, UiKit.animDir(this));   // 按手势方向滑入

        // First fill. onResume runs rebuild again after the scope query and snapshot sync.
        rebuild();
    }

    // 自己接左右侧滑切 tab
    @Override public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // A throw from swipe handling is swallowed, and super is always called, so child views
        // still receive every touch event.
        try { com.taldedex.moshi.UiKit.swipeDispatch(this, ev); } catch (Throwable ignored) {}
        return super.dispatchTouchEvent(ev);
    }

    /** 从底栏进来时，系统返回先回首页 tab */
    @Override
    public void onBackPressed() {
        if (UiKit.fromBottomBar(this)) {
            // When backToHomeTab reports that it handled the back press, the press is consumed
            // here and the activity stays open.
            if (UiKit.backToHomeTab(this)) return;   // 已滑回首页，不退出
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // ★ 换肤兜底：创建时的换肤计数和当前不同 → recreate
    private int skinRevAtCreate = -1;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Compares the theme counter cached in onCreate with the current one. If the theme
            // changed while this page was away, recreate() rebuilds it with the new colours; the
            // rest is skipped because the new instance runs its own onResume.
            if (skinRevAtCreate != com.taldedex.moshi.Theme.rev()) { recreate(); return; }
        } catch (Throwable ignored) {}
        ScopeHelper.init(this);
        // Registers refreshScope so that a helper service becoming ready later still triggers a
        // scope query. The direct call on the next line covers the case where the service is
        // already up.
        ScopeHelper.setOnServiceReady(this::refreshScope);
        refreshScope();
        HideStore.syncSnapshots(this);   // 补同步当前开关状态
        // Draws with whatever scope state exists now. refreshScope's callback redraws again once
        // the list arrives.
        rebuild();
    }

    private void refreshScope() {
        // An unavailable helper only clears scopeKnown. scopeSet keeps its old entries, but every
        // reader ignores them while the flag is false.
        if (!ScopeHelper.available()) { scopeKnown = false; return; }
        ScopeHelper.getScope(new ScopeHelper.Callback() {
            @Override public void onScopes(List<String> pkgs) {
                // Replaces the whole set. A null list counts as an empty but known scope, so every
                // card then offers "request scope".
                runOnUiThread(() -> { scopeSet.clear(); if (pkgs != null) scopeSet.addAll(pkgs); scopeKnown = true; rebuild(); });
            }
            // A plain query only cares about scope lists; approvals arrive through requestScope's
            // own callback.
            @Override public void onApproved(List<String> a) {}
            // On failure the scope becomes unknown, so no card shows "in scope" until a later
            // query succeeds.
            @Override public void onFailed(String reason) { runOnUiThread(() -> { scopeKnown = false; rebuild(); }); }
        });
    }

    /**
     * Full redraw with no diffing: all views are discarded and every value is re-read from
     * HideStore. Any handler that changes stored state therefore just calls rebuild() to show the
     * result.
     */
    private void rebuild() {
        if (content == null) return;
        content.removeAllViews();
        // Read once; both the section count and the per-app loop use this same set.
        Set<String> apps = HideStore.apps(this);

        // ── 总开关 ──
        content.addView(UiKit.section(this, "总开关"));
        LinearLayout master = UiKit.card(this);
        master.addView(UiKit.switchRow(this, "启用控件隐藏",
                "关掉后所有应用的隐藏规则都不生效（已隐藏的控件会立刻恢复）",
                HideStore.masterOn(this), on -> {
                    HideStore.setMaster(this, on);
                    HideStore.syncSnapshots(this);       // 主开关要让目标应用里立刻生效
                    // The toast reports the new value. The switch row itself is redrawn on the
                    // next rebuild.
                    Toast.makeText(this, on ? "已开启" : "已关闭（规则全部暂停）",
                            Toast.LENGTH_SHORT).show();
                }));
        master.addView(UiKit.divider(this));
        master.addView(UiKit.switchRow(this, "一键开关编辑悬浮窗",
                "打开后所有已添加应用的编辑悬浮窗都打开（不会替你启动应用，自己进目标应用就会看到）；关闭则全部收起。每个应用仍需单独「申请作用域」",
                panelSwitchOn(this), on -> {
                    if (on) setAllPanels(true);
                    else setAllPanels(false);
                }));
        // 悬浮窗设置入口
        LinearLayout floatRow = new LinearLayout(this);
        floatRow.setOrientation(LinearLayout.HORIZONTAL);
        floatRow.setGravity(Gravity.CENTER_VERTICAL);
        floatRow.setPadding(0, UiKit.dp(this, 8), 0, UiKit.dp(this, 8));
        floatRow.setClickable(true);
        TextView ft = new TextView(this);
        ft.setText("悬浮窗设置"); ft.setTextSize(16f);
        ft.setTextColor(Theme.TEXT);
        floatRow.addView(ft);
        TextView fs = new TextView(this);   // 当前悬浮窗皮肤 / 文字 / 窗口 / 透明度
        fs.setTextSize(12f); fs.setTypeface(null, Typeface.BOLD);
        fs.setSingleLine(true); fs.setEllipsize(android.text.TextUtils.TruncateAt.END);
        fs.setPadding(UiKit.dp(this, 10), UiKit.dp(this, 5), UiKit.dp(this, 10), UiKit.dp(this, 5));
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-2, -2);
        flp.leftMargin = UiKit.dp(this, 8); fs.setLayoutParams(flp);
        // Scales are stored as fractions and shown as rounded percentages, e.g. a fontScale of
        // 1.15 becomes "字115%". The alpha value is already a percentage and is appended as is.
        fs.setText("当前：" + Theme.skinName(HideStore.floatSkin(this))
                + " · 字" + Math.round(HideStore.fontScale(this) * 100) + "%"
                + " · 窗" + Math.round(HideStore.winScale(this) * 100) + "%"
                + " · 透" + HideStore.floatAlphaPct(this) + "%");
        {   // 状态胶囊：圆角 + 主色淡底 + 描边
            android.graphics.drawable.GradientDrawable pbg = new android.graphics.drawable.GradientDrawable();
            pbg.setCornerRadius(UiKit.dp(this, 9));
            pbg.setColor(Theme.tint(Theme.PRIMARY, 0x24));
            // Math.max keeps the stroke at least one pixel wide even if dp(1) rounds to 0 on a
            // low-density screen.
            pbg.setStroke(Math.max(1, UiKit.dp(this, 1)), Theme.tint(Theme.PRIMARY, 0x77));
            fs.setBackground(pbg); fs.setTextColor(Theme.PRIMARY);
        }
        floatRow.addView(fs);
        floatRow.setOnClickListener(v -> {
            // A failure to open the settings page is shown in a toast instead of propagating out
            // of the click handler.
            try { startActivity(new android.content.Intent(this, HideFloatActivity.class)); }
            catch (Throwable t) { Toast.makeText(this, "打不开悬浮窗设置：" + t, Toast.LENGTH_SHORT).show(); }
        });
        // 悬浮窗设置单独放一张卡，放在总开关卡片之后
        LinearLayout floatCard = UiKit.card(this);
        floatCard.addView(floatRow);
        TextView fHint = new TextView(this);
        fHint.setText("点上面那行进设置页（主题 / 文字% / 窗口% / 透明度）。只管控件这一份。");
        fHint.setTextSize(11f); fHint.setTextColor(Theme.HINT);
        fHint.setLineSpacing(UiKit.dp(this, 2), 1f); fHint.setPadding(0, UiKit.dp(this, 2), 0, 0); floatCard.addView(fHint);
        master.addView(UiKit.divider(this));
        master.addView(UiKit.divider(this));
        master.addView(UiKit.switchRow(this, "弹窗拦截成功时给提示",
                "拦截到弹窗时弹一条 Toast。关掉就是完全静默。（当前版本弹窗拦截已停用，本开关暂不产生效果）",
                HideStore.blockToastOn(this), on -> {
                    HideStore.setBlockToast(this, on);
                    // Pushes the changed flag to target apps straight away, like the master switch
                    // does.
                    HideStore.syncSnapshots(this);
                    Toast.makeText(this, on ? "已开启提示" : "已关闭（完全静默）", Toast.LENGTH_SHORT).show();
                }));
        // ★ 强制无障碍语义：让 Flutter / 自绘应用以为无障碍开着，从而提供控件树；不动系统无障碍设置。
        master.addView(UiKit.divider(this));
        master.addView(UiKit.switchRow(this, "无障碍语义：强制开启",
                "Flutter / 自绘应用读不到控件时开这个。开启后本模块只让目标应用“以为”无障碍开着，不会真的开启系统无障碍（副作用：个别应用会加粗描边）。改完要重启目标应用才生效。",
                HideStore.a11yForceOn(this), on -> {
                    // Only the stored flag changes here; no snapshot sync follows, and the toast
                    // asks the user to restart the target app.
                    HideStore.setA11yForce(this, on);
                    Toast.makeText(this, on ? "已开启 · 请重启目标应用（如 123 云盘）后重进"
                            : "已关闭 · 重启目标应用后恢复原状", Toast.LENGTH_LONG).show();
                }));
        content.addView(master);

        // ★ 悬浮窗设置 → master 卡片之后、添加应用之前
        content.addView(UiKit.section(this, "悬浮窗外观"));
        content.addView(floatCard);

        // ── 添加应用 ──
        content.addView(UiKit.section(this, "添加应用"));
        LinearLayout addCard = UiKit.card(this);
        TextView ahint = new TextView(this);
        ahint.setText(GodVoice.desc("加进来的应用才会被藏控件、改文字 —— 这是「控件」自己的一份清单。每个应用还要单独申请作用域。"));
        ahint.setTextSize(11f); ahint.setTextColor(Theme.HINT);
        ahint.setLineSpacing(UiKit.dp(this, 2), 1f); ahint.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 2));
        addCard.addView(ahint);
        addCard.addView(UiKit.button(this, "＋ 添加应用", Theme.PRIMARY, v ->
                startActivityForResult(new Intent(this, AddAppActivity.class), REQ_ADD_APP)));
        content.addView(addCard);

        // ── 已添加的应用 ──
        content.addView(UiKit.section(this, "已添加的应用（" + apps.size() + "）"));
        // With no apps, a single hint card takes the place of the per-app cards.
        if (apps.isEmpty()) {
            LinearLayout empty = UiKit.card(this);
            TextView et = new TextView(this);
            et.setText("还没有添加应用。\n先「＋ 添加应用」，再点「显示编辑悬浮窗」进去挑控件。");
            et.setTextSize(12f); et.setTextColor(Theme.HINT); et.setLineSpacing(UiKit.dp(this, 2), 1f);
            et.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 10));
            empty.addView(et);
            content.addView(empty);
        } else {
            // One card per package, in the order HideStore.apps returns them.
            for (String pkg : apps) content.addView(appCard(pkg));
        }

        // ── 注意事项 ──
        content.addView(UiKit.section(this, "注意事项"));
        LinearLayout note = UiKit.card(this);
        TextView nt = new TextView(this);
        nt.setText(
                "· 「显示编辑悬浮窗」只是开关，不启动应用 —— 自己进那个应用它才会出来。\n" +
                "· 每个应用要单独申请作用域，否则注入不进去。\n" +
                "· 控件规则改完不用重启（DPI 必须重启）。");
        nt.setTextSize(12f); nt.setTextColor(Theme.HINT); nt.setLineSpacing(UiKit.dp(this, 3), 1f);
        nt.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 10));
        note.addView(nt);
        content.addView(note);

        // ── 分享 / 导入 ──
        content.addView(UiKit.section(this, "分享 / 导入"));
        LinearLayout share = UiKit.card(this);
        TextView sh = new TextView(this);
        sh.setText(GodVoice.desc("勾选应用导出成一段 JSON（自动复制到剪贴板）：隐藏 / 弹窗拦截 / 编辑规则 + 别名。导入是合并，不删你现有的；不含应用清单。"));
        sh.setTextSize(11f); sh.setTextColor(Theme.HINT); sh.setLineSpacing(UiKit.dp(this, 2), 1f);
        sh.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 8)); share.addView(sh);
        LinearLayout srow = new LinearLayout(this); srow.setOrientation(LinearLayout.HORIZONTAL);
        srow.addView(smallBtn("导出（多选）", Theme.PRIMARY, v ->
                ShareUi.showExport(this, Share.KIND_HIDE, HideStore.apps(this))), smallBtnLp(0, true));
        srow.addView(smallBtn("导入（粘贴）", Theme.ACCENT3, v ->
                ShareUi.showImport(this, this::rebuild)), smallBtnLp(8, false));
        share.addView(srow); content.addView(share);

        // ── 清空 ──
        content.addView(UiKit.section(this, "清空"));
        LinearLayout clearCard = UiKit.card(this);
        TextView clearHint = new TextView(this);
        clearHint.setText(GodVoice.desc("只清「自定义应用控件」这一份：应用清单、隐藏规则、弹窗拦截、编辑规则、控件名与缩略图。不碰 DPI，也不碰移花接木。作用域不动。"));
        clearHint.setTextSize(11f); clearHint.setTextColor(Theme.HINT); clearHint.setLineSpacing(UiKit.dp(this, 2), 1f);
        clearHint.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 2));
        clearCard.addView(clearHint);
        // clearAll only prepares a confirmation dialog; nothing is deleted until the user
        // confirms.
        clearCard.addView(UiKit.button(this, "清空全部控件配置", Theme.DANGER, v -> clearAll()));
        content.addView(clearCard);

        // ── 调试日志 ──
        content.addView(UiKit.section(this, "调试日志"));
        content.addView(AppLog.section(this, AppLog.FUNC_HIDE, "调试日志",
                "开了才记录：这个应用里藏了哪些控件、改了哪些字。重进一次它才开始记。",
                () -> HideStore.logHideOn(this),
                on -> { HideStore.setLogHide(this, on);
                        // After the log flag changes, the config file is pushed with a null
                        // package and snapshots are synced. Any error is ignored, so the toggle
                        // itself never reports failure.
                        try { HideStore.pushCfgFile(this, null); HideStore.syncSnapshots(this); } catch (Throwable ignored) {} }));
        TextView logHint = new TextView(this);
        // When the helper is unavailable, the hint shows the helper's own reason instead of the
        // fixed text.
        logHint.setText(ScopeHelper.available()
                ? "要点：目标应用必须在 LSPosed 作用域里钩子才会注入 —— 用「申请作用域」。"
                : ScopeHelper.unavailableReason());
        logHint.setTextSize(11f); logHint.setTextColor(Theme.HINT); logHint.setLineSpacing(UiKit.dp(this, 2), 1f);
        logHint.setPadding(UiKit.dp(this, 6), UiKit.dp(this, 12), 0, 0);
        content.addView(logHint);
    }

    /** 一张应用卡：标题行（含动作图标）+ 规则计数 + 按钮行 */
    private View appCard(final String pkg) {
        LinearLayout card = UiKit.card(this);

        // 标题固定一行，后面跟动作图标按钮（按钮占宽，名字省略）
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 2));
        TextView title = new TextView(this);
        title.setText(labelOf(pkg));
        title.setTextSize(16f); title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Theme.TEXT);
        title.setSingleLine(true); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setPadding(0, UiKit.dp(this, 6), 0, UiKit.dp(this, 6));
        // Width 0 with weight 1 gives the title only the space the icon buttons leave. A long name
        // is then cut with an ellipsis, so the icons always stay visible.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(title);
        head.addView(buildActionIcons(pkg));   // ▶ 启动 / ⏹ 停止 / ↻ 重启 / 删除
        card.addView(head);

        // Both counts are read from the store on every build, so they change as soon as rules are
        // edited and the page is rebuilt.
        int ctrlCnt = HideStore.rules(this, pkg).size();
        int editCnt = HideStore.editSpecs(this, pkg).size();
        // Produces a line like "com.example.app · 3 条隐藏规则 · 1 条编辑规则".
        StringBuilder sub = new StringBuilder(pkg)
                .append(" · ").append(ctrlCnt).append(" 条隐藏规则")
                .append(" · ").append(editCnt).append(" 条编辑规则");
        TextView line = new TextView(this);
        line.setText(sub.toString()); line.setTextSize(11f); line.setTextColor(Theme.HINT);
        line.setPadding(0, 0, 0, UiKit.dp(this, 8));
        card.addView(line);

        card.addView(buildPanelScopeRow(pkg));   // 编辑悬浮窗 + 规则管理 + 作用域
        return card;
    }

    /** 一键开关 = 所有已添加应用的编辑悬浮窗全开/全关（不启动目标应用）。 */
    private boolean panelSwitchOn(Activity a) {
        // Any exception while reading the panel set shows the switch as off.
        try { return !HideStore.panelPkgs(a).isEmpty(); } catch (Throwable t) { return false; }
    }
    /**
     * Sets the panel flag and pushes the config file for each added package, then syncs snapshots
     * once at the end.
     */
    private void setAllPanels(boolean on) {
        try {
            Set<String> apps = HideStore.apps(this);
            if (apps.isEmpty()) {
                Toast.makeText(this, "还没有添加应用，先「＋ 添加应用」", Toast.LENGTH_LONG).show();
                // With no apps nothing is stored, and rebuild redraws the switch from the
                // unchanged stored state.
                rebuild(); return;
            }
            for (String pkg : apps) { HideStore.setPanel(this, pkg, on); HideStore.pushCfgFile(this, pkg); }
            HideStore.syncSnapshots(this);
            Toast.makeText(this, on
                    ? "已开启 " + apps.size() + " 个应用的编辑悬浮窗，自己打开目标应用就会看到面板"
                    : "已关闭全部编辑悬浮窗", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(this, "设置失败：" + t, Toast.LENGTH_LONG).show();
        }
        rebuild();
    }

    /** 一行三个：[显示/收起编辑悬浮窗] [规则管理] [作用域状态] */
    private View buildPanelScopeRow(final String pkg) {
        // Both conditions must hold: a stale set with scopeKnown false never produces the green
        // "in scope" button.
        boolean inScope = scopeKnown && scopeSet.contains(pkg);
        // Captured when the row is built. The click handler relies on it, which holds because
        // every state change triggers a rebuild that creates a fresh button.
        boolean on = HideStore.panelOn(this, pkg);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0, 0, 0, UiKit.dp(this, 10));
        // ★ 红 = 现在点了会收起
        row.addView(smallBtn(on ? "收起编辑悬浮窗" : "显示编辑悬浮窗",
                        on ? Theme.DANGER : Theme.PRIMARY,
                        v -> {
                            // The close path writes, pushes and syncs directly. The open path goes
                            // through showPanel, which first checks the master switch.
                            if (on) {
                                HideStore.setPanel(this, pkg, false);
                                HideStore.pushCfgFile(this, pkg);
                                HideStore.syncSnapshots(this);
                                Toast.makeText(this, "已收起（目标应用里 1~2 秒内收起）", Toast.LENGTH_SHORT).show();
                                rebuild();
                            } else showPanel(pkg);
                        }),
                smallBtnLp(0, true));
        int fuCnt = HideStore.rules(this, pkg).size() + HideStore.editSpecs(this, pkg).size();
        // Counts non-blank lines of the dialog-block text. For example "a\n\n b\n" splits into
        // "a", "" and " b", giving 2. If reading throws, the count stays 0.
        int blkCnt = 0; try { for (String l : HideStore.dlgBlocks(this, pkg).split("\n")) if (l != null && !l.trim().isEmpty()) blkCnt++; } catch (Throwable ignored) {}
        row.addView(smallBtn("规则管理（" + (fuCnt + blkCnt) + "）", Theme.ACCENT2, v -> openConfig(pkg)), smallBtnLp(8, false));
        // 作用域：已在 / 等待授权 / 可申请
        boolean pend = scopePending.contains(pkg);
        // Precedence is in-scope, then pending, then requestable, so a pending mark is hidden once
        // the package shows up in scope.
        if (inScope) {
            // Passed a null listener and disabled, so it only shows status.
            TextView s = smallBtn("已在作用域", Theme.SUCCESS, null); s.setEnabled(false);
            row.addView(s, smallBtnLp(8, false));
        } else if (pend) {
            TextView s = smallBtn("等待授权…", Theme.ACCENT3, null); s.setEnabled(false);
            row.addView(s, smallBtnLp(8, false));
        } else {
            row.addView(smallBtn("申请作用域", Theme.ACCENT3, v -> requestScope(pkg)), smallBtnLp(8, false));
        }
        return row;
    }

    /**
     * 应用管理动作的图标按钮组：
     *   ▶ 启动（绿） · ⏹ 停止（红） · ↻ 重启（主色） · 🗑 删除（红）。
     */
    private View buildActionIcons(final String pkg) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(UiKit.iconOnly(this, 1, Theme.SUCCESS, "启动",
                v -> AppActions.start(this, pkg)));
        row.addView(UiKit.iconOnly(this, 2, Theme.DANGER, "停止",
                v -> AppActions.stop(this, pkg)));
        row.addView(UiKit.iconOnly(this, 3, Theme.PRIMARY, "重启",
                v -> AppActions.restart(this, pkg)));
        row.addView(UiKit.iconOnly(this, 6, Theme.DANGER, "删除",
                v -> confirmDelete(pkg)));
        return row;
    }

    /** 清空控件模块自己的全部数据（应用/规则/编辑/拦截/名字/图标）。
     *  不碰「移花接木」（SkipStore）和 DPI 的配置。 */
    private void clearAll() {
        // Copied into a list before anything is deleted, so the count and loop in the confirm
        // handler still see the original packages after removeApp runs.
        final java.util.List<String> pkgs = new java.util.ArrayList<>(HideStore.apps(this));

        // DPI 或「移花接木」哪边还在用 → 不把它移出作用域
        java.util.List<String> dpiInUse = new java.util.ArrayList<>();   // 另一边还在用，清空后留作用域
        java.util.List<String> scopeRemovable = new java.util.ArrayList<>(); // 两边都没用 → 可移出
        java.util.Set<String> skipApps;
        // If SkipStore throws, the package is treated as absent from that module, and its scope
        // may then be removed.
        try { skipApps = SkipStore.apps(this); } catch (Throwable t) { skipApps = new LinkedHashSet<>(); }
        int freedBySkip = 0;   // 只靠移花接木保住的（DPI 没有）
        // Sorts each package by who else uses it. E.g. A is in DPI, B only in the skip store, C in
        // neither: dpiInUse=[A,B], freedBySkip=1, scopeRemovable=[C].
        for (String p : pkgs) {
            boolean inDpi = SightPrefs.hasApp(this, p);
            boolean inSkip = skipApps.contains(p);
            if (inDpi || inSkip) { dpiInUse.add(p); if (!inDpi) freedBySkip++; }
            else scopeRemovable.add(p);
        }

        // Only packages still used elsewhere add the warning to the dialog text.
        boolean scoped = !dpiInUse.isEmpty();
        StringBuilder note = new StringBuilder();
        if (scoped) {
            note.append("\n\n⚠ 其中 ").append(dpiInUse.size())
                    .append(" 个在「DPI & 分辨率」或「移花接木」那边还在用，它们会保留作用域（那边的配置不受影响）");
            if (freedBySkip > 0) note.append("（移花接木单独保住了 " + freedBySkip + " 个）");
            note.append("。");
        }

        new UiKit.ThemedBuilder(this)
                .setCustomTitle(dialogTitle("清空全部控件配置？"))
                .setMessage("只清「自定义应用控件」这一份：所有已添加的应用、隐藏规则、"
                        + "编辑规则（改文字/颜色/图片）、弹窗拦截规则、控件名和缩略图。\n\n"
                        + "DPI 和「移花接木」的配置**不受影响**（三份各清各的）。"
                        + note + "\n\n不可撤销。")
                .setPositiveButton("清空", (d, w) -> {
                    // 0) 先给每个推过配置的包推空快照，目标应用里规则立刻消失
                    HideStore.pushEmptySnapshots(this, new LinkedHashSet<>(HideStore.pushedPkgs(this)));
                    HideStore.clearStrayCfgFile();
                    // 1) 逐个清掉数据
                    for (String p : pkgs) {
                        // Each package's stored data is cleared, then its entry in the added list
                        // is removed.
                        HideStore.clearStrong(this, p, null);
                        HideStore.removeApp(this, p);           // 删「已添加」记录
                    }
                    // 2) 总开关关掉
                    HideStore.setMaster(this, false);
                    HideStore.syncSnapshots(this);
                    // 3) 移出作用域 —— 只移「两边都没用」的那几个
                    if (ScopeHelper.available() && !scopeRemovable.isEmpty())
                        ScopeHelper.removeScope(scopeRemovable);
                    Toast.makeText(this, "已清空 " + pkgs.size() + " 个应用的控件配置"
                            + (dpiInUse.isEmpty() ? "" : "（其中 " + dpiInUse.size() + " 个因 DPI 还在用 → 保留作用域）"),
                            Toast.LENGTH_LONG).show();
                    rebuild();
                })
                .setNegativeButton("取消", null).show();
    }

    /** 主题选择器按钮：选中 = 主色填充 + 白字 */
    private TextView themeChoiceBtn(Activity a, String text, boolean checked, View.OnClickListener l) {
        TextView t = new TextView(a); t.setText(text); t.setTextSize(13f);
        t.setGravity(Gravity.CENTER); t.setSingleLine(true);
        t.setTypeface(null, checked ? Typeface.BOLD : Typeface.NORMAL);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setCornerRadius(UiKit.dp(a, 9));
        if (checked) {
            g.setColor(Theme.PRIMARY);
            t.setTextColor(Color.WHITE);
        } else {
            g.setColor(Theme.BTN_BG);
            g.setStroke(UiKit.dp(a, 1), Theme.CARD_STROKE);
            t.setTextColor(Theme.TEXT);
        }
        t.setBackground(g);
        t.setClickable(true);
        t.setOnClickListener(l);
        return t;
    }

    /**
     * Equal-weight cells 38dp tall. Only non-first cells get a left margin of leftDp, so a row of
     * three starts flush and leaves fixed gaps between buttons.
     */
    private LinearLayout.LayoutParams smallBtnLp(int leftDp, boolean first) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                0, UiKit.dp(this, 38), 1f);
        if (!first) p.leftMargin = UiKit.dp(this, leftDp);
        return p;
    }

    /** 填充淡底 + 描边 + 粗字的小按钮 */
    private TextView smallBtn(String text, int color, View.OnClickListener l) {
        TextView t = new TextView(this);
        t.setText(GodVoice.text(text));
        t.setTextSize(13f);
        t.setTextColor(color);
        t.setTypeface(null, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);              // 不换行撑高
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(Theme.tint(color, 0x1F));
        g.setCornerRadius(UiKit.dp(this, 9));
        g.setStroke(Math.max(1, UiKit.dp(this, 1)), Theme.tint(color, 0xC6));
        t.setBackground(g);
        t.setClickable(true); t.setFocusable(true);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, UiKit.dp(this, 38), 1f));
        if (l != null) t.setOnClickListener(l);
        return t;
    }

    /** 进某应用的「控件配置」页 */
    private void openConfig(String pkg) {
        Intent it = new Intent(this, HideAppActivity.class);
        // The package is passed under the extra key "pkg".
        it.putExtra("pkg", pkg);
        startActivity(it);
    }

    private void showPanel(String pkg) {
        // With the master switch off nothing is stored, and the user is pointed at the switch
        // instead.
        if (!HideStore.masterOn(this)) {
            Toast.makeText(this, "请先打开上面的「启用控件隐藏」", Toast.LENGTH_SHORT).show();
            return;
        }
        // Warns only when the scope list is known and lacks the package. If the scope is unknown
        // there is no warning, and the panel is enabled in both cases.
        if (scopeKnown && !scopeSet.contains(pkg)) {
            Toast.makeText(this, labelOf(pkg) + " 还没加作用域，先点「申请作用域」", Toast.LENGTH_LONG).show();
            // 还是照样打开（作用域加好之后就能用）
        }
        HideStore.setPanel(this, pkg, true);
        HideStore.pushCfgFile(this, pkg);
        // The panel flag is written and pushed per package before the sync, which carries it to
        // the target app.
        HideStore.syncSnapshots(this);      // 同步给目标应用（含悬浮窗标志），它会自己开启面板
        Toast.makeText(this, "已开启，打开 " + labelOf(pkg) + " 后会自动显示编辑悬浮窗", Toast.LENGTH_LONG).show();
        rebuild();   // 按钮刷新
    }

    /** 为单个应用申请 LSPosed 作用域；等待期间按钮显示「等待授权…」 */
    private void requestScope(final String pkg) {
        // When automatic requests are impossible, a dialog shows the helper's reason and nothing
        // is marked pending.
        if (!ScopeHelper.available()) {
            new UiKit.ThemedBuilder(this).setCustomTitle(dialogTitle("无法自动申请"))
                    .setMessage(ScopeHelper.unavailableReason()).setPositiveButton("知道了", null).show();
            return;
        }
        // The package is marked pending and the page redrawn before the request goes out, so the
        // button changes to "waiting" immediately.
        scopePending.add(pkg);
        rebuild();
        Toast.makeText(this, "已发出申请，请留意通知栏…", Toast.LENGTH_SHORT).show();
        ScopeHelper.requestScope(Collections.singletonList(pkg), new ScopeHelper.Callback() {
            @Override public void onScopes(List<String> pkgs) {}
            @Override public void onApproved(List<String> approved) {
                runOnUiThread(() -> {
                    // Every approved package is cleared from pending, and pkg is removed even if
                    // it is not in the list. refreshScope then re-queries, and its reply does the
                    // rebuild.
                    if (approved != null) { try { scopePending.removeAll(approved); } catch (Throwable ignored) {} }
                    scopePending.remove(pkg);
                    Toast.makeText(HideActivity.this, "已批准：" + approved, Toast.LENGTH_LONG).show();
                    refreshScope();
                });
            }
            @Override public void onFailed(String reason) {
                runOnUiThread(() -> {
                    // A failed request only drops the pending mark, so the card offers "request
                    // scope" again.
                    scopePending.remove(pkg);
                    rebuild();
                    Toast.makeText(HideActivity.this, "申请未通过：" + reason, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /** 删除一个应用的控件配置；DPI 和移花接木都不用它时一并移出作用域 */
    private void confirmDelete(final String pkg) {
        // The DPI and skip-store usage is checked when the dialog opens, not when the user
        // confirms.
        final boolean inDpi = SightPrefs.hasApp(this, pkg);
        boolean inSkipTmp = false;
        try { inSkipTmp = SkipStore.apps(this).contains(pkg); } catch (Throwable ignored) {}
        // Copied into a final local so the confirm lambda can capture it. If SkipStore throws, the
        // package counts as not used there.
        final boolean inSkip = inSkipTmp;
        AlertDialog.Builder b = new UiKit.ThemedBuilder(this)
                .setCustomTitle(dialogTitle("删除 " + labelOf(pkg) + "？"));
        StringBuilder msg = new StringBuilder().append("会删掉它的 ")
                .append(HideStore.rules(this, pkg).size()).append(" 条隐藏规则、")
                .append(HideStore.editSpecs(this, pkg).size())
                .append(" 条编辑规则（被隐藏的控件恢复显示、被改过的文字/颜色/图片恢复原样）。");
        // When both other modules use the package, the note names DPI only.
        String scopeNote = !inDpi && !inSkip
                ? "\n\nDPI 和移花接木两边都没有它了，所以一并移出作用域。"
                : "\n\n⚠ " + (inDpi ? "DPI" : "移花接木") + " 那边还在用这个应用，所以**保留作用域**（那边的配置不受影响）。";
        b.setMessage(msg.append(scopeNote).toString()).setPositiveButton("删除", (d, w) -> {
            // The empty snapshot goes first, so the target app drops its hidden and edited state
            // before the local rules are erased.
            HideStore.pushEmptySnapshots(this, Collections.singletonList(pkg));
            HideStore.setPanel(this, pkg, false);
            HideStore.clearRules(this, pkg);
            HideStore.clearNames(this, pkg);
            HideStore.clearEdits(this, pkg);
            HideStore.clearIcons(this, pkg);
            HideStore.removeApp(this, pkg);
            // The config file is pushed and snapshots synced after every clear, so target apps see
            // the package removed.
            HideStore.pushCfgFile(this, pkg);
            HideStore.syncSnapshots(this);
            boolean dropScope = !inDpi && !inSkip;
            if (dropScope && ScopeHelper.available()) {
                ScopeHelper.removeScope(Collections.singletonList(pkg));
                // The package is also dropped from the local scope set, so later checks stop
                // treating it as in scope without waiting for a new query.
                scopeSet.remove(pkg);
            }
            rebuild();
            Toast.makeText(this, dropScope ? "已删除（含作用域）"
                    : "已删除控件配置（" + (inDpi ? "DPI" : "移花接木") + " 那边还在用 → 保留作用域）",
                    Toast.LENGTH_LONG).show();
        }).setNegativeButton("取消", null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ShareUi gets first claim on every result. Only results it declines are treated as an app
        // pick.
        if (ShareUi.onResult(this, requestCode, resultCode, data)) return;
        if (resultCode == Activity.RESULT_OK && data != null) {
            String pkg = data.getStringExtra("pkg");
            // Blank or missing package names are ignored; others are trimmed before being stored.
            if (pkg != null && !pkg.trim().isEmpty()) addApp(pkg.trim());
        }
    }

    private void addApp(String pkg) {
        HideStore.addApp(this, pkg);
        // The label is stored at add time, so later displays use this saved alias and skip the
        // package-manager lookup.
        HideStore.putAppName(this, pkg, labelOf(pkg));
        HideStore.syncSnapshots(this);
        refreshScope();
        rebuild();
        // Reads scopeKnown and scopeSet as they stand right now; the refresh started above may
        // update them later.
        if (scopeKnown && scopeSet.contains(pkg)) {
            Toast.makeText(this, "已添加 " + labelOf(pkg) + "（已在作用域里）", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ScopeHelper.available()) {
            Toast.makeText(this, "已添加 " + labelOf(pkg) + "，正在申请作用域，请留意通知栏…", Toast.LENGTH_LONG).show();
            // Also marks the package pending, so its card shows "waiting" until the request
            // resolves.
            requestScope(pkg);
        } else {
            Toast.makeText(this, "已添加 " + labelOf(pkg) + "（框架不支持自动申请，请到 LSPosed 管理器里手动勾选）",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** 显示名：先用存下的别名，再用系统应用名，都没有就用包名 */
    private String labelOf(String pkg) {
        // Any stored alias that is not null wins, even an empty one. Otherwise the system label is
        // used if it is non-blank, and any exception (e.g. an uninstalled package) falls back to
        // the package name.
        try {
            String saved = HideStore.appName(this, pkg);
            if (saved != null) return saved;
            PackageManager pm = getPackageManager();
            String label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
            if (label != null && !label.trim().isEmpty()) pkg = label;
            return pkg;
        } catch (Throwable t) {
            return pkg;
        }
    }

    /**
     * Used as the custom title of every confirmation dialog on this page, so all titles share one
     * centred, bold style.
     */
    private TextView dialogTitle(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(16f);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(Theme.TEXT);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, UiKit.dp(this, 18), 0, UiKit.dp(this, 6));
        return t;
    }

    /** 切换主题后询问是否立刻重启整个 App；对话框出不来就只弹 Toast。 */
    public static void askRestart(Activity a) {
        try {
            // If building or showing the dialog throws, the catch below falls back to a short
            // toast. That toast has its own guard, so this method never throws.
            UiKit.themedDialog(a, "主题已切换",
                    "要不要现在重启一下「天帝模式」？\n重启后所有界面（含各设置页）会统一用新主题，最彻底。\n（不重启也能用，少数页面可能要等下次打开才变色）",
                    "立刻重启", () -> HideActivity.restartSelf(a), "先不用", null).show();
        } catch (Throwable ignored) {
            try { Toast.makeText(a, "主题已切换", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored2) {}
        }
    }

    /** 立即重启整个 App：先排一个 900ms 后重新打开启动页的 alarm，再 finishAffinity 并退出进程。
     *  alarm 排不上就不退出进程，只提示用户手动重开。
     */
    public static void restartSelf(Activity a) {
        boolean scheduled = false;
        try {
            // With no launch intent for this package, nothing is scheduled, and the delayed step
            // below only shows the manual-restart toast.
            Intent launch = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases.
                // FLAG_UPDATE_CURRENT refreshes the extras of any existing intent with the same
                // request code.
                android.app.PendingIntent pi = android.app.PendingIntent.getActivity(a, 1488, launch,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
                android.app.AlarmManager am = (android.app.AlarmManager) a.getSystemService(Activity.ALARM_SERVICE);
                long at = System.currentTimeMillis() + 900;   // 900ms 后再启动，先让当前栈退干净
                // 逐级降：setAlarmClock → setExactAndAllowWhileIdle → setExact → set，任一成功就算排上了
                try {
                    // Each alarm call can throw, for instance when exact alarms are not permitted.
                    // Each fallback is tried only while scheduled is still false.
                    am.setAlarmClock(new android.app.AlarmManager.AlarmClockInfo(at, pi), pi);
                    scheduled = true;
                } catch (Throwable ignored) {}
                if (!scheduled) {
                    try { am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, at, pi); scheduled = true; } catch (Throwable ignored) {}
                }
                if (!scheduled) {
                    try { am.setExact(android.app.AlarmManager.RTC_WAKEUP, at, pi); scheduled = true; } catch (Throwable ignored) {}
                }
                if (!scheduled) {
                    try { am.set(android.app.AlarmManager.RTC_WAKEUP, at, pi); scheduled = true; } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        // Copied into a final local for the delayed lambda.
        final boolean ok = scheduled;
        try {
            // After 700ms every activity in the task is finished. Only if an alarm was scheduled
            // does the process exit 320ms later, about 1020ms after this call.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try { a.finishAffinity(); } catch (Throwable ignored) {}   // 把当前栈全关干净
                if (ok) {
                    // alarm 已排好 → 320ms 后退出进程，由 alarm 重新拉起
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try { System.exit(0); } catch (Throwable ignored) {}
                    }, 320);
                } else {
                    // Without a scheduled alarm the process keeps running, and the user is asked
                    // to reopen the app by hand.
                    try { Toast.makeText(a, "请手动重开一下「天帝模式」", Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
                }
            }, 700);
        } catch (Throwable ignored) {}
    }
}
