/*
 * Builds the skip page entirely in code. rebuild clears content and regenerates every card from
 * SkipStore, so each change handler writes to SkipStore and then calls rebuild rather than
 * patching views. Scope state comes from ScopeHelper asynchronously and is moved to the UI thread
 * into scopeSet, scopeKnown and scopePending, which appCard reads to choose the scope button. Rule
 * edit dialogs hand their index, fields and dialog holder to RuleSaveClickListener and
 * RuleDeleteClickListener, which call back into handleRuleSaveClick and handleRuleDeleteClick.
 * Deleting or clearing apps removes module scope only for packages the DPI and hide features do
 * not also use.
 */
package com.taldedex.moshi.skip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.sight.AddAppActivity;
import com.taldedex.moshi.sight.SightPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 「移花接木」首页 —— 底栏第 4 个 tab。
 *
 *   总开关 + 广告过滤 + 悬浮窗外观 + 添加应用 + 应用卡片（开关 / 规则 / 命中记录 / 作用域）
 *   + 分享导入 + 清空 + 调试日志。规则 = 开屏页 → 目标页（跳过开屏直接进目标页）。
 */
public final class SkipActivity extends Activity {

    /** AddAppActivity 的请求码（DPI 0x7bb1、控件 0x7BB2 之后）。 */
    private static final int REQ_ADD_APP = 0x7BB3;

    /**
     * The container that rebuild fills; it is null until onCreate sets it, which rebuild checks
     * before touching it.
     */
    private LinearLayout content;
    /**
     * Packages last reported as in scope; only trusted while scopeKnown is true.
     */
    private final Set<String> scopeSet = new LinkedHashSet<>();
    /**
     * Packages with a scope request in flight; each is removed on approval or failure, and appCard
     * shows a waiting button for them.
     */
    private final Set<String> scopePending = new LinkedHashSet<>();
    /**
     * False when ScopeHelper is unavailable or the last query failed, so appCard falls back to
     * offering a request button instead of trusting scopeSet.
     */
    private volatile boolean scopeKnown = false;
    // ★ 换肤兜底：创建时的换肤计数和当前不同 → recreate
    private int skinRevAtCreate = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The skin is initialised and its revision recorded before Theme.apply, so onResume can
        // compare revisions and recreate the page after a skin change made elsewhere.
        HideStore.initSkin(this);
        skinRevAtCreate = Theme.rev();
        Theme.apply(this);
        // 老版本的 skipact_<pkg> 单条入口并进规则列表
        try { SkipStore.migrateLegacyAll(this); } catch (Throwable ignored) {}

        LinearLayout root = UiKit.pageRoot(this);
        root.setBackground(UiKit.pageBg(this));
        root.addView(UiKit.titleBar(this, "移花接木"));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        content = UiKit.content(this); scroll.addView(content, new ViewGroup.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        if (UiKit.fromBottomBar(this)) root.addView(UiKit.bottomBar(this, 3),
                new LinearLayout.LayoutParams(-1, UiKit.dp(this, 58)));   // 从底栏进来才带底部条
        setContentView(root);
        UiKit.slideInContent(scroll, UiKit.animDir(this));

        // Fills the page once here; onResume rebuilds it again with fresh scope and store state.
        rebuild();
    }

    // 自己接左右侧滑切 tab
    @Override public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // Errors in swipe handling are swallowed so normal touch dispatch always continues.
        try { UiKit.swipeDispatch(this, ev); } catch (Throwable ignored) {}
        return super.dispatchTouchEvent(ev);
    }

    /** 从底栏进来时，系统返回先回首页 tab */
    @Override
    public void onBackPressed() {
        if (UiKit.fromBottomBar(this)) {
            // backToHomeTab returning true means it handled the navigation; otherwise the default
            // back behaviour runs.
            if (UiKit.backToHomeTab(this)) return;
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // After recreate the method returns, since the activity goes through onCreate again
            // with the new skin and the rest would be wasted.
            if (skinRevAtCreate != Theme.rev()) { recreate(); return; }
        } catch (Throwable ignored) {}
        ScopeHelper.init(this);
        // Registering refreshScope as the ready callback covers a service that connects only after
        // this call.
        ScopeHelper.setOnServiceReady(this::refreshScope);
        refreshScope();
        SkipStore.sync(this);   // 补同步当前开关状态
        rebuild();
    }

    private void refreshScope() {
        // When the service is unavailable only the flag is cleared; no rebuild happens in this
        // method.
        if (!ScopeHelper.available()) { scopeKnown = false; return; }
        ScopeHelper.getScope(new ScopeHelper.Callback() {
            @Override public void onScopes(List<String> pkgs) {
                // The callback may arrive off the UI thread, so the set is replaced there before
                // rebuild; a null list counts as empty but still known.
                runOnUiThread(() -> { scopeSet.clear(); if (pkgs != null) scopeSet.addAll(pkgs); scopeKnown = true; rebuild(); });
            }
            @Override public void onApproved(List<String> a) {}
            // A failed query clears scopeKnown and leaves scopeSet as it was, which appCard then
            // ignores.
            @Override public void onFailed(String reason) { runOnUiThread(() -> { scopeKnown = false; rebuild(); }); }
        });
    }

    private void rebuild() {
        if (content == null) return;
        // Every view is recreated from store state, so no reference to a view from an earlier
        // build stays valid.
        content.removeAllViews();
        // Read once per rebuild and used for both the section count and the cards.
        Set<String> apps = SkipStore.apps(this);

        // ── 总开关 ──
        content.addView(UiKit.section(this, "总开关"));
        LinearLayout master = UiKit.card(this);
        master.addView(UiKit.switchRow(this, "启用移花接木",
                "关掉后所有应用的跳转规则都不生效（规则保留）",
                SkipStore.masterOn(this), on -> {
                    SkipStore.setMaster(this, on);
                    Toast.makeText(this, on ? "已开启" : "已关闭（规则全部暂停）", Toast.LENGTH_SHORT).show();
                }));
        master.addView(UiKit.divider(this));
        master.addView(UiKit.switchRow(this, "广告过滤",
                "在已添加的应用里顺手拦掉开屏 / 插屏广告页",
                SkipStore.adFilterOn(this), on -> {
                    SkipStore.setAdFilter(this, on);
                    Toast.makeText(this, on ? "已开启广告过滤" : "已关闭广告过滤", Toast.LENGTH_SHORT).show();
                }));
        content.addView(master);

        // ── 悬浮窗外观 ──
        content.addView(UiKit.section(this, "悬浮窗外观"));
        LinearLayout floatCard = UiKit.card(this);
        LinearLayout floatRow = new LinearLayout(this);
        floatRow.setOrientation(LinearLayout.HORIZONTAL);
        floatRow.setGravity(Gravity.CENTER_VERTICAL);
        floatRow.setPadding(0, UiKit.dp(this, 8), 0, UiKit.dp(this, 8));
        floatRow.setClickable(true);
        TextView ft = new TextView(this);
        ft.setText("悬浮窗设置"); ft.setTextSize(16f); ft.setTextColor(Theme.TEXT);
        floatRow.addView(ft);
        TextView fs = new TextView(this);   // 当前皮肤 / 文字 / 窗口 / 透明度
        fs.setTextSize(12f); fs.setTypeface(null, Typeface.BOLD);
        fs.setSingleLine(true); fs.setEllipsize(TextUtils.TruncateAt.END);
        fs.setPadding(UiKit.dp(this, 10), UiKit.dp(this, 5), UiKit.dp(this, 10), UiKit.dp(this, 5));
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-2, -2);
        flp.leftMargin = UiKit.dp(this, 8); fs.setLayoutParams(flp);
        // A negative hudSkin shows the follow-controls label; font and scale are fractions shown
        // as rounded percents, e.g. 0.85 shows 85%, while alpha is appended as it is stored.
        int hs = SkipStore.hudSkin(this);
        fs.setText("当前：" + (hs < 0 ? "跟随控件" : Theme.skinName(hs))
                + " · 字" + Math.round(SkipStore.hudFont(this) * 100) + "%"
                + " · 窗" + Math.round(SkipStore.hudScale(this) * 100) + "%"
                + " · 透" + SkipStore.hudAlpha(this) + "%");
        {   // 状态胶囊：圆角 + 主色淡底 + 描边
            android.graphics.drawable.GradientDrawable pbg = new android.graphics.drawable.GradientDrawable();
            pbg.setCornerRadius(UiKit.dp(this, 9));
            pbg.setColor(Theme.tint(Theme.PRIMARY, 0x24));
            // The stroke is at least one pixel even when 1dp rounds to 0.
            pbg.setStroke(Math.max(1, UiKit.dp(this, 1)), Theme.tint(Theme.PRIMARY, 0x77));
            fs.setBackground(pbg); fs.setTextColor(Theme.PRIMARY);
        }
        floatRow.addView(fs);
        floatRow.setOnClickListener(v -> {
            // A failed launch is reported in a toast so the page stays open.
            try { startActivity(new Intent(this, SkipFloatActivity.class)); }
            catch (Throwable t) { Toast.makeText(this, "打不开悬浮窗设置：" + t, Toast.LENGTH_SHORT).show(); }
        });
        floatCard.addView(floatRow);
        floatCard.addView(hintText("点上面那行进设置页（主题 / 文字% / 窗口% / 透明度）。只管移花接木这一份，应用卡片里开「悬浮状态栏」才会显示。"));
        content.addView(floatCard);

        // ── 添加应用 ──
        content.addView(UiKit.section(this, "添加应用"));
        LinearLayout addCard = UiKit.card(this);
        addCard.addView(hintText(GodVoice.desc("加进来的应用才会按规则跳过开屏页 —— 这是「移花接木」自己的一份清单。每个应用还要单独申请作用域。")));
        addCard.addView(UiKit.button(this, "＋ 添加应用", Theme.PRIMARY, v ->
                startActivityForResult(new Intent(this, AddAppActivity.class), REQ_ADD_APP)));
        content.addView(addCard);

        // ── 已添加的应用 ──
        content.addView(UiKit.section(this, "已添加的应用（" + apps.size() + "）"));
        if (apps.isEmpty()) {
            LinearLayout empty = UiKit.card(this);
            TextView et = hintText("还没有添加应用。\n先「＋ 添加应用」，再给它「＋ 添加规则」：开屏页 → 目标页。");
            et.setTextSize(12f);
            et.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 10));
            empty.addView(et);
            content.addView(empty);
        } else {
            for (String pkg : apps) content.addView(appCard(pkg));
        }

        // ── 注意事项 ──
        content.addView(UiKit.section(this, "注意事项"));
        LinearLayout note = UiKit.card(this);
        TextView nt = hintText(
                "· 开屏页留空 = 不管从哪页启动，都直接进目标页。\n" +
                "· 不知道类名：打开「采样」或「悬浮状态栏」，走一遍目标应用，回来看「命中记录」。\n" +
                "· 每个应用要单独申请作用域，否则注入不进去。");
        nt.setTextSize(12f); nt.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 10));
        note.addView(nt);
        content.addView(note);

        // ── 分享 / 导入 ──
        content.addView(UiKit.section(this, "分享 / 导入"));
        LinearLayout share = UiKit.card(this);
        TextView sh = hintText(GodVoice.desc("勾选应用导出成一段 JSON（自动复制到剪贴板）：跳转规则 + 开关。导入是合并，不删你现有的；规则所属的应用会自动加进清单。"));
        sh.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 8)); share.addView(sh);
        LinearLayout srow = new LinearLayout(this); srow.setOrientation(LinearLayout.HORIZONTAL);
        srow.addView(smallBtn("导出（多选）", Theme.PRIMARY, v ->
                ShareUi.showExport(this, Share.KIND_SKIP, SkipStore.apps(this))), smallBtnLp(0, true));
        srow.addView(smallBtn("导入（粘贴）", Theme.ACCENT3, v ->
                ShareUi.showImport(this, this::rebuild)), smallBtnLp(8, false));
        share.addView(srow); content.addView(share);

        // ── 清空 ──
        content.addView(UiKit.section(this, "清空"));
        LinearLayout clearCard = UiKit.card(this);
        clearCard.addView(hintText(GodVoice.desc("只清「移花接木」这一份：应用清单、跳转规则、命中记录和各开关（总开关也关）。悬浮窗外观保留。不碰 DPI，也不碰控件。")));
        clearCard.addView(UiKit.button(this, "清空全部移花接木配置", Theme.DANGER, v -> clearAll()));
        content.addView(clearCard);

        // ── 调试日志 ──
        content.addView(UiKit.section(this, "调试日志"));
        // This switch turns hit recording on or off for every app at once; rebuild then refreshes
        // each card's own hit-record switch.
        content.addView(AppLog.section(this, AppLog.FUNC_SKIP, "调试日志",
                "开了才记录：每个已添加应用里跳没跳、从哪跳到哪。重进一次它才开始记。（= 打开全部应用的「命中记录」）",
                () -> SkipStore.recAllOn(this),
                on -> { SkipStore.setRecOnAll(this, on); rebuild(); }));
        // Shows the scope requirement when the helper works, otherwise the helper's own reason it
        // cannot.
        TextView logHint = hintText(ScopeHelper.available()
                ? "要点：目标应用必须在 LSPosed 作用域里钩子才会注入 —— 用「申请作用域」。"
                : ScopeHelper.unavailableReason());
        logHint.setPadding(UiKit.dp(this, 6), UiKit.dp(this, 12), 0, 0);
        content.addView(logHint);
    }

    /** 一张应用卡：标题行（动作图标）+ 计数 + 四个开关 + 规则列表 + 按钮行 */
    private View appCard(final String pkg) {
        LinearLayout card = UiKit.card(this);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 2));
        TextView title = new TextView(this);
        title.setText(labelOf(pkg));
        title.setTextSize(16f); title.setTypeface(null, Typeface.BOLD); title.setTextColor(Theme.TEXT);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, UiKit.dp(this, 6), 0, UiKit.dp(this, 6));
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(title);
        LinearLayout icons = new LinearLayout(this);
        icons.setOrientation(LinearLayout.HORIZONTAL); icons.setGravity(Gravity.CENTER_VERTICAL);
        icons.addView(UiKit.iconOnly(this, 1, Theme.SUCCESS, "启动", v -> AppActions.start(this, pkg)));
        icons.addView(UiKit.iconOnly(this, 2, Theme.DANGER, "停止", v -> AppActions.stop(this, pkg)));
        icons.addView(UiKit.iconOnly(this, 3, Theme.PRIMARY, "重启", v -> AppActions.restart(this, pkg)));
        icons.addView(UiKit.iconOnly(this, 6, Theme.DANGER, "删除", v -> confirmDelete(pkg)));
        head.addView(icons);
        card.addView(head);

        List<SkipStore.Rule> rules = SkipStore.rules(this, pkg);
        // Stored disabled indices can point past the current list, so only indices from 0 to
        // rules.size()-1 are counted, e.g. off {1, 5} with 3 rules counts 1.
        Set<Integer> off = SkipStore.offRuleIdx(this, pkg);
        int offCnt = 0;
        for (Integer i : off) if (i != null && i >= 0 && i < rules.size()) offCnt++;
        // Counted once and reused for both the summary line and the records button label.
        int recCnt = SkipStore.records(this, pkg).size();
        TextView line = new TextView(this);
        line.setText(pkg + " · " + rules.size() + " 条规则" + (offCnt > 0 ? "（停用 " + offCnt + "）" : "")
                + " · " + recCnt + " 条命中记录");
        line.setTextSize(11f); line.setTextColor(Theme.HINT);
        card.addView(line);

        // Switches that change counts or card text rebuild after saving; the HUD and sampling
        // switches only save.
        card.addView(UiKit.switchRow(this, "启用", "关掉 = 这个应用的规则暂停（保留）",
                SkipStore.on(this, pkg), on -> { SkipStore.setOn(this, pkg, on); rebuild(); }));
        card.addView(UiKit.switchRow(this, "悬浮状态栏", "在目标应用里浮一条小窗：当前页面类名、有没有命中规则",
                SkipStore.hudOn(this, pkg), on -> SkipStore.setHudOn(this, pkg, on)));
        card.addView(UiKit.switchRow(this, "命中记录", "记下每次跳转（时间 / 页面 / 结果），在下面「命中记录」里看",
                SkipStore.recOn(this, pkg), on -> { SkipStore.setRecOn(this, pkg, on); rebuild(); }));
        card.addView(UiKit.switchRow(this, "采样", "把启动时经过的每个页面都记下来，用来找开屏页和目标页的类名",
                SkipStore.sampleOn(this, pkg), on -> SkipStore.setSampleOn(this, pkg, on)));
        card.addView(UiKit.divider(this));

        // 规则列表：# 开屏页 → 目标页 · 备注；停用的灰字
        for (int i = 0; i < rules.size(); i++) card.addView(ruleRow(pkg, i, rules.get(i), off.contains(i)));
        if (rules.isEmpty()) {
            TextView none = hintText("还没有规则。");
            none.setPadding(0, UiKit.dp(this, 6), 0, UiKit.dp(this, 6));
            card.addView(none);
        }

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0, UiKit.dp(this, 8), 0, UiKit.dp(this, 8));
        row.addView(smallBtn("＋ 添加规则", Theme.PRIMARY, v -> editRule(pkg, -1, this::rebuild)), smallBtnLp(0, true));
        row.addView(smallBtn("导入规则", Theme.ACCENT3, v -> importRules(pkg)), smallBtnLp(8, false));
        row.addView(smallBtn("导出 JSON", Theme.ACCENT2, v -> exportRules(pkg)), smallBtnLp(8, false));
        card.addView(row);

        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL); row2.setPadding(0, 0, 0, UiKit.dp(this, 10));
        row2.addView(smallBtn("命中记录（" + recCnt + "）", Theme.ACCENT2, v -> showRecords(pkg)), smallBtnLp(0, true));
        if (!rules.isEmpty()) {
            // The confirmation text recounts rules at click time and includes disabled ones.
            row2.addView(smallBtn("清空规则", Theme.DANGER, v -> UiKit.themedDialog(this, "清空 " + labelOf(pkg) + " 的规则？",
                    "删掉它的 " + SkipStore.rules(this, pkg).size() + " 条跳转规则（含停用的），不可撤销。",
                    "清空", () -> { SkipStore.clearRules(this, pkg); rebuild(); }, "取消", null).show()),
                    smallBtnLp(8, false));
        }
        // Button choice: in scope only when scopeKnown, otherwise waiting if a request is pending,
        // otherwise a request button; a package that is both in scope and pending shows as in
        // scope.
        boolean pend = scopePending.contains(pkg);
        if (scopeKnown && scopeSet.contains(pkg)) {
            // A null listener makes smallBtn neither clickable nor focusable; setEnabled adds the
            // disabled state on top.
            TextView s = smallBtn("已在作用域", Theme.SUCCESS, null); s.setEnabled(false);
            row2.addView(s, smallBtnLp(8, false));
        } else if (pend) {
            TextView s = smallBtn("等待授权…", Theme.ACCENT3, null); s.setEnabled(false);
            row2.addView(s, smallBtnLp(8, false));
        } else {
            row2.addView(smallBtn("申请作用域", Theme.ACCENT3, v -> requestScope(pkg)), smallBtnLp(8, false));
        }
        card.addView(row2);
        return card;
    }

    /** 一条规则：文字（点了编辑）+ 停用/启用 */
    private View ruleRow(final String pkg, final int idx, SkipStore.Rule r, final boolean isOff) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
        TextView t = new TextView(this);
        // Numbering is 1-based, e.g. idx 0 shows as 1.; an empty splash is shown as any launch
        // page.
        t.setText((idx + 1) + ". " + (r.splash.isEmpty() ? "（任意启动页）" : shortCls(r.splash)) + " → " + shortCls(r.home)
                + (r.note.isEmpty() ? "" : " · " + r.note) + (isOff ? "  [已停用]" : ""));
        t.setTextSize(12f); t.setTextColor(isOff ? Theme.HINT : Theme.TEXT);
        t.setClickable(true);
        t.setOnClickListener(v -> editRule(pkg, idx, this::rebuild));
        row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        TextView b = smallBtn(isOff ? "启用" : "停用", isOff ? Theme.SUCCESS : Theme.ACCENT3, v -> {
            // Uses isOff captured when the row was built, which is current because every toggle
            // rebuilds the rows.
            SkipStore.setRuleIdxOff(this, pkg, idx, !isOff);
            rebuild();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiKit.dp(this, 64), UiKit.dp(this, 32));
        lp.leftMargin = UiKit.dp(this, 8);
        row.addView(b, lp);
        return row;
    }

    /** 添加（idx < 0）或编辑第 idx 条规则：开屏页 / 目标页 / 备注；编辑时多一个「删除」。 */
    void editRule(final String pkg, final int idx, final Runnable after) {
        List<SkipStore.Rule> rules = SkipStore.rules(this, pkg);
        // old is null both for a new rule (idx < 0) and for an index that is now out of range; the
        // next line tells the two apart.
        SkipStore.Rule old = idx >= 0 && idx < rules.size() ? rules.get(idx) : null;
        if (idx >= 0 && old == null) { after.run(); return; }   // 列表已变，下标失效
        final EditText eSplash = input("可空，如 com.xx.SplashActivity");
        final EditText eHome = input("必填，如 com.xx.MainActivity");
        final EditText eNote = input("可空，如 首页 / 登录");
        if (old != null) { eSplash.setText(old.splash); eHome.setText(old.home); eNote.setText(old.note); }

        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Theme.CARD);
        int p = UiKit.dp(this, 16); box.setPadding(p, UiKit.dp(this, 8), p, UiKit.dp(this, 8));
        TextView h = hintText(labelOf(pkg) + "\n" + pkg);
        box.addView(h);
        box.addView(fieldLabel("开屏页（从哪页跳；留空 = 任意启动页）"));
        box.addView(eSplash);
        box.addView(fieldLabel("目标页（直接跳到的 Activity）"));
        box.addView(eHome);
        box.addView(fieldLabel("备注"));
        box.addView(eNote);

        // One-slot holder so the button listeners, which exist before the dialog, can reach it
        // once dlg[0] is set below.
        final AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL); btns.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 4));
        // first records whether Cancel will be the leftmost button and so gets no left margin;
        // with a Delete button it does.
        boolean first = true;
        if (old != null) {
            btns.addView(smallBtn("删除", Theme.DANGER,
                    new RuleDeleteClickListener(this, pkg, idx, after, dlg)), smallBtnLp(0, true));
            first = false;
        }
        btns.addView(smallBtn("取消", Theme.ACCENT3, v -> dlg[0].dismiss()), smallBtnLp(8, first));
        btns.addView(smallBtn("保存", Theme.PRIMARY,
                new RuleSaveClickListener(this, pkg, idx, eSplash, eHome, eNote, after, dlg)),
                smallBtnLp(8, false));
        box.addView(btns);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Theme.CARD);
        sv.addView(box);
        // dlg[0] is assigned before the dialog is shown, so any button click finds it set.
        dlg[0] = new UiKit.ThemedBuilder(this)
                .setCustomTitle(dialogTitle(old == null ? "添加规则" : "编辑规则 " + (idx + 1)))
                .setView(sv).create();
        // A sizing failure is ignored and the dialog shows at its default size.
        try { UiKit.sizeDialogBeforeShow(dlg[0], 0.92f); } catch (Throwable ignored) {}
        UiKit.showThemed(dlg[0]);
    }

    /** 编辑框「删除」：删第 idx 条（停用下标随之前移）。 */
    void handleRuleDeleteClick(String pkg, int idx, Runnable after, AlertDialog[] dlg, View v) {
        SkipStore.delRule(this, pkg, idx);
        // The toast and after.run still happen if dismiss throws, so the page is refreshed after
        // every delete.
        try { dlg[0].dismiss(); } catch (Throwable ignored) {}
        Toast.makeText(this, "已删除规则", Toast.LENGTH_SHORT).show();
        after.run();
    }

    /** 编辑框「保存」：idx < 0 新增，否则改第 idx 条。目标页为空 / 不是类名时 SkipStore 不收，框不关。 */
    void handleRuleSaveClick(String pkg, int idx, EditText eSplash, EditText eHome,
                                    EditText eNote, Runnable after, AlertDialog[] dlg, View v) {
        String rs = eSplash.getText().toString(), rh = eHome.getText().toString(), note = eNote.getText().toString();
        // The store calls give no result, so success is judged below by looking for the cleaned
        // rule in the saved list.
        if (idx < 0) SkipStore.addRule(this, pkg, rs, rh, note);
        else SkipStore.updateRule(this, pkg, idx, rs, rh, note);
        // clean gives null for unusable input; a null splash is compared as an empty string, which
        // is how an any-page rule is stored.
        String s = SkipStore.clean(rs), hm = SkipStore.clean(rh);
        boolean saved = false;
        // Only a rule whose home and splash both equal the cleaned input counts as saved; a null
        // home skips the search and always fails.
        if (hm != null) {
            for (SkipStore.Rule r : SkipStore.rules(this, pkg))
                if (r.home.equals(hm) && r.splash.equals(s == null ? "" : s)) { saved = true; break; }
        }
        // On failure the dialog stays open and after is not run, so the fields can be corrected
        // and saved again.
        if (!saved) {
            Toast.makeText(this, "没保存：目标页不能为空，要填完整类名", Toast.LENGTH_LONG).show();
            return;
        }
        StringBuilder msg = new StringBuilder("已保存");
        // Checked on the trimmed raw input, so ordinary leading or trailing spaces alone do not
        // add the notice.
        if (SkipStore.hasInvisible(rs.trim()) || SkipStore.hasInvisible(rh.trim()))
            msg.append("（已去掉类名里的空格 / 隐形字符）");
        // The package check comes first and the Activity lookup runs only when both names look
        // like this package, so at most one warning is added.
        if (!SkipStore.classInPackage(hm, pkg) || !SkipStore.classInPackage(s, pkg))
            msg.append("\n⚠ 类名看着不像 ").append(pkg).append(" 里的，确认一下包名");
        else if (!SkipStore.activityInPackage(this, pkg, hm))
            msg.append("\n⚠ 在 ").append(labelOf(pkg)).append(" 里没找到这个 Activity，确认类名");
        try { dlg[0].dismiss(); } catch (Throwable ignored) {}
        Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG).show();
        after.run();
    }

    /** 粘贴导入：JSON 数组 / 逐行 JSON / 逐行「开屏页 → 目标页」。 */
    private void importRules(final String pkg) {
        final EditText e = input("粘贴规则：JSON 数组、每行一个 JSON，或每行「开屏页 → 目标页」");
        // Multi-line with text at the top so several rules can be pasted at once.
        e.setSingleLine(false); e.setMinLines(5); e.setGravity(Gravity.TOP);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int p = UiKit.dp(this, 16); box.setPadding(p, UiKit.dp(this, 8), p, UiKit.dp(this, 8));
        box.addView(e);
        new UiKit.ThemedBuilder(this).setCustomTitle(dialogTitle("导入规则到 " + labelOf(pkg)))
                .setView(box)
                .setPositiveButton("导入", (d, w) -> {
                    int n = SkipStore.importRules(this, pkg, e.getText().toString());
                    // LAST_IMPORT is read right after the import so its reason can be shown next
                    // to the count, including when nothing was imported.
                    String why = SkipStore.LAST_IMPORT;
                    Toast.makeText(this, (n > 0 ? "已导入 " + n + " 条" : "没导入规则")
                            + (why == null || why.isEmpty() ? "" : "：" + why), Toast.LENGTH_LONG).show();
                    rebuild();
                })
                .setNegativeButton("取消", null).show();
    }

    /** 导出这个应用的规则 JSON：复制到剪贴板，并显示出来。 */
    private void exportRules(String pkg) {
        String json = SkipStore.exportJson(this, pkg);
        boolean copied = false;
        try {
            // A clipboard failure only changes the dialog title; the JSON is still shown and can
            // be selected by hand.
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("skip rules", json));
            copied = true;
        } catch (Throwable ignored) {}
        TextView t = new TextView(this);
        t.setText(json); t.setTextSize(11f); t.setTextColor(Theme.TEXT); t.setTypeface(Typeface.MONOSPACE);
        t.setTextIsSelectable(true);
        int p = UiKit.dp(this, 16); t.setPadding(p, UiKit.dp(this, 8), p, UiKit.dp(this, 8));
        ScrollView sv = new ScrollView(this); sv.addView(t);
        new UiKit.ThemedBuilder(this)
                .setCustomTitle(dialogTitle(copied ? "已复制到剪贴板" : "导出 JSON"))
                .setView(sv).setPositiveButton("知道了", null).show();
    }

    /** 命中记录：时间 / 页面 / 结果，逐条删或全清。 */
    private void showRecords(final String pkg) {
        List<SkipStore.Rec> recs = SkipStore.records(this, pkg);
        final AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int p = UiKit.dp(this, 16); box.setPadding(p, UiKit.dp(this, 8), p, UiKit.dp(this, 8));
        if (recs.isEmpty()) {
            box.addView(hintText("还没有记录。\n打开这个应用的「命中记录」或「采样」，再重进一次目标应用。"));
        }
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
        for (int i = 0; i < recs.size(); i++) {
            // at captures this row's index so each delete button removes its own record.
            final int at = i;
            SkipStore.Rec r = recs.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, UiKit.dp(this, 3), 0, UiKit.dp(this, 3));
            TextView t = new TextView(this);
            // Codes from SkipHook.RES_JUMP to RES_AD_VIEW pick one of the four labels at res -
            // RES_JUMP, e.g. RES_JUMP + 2 is the sampling label; any other code is printed as a
            // number.
            t.setText(fmt.format(new Date(r.at)) + "  " + r.cls + "  · " + (r.res >= SkipHook.RES_JUMP && r.res <= SkipHook.RES_AD_VIEW ? new String[]{"跳转", "关广告页", "采样", "藏广告位"}[r.res - SkipHook.RES_JUMP] : String.valueOf(r.res)));
            t.setTextSize(11f); t.setTextColor(Theme.TEXT); t.setTextIsSelectable(true);
            row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
            TextView del = smallBtn("删除", Theme.DANGER, v -> {
                SkipStore.delRecord(this, pkg, at);
                // Delete closes this dialog, refreshes the card counts and reopens the list so the
                // remaining records get their new indices.
                dlg[0].dismiss(); rebuild(); showRecords(pkg);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiKit.dp(this, 56), UiKit.dp(this, 30));
            lp.leftMargin = UiKit.dp(this, 6);
            row.addView(del, lp);
            box.addView(row);
        }
        ScrollView sv = new ScrollView(this); sv.addView(box);
        AlertDialog.Builder b = new UiKit.ThemedBuilder(this)
                .setCustomTitle(dialogTitle(labelOf(pkg) + " · 命中记录（" + recs.size() + "）"))
                .setView(sv).setNegativeButton("关闭", null);
        // The clear-all button is offered only when there is something to clear.
        if (!recs.isEmpty()) b.setPositiveButton("全部清空", (d, w) -> {
            SkipStore.clearRecords(this, pkg);
            Toast.makeText(this, "已清空命中记录", Toast.LENGTH_SHORT).show();
            rebuild();
        });
        dlg[0] = b.create();
        UiKit.showThemed(dlg[0]);
    }

    /** 为单个应用申请 LSPosed 作用域；等待期间按钮显示「等待授权…」 */
    private void requestScope(final String pkg) {
        if (!ScopeHelper.available()) {
            new UiKit.ThemedBuilder(this).setCustomTitle(dialogTitle("无法自动申请"))
                    .setMessage(ScopeHelper.unavailableReason()).setPositiveButton("知道了", null).show();
            return;
        }
        // The package is marked pending and the page rebuilt before the request goes out, so the
        // card shows the waiting button at once.
        scopePending.add(pkg);
        rebuild();
        Toast.makeText(this, "已发出申请，请留意通知栏…", Toast.LENGTH_SHORT).show();
        ScopeHelper.requestScope(Collections.singletonList(pkg), new ScopeHelper.Callback() {
            @Override public void onScopes(List<String> pkgs) {}
            @Override public void onApproved(List<String> approved) {
                runOnUiThread(() -> {
                    // All approved packages and this one leave the pending set; refreshScope then
                    // rebuilds once the new scope list arrives.
                    if (approved != null) { try { scopePending.removeAll(approved); } catch (Throwable ignored) {} }
                    scopePending.remove(pkg);
                    Toast.makeText(SkipActivity.this, "已批准：" + approved, Toast.LENGTH_LONG).show();
                    refreshScope();
                });
            }
            @Override public void onFailed(String reason) {
                runOnUiThread(() -> {
                    // On failure the package leaves the pending set and the rebuild brings the
                    // request button back.
                    scopePending.remove(pkg);
                    rebuild();
                    Toast.makeText(SkipActivity.this, "申请未通过：" + reason, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /** 删除一个应用的移花接木配置；DPI 和控件都不用它时一并移出作用域 */
    private void confirmDelete(final String pkg) {
        // Whether DPI or hide still use the app is decided when the dialog opens and reused on
        // confirm.
        final boolean inHide = HideStore.apps(this).contains(pkg);
        final boolean inDpi = SightPrefs.hasApp(this, pkg);
        final boolean keepScope = inHide || inDpi;
        String scopeNote = keepScope
                ? "\n\n⚠ " + (inDpi ? "DPI" : "") + (inDpi && inHide ? " 和 " : "") + (inHide ? "控件" : "")
                        + " 那边还在用这个应用，所以**保留作用域**（那边的配置不受影响）。"
                : "\n\nDPI 和控件两边都没有它了，所以一并移出作用域。";
        new UiKit.ThemedBuilder(this).setCustomTitle(dialogTitle("删除 " + labelOf(pkg) + "？"))
                .setMessage("会删掉它的 " + SkipStore.rules(this, pkg).size() + " 条跳转规则、命中记录和各开关。" + scopeNote)
                .setPositiveButton("删除", (d, w) -> {
                    SkipStore.removeApp(this, pkg);
                    if (!keepScope && ScopeHelper.available()) {
                        ScopeHelper.removeScope(Collections.singletonList(pkg));
                        // Dropped from scopeSet right away so the next rebuild no longer treats it
                        // as in scope.
                        scopeSet.remove(pkg);
                    }
                    rebuild();
                    Toast.makeText(this, keepScope ? "已删除移花接木配置（别的功能还在用 → 保留作用域）"
                            : "已删除（含作用域）", Toast.LENGTH_LONG).show();
                }).setNegativeButton("取消", null).show();
    }

    /** 一键清空移花接木这一份；DPI 或控件还在用的应用保留作用域。 */
    private void clearAll() {
        final List<String> inUse = new ArrayList<>();
        final List<String> scopeRemovable = new ArrayList<>();
        Set<String> hideApps = HideStore.apps(this);
        // The split is made from the current app list before confirmation; only packages that
        // neither DPI nor hide use are removed from scope.
        for (String p : SkipStore.apps(this)) {
            if (hideApps.contains(p) || SightPrefs.hasApp(this, p)) inUse.add(p);
            else scopeRemovable.add(p);
        }
        String note = inUse.isEmpty() ? "" : "\n\n⚠ 其中 " + inUse.size()
                + " 个在「DPI & 分辨率」或「自定义应用控件」那边还在用，它们会保留作用域（那边的配置不受影响）。";
        new UiKit.ThemedBuilder(this)
                .setCustomTitle(dialogTitle("清空全部移花接木配置？"))
                .setMessage("只清「移花接木」这一份：所有已添加的应用、跳转规则、命中记录和各开关，总开关也会关掉。\n\n"
                        + "DPI 和「自定义应用控件」的配置**不受影响**（三份各清各的）。" + note + "\n\n不可撤销。")
                .setPositiveButton("清空", (d, w) -> {
                    // n is the number of apps SkipStore reports as cleared, shown in the toast.
                    int n = SkipStore.clearAll(this);
                    if (ScopeHelper.available() && !scopeRemovable.isEmpty())
                        ScopeHelper.removeScope(scopeRemovable);
                    Toast.makeText(this, "已清空 " + n + " 个应用的移花接木配置"
                            + (inUse.isEmpty() ? "" : "（其中 " + inUse.size() + " 个别的功能还在用 → 保留作用域）"),
                            Toast.LENGTH_LONG).show();
                    rebuild();
                })
                .setNegativeButton("取消", null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ShareUi gets the result first and returns true when the request code was its own.
        if (ShareUi.onResult(this, requestCode, resultCode, data)) return;
        if (requestCode == REQ_ADD_APP && resultCode == Activity.RESULT_OK && data != null) {
            String pkg = data.getStringExtra("pkg");
            // Only a non-blank package, trimmed, is added.
            if (pkg != null && !pkg.trim().isEmpty()) addApp(pkg.trim());
        }
    }

    private void addApp(String pkg) {
        SkipStore.addApp(this, pkg);
        // refreshScope answers asynchronously, so the scopeSet check below still sees the previous
        // state; an app already in scope is recognised only if an earlier query listed it,
        // otherwise a request is sent.
        refreshScope();
        rebuild();
        if (scopeKnown && scopeSet.contains(pkg)) {
            Toast.makeText(this, "已添加 " + labelOf(pkg) + "（已在作用域里）", Toast.LENGTH_SHORT).show();
            return;
        }
        // With a working helper the request goes out at once; otherwise the toast asks for manual
        // scope selection.
        if (ScopeHelper.available()) {
            Toast.makeText(this, "已添加 " + labelOf(pkg) + "，正在申请作用域，请留意通知栏…", Toast.LENGTH_LONG).show();
            requestScope(pkg);
        } else {
            Toast.makeText(this, "已添加 " + labelOf(pkg) + "（框架不支持自动申请，请到 LSPosed 管理器里手动勾选）",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** 显示名：先用存下的别名，再用系统应用名，都没有就用包名 */
    private String labelOf(String pkg) {
        String saved = HideStore.appName(this, pkg);
        return saved != null ? saved : SightPrefs.labelOf(this, pkg);
    }

    /** com.xx.ui.MainActivity → MainActivity（列表里省地方；编辑框里是全名） */
    private static String shortCls(String cls) {
        int d = cls.lastIndexOf('.');
        // The full name is kept when there is no dot or the dot is last, e.g. com.xx. stays as it
        // is.
        return d >= 0 && d < cls.length() - 1 ? cls.substring(d + 1) : cls;
    }

    private TextView hintText(String s) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(11f); t.setTextColor(Theme.HINT);
        t.setLineSpacing(UiKit.dp(this, 2), 1f); t.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 2));
        return t;
    }

    private TextView fieldLabel(String s) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(13); t.setTextColor(Theme.HINT);
        t.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 4)); return t;
    }

    private EditText input(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setSingleLine(true); e.setTypeface(Typeface.MONOSPACE);
        e.setTextColor(Theme.TEXT); e.setHintTextColor(Theme.HINT); e.setTextSize(14);
        e.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 12), UiKit.dp(this, 12), UiKit.dp(this, 12));
        e.setBackground(UiKit.btnBg(this));
        return e;
    }

    private LinearLayout.LayoutParams smallBtnLp(int leftDp, boolean first) {
        // Zero base width with weight 1 makes the buttons in a row share the width equally; the
        // first one gets no left margin.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, UiKit.dp(this, 38), 1f);
        if (!first) p.leftMargin = UiKit.dp(this, leftDp);
        return p;
    }

    /** 填充淡底 + 描边 + 粗字的小按钮 */
    private TextView smallBtn(String text, int color, View.OnClickListener l) {
        TextView t = new TextView(this);
        t.setText(GodVoice.text(text));
        t.setTextSize(13f); t.setTextColor(color); t.setTypeface(null, Typeface.BOLD);
        t.setGravity(Gravity.CENTER); t.setSingleLine(true);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(Theme.tint(color, 0x1F));
        g.setCornerRadius(UiKit.dp(this, 9));
        g.setStroke(Math.max(1, UiKit.dp(this, 1)), Theme.tint(color, 0xC6));
        t.setBackground(g);
        // A null listener leaves the view neither clickable nor focusable, which is how the status
        // labels in appCard are made.
        t.setClickable(l != null); t.setFocusable(l != null);
        if (l != null) t.setOnClickListener(l);
        return t;
    }

    private TextView dialogTitle(String text) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(16f); t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(Theme.TEXT); t.setGravity(Gravity.CENTER);
        t.setPadding(0, UiKit.dp(this, 18), 0, UiKit.dp(this, 6));
        return t;
    }
}
