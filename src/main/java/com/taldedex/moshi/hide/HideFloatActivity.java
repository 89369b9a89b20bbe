package com.taldedex.moshi.hide;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taldedex.moshi.GodVoice;
import com.taldedex.moshi.Theme;
import com.taldedex.moshi.UiKit;

/**
 * 「自定义应用控件」编辑悬浮窗的设置页：主题、文字 %、窗口 %、透明度 %。
 * 每次改动都存进 HideStore，再 syncSnapshots 推给目标应用（快照里的 hidefloat* 几行）。
 */
public final class HideFloatActivity extends Activity {
    private LinearLayout col;
    private int skinRevAtCreate = -1;

    private interface OnPct {
        void on(int i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            HideStore.initSkin(this);
        } catch (Throwable ignored) {}
        skinRevAtCreate = Theme.rev();
        Theme.apply(this);
        LinearLayout root = UiKit.pageRoot(this);
        root.setBackground(UiKit.pageBg(this));
        root.addView(UiKit.titleBar(this, "控件悬浮窗"));
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0);
        col = UiKit.content(this);
        sv.addView(col, new ViewGroup.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        rebuild();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 别处换了皮肤 → 整页重建；否则只刷新内容
        if (skinRevAtCreate != Theme.rev()) recreate();
        else rebuild();
    }

    private void rebuild() {
        if (col == null) return;
        col.removeAllViews();
        TextView tip = new TextView(this);
        tip.setText(GodVoice.desc("只管**自定义应用控件的编辑悬浮窗**，和移花接木那一套互不影响。目标应用下次读配置时生效。"));
        tip.setTextSize(12f);
        tip.setTextColor(Theme.HINT);
        tip.setLineSpacing(UiKit.dp(this, 3), 1f);
        tip.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 10));
        col.addView(tip);
        col.addView(UiKit.section(this, "悬浮窗主题"));
        col.addView(skinCard());
        col.addView(UiKit.section(this, "大小"));
        LinearLayout sizeCard = UiKit.card(this);
        // 存的是倍数，显示成 %：125 % = 1.25
        sizeCard.addView(pctRow("文字大小", "只改**字号**。100% = 原始大小。",
                Math.round(HideStore.fontScale(this) * 100), 70, 160, Theme.PRIMARY, 100,
                p -> HideStore.setFontScale(this, p / 100f)));
        sizeCard.addView(UiKit.divider(this));
        sizeCard.addView(pctRow("窗口大小", "改**面板宽度 / 按钮高度 / 间距**，字号不受影响。",
                Math.round(HideStore.winScale(this) * 100), 70, 160, Theme.ACCENT2, 100,
                p -> HideStore.setWinScale(this, p / 100f)));
        col.addView(sizeCard);
        col.addView(UiKit.section(this, "透明度"));
        LinearLayout alphaCard = UiKit.card(this);
        alphaCard.addView(pctRow("窗口透明度", "整个悬浮窗（含底和边框）透多少。",
                HideStore.floatAlphaPct(this), 30, 100, Theme.PRIMARY, 100,
                p -> HideStore.setFloatAlphaPct(this, p)));
        col.addView(alphaCard);
        TextView back = UiKit.button(this, "关闭本页", Theme.PRIMARY, v -> finish());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, UiKit.dp(this, 44));
        bp.topMargin = UiKit.dp(this, 16);
        back.setLayoutParams(bp);
        col.addView(back);
    }

    /** 皮肤按钮，一行三个；选中的主色填充 */
    private View skinCard() {
        LinearLayout card = UiKit.card(this);
        int cur = HideStore.floatSkin(this);
        int[] order = Theme.skinOrder();
        String[] names = Theme.skinNames();
        int dp6 = UiKit.dp(this, 6);
        int rows = (order.length + 2) / 3;
        for (int r = 0; r < rows; r++) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setPadding(0, dp6, 0, 0);
            for (int c = 0; c < 3; c++) {
                int i = r * 3 + c;
                View cell;
                if (i >= order.length) {
                    cell = new View(this);   // 末行补位，保持三列等宽
                } else {
                    final int sk = order[i];
                    cell = themeChoiceBtn(names[sk], sk == cur, v -> {
                        HideStore.setFloatSkin(this, sk);
                        HideStore.syncSnapshots(this);
                        toast("悬浮窗已切到「" + names[sk] + "」");
                        rebuild();
                    });
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiKit.dp(this, 42), 1f);
                if (c > 0) lp.leftMargin = dp6;
                line.addView(cell, lp);
            }
            card.addView(line);
        }
        return card;
    }

    private TextView themeChoiceBtn(String label, boolean selected, View.OnClickListener tap) {
        TextView btn = new TextView(this);
        btn.setText(GodVoice.text(label));
        btn.setTextSize(13f);
        btn.setGravity(android.view.Gravity.CENTER);
        btn.setSingleLine(true);
        btn.setEllipsize(TextUtils.TruncateAt.END);
        btn.setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(UiKit.dp(this, 9));
        if (selected) {
            bg.setColor(Theme.PRIMARY);
            btn.setTextColor(0xFFFFFFFF);
        } else {
            bg.setColor(Theme.BTN_BG);
            bg.setStroke(Math.max(1, UiKit.dp(this, 1)), Theme.CARD_STROKE);
            btn.setTextColor(Theme.TEXT);
        }
        btn.setBackground(bg);
        btn.setClickable(true);
        btn.setOnClickListener(tap);
        return btn;
    }

    /** 标题 + 当前值 + 说明 + 滑条（min..max，松手才存）+「默认」按钮 */
    private View pctRow(String title, String hint, int value, int min, int max, int accent, int def, OnPct onPick) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 6));
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        TextView t = new TextView(this);
        t.setText(GodVoice.text(title));
        t.setTextSize(15f);
        t.setTextColor(Theme.TEXT);
        top.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView val = new TextView(this);
        val.setTextSize(15f);
        val.setTextColor(accent);
        val.setTypeface(null, android.graphics.Typeface.BOLD);
        top.addView(val);
        box.addView(top);
        TextView h = new TextView(this);
        h.setText(GodVoice.desc(hint));
        h.setTextSize(11f);
        h.setTextColor(Theme.HINT);
        h.setPadding(0, UiKit.dp(this, 3), 0, UiKit.dp(this, 6));
        box.addView(h);
        int range = Math.max(1, max - min);
        SeekBar sb = new SeekBar(this);
        sb.setMax(range);
        sb.setProgress(Math.max(0, Math.min(range, value - min)));
        val.setText((sb.getProgress() + min) + " %");
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean f) { val.setText((p + min) + " %"); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                onPick.on(s.getProgress() + min);
                HideStore.syncSnapshots(HideFloatActivity.this);
            }
        });
        box.addView(sb);
        TextView reset = UiKit.button(this, "默认 " + def + "%", Theme.PRIMARY, v -> {
            // 代码里改进度不会触发 onStopTrackingTouch，这里自己存、自己推
            sb.setProgress(Math.max(0, Math.min(range, def - min)));
            val.setText(def + " %");
            onPick.on(def);
            HideStore.syncSnapshots(this);
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, UiKit.dp(this, 30));
        rp.topMargin = UiKit.dp(this, 4);
        reset.setPadding(UiKit.dp(this, 12), 0, UiKit.dp(this, 12), 0);
        reset.setTextSize(13f);
        box.addView(reset, rp);
        return box;
    }

    private void toast(String s) {
        try { Toast.makeText(this, GodVoice.text(s), Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    }
}
