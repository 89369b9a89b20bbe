/*
 * Hides or restyles widgets in the target app's activities according to rules from a config
 * snapshot, and can float an editor on each activity for picking widgets and sending new rules
 * back. install loads the snapshot, then adds a global-layout listener to every created activity
 * and reloads the snapshot on every resume; both paths end in apply. apply walks the content tree:
 * each ordinary View goes through one, which records an Orig before its first change and restores
 * it when its rule changes or disappears, while Compose hosts are collected and covered by blocks
 * on a decor layer. Rule sets and originals are static and shared by all activities; panel and
 * cover views are kept per activity in Page.
 */
package com.taldedex.moshi.hide;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldedex.moshi.Main;
import com.taldedex.moshi.Theme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 自定义应用控件（目标应用进程里）：Main 只对控件清单里的包（快照里有 hidemaster 等 hide* 行）调 install。
 * 读 HookKit 的快照（HideStore 写的 hide* 行；规则格式见 HideAppActivity 类注释，两边同一份），
 * 挂 Instrumentation#callActivityOnCreate / callActivityOnResume 之后：
 *  - 页面回到前台时重读快照（规则改完不用重启目标应用）；每次布局后按当前规则再过一遍页面。
 *  - hidemaster=1：命中隐藏规则（hiderules）的控件 GONE；命中编辑规则（hideedits）的改文字 / 颜色 / 字号 /
 *    背景 / 图片 / 着色 / 透明度 / 提示。Compose 宿主里按 ComposeProbe 的语义节点位置盖一块：
 *    隐藏 = 底色块，编辑 = 写着新文字（颜色 / 字号 / 背景 / 透明度）的一块；图片、着色、提示不管。
 *  - 总开关关了、规则删了、空快照：改过的控件按第一次改之前记下的原值恢复，盖的块撤掉。
 *  - hidepanel=1：页面 decor 右上浮一个编辑面板（hidefloatskin 皮肤、hidefloatfont 字号 %、hidefloatwin 窗口 %、
 *    hidefloatalpha 透明度 %）：「挑控件」后点页面上的控件 → 列出它的控件键，点一个填进 Edit（handleFillInfoClick），
 *    再「隐藏」/「保存编辑」/「起名」发回 App（HookKit.hideRule → AppLogReceiver → HideStore，App 再推快照），
 *    本页立刻照新规则来。
 *  - hidea11y=1（「无障碍语义：强制开启」，启动时读）：本应用的 AccessibilityManager#isEnabled 答开着；系统设置不动。
 */
public final class HideCustom {

    /** 编辑面板里正在编的一条：挑中的控件键、名字框、八项输入框（顺序 = HideAppActivity.FIELDS）。 */
    public static final class Edit {
        /**
         * Key chosen with a fill click; it stays null until then, and send refuses to act while it
         * is null.
         */
        String key;
        final EditText name;
        /**
         * Index i matches HideAppActivity.FIELDS[i] and FIELD_LABELS[i]; handleFillInfoClick fills
         * and specOf reads the fields in that order.
         */
        final EditText[] f;

        Edit(EditText name, EditText[] f) { this.name = name; this.f = f; }
    }

    /** 第一次改控件之前的原样；applied = 当时照的规则（"" = 藏，否则编辑 spec）。 */
    private static final class Orig {
        final String applied, text;
        final int vis;
        final float alpha, size;
        final CharSequence hint;
        final ColorStateList color, tint;
        final Drawable bg, img;

        /**
         * Captures every property the editor can touch, even though restore puts back only those
         * the applied spec names.
         */
        Orig(View v, String applied) {
            this.applied = applied;
            vis = v.getVisibility();
            alpha = v.getAlpha();
            bg = v.getBackground();
            TextView t = v instanceof TextView ? (TextView) v : null;
            text = t == null ? null : String.valueOf(t.getText());
            hint = t == null ? null : t.getHint();
            color = t == null ? null : t.getTextColors();
            size = t == null ? 0f : t.getTextSize();
            img = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
            tint = v instanceof ImageView ? ((ImageView) v).getImageTintList() : null;
        }

        /**
         * Reparses the applied spec so that only the properties it changed are reset; a spec with
         * just a color key resets the text colors and leaves background, alpha and size as the app
         * now has them.
         */
        void restore(View v) {
            if (applied.isEmpty()) { v.setVisibility(vis); return; }
            Map<String, String> m = HideAppActivity.parseSpec(applied);
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                if (m.containsKey("text")) t.setText(text);
                if (m.containsKey("color")) t.setTextColor(color);
                // The recorded size came from getTextSize, which is in pixels, so it goes back as
                // PX even though edit sets sizes in SP.
                if (m.containsKey("size")) t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                if (m.containsKey("hint")) t.setHint(hint);
            }
            if (v instanceof ImageView) {
                if (m.containsKey("img")) ((ImageView) v).setImageDrawable(img);
                if (m.containsKey("tint")) ((ImageView) v).setImageTintList(tint);
            }
            if (m.containsKey("bg")) v.setBackground(bg);
            if (m.containsKey("alpha")) v.setAlpha(alpha);
        }
    }

    /** 每个页面上本模块加的东西。 */
    private static final class Page {
        /**
         * panel is the floating box, keys the list of key rows, body the scroll area, overlay the
         * pick layer and layer the frame holding Compose covers.
         */
        LinearLayout panel, keys;
        View body, overlay;
        TextView status;
        FrameLayout layer;
        Edit edit;
        /**
         * Signature of the covers last placed on this page; empty means none are shown.
         */
        String sig = "";
    }

    /**
     * load replaces these fields wholesale; send also adds to the collections directly so the page
     * follows a new rule before the next snapshot arrives.
     */
    private static volatile Bundle sCfg;
    private static volatile boolean sOn;
    private static Set<String> sRules = new LinkedHashSet<>();
    private static Map<String, String> sEdits = new LinkedHashMap<>(), sNames = new LinkedHashMap<>();
    /**
     * A view is in this map exactly while it carries a change; weak keys let views the app drops
     * go without cleanup.
     */
    private static final Map<View, Orig> ORIG = new WeakHashMap<>();
    private static final Map<Activity, Page> PAGES = new WeakHashMap<>();

    private HideCustom() {}

    /**
     * hidea11y is read only here, so changing it takes effect on the next process start, unlike
     * the rules, which are reloaded on resume.
     */
    public static void install(Main main, Bundle cfg) {
        load(cfg);
        if ("1".equals(cfg.getString("hidea11y"))) main.hookAfter(AccessibilityManager.class, "isEnabled", chain -> true);
        // The listener fires after every layout pass, so views the app adds or rebuilds later are
        // checked again; it is never removed.
        HookKit.afterActivity(main, "callActivityOnCreate", a ->
                a.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> apply(a)));
        HookKit.afterActivity(main, "callActivityOnResume", a -> {
            // Fetches a fresh snapshot on each resume, which is how rule changes reach a running
            // app.
            load(HookKit.hideConfig(HideStore.hookPkg(), true));
            apply(a);
        });
        HookKit.funcLog("hide", "控件隐藏已挂：总开关 " + cfg.getString("hidemaster", "0") + "，隐藏规则 "
                + sRules.size() + " 条，编辑规则 " + sEdits.size() + " 条，编辑悬浮窗 " + cfg.getString("hidepanel", "0"));
    }

    /** 读进快照的 hide* 行；null（读不到）当空快照。 */
    private static void load(Bundle b) {
        // A null bundle turns the master switch off and empties every set through Bundle.EMPTY, so
        // the next apply restores everything.
        sCfg = b;
        sOn = b != null && "1".equals(b.getString("hidemaster"));
        Bundle c = b == null ? Bundle.EMPTY : b;
        sRules = HideStore.jsonSet(c.getString("hiderules"));
        sEdits = HideStore.jsonMap(c.getString("hideedits"));
        sNames = HideStore.jsonMap(c.getString("hidenames"));
    }

    /* ---------------- 照规则改页面 ---------------- */

    private static void apply(Activity a) {
        try {
            Page p = page(a);
            // Runs before the content check so the panel is added or removed whatever the page
            // shows.
            panel(a, p);
            ViewGroup content = a.findViewById(android.R.id.content);
            if (content == null) return;
            boolean any = sOn && !(sRules.isEmpty() && sEdits.isEmpty());
            // Skips the walk only when no rule is active, no view anywhere carries a change and
            // this page shows no covers; if rules were just removed, ORIG is non-empty and the
            // walk runs to restore.
            if (!any && ORIG.isEmpty() && p.sig.isEmpty()) return;
            List<View> hosts = new ArrayList<>();
            for (int i = 0; i < content.getChildCount(); i++) walk(content.getChildAt(i), hosts);
            covers(a, p, hosts);
        } catch (Throwable t) {
            HookKit.funcLog("hide", "应用规则出错 " + a.getClass().getName() + "：" + t);
        }
    }

    /**
     * Compose hosts themselves go through one, but their children are not walked; their content is
     * handled through semantics nodes in covers.
     */
    private static void walk(View v, List<View> hosts) {
        one(v);
        if (ComposeProbe.isComposeHost(v)) hosts.add(v);
        else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), hosts);
        }
    }

    private static void one(View v) {
        try {
            Orig o = ORIG.get(v);
            // Passing o makes the text key use the recorded original text, so a view whose text a
            // rule replaced still matches that rule instead of flipping between restored and
            // edited.
            String want = wanted(keysOf(v, o));
            // When the matching rule differs from the one recorded, the view is restored first so
            // the new rule starts from the original and the new Orig records the new spec.
            if (o != null && !o.applied.equals(want)) {
                o.restore(v);
                ORIG.remove(v);
                o = null;
            }
            if (want == null) return;
            boolean first = o == null;
            // The original is captured only before the first change, so later passes never record
            // edited values as original.
            if (first) ORIG.put(v, new Orig(v, want));
            if (want.isEmpty()) {
                if (v.getVisibility() != View.GONE) v.setVisibility(View.GONE);
            } else {
                edit(v, HideAppActivity.parseSpec(want), first);
            }
        } catch (Throwable ignored) {}
    }

    /** 这些键命中的规则：null = 不管，"" = 藏（隐藏规则优先），否则第一条编辑规则的 spec。 */
    private static String wanted(List<String> keys) {
        // Example: keys id:title, text:Hi, cls:TextView with id:title in the edits and
        // cls:TextView in the hide rules; id:title sets spec, then cls:TextView returns "", so any
        // hide key beats every edit key, and among edits the earliest key (id, text, desc, then
        // class) wins.
        if (!sOn) return null;
        String spec = null;
        for (String k : keys) {
            if (sRules.contains(k)) return "";
            if (spec == null) spec = sEdits.get(k);
        }
        return spec;
    }

    /** 控件的键（格式见 HideAppActivity）：id、文字（改过的按原文字）、描述、类名全名和简单名。 */
    private static List<String> keysOf(View v, Orig o) {
        List<String> k = new ArrayList<>();
        try {
            // Ids that have no resource entry throw from getResourceEntryName; such views then get
            // no id key.
            if (v.getId() != View.NO_ID) k.add("id:" + v.getResources().getResourceEntryName(v.getId()));
        } catch (Throwable ignored) {}
        CharSequence t = o != null && o.text != null ? o.text : v instanceof TextView ? ((TextView) v).getText() : null;
        if (t != null && t.length() > 0) k.add("text:" + t);
        CharSequence d = v.getContentDescription();
        if (d != null && d.length() > 0) k.add("desc:" + d);
        // Both the full and the simple class name are added, so a rule can target either form.
        k.add("cls:" + v.getClass().getName());
        k.add("cls:" + v.getClass().getSimpleName());
        return k;
    }

    /**
     * csid is always present, so every semantics node has at least one key.
     */
    private static List<String> keysOf(ComposeProbe.Node n) {
        List<String> k = new ArrayList<>();
        if (n.tag.length() > 0) k.add("cstag:" + n.tag);
        if (n.text.length() > 0) k.add("cstext:" + n.text);
        if (n.desc.length() > 0) k.add("csdesc:" + n.desc);
        k.add("csid:" + n.id);
        return k;
    }

    /** 编辑规则；文字 / 颜色 / 透明度 / 提示不一样才设（每次布局后都查），字号 / 背景 / 图片 / 着色只在第一次设。 */
    private static void edit(View v, Map<String, String> m, boolean first) {
        String s;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if ((s = m.get("text")) != null && !s.contentEquals(t.getText())) t.setText(s);
            if ((s = m.get("color")) != null && t.getCurrentTextColor() != Color.parseColor(s)) t.setTextColor(Color.parseColor(s));
            if ((s = m.get("hint")) != null && (t.getHint() == null || !s.contentEquals(t.getHint()))) t.setHint(s);
            if (first && (s = m.get("size")) != null) t.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(s));
        }
        // Alpha is a percentage: "50" gives 0.5f.
        if ((s = m.get("alpha")) != null && v.getAlpha() != Integer.parseInt(s) / 100f) v.setAlpha(Integer.parseInt(s) / 100f);
        if (!first) return;
        if ((s = m.get("bg")) != null) v.setBackgroundColor(Color.parseColor(s));
        if (v instanceof ImageView) {
            // The value is a file path decoded with Drawable.createFromPath.
            if ((s = m.get("img")) != null) ((ImageView) v).setImageDrawable(Drawable.createFromPath(s));
            if ((s = m.get("tint")) != null) ((ImageView) v).setImageTintList(ColorStateList.valueOf(Color.parseColor(s)));
        }
    }

    /** Compose 宿主：命中规则的语义节点按位置盖一块（在 decor 上一层）；盖法没变就不动，免得一直重排。 */
    private static void covers(Activity a, Page p, List<View> hosts) {
        List<Object[]> out = new ArrayList<>();
        StringBuilder sig = new StringBuilder();
        for (View h : hosts) {
            // Hosts that are not shown are skipped, so their covers go away once the signature
            // changes.
            if (!h.isShown()) continue;
            for (ComposeProbe.Node n : ComposeProbe.snapshot(h)) {
                String want = wanted(keysOf(n));
                if (want == null || n.w <= 0 || n.h <= 0) continue;
                out.add(new Object[]{want, n, under(h)});
                sig.append(want).append('@').append(n.l).append(',').append(n.t).append(',').append(n.w).append(',').append(n.h).append(';');
            }
        }
        // Identical signature means the same blocks in the same places, so the layer is left as is
        // and no new layout is requested.
        if (sig.toString().equals(p.sig)) return;
        p.sig = sig.toString();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        if (p.layer == null) {
            p.layer = new FrameLayout(a);
            // Inserting at the panel's index keeps the panel above the covers; -1 appends when
            // there is no panel.
            decor.addView(p.layer, p.panel == null ? -1 : decor.indexOfChild(p.panel), new FrameLayout.LayoutParams(-1, -1));
        }
        p.layer.removeAllViews();
        int[] at = new int[2];
        decor.getLocationOnScreen(at);
        for (Object[] c : out) {
            ComposeProbe.Node n = (ComposeProbe.Node) c[1];
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(n.w, n.h);
            // Node edges are on-screen coordinates while margins are relative to decor: a node at
            // (100, 300) with decor at (0, 72) gets margins 100 and 228.
            lp.leftMargin = Math.round(n.l) - at[0];
            lp.topMargin = Math.round(n.t) - at[1];
            p.layer.addView(cover(a, (String) c[0], n, (Integer) c[2]), lp);
        }
    }

    /**
     * A hide spec yields a plain block in the background color; an edit spec also draws the new or
     * original text, color, size and alpha.
     */
    private static View cover(Activity a, String want, ComposeProbe.Node n, int under) {
        Map<String, String> m = HideAppActivity.parseSpec(want);
        TextView t = new TextView(a);
        t.setClickable(true);   // 盖住的控件点不到
        t.setGravity(Gravity.CENTER);
        // Without a bg key the block takes the color under the host, so a hidden node blends in.
        t.setBackgroundColor(m.containsKey("bg") ? Color.parseColor(m.get("bg")) : under);
        if (want.isEmpty()) return t;
        t.setText(m.containsKey("text") ? m.get("text") : n.text);
        if (m.containsKey("color")) t.setTextColor(Color.parseColor(m.get("color")));
        // The one-argument setTextSize uses SP, matching the unit edit uses for views.
        if (m.containsKey("size")) t.setTextSize(Float.parseFloat(m.get("size")));
        if (m.containsKey("alpha")) t.setAlpha(Integer.parseInt(m.get("alpha")) / 100f);
        return t;
    }

    /** 控件底下的底色：往上找第一个纯色背景，没有就白色。 */
    private static int under(View v) {
        for (Object x = v; x instanceof View; x = ((View) x).getParent()) {
            Drawable d = ((View) x).getBackground();
            if (d instanceof ColorDrawable) return ((ColorDrawable) d).getColor();
        }
        return Color.WHITE;
    }

    /* ---------------- 编辑悬浮窗 ---------------- */

    private static Page page(Activity a) {
        // Creates the Page on first use; weak keys drop it with the activity.
        Page p = PAGES.get(a);
        if (p == null) PAGES.put(a, p = new Page());
        return p;
    }

    /** hidepanel=1 时页面上要有面板，否则撤掉（连同挑控件的那层）。 */
    private static void panel(Activity a, Page p) {
        Bundle c = sCfg;
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        if (c == null || !"1".equals(c.getString("hidepanel"))) {
            if (p.panel != null) { decor.removeView(p.panel); decor.removeView(p.overlay); p.panel = null; p.overlay = null; }
            return;
        }
        if (p.panel != null) return;
        // The skin must be applied before the Theme colors below are read.
        Theme.applySkin((int) HookKit.num(c, "hidefloatskin", Theme.SKIN_GOD));
        // Window percent scales the dp unit: density 2.75 at 80 % gives 2.2, so the panel is 484
        // px wide; the font percent works the same way on 12 sp, e.g. 150 % gives 18.
        float dp = a.getResources().getDisplayMetrics().density * HookKit.num(c, "hidefloatwin", 100f) / 100f;
        float sp = 12f * HookKit.num(c, "hidefloatfont", 100f) / 100f;
        int pad = Math.round(8 * dp);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Theme.CARD);
        bg.setCornerRadius(10 * dp);
        bg.setStroke(Math.max(1, Math.round(dp)), Theme.CARD_STROKE);
        box.setBackground(bg);
        box.setAlpha(HookKit.num(c, "hidefloatalpha", 100f) / 100f);
        box.setClickable(true);   // 点在面板上不落到页面

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(a, "编辑悬浮窗", sp, Theme.TEXT);
        title.setTypeface(null, Typeface.BOLD);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(button(a, "挑控件", sp, dp, Theme.PRIMARY, v -> pick(a, p)));
        box.addView(head);
        p.status = text(a, "点「挑控件」，再点页面上的控件", sp, Theme.HINT);
        box.addView(p.status);

        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        p.keys = new LinearLayout(a);
        p.keys.setOrientation(LinearLayout.VERTICAL);
        body.addView(p.keys);
        // One input per FIELDS entry, labelled from FIELD_LABELS at the same index.
        EditText[] f = new EditText[HideAppActivity.FIELDS.length];
        EditText name = input(a, "控件名（给人看的）", sp);
        body.addView(name);
        for (int i = 0; i < f.length; i++) body.addView(f[i] = input(a, HideAppActivity.FIELD_LABELS[i], sp));
        p.edit = new Edit(name, f);
        LinearLayout row = new LinearLayout(a);
        row.addView(button(a, "隐藏", sp, dp, Theme.DANGER, v -> send(a, p, "hide")), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(button(a, "保存编辑", sp, dp, Theme.PRIMARY, v -> send(a, p, "edit")), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(button(a, "起名", sp, dp, Theme.ACCENT2, v -> send(a, p, "name")), new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(row);
        ScrollView sv = new ScrollView(a);
        sv.addView(body);
        // Hidden until picked shows keys for a chosen widget.
        sv.setVisibility(View.GONE);
        p.body = sv;
        box.addView(sv, new LinearLayout.LayoutParams(-1, Math.round(240 * dp)));

        // 220 dp wide, at the top right, 48 dp down.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(220 * dp), -2, Gravity.TOP | Gravity.END);
        lp.topMargin = Math.round(48 * dp);
        lp.rightMargin = pad;
        decor.addView(box, lp);
        p.panel = box;
    }

    /** 「挑控件」：面板下面铺一层接住下一次点按，点到哪个控件就挑哪个。 */
    private static void pick(Activity a, Page p) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        if (p.overlay != null) decor.removeView(p.overlay);
        View o = new View(a);
        o.setBackgroundColor(Theme.tint(Theme.PRIMARY, 0x22));
        o.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                decor.removeView(v);
                p.overlay = null;
                picked(a, p, e.getRawX(), e.getRawY());
            }
            return true;
        });
        decor.addView(o, decor.indexOfChild(p.panel), new FrameLayout.LayoutParams(-1, -1));
        p.overlay = o;
        p.status.setText("点一下页面上要挑的控件");
    }

    /** 列出挑中控件的键（Compose 宿主：点中的最小语义节点），点一个填进 Edit。 */
    private static void picked(Activity a, Page p, float x, float y) {
        View v = at(a.findViewById(android.R.id.content), x, y);
        if (v == null) { p.status.setText("这里没有控件，再点「挑控件」"); return; }
        List<String> keys = keysOf(v, ORIG.get(v));
        String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
        String what = v.getClass().getSimpleName();
        if (ComposeProbe.isComposeHost(v)) {
            ComposeProbe.Node best = null;
            for (ComposeProbe.Node n : ComposeProbe.snapshot(v)) {
                // Among nodes whose half-open bounds hold the point, the smallest area wins, i.e.
                // the innermost node.
                if (x >= n.l && x < n.r && y >= n.t && y < n.b && (best == null || n.area() < best.area())) best = n;
            }
            if (best != null) { keys = keysOf(best); text = best.text; what = "Compose " + best.label(); }
        }
        p.keys.removeAllViews();
        // Recomputes the font size from the current snapshot, so a changed font percent applies to
        // new lists.
        float sp = 12f * HookKit.num(sCfg, "hidefloatfont", 100f) / 100f;
        for (String k : keys) {
            String nm = sNames.get(k);
            // A key that already has a name shows it in parentheses.
            TextView t = text(a, k + (nm == null ? "" : "（" + nm + "）"), sp, Theme.PRIMARY);
            t.setOnClickListener(new HideCustomFillInfoClickListener(a, k, text, p.edit, p.status));
            p.keys.addView(t);
        }
        p.body.setVisibility(View.VISIBLE);
        p.status.setText("挑中 " + what + "：点一个控件键填入");
    }

    /** 点中的最上层、最里面的可见控件。 */
    private static View at(View v, float x, float y) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) return null;
        // A Compose host is returned whole; picked then looks into its nodes.
        if (v instanceof ViewGroup && !ComposeProbe.isComposeHost(v)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View c = at(g.getChildAt(i), x, y);
                if (c != null) return c;
            }
            // A tap that hits no child of the content root returns null rather than the root
            // itself.
            if (v.getId() == android.R.id.content) return null;
        }
        return v;
    }

    /** 「填入」：控件键记进 edit，八项按它已有的编辑规则（没有就只放现有文字）、名字按已起的名填好。 */
    static void handleFillInfoClick(Activity activity, String key, String text, Edit edit, View anchor, View clicked) {
        edit.key = key;
        String spec = sEdits.get(key);
        Map<String, String> m = HideAppActivity.parseSpec(spec);
        if (spec == null && text != null && !text.isEmpty()) m.put("text", text);
        for (int i = 0; i < edit.f.length; i++) {
            String v = m.get(HideAppActivity.FIELDS[i]);
            edit.f[i].setText(v == null ? "" : v);
        }
        String nm = sNames.get(key);
        edit.name.setText(nm == null ? "" : nm);
        // anchor is the status line, which then shows the chosen key.
        if (anchor instanceof TextView) ((TextView) anchor).setText("已选 " + key);
    }

    /** 隐藏 / 保存编辑 / 起名：发回 App 存进 HideStore，本页先照新规则来。 */
    private static void send(Activity a, Page p, String what) {
        Edit e = p.edit;
        if (e.key == null) { p.status.setText("先挑控件，再点一个控件键填入"); return; }
        String value = "";
        if ("edit".equals(what)) {
            // specOf signals invalid input with IllegalArgumentException, whose message is shown
            // in the status line.
            try { value = HideAppActivity.specOf(e.f); } catch (IllegalArgumentException x) {
                p.status.setText(x.getMessage());
                return;
            }
            if (value.isEmpty()) { p.status.setText("至少填一项要改的（文字 / 颜色 / 图片…）"); return; }
            sEdits.put(e.key, value);
        } else if ("name".equals(what)) {
            value = e.name.getText().toString().trim();
            if (value.isEmpty()) { p.status.setText("先写控件名"); return; }
            sNames.put(e.key, value);
        } else {
            // A hide sends an empty value.
            sRules.add(e.key);
        }
        HookKit.hideRule(a, what, e.key, value);
        // Newlines in the value become " · " so the log entry stays on one line.
        HookKit.funcLog("hide", "编辑悬浮窗：" + what + " " + e.key + (value.isEmpty() ? "" : " → " + value.replace("\n", " · ")));
        p.status.setText(("hide".equals(what) ? "已隐藏 " : "name".equals(what) ? "已起名 " : "已保存编辑 ") + e.key + "，规则已发回天帝模式");
        apply(a);
    }

    /* ---------------- 小件 ---------------- */

    private static TextView text(Activity a, String s, float sp, int color) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    /**
     * The background is the button color at alpha 0x1F, with padding and radius scaled by dp.
     */
    private static TextView button(Activity a, String s, float sp, float dp, int color, View.OnClickListener l) {
        TextView t = text(a, s, sp, color);
        t.setTypeface(null, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        int h = Math.round(8 * dp), v = Math.round(5 * dp);
        t.setPadding(h, v, h, v);
        GradientDrawable g = new GradientDrawable();
        g.setColor(Theme.tint(color, 0x1F));
        g.setCornerRadius(8 * dp);
        t.setBackground(g);
        t.setOnClickListener(l);
        return t;
    }

    /**
     * Single-line input with the panel's text and hint colors.
     */
    private static EditText input(Activity a, String hint, float sp) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextSize(sp);
        e.setTextColor(Theme.TEXT);
        e.setHintTextColor(Theme.HINT);
        return e;
    }
}
