/*
 * Settings page for the floating window of this feature: its skin, text size, window size, window
 * opacity and text opacity, each read from and written to SkipStore. onCreate builds the fixed
 * shell (title bar plus a scrolling column) once. rebuild clears that column and refills it from
 * the current stored values. onResume either recreates the whole page, when the Theme revision
 * changed since creation, or just calls rebuild. Every control writes through a SkipStore setter
 * and then calls SkipStore.sync. The on-page tip tells the user a restart of the target app is
 * needed.
 */
package com.taldedex.moshi.skip;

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
import com.taldedex.moshi.hide.HideStore;

public final class SkipFloatActivity extends Activity {
    /**
     * Vertical column inside the ScrollView; rebuild empties and refills it, so it must be set
     * before rebuild runs.
     */
    private LinearLayout col;
    /**
     * Display density cached in onCreate for dp(); dp() used before it is set would return 0.
     */
    private float density;
    /**
     * Holds the Theme revision seen at creation, even if skin setup threw, so onResume can detect
     * a skin change made while this page was away.
     */
    private int skinRevAtCreate = -1;

    /**
     * Callback that receives the chosen value in whole percent, already shifted back by the
     * slider's minimum.
     */
    private interface OnPct {
        void on(int i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failing skin init is swallowed so the page still opens; the revision below is recorded
        // either way.
        try {
            HideStore.initSkin(this);
        } catch (Throwable t) {
        }
        // Read after initSkin so the stored revision already includes any change that init made.
        this.skinRevAtCreate = Theme.rev();
        Theme.apply(this);
        this.density = getResources().getDisplayMetrics().density;
        LinearLayout root = UiKit.pageRoot(this);
        root.setBackground(UiKit.pageBg(this));
        root.addView(UiKit.titleBar(this, "移花接木悬浮窗"));
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0);
        this.col = new LinearLayout(this);
        this.col.setOrientation(1);
        this.col.setPadding(dp(14), dp(6), dp(14), dp(24));
        sv.addView(this.col, new ViewGroup.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        setContentView(root);
        rebuild();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Theme.apply only runs in onCreate, so a changed revision needs a full recreate rather
        // than a rebuild.
        if (this.skinRevAtCreate != Theme.rev()) {
            recreate();
        } else {
            // Rebuilding on every resume shows values that may have changed while the page was
            // hidden.
            rebuild();
        }
    }

    private void rebuild() {
        if (this.col == null) {
            return;
        }
        // Clearing first keeps repeated rebuilds from stacking duplicate rows.
        this.col.removeAllViews();
        TextView tip = new TextView(this);
        tip.setText("只管**移花接木自己的悬浮窗**，和「自定义应用控件」那一套互不影响。改完重启一次目标应用后生效。");
        tip.setTextSize(12.0f);
        tip.setTextColor(Theme.HINT);
        tip.setLineSpacing(dp(3), 1.0f);
        tip.setPadding(0, dp(4), 0, dp(10));
        this.col.addView(tip);
        this.col.addView(UiKit.section(this, "悬浮窗主题"));
        this.col.addView(skinCard());
        this.col.addView(UiKit.section(this, "大小"));
        LinearLayout sizeCard = UiKit.card(this);
        // Text size is stored as a float factor and shown as a rounded percent, e.g. 1.25 becomes
        // 125, and the callback divides by 100 again.
        sizeCard.addView(pctRow("文字大小", "只改**字号**（标题 / 记录 / 按钮文字）。100% = 原始大小。", Math.round(SkipStore.hudFont(this) * 100.0f), 70, 160, Theme.PRIMARY, 100, (p) -> {
            SkipStore.setHudFont(this, p / 100.0f);
        }));
        sizeCard.addView(UiKit.divider(this));
        // Same float-to-percent scheme as text size, but the reset value comes from DEF_HUD_SCALE
        // instead of a fixed 100.
        sizeCard.addView(pctRow("窗口大小", "改**面板宽度 / 按钮高度 / 间距 / 圆角**，字号不受影响。", Math.round(SkipStore.hudScale(this) * 100.0f), 70, 160, Theme.ACCENT2, Math.round(SkipStore.DEF_HUD_SCALE * 100.0f), (p) -> {
            SkipStore.setHudScale(this, p / 100.0f);
        }));
        this.col.addView(sizeCard);
        this.col.addView(UiKit.section(this, "透明度"));
        LinearLayout alphaCard = UiKit.card(this);
        // Opacity is stored directly as an integer percent, with the slider limited to 30..100.
        alphaCard.addView(pctRow("窗口透明度", "整个窗口（含底和边框）透多少。", SkipStore.hudAlpha(this), 30, 100, Theme.PRIMARY, 100, (p) -> {
            SkipStore.setHudAlpha(this, p);
        }));
        alphaCard.addView(UiKit.divider(this));
        alphaCard.addView(pctRow("文字透明度", "只给文字再压一层（和上面那条相乘）。", SkipStore.hudTextAlpha(this), 30, 100, Theme.ACCENT2, 100, (p) -> {
            SkipStore.setHudTextAlpha(this, p);
        }));
        this.col.addView(alphaCard);
        TextView back = UiKit.button(this, "关闭本页", Theme.PRIMARY, (v) -> {
            finish();
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, dp(44));
        bp.topMargin = dp(16);
        back.setLayoutParams(bp);
        this.col.addView(back);
    }

    private View skinCard() {
        LinearLayout card = UiKit.card(this);
        int cur = SkipStore.hudSkin(this);
        int[] order = Theme.skinOrder();
        String[] names = Theme.skinNames();
        int dp6 = dp(6);
        // Ceiling division into rows of three, e.g. 7 skins give (7+2)/3 = 3 rows, the last
        // holding one button and two fillers.
        int rows = (order.length + 3 - 1) / 3;
        for (int r = 0; r < rows; r++) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(0);
            line.setPadding(0, 0, 0, dp6);
            for (int c = 0; c < 3; c++) {
                int i = (r * 3) + c;
                if (i >= order.length) {
                    // A weighted filler keeps the remaining buttons in a short last row at the
                    // same width as in full rows.
                    View filler = new View(this);
                    filler.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1.0f));
                    line.addView(filler);
                } else {
                    // order lists skin ids in display order, and names is indexed by that id, not
                    // by position.
                    int sk = order[i];
                    // Tapping stores the id, syncs, shows a toast and rebuilds so the bold
                    // highlight moves to the new choice.
                    TextView b = themeChoiceBtn(names[sk], sk == cur, (v) -> {
                        SkipStore.setHudSkin(this, sk);
                        SkipStore.sync(this);
                        toast("已切到「" + names[sk] + "」—— 重启目标应用后生效");
                        rebuild();
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(42), 1.0f);
                    if (c > 0) {
                        lp.leftMargin = dp6;
                    }
                    b.setLayoutParams(lp);
                    line.addView(b);
                }
            }
            card.addView(line);
        }
        card.addView(UiKit.divider(this));
        LinearLayout follow = new LinearLayout(this);
        follow.setOrientation(0);
        follow.setPadding(0, dp(6), 0, 0);
        // A negative stored skin means this window follows the skin of the other control set, so
        // -1 is written to select that mode.
        TextView fb = themeChoiceBtn("跟随「自定义应用控件」的悬浮窗主题", cur < 0, (v) -> {
            SkipStore.setHudSkin(this, -1);
            SkipStore.sync(this);
            toast("已改为跟随控件那边的悬浮窗主题");
            rebuild();
        });
        fb.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(46)));
        follow.addView(fb);
        card.addView(follow);
        return card;
    }

    private TextView themeChoiceBtn(String label, boolean selected, View.OnClickListener tap) {
        TextView btn = new TextView(this);
        btn.setText(GodVoice.text(label));
        btn.setTextSize(13.0f);
        btn.setGravity(17);
        btn.setSingleLine(true);
        btn.setEllipsize(TextUtils.TruncateAt.END);
        // Style 1 is bold, used only for the selected choice.
        btn.setTypeface(null, selected ? 1 : 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(9));
        if (selected) {
            bg.setColor(Theme.PRIMARY);
            btn.setTextColor(-1);
        } else {
            bg.setColor(Theme.BTN_BG);
            // The stroke is at least 1 px so that it never truncates to zero on low-density
            // screens.
            bg.setStroke(Math.max(1, dp(1)), Theme.CARD_STROKE);
            btn.setTextColor(Theme.TEXT);
        }
        btn.setBackground(bg);
        btn.setClickable(true);
        if (tap != null) {
            btn.setOnClickListener(tap);
        }
        return btn;
    }

    private View pctRow(String title, String hint, int value, int min, int max, int accent, int def, OnPct onPick) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(1);
        box.setPadding(0, dp(10), 0, dp(6));
        LinearLayout topLine = new LinearLayout(this);
        topLine.setOrientation(0);
        topLine.setGravity(16);
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(15.0f);
        t.setTextColor(Theme.TEXT);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        topLine.addView(t);
        TextView val = new TextView(this);
        val.setTextSize(15.0f);
        val.setTextColor(accent);
        val.setTypeface(null, 1);
        topLine.addView(val);
        box.addView(topLine);
        TextView h = new TextView(this);
        h.setText(hint);
        h.setTextSize(11.0f);
        h.setTextColor(Theme.HINT);
        h.setLineSpacing(dp(2), 1.0f);
        h.setPadding(0, dp(3), 0, dp(6));
        box.addView(h);
        // Keeps the SeekBar max at 1 or more even if min equals max.
        int range = Math.max(1, max - min);
        SeekBar sb = new SeekBar(this);
        sb.setMax(range);
        // The stored value is clamped into the slider range, e.g. 200 with 70..160 gives progress
        // min(90, 130) = 90, shown as 160 %.
        sb.setProgress(Math.max(0, Math.min(range, value - min)));
        val.setText((sb.getProgress() + min) + " %");
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                // Only the label follows the drag; nothing is saved here.
                val.setText((p + min) + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                // Saving and syncing happen once, when the finger lifts, rather than on every
                // progress step.
                onPick.on(s.getProgress() + min);
                SkipStore.sync(SkipFloatActivity.this);
            }
        });
        box.addView(sb);
        TextView reset = chip("默认 " + def + "%", Theme.PRIMARY);
        reset.setTextSize(13.0f);
        reset.setPadding(dp(12), 0, dp(12), 0);
        reset.setLayoutParams(new LinearLayout.LayoutParams(-2, dp(30)));
        reset.setOnClickListener((v) -> {
            // The reset clamps def the same way, while the label and the callback use def itself.
            sb.setProgress(Math.max(0, Math.min(range, def - min)));
            val.setText(def + " %");
            onPick.on(def);
            // A reset persists immediately, because setting the progress in code produces no
            // stop-tracking event.
            SkipStore.sync(this);
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
        rp.topMargin = dp(4);
        reset.setLayoutParams(rp);
        box.addView(reset);
        return box;
    }

    private TextView chip(String text, int color) {
        TextView tv = new TextView(this);
        tv.setText(GodVoice.text(text));
        tv.setTextSize(13.0f);
        tv.setTypeface(null, 1);
        tv.setGravity(17);
        tv.setSingleLine(true);
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(9));
        g.setColor(Theme.tint(color, 46));
        g.setStroke(Math.max(1, dp(1)), Theme.tint(color, 102));
        tv.setBackground(g);
        tv.setTextColor(color);
        tv.setClickable(true);
        return tv;
    }

    private int dp(int v) {
        // Truncates toward zero, e.g. 6 at density 2.75 gives 16 px.
        return (int) (v * this.density);
    }

    private void toast(String s) {
        try {
            // Duration 0 is Toast.LENGTH_SHORT; any failure to show the toast is ignored.
            Toast.makeText(this, GodVoice.text(s), 0).show();
        } catch (Throwable th) {
        }
    }
}
