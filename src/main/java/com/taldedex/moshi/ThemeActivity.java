/*
 * Builds the app-wide theme settings page in code: a grid of skin cards, then one card holding the
 * custom background image with its dim and blur, the status-bar mode, card and button colour and
 * opacity, and text colour. Each control writes its setting through HideStore or ThemeBg, then
 * either rebuilds the whole page with rebuildKeepScroll or repaints only the affected views in
 * place. In-place repainting relies on tags: card() marks containers with TAG_CARD, and markBtn
 * marks buttons with TAG_BTN plus a base colour under KEY_BASE_COLOR, which tintTagged and
 * refreshBtnBaseColors later find by walking the view tree. Fields cache the scroll view, content
 * column, root, the alpha sliders and two button rows from the latest rebuild so the live updates
 * can reach them. Two static helpers offer a restart prompt and a scheduled self-restart.
 */
package com.taldedex.moshi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taldedex.moshi.hide.HideStore;

import java.util.function.IntConsumer;

/** 全局主题设置页：切换皮肤，自定义背景 / 状态栏 / 卡片与按钮颜色 / 文字色。
 *  多数设置就地刷新视图，不重建整页。 */
public final class ThemeActivity extends Activity {

    /** 卡片 / 按钮的标记 tag：applyLive 靠它递归找到要重染的视图。 */
    static final String TAG_CARD = "sd_card";
    /**
     * Both tags are single String constants. markBtn and card() store these exact objects, and
     * recolorTexts and refreshBtnBaseColors compare them with ==, so those two checks only match
     * views tagged through this class. tintTagged compares with equals.
     */
    static final String TAG_BTN  = "sd_btn";

    /** 选色对话框的目标：卡片 / 按钮。 */
    private static final int COLOR_CARD = 0;
    /**
     * Used as the target argument of showColorDialog and applyPickedColor. applyPickedColor treats
     * only COLOR_BTN as the button case, and showColorDialog treats any value other than
     * COLOR_CARD as buttons.
     */
    private static final int COLOR_BTN  = 1;
    /** 选背景图的 request code。 */
    private static final int REQ_BG = 31585;
    /** 按钮基色存在 tag 里用的 key。 */
    private static final int KEY_BASE_COLOR = 0x7D0F0001;

    private ScrollView scroll;
    /**
     * Reassigned on every rebuild(), together with scroll and rootView. applyLive,
     * applyPickedColor and applyTextColorLive start their tree walks here, so they only reach
     * views of the page currently shown.
     */
    private LinearLayout col;

    /** 密度。 */
    private float density;

    /** 根布局：就地换背景用，rebuild() 开头赋值。 */
    private LinearLayout rootView;

    // ── 卡片 / 按钮透明度滑条与数值（恢复默认时回写）──
    private SeekBar  cardSb;  private TextView cardVal;
    /**
     * liveAlphaRow fills these by checking whether its label contains the card or button wording.
     * The reset button null-checks them before moving the sliders back.
     */
    private SeekBar  btnSb;   private TextView btnVal;

    // ── 状态栏三档按钮（rebuild 时缓存，applyBarModeLive 就地染色）──
    private TextView[] sBarBtns;
    /**
     * bgCard caches these so applyBarModeLive can restyle the status-bar row without a rebuild.
     * Array index i stands for bar mode i.
     */
    private TextView sBarHint;

    // ── 文字色三档按钮（rebuild 时缓存，refreshFgRow 就地染色）──
    private TextView[] sFgBtns;
    /**
     * Cached the same way for the text-colour row, but button i stands for fgMode i-1, so index 0
     * is mode -1 (follow theme).
     */
    private TextView   sFgHint;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // The skin and the Theme palette are set up before rebuild() because every view reads
        // Theme fields such as PRIMARY, TEXT and HINT at the moment it is built.
        HideStore.initSkin(this);
        Theme.apply(this);
        // Cached once and used for every dp-to-pixel conversion on this page. For example, 16dp at
        // density 2.75 gives (int)44.0 = 44 px.
        density = getResources().getDisplayMetrics().density;
        rebuild();
    }

    /** 按当前设置从头画整页：顶栏 + 标题说明 + 皮肤卡网格 + 背景 / 配色卡。 */
    private void rebuild(){
        // Each call builds a fresh tree and hands it to setContentView, replacing the old one.
        // rootView, scroll, col and the cached rows are all overwritten during the build, so after
        // a rebuild they point at the new page.
        int pad=(int)(16*density);
        LinearLayout root=new LinearLayout(this);
        rootView=root;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(UiKit.pageBg(this));

        LinearLayout top=new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(pad,(int)(14*density),pad,(int)(6*density));
        TextView back=new TextView(this);
        back.setText("‹  返回"); back.setTextSize(16); back.setTypeface(null,Typeface.BOLD);
        back.setTextColor(Theme.PRIMARY);
        back.setPadding(0,(int)(6*density),(int)(12*density),(int)(6*density));
        back.setClickable(true);
        back.setOnClickListener(v->finish());
        top.addView(back);
        root.addView(top);

        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(pad,(int)(4*density),pad,(int)(10*density));
        TextView title=new TextView(this); title.setText("全局主题");
        title.setTextSize(22); title.setTypeface(null,Typeface.BOLD); title.setTextColor(Theme.TEXT);
        head.addView(title);
        TextView intro=new TextView(this);
        intro.setText("这是【全局主题】—— 管本 App（主页 + 所有设置页）。\n"+
            "· 改这里：悬浮窗主题会跟着一起换（联动）。\n"+
            "· 改悬浮窗（「自定义应用控件 → 悬浮窗主题」）：不会影响这里。");
        intro.setTextSize(12); intro.setTextColor(Theme.HINT);
        intro.setLineSpacing((int)(3*density),1f);
        intro.setPadding(0,(int)(4*density),0,0);
        head.addView(intro);
        root.addView(head);

        ScrollView sv=new ScrollView(this);
        scroll=sv;
        // A transparent ScrollView lets the page background set on root show behind the cards.
        sv.setBackgroundColor(0);
        col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad,0,pad,(int)(30*density));
        sv.addView(col,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // With height 0 and weight 1, the ScrollView fills whatever space is left under the top
        // bar and header. Only the content column scrolls; the back button and intro stay fixed.
        root.addView(sv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        // 皮肤卡：每行 3 张，不足处用占位补齐
        int cur=HideStore.skin(this);
        // Worked example: with 7 skins, rows start at r = 0, 3 and 6. The last row holds the card
        // for idx 6 and two 1px-high placeholder views of weight 1, so that card keeps a third of
        // the width instead of stretching across the row.
        int[] order=Theme.skinOrder();
        for(int r=0;r<order.length;r+=3){
            LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            for(int c=0;c<3;c++){
                int idx=r+c;
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
                if(c>0) p.leftMargin=(int)(5*density);
                p.bottomMargin=(int)(10*density);
                if(idx<order.length){
                    int skin=order[idx];
                    // cur is read once before the loop, and only the card whose skin id equals it
                    // is built in the current (disabled) state.
                    row.addView(skinCard(skin, skin==cur), p);
                }else{
                    View fill=new View(this);
                    p.height=1;
                    row.addView(fill,p);
                }
            }
            col.addView(row);
        }
        col.addView(bgCard());
        setContentView(root);
    }

    /** 皮肤的强调色；取不到时用当前 PRIMARY。 */
    private int themeAccent(int skin){
        // The first entry of btnColors is used as the accent. Any throwable, including an empty
        // array, falls back to the active PRIMARY.
        try{ return Theme.btnColors(skin)[0]; }catch(Throwable e){ return Theme.PRIMARY; }
    }

    /** 「自定义背景」整块：模式选取 + 清除 + 压暗 / 模糊 + 状态栏 + 卡片 / 按钮配色 + 文字色 + 说明。 */
    private View bgCard(){
        // has is read once. It picks the subtitle text and decides whether the dim and blur
        // sliders are added below. Adding or clearing an image goes through rebuildKeepScroll,
        // which re-reads it.
        LinearLayout card=card();
        // ── 标题 + 现在谁用的提示
        LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(0,(int)(8*density),0,(int)(8*density));
        LinearLayout left=new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView t=new TextView(this); t.setText(GodVoice.text("自定义背景"));
        t.setTextSize(16); t.setTypeface(null,Typeface.BOLD); t.setTextColor(Theme.TEXT);
        left.addView(t);
        boolean has=ThemeBg.active(this);
        TextView sub=new TextView(this);
        sub.setText(GodVoice.desc(has?"现在用：你自己的图片（跟主题皮肤并存，换皮肤不丢图）":"现在用：主题自带的图案（可以换成自己的图片）"));
        sub.setTextSize(11); sub.setTextColor(ThemeBg.active(this)?Theme.PRIMARY:Theme.HINT);
        sub.setPadding(0,(int)(3*density),0,0); left.addView(sub);
        h.addView(left); card.addView(h);

        // ── 模式选取行：[跟随主题] [自定义…]；自定义无图时进选图器
        final boolean isCustom = (ThemeBg.mode(this)==1);
        // isCustom and hasImg only set the initial highlight and label. The custom button's click
        // checks hasImage again, so an image saved after this build is seen.
        final boolean hasImg = ThemeBg.hasImage(this);
        LinearLayout modes=new LinearLayout(this); modes.setOrientation(LinearLayout.HORIZONTAL);
        modes.setPadding(0,(int)(4*density),0,0);
        // Both mode buttons rebuild the page instead of updating in place, because switching mode
        // can change which controls this card contains.
        modes.addView(barBtn("跟随主题", !isCustom, v->{
            ThemeBg.setMode(this, 0);   // mode=0 跟皮肤
            rebuildKeepScroll();
        }), lpBtn(0,1));
        modes.addView(barBtn(hasImg?"自定义":"自定义…", isCustom, v->{
            if(ThemeBg.hasImage(this)){
                ThemeBg.setMode(this, 1);   // mode=1 用自定义图
                rebuildKeepScroll();
            }else{
                pickBgImage();              // 无图 → 进选图器
            }
        }), lpBtn((int)(6*density),1));
        // 清除背景图
        TextView clr=btnChip("清除", Theme.DANGER, v->{
            // After the image is deleted, the page is rebuilt, so the subtitle and the dim and
            // blur sliders follow whatever ThemeBg.active now reports.
            ThemeBg.clearImage(this);
            Toast.makeText(this,"已删除背景图",Toast.LENGTH_SHORT).show();
            rebuildKeepScroll();
        });
        // The clear chip is 36dp high with weight 1, while the two mode buttons use lpBtn's 40dp.
        // All three share the row width equally.
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,(int)(36*density),1);
        cp.leftMargin=(int)(6*density); clr.setLayoutParams(cp); modes.addView(clr);
        card.addView(modes);

        // A 1px-wide, 12dp-high view used purely as vertical spacing before the sliders.
        View gap=new View(this);
        gap.setLayoutParams(new LinearLayout.LayoutParams(1,(int)(12*density)));
        card.addView(gap);
        // ── 压暗（拖动时实时预览，松手保存）/ 模糊（松手保存并刷新）
        if(has){
            // The dim slider previews on every drag step, pairing the new dim with the stored blur
            // so the preview matches what will be kept, and saves only on release. The blur slider
            // has no live callback, so it saves and redraws only on release.
            final int dimCur  = ThemeBg.dim(this);
            final int blurCur = ThemeBg.blurPct(this);
            // 压暗
            card.addView(pctSlider("压暗", dimCur, 0, 100, Theme.PRIMARY, /*liveDuringDrag*/true,
                (prog)-> applyBgLive(prog, ThemeBg.blurPct(this)),
                (prog)-> ThemeBg.setDim(this, prog)));
            // 模糊
            card.addView(pctSlider("模糊", blurCur, 0, 100, Theme.ACCENT2, /*liveDuringDrag*/false,
                null,
                (prog)-> { ThemeBg.setBlurPct(this, prog);
                           // Blur is stored first. The redraw then reads dim back from storage, so
                           // a dim value committed earlier is kept in the new background.
                           applyBgLive(ThemeBg.dim(this), prog); }));
        }
        card.addView(UiKit.divider(this));

        // ── 状态栏三档：跟主题 / 跟壁纸 / 透明，就地换档不重建
        LinearLayout bs=new LinearLayout(this); bs.setOrientation(LinearLayout.VERTICAL);
        bs.setPadding(0,(int)(10*density),0,(int)(4*density));
        TextView bt=new TextView(this); bt.setText("状态栏"); bt.setTextSize(15); bt.setTextColor(Theme.TEXT);
        bs.addView(bt);
        final TextView barHint=new TextView(this);
        // bm only sets the initial hint and highlight. Later switches go through applyBarModeLive
        // without a rebuild, so the three hint strings here must stay identical to the ones there.
        int bm=ThemeBg.barMode(this);
        barHint.setText(
            bm==0?"现在：跟主题底色":
            bm==1?"现在：跟壁纸取色（上半部分主色，已压暗）":
            "现在：透明（直接透出壁纸）");
        barHint.setTextSize(11); barHint.setTextColor(Theme.HINT);
        barHint.setPadding(0,(int)(3*density),0,(int)(8*density)); bs.addView(barHint);
        LinearLayout bbr=new LinearLayout(this); bbr.setOrientation(LinearLayout.HORIZONTAL);
        String[] bl={"跟主题","跟壁纸","透明"};
        sBarHint = barHint;
        TextView[] bBtns = new TextView[bl.length];
        // which is a final copy of i, so each lambda captures its own mode 0, 1 or 2. A click
        // saves the mode before restyling, and applyBarModeLive's Theme.apply then sees the new
        // value.
        for(int i=0;i<3;i++){
            boolean on=(bm==i); final int which=i;
            TextView bb=barBtn(bl[i], on, v->{
                ThemeBg.setBarMode(this, which);
                applyBarModeLive(which);
            });
            LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(0,(int)(36*density),1);
            if(i>0) bp.leftMargin=(int)(6*density);
            bb.setLayoutParams(bp); bbr.addView(bb);
            bBtns[i]=bb;
        }
        sBarBtns = bBtns;  // 缓存——applyBarModeLive 靠它就地染色
        bs.addView(bbr); card.addView(bs);
        card.addView(UiKit.divider(this));

        // ── 卡片 / 按钮：底色 + 透明度
        LinearLayout cb=new LinearLayout(this); cb.setOrientation(LinearLayout.VERTICAL);
        cb.setPadding(0,(int)(10*density),0,(int)(4*density));
        TextView ct=new TextView(this); ct.setText(GodVoice.text("卡片 / 按钮（颜色 · 透明度）"));
        ct.setTextSize(15); ct.setTextColor(Theme.TEXT);
        cb.addView(ct);
        TextView cd=new TextView(this); cd.setText(GodVoice.desc("底色能挑，透明度能拖；文字始终不透明。"));
        cd.setTextSize(11); cd.setTextColor(Theme.HINT);
        cd.setPadding(0,(int)(3*density),0,(int)(8*density));
        cb.addView(cd);
        cb.addView(dividerTiny());
        cb.addView(cardColorRow());
        cb.addView(dividerTiny());
        cb.addView(btnColorRow());
        cb.addView(dividerTiny());
        // Each drag step is saved at once and repaints only TAG_CARD views. The button row below
        // repaints only TAG_BTN views.
        cb.addView(liveAlphaRow("卡片背景透明度", HideStore.cardAlphaPct(this), pct->{
            HideStore.setCardAlphaPct(this, pct);
            applyLive(true, false);
        }));
        cb.addView(UiKit.divider(this));
        cb.addView(liveAlphaRow("按钮透明度", HideStore.btnAlphaPct(this), pct->{
            HideStore.setBtnAlphaPct(this, pct);
            applyLive(false, true);
        }));
        cb.addView(dividerTiny());
        // Progress 90 is 100% under liveAlphaRow's +10 offset. A setProgress call from code
        // reports fromUser=false, so onLive does not fire, and applyLive(true, true) repaints
        // instead. The explicit setText keeps the label right even when the progress is already 90
        // and no change callback fires.
        TextView reset=barBtn("恢复默认（卡片 / 按钮 100%）", false, v->{
            HideStore.setCardAlphaPct(this, 100);
            HideStore.setBtnAlphaPct(this, 100);
            if(cardSb!=null) cardSb.setProgress(90);
            if(cardVal!=null) cardVal.setText("100 %");
            if(btnSb!=null) btnSb.setProgress(90);
            if(btnVal!=null) btnVal.setText("100 %");
            applyLive(true, true);
            toastShort("已恢复默认（100%）");
        });
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(36*density));
        rp.topMargin=(int)(6*density);
        reset.setLayoutParams(rp);
        cb.addView(reset);
        card.addView(cb);
        card.addView(UiKit.divider(this));

        // ── 文字颜色三档：跟随主题 / 浅色字 / 深色字（fgMode = -1 / 0 / 1）
        LinearLayout fs=new LinearLayout(this); fs.setOrientation(LinearLayout.VERTICAL);
        fs.setPadding(0,(int)(10*density),0,(int)(4*density));
        TextView ft=new TextView(this); ft.setText("文字颜色"); ft.setTextSize(15); ft.setTextColor(Theme.TEXT);
        fs.addView(ft);
        // fm is -1, 0 or 1. The hint's last branch covers -1 and any other stored value.
        int fm=ThemeBg.fgMode(this);
        TextView fh=new TextView(this);
        fh.setText(fm==0?"现在：浅色字（适合深色背景）":
                   fm==1?"现在：深色字（适合浅色背景）":
                         "现在：跟随主题（皮肤自带）");
        fh.setTextSize(11); fh.setTextColor(Theme.HINT);
        fh.setPadding(0,(int)(3*density),0,(int)(8*density));
        fs.addView(fh);
        LinearLayout fbr=new LinearLayout(this); fbr.setOrientation(LinearLayout.HORIZONTAL);
        String[] fl={"跟随主题","浅色字","深色字"};
        sFgBtns = new TextView[3];
        sFgHint = fh;
        for(int i=0;i<3;i++){
            // Maps buttons 0, 1 and 2 to fgMode -1, 0 and 1. refreshFgRow relies on this same i-1
            // mapping.
            final int fgm=i-1;
            boolean on=(fm==fgm);
            TextView fb=barBtn(fl[i], on, v->{
                ThemeBg.setFgMode(this, fgm);
                applyTextColorLive();
            });
            LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(0,(int)(36*density),1);
            if(i>0) fp.leftMargin=(int)(6*density);
            fb.setLayoutParams(fp); fbr.addView(fb);
            sFgBtns[i]=fb;
        }
        fs.addView(fbr);
        card.addView(fs);
        card.addView(UiKit.divider(this));

        // ── 说明：背景图与主题相互独立
        TextView note=new TextView(this);
        note.setText("背景图 = 底纹，主题 = 配色，两者独立（换皮肤不丢图）。备份会连图一起打包。");
        note.setTextSize(11); note.setTextColor(Theme.HINT); note.setLineSpacing((int)(2*density),1f);
        note.setPadding(0,(int)(10*density),0,0); card.addView(note);
        return card;
    }

    /** 胶囊按钮：选中 = PRIMARY 实填 + 白字加粗；未选 = BTN_BG + CARD_STROKE 描边。 */
    private TextView barBtn(String label, boolean selected, View.OnClickListener onClick){
        // The label passes through GodVoice.text. The selected and unselected styling here is
        // repeated by hand in applyBarModeLive and refreshFgRow, so a change to one should be made
        // in all three or live updates will look different from a fresh build.
        TextView b=new TextView(this); b.setText(GodVoice.text(label)); b.setTextSize(13);
        b.setTypeface(null, selected?Typeface.BOLD:Typeface.NORMAL);
        b.setGravity(Gravity.CENTER); b.setSingleLine(true);
        GradientDrawable gb=new GradientDrawable(); gb.setCornerRadius((int)(9f*density));
        if(selected){
            gb.setColor(Theme.PRIMARY);
            b.setTextColor(0xFFFFFFFF);
        }else{
            gb.setColor(Theme.BTN_BG);
            // max(1, ...) keeps the stroke visible on low-density screens. At density 0.75,
            // (int)density would be 0, so 1px is used.
            gb.setStroke(Math.max(1,(int)density), Theme.CARD_STROKE);
            b.setTextColor(Theme.TEXT);
        }
        b.setBackground(gb);
        b.setClickable(true);
        // 打 sd_btn 标并记下基色，供 applyLive / refreshBtnBaseColors 使用
        markBtn(b, selected ? Theme.PRIMARY : Theme.BTN_BG);
        if(onClick!=null) b.setOnClickListener(onClick);
        return b;
    }

    /** 重建整页并保持滚动位置；出错时退回普通重建。 */
    private void rebuildKeepScroll(){
        try{
            // y is taken from the old ScrollView before rebuild() replaces the field. initSkin and
            // Theme.apply run again so the new tree is built from the changed settings.
            int y = scroll==null ? 0 : scroll.getScrollY();
            HideStore.initSkin(this);
            Theme.apply(this);
            rebuild();
            ScrollView sv=scroll;
            if(sv!=null){
                // The scroll is posted because the new ScrollView has not been laid out yet. An
                // immediate scrollTo would be clamped against an empty content height and land at
                // 0.
                sv.post(()->{ try{ sv.scrollTo(0, y); }catch(Throwable ignored){} });
            }
        }catch(Throwable e){
            // If anything above throws, a plain rebuild is tried, and the scroll position is lost.
            try{ rebuild(); }catch(Throwable ignored){}
        }
    }

    /** 切换状态栏样式后就地刷新：色板、根背景、三档按钮高亮和说明文字，不重建整页。 */
    private void applyBarModeLive(int mode){
        // Each step has its own try, so a failure in one does not stop the rest. Theme.apply comes
        // first because the page background and button colours below read the recalculated fields.
        try{
            // 1) 重算色板字段
            try{ Theme.apply(this); }catch(Throwable ignored){}
            // 2) 根背景按新模式重画
            try{ if(rootView != null) rootView.setBackground(UiKit.pageBg(this)); }catch(Throwable ignored){}
            // 3) 三档按钮就地染色 —— 选中档加粗 + 实填，其它描边
            try{
                if(sBarBtns != null){
                    for(int i=0;i<sBarBtns.length;i++){
                        TextView tv = sBarBtns[i];
                        if(tv == null) continue;
                        // on marks the chosen index. markBtn refreshes each button's stored base
                        // so a later applyLive repaints it with the new selection colour.
                        boolean on = (i==mode);
                        tv.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
                        GradientDrawable gb = new GradientDrawable();
                        gb.setCornerRadius((int)(9f*density));
                        if(on){
                            gb.setColor(Theme.PRIMARY);
                            tv.setTextColor(0xFFFFFFFF);
                        }else{
                            gb.setColor(Theme.BTN_BG);
                            gb.setStroke(Math.max(1,(int)density), Theme.CARD_STROKE);
                            tv.setTextColor(Theme.TEXT);
                        }
                        tv.setBackground(gb);
                        markBtn(tv, on? Theme.PRIMARY : Theme.BTN_BG);
                    }
                }
                // 4) 描述文字同步换档
                if(sBarHint != null){
                    sBarHint.setText(
                        mode==0?"现在：跟主题底色":
                        mode==1?"现在：跟壁纸取色（上半部分主色，已压暗）":
                        "现在：透明（直接透出壁纸）");
                }
                // 5) 记一行日志
                traceBar(mode);
            }catch(Throwable ignored){}
        }catch(Throwable ignored){}
    }

    /** 记录状态栏模式切换的日志。 */
    private void traceBar(int mode){
        // Any failure while logging is swallowed, so the mode switch itself is never affected by
        // it.
        try{ Log.i("天帝模式", "状态栏模式 → " + mode + "（就地生效，无重建）"); }catch(Throwable ignored){}
    }

    /**
     * 拖「压暗 / 模糊」时就地换背景，不重建整页：
     *   - barMode 透明（2）→ 画到 window 上
     *   - 其它 → rootView.setBackground
     */
    private void applyBgLive(int dim, int blurPct){
        try{
            if(rootView == null) return;
            // In bar mode 2 (transparent) the image goes onto the window background and rootView
            // is left as it is. Note that a null rootView returns above, even in this window case.
            if(ThemeBg.barMode(this)==2){
                Window w = getWindow();
                if(w != null){
                    Drawable cd = ThemeBg.customWithDimAndBlur(this, dim, blurPct);
                    if(cd != null) w.setBackgroundDrawable(cd);
                }
                return;
            }
            // A null drawable from customWithDimAndBlur leaves the current root background
            // unchanged.
            Drawable d = ThemeBg.customWithDimAndBlur(this, dim, blurPct);
            if(d == null) return;
            rootView.setBackground(d);
        }catch(Throwable ignored){}
    }

    /** 卡片内分隔细线（Theme.SEPARATOR 色，至少 1px 高）。 */
    private View dividerTiny(){
        View v = new View(this);
        v.setBackgroundColor(Theme.SEPARATOR);
        // Height is density rounded down, with a floor of 1: 1px at density 0.75, 3px at density
        // 3. Margins are 6dp above and below.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1,(int)density));
        p.topMargin=(int)(6f*density); p.bottomMargin=(int)(6f*density); v.setLayoutParams(p);
        return v;
    }

    /** cardColorRow / btnColorRow 共用：标题 + 当前色值 + 「跟随主题 / 自定义…」两个按钮（按钮行另带提示）。 */
    private View cardColorRow(){ return colorRow(/*isBtn=*/false); }
    private View btnColorRow() { return colorRow(/*isBtn=*/true); }
    private View colorRow(boolean isBtn){
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t=new TextView(this); t.setText(GodVoice.text(isBtn?"按钮背景颜色":"卡片背景颜色"));
        t.setTextSize(14); t.setTextColor(Theme.TEXT);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(t);
        // 当前色：0 = 跟随主题
        final int cur = isBtn ? ThemeBg.btnColor(this) : ThemeBg.cardColor(this);
        final TextView val = new TextView(this);
        // 0 means follow theme. Any other value is shown as 8 hex digits including alpha, for
        // example 0xCC1C1C1E becomes "#CC1C1C1E". A negative int still prints as its 32-bit
        // pattern with %X.
        val.setText(cur==0?"跟随主题":String.format("#%08X", cur));
        val.setTextSize(12); val.setTextColor(Theme.PRIMARY); val.setTypeface(null, Typeface.BOLD);
        val.setGravity(Gravity.END);
        val.setMinWidth((int)(76*density));
        head.addView(val);
        block.addView(head);

        // 两档按钮一行：[跟随主题]  [自定义…]
        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL); btns.setPadding(0, (int)(8*density), 0, 0);
        // Writing 0 through applyPickedColor is how a colour goes back to following the theme.
        // Only the value label is updated here; the button row is not restyled.
        TextView fToTheme = barBtn("跟随主题", cur==0, v->{
            applyPickedColor(isBtn?COLOR_BTN:COLOR_CARD, 0);
            val.setText("跟随主题");
            toastShort("已跟随主题");
        });
        btns.addView(fToTheme, new LinearLayout.LayoutParams(0,(int)(36*density),1));
        // isBtn is captured to choose COLOR_BTN or COLOR_CARD. val is passed along so the dialog
        // can write the chosen hex back into this row.
        TextView fCustom = barBtn(cur!=0 ? "自定义（已设）" : "自定义…", cur!=0, v-> {
            // 进选色对话框
            showColorDialog(isBtn?COLOR_BTN:COLOR_CARD, val);
        });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0,(int)(36*density),1);
        fp.leftMargin=(int)(6f*density); btns.addView(fCustom, fp);
        block.addView(btns);

        // 按钮行文字色提示
        if(isBtn){
            TextView hint = new TextView(this);
            hint.setText(GodVoice.desc("按钮上的字默认跟全局文字色 —— 底挑太亮就换成深色字。"));
            hint.setTextSize(11); hint.setTextColor(Theme.HINT);
            hint.setLineSpacing((int)(2f*density),1f);
            hint.setPadding(0,(int)(6f*density),0,0);
            block.addView(hint);
        }
        return block;
    }


    /** 文字色换档后就地重染页面文字，不重建；按钮（tag=sd_btn）跳过。 */
    private void applyTextColorLive(){
        try{
            // The skin is re-initialised and the change is fired before recolouring, because
            // recolorTexts reads Theme.TEXT, HINT and PRIMARY and those must reflect the new text
            // mode.
            HideStore.initSkin(this);
            Theme.fireSkinChanged();
            // refreshFgRow runs after the first pass and restyles the three mode buttons.
            // recolorTexts skips sd_btn-tagged views, so it does not undo that styling.
            if(col!=null) recolorTexts(col);
            refreshFgRow();
            // This second pass covers the top bar and header, which sit outside col in rootView.
            if(rootView!=null) recolorTexts(rootView);
        }catch(Throwable ignored){}
    }
    /** 遍历 root 内所有 TextView：不透明且非灰的字归 TEXT，其余归 HINT；接近 PRIMARY 的强调字与按钮（tag=sd_btn）不动。 */
    private void recolorTexts(View root){
        if(root==null) return;
        try{
            // Works on the colour the text has now, not on its original role. It also reaches
            // EditText, which is a TextView.
            if(root instanceof TextView){
                TextView tv=(TextView)root;
                Object tag=tv.getTag();
                // Reference comparison works because markBtn stores this same constant.
                if(ThemeActivity.TAG_BTN==tag) return;  // 按钮跳过
                int oc=tv.getCurrentTextColor();
                int oa=(oc>>>24)&255;
                int orr=(oc>>16)&255, og=(oc>>8)&255, ob=oc&255;
                // Worked example: 0xFF555555 has equal channels, so it counts as gray and becomes
                // HINT. 0xFF1E88E5 has R and G 106 apart, so it is not gray; with alpha 255 it
                // becomes TEXT. Text with alpha below 240 becomes HINT whatever its hue.
                boolean gray=Math.abs(orr-og)<24 && Math.abs(og-ob)<24;
                boolean explicit   = (oa>=240 && !gray);
                boolean accent     = (Math.abs(orr-((Theme.PRIMARY>>16)&255))<26
                                       && Math.abs(og-((Theme.PRIMARY>>8)&255))<26
                                       && Math.abs(ob-(Theme.PRIMARY&255))<26);
                // accent means every channel is within 25 of PRIMARY. Those texts keep their
                // colour, such as selected skin names and value labels drawn in PRIMARY.
                if(!accent) tv.setTextColor(explicit?Theme.TEXT:Theme.HINT);
            }
            if(root instanceof ViewGroup){
                ViewGroup g=(ViewGroup)root;
                for(int i=0;i<g.getChildCount();i++) recolorTexts(g.getChildAt(i));
            }
        }catch(Throwable ignored){}
    }

    /** 文字色行就地刷新：说明文字 + 三档按钮高亮，不重建。 */
    private void refreshFgRow(){
        try{
            // The mode is read back from storage rather than passed in, so the row shows what was
            // actually saved.
            int m = ThemeBg.fgMode(this);
            if(sFgHint!=null) sFgHint.setText(
                m==0?"现在：浅色字（适合深色背景）":
                m==1?"现在：深色字（适合浅色背景）":
                "现在：跟随主题（皮肤自带）");
            if(sFgBtns==null) return;
            for(int i=0;i<sFgBtns.length;i++){
                TextView tv = sFgBtns[i]; if(tv==null) continue;
                boolean on = (m == (i-1));  // 第 0 档 = m=-1（跟主题），第 1 档 = m=0，第 2 档 = m=1
                tv.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
                GradientDrawable gb = new GradientDrawable();
                gb.setCornerRadius((int)(9f*density));
                if(on){ gb.setColor(Theme.PRIMARY); tv.setTextColor(0xFFFFFFFF); }
                else   { gb.setColor(Theme.BTN_BG); gb.setStroke(Math.max(1,(int)density), Theme.CARD_STROKE); tv.setTextColor(Theme.TEXT); }
                tv.setBackground(gb);
                // The base is refreshed together with the fill so a later applyLive keeps the
                // selected/unselected difference.
                markBtn(tv, on? Theme.PRIMARY : Theme.BTN_BG);
            }
        }catch(Throwable ignored){}
    }

    /** 选定卡片 / 按钮底色后就地生效（不重建）：
     *    1) 写设置（卡 → cardColor / 按钮 → btnColor）
     *    2) 重载皮肤；按钮还要把新基色刷进各按钮 tag
     *    3) applyLive 只重染对应标记的视图 */
    private void applyPickedColor(int target, int color){
        boolean isBtn = (target==COLOR_BTN);
        try{
            // The setting is saved first, and initSkin then recomputes the palette from it. A card
            // colour needs no tag update, because tintTagged reads Theme.cardBaseColor directly
            // for cards.
            if(isBtn) ThemeBg.setBtnColor(this, color); else ThemeBg.setCardColor(this, color);
            HideStore.initSkin(this);
            // Buttons need this step before applyLive, because tintTagged prefers a button's
            // stored base over Theme.btnBaseColor.
            if(isBtn) refreshBtnBaseColors(col, Theme.btnBaseColor());
            applyLive(!isBtn, isBtn);
        }catch(Throwable ignored){}
    }
    /** 把新的按钮基色写进带自定义基色的按钮 tag（基色为 0 或 PRIMARY 的按钮不动）。 */
    private void refreshBtnBaseColors(View root, int base){
        if(root==null) return;
        try{
            // The == check matches only views tagged through markBtn. A missing or non-Integer
            // base counts as 0.
            if(TAG_BTN==root.getTag()){
                Object ob = root.getTag(KEY_BASE_COLOR);
                int old = ob instanceof Integer? (Integer)ob : 0;
                // Buttons whose base is 0 or the current PRIMARY keep it, so selected
                // PRIMARY-filled buttons stay highlighted. Every other tagged button, including
                // btnChip and skin-card buttons, takes the new base.
                if(old!=0 && old!=Theme.PRIMARY) root.setTag(KEY_BASE_COLOR, base);
            }
            if(root instanceof ViewGroup){
                ViewGroup g=(ViewGroup)root;
                for(int i=0;i<g.getChildCount();i++) refreshBtnBaseColors(g.getChildAt(i), base);
            }
        }catch(Throwable ignored){}
    }

    /** 选色对话框：预设色块网格（跳过 CARD_PRESETS[0]）+ 手填 #AARRGGBB / #RRGGBB。
     *  选定后就地生效，并把色值写到 outVal。 */
    private void showColorDialog(int target, TextView outVal){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int)(16*density),(int)(4*density),(int)(16*density),(int)(4*density));

        // Any target other than COLOR_CARD is treated as a button, which only changes the title
        // and toast wording here.
        boolean isBtn = (target!=COLOR_CARD);

        // ── 预设色块：每行 5 个
        final int[] pal = ThemeBg.CARD_PRESETS;
        // The dialog is created after the click handlers, so they reach it through this one-slot
        // array instead of a local variable.
        final AlertDialog[] dRef = new AlertDialog[1];
        int cell=(int)(28*density), gap=(int)(6*density), cols=5;
        // Worked example: 11 presets leave 10 usable, so (10 + 4) / 5 = 2 rows. 13 presets leave
        // 12 usable, giving 3 rows, the last with 2 swatches and 3 fillers. A single preset gives
        // 0 rows.
        int rows=(Math.max(0, pal.length-1)+cols-1)/cols;  // pal[0] 跳过
        for(int r=0; r<rows; r++){
            LinearLayout row=new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0,(int)(4*density),0,0);
            for(int c=0; c<cols; c++){
                // Row 1, column 2 gives idx 1*5 + 2 + 1 = 8. A filler of weight 1 with a 1px
                // height keeps a short last row's swatches at a fifth of the width.
                final int idx=r*cols+c+1;  // +1 跳过 pal[0]
                if(idx>=pal.length){
                    View fill=new View(this);
                    LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0, 1, 1);
                    if(c>0) sp.leftMargin=gap; fill.setLayoutParams(sp); row.addView(fill); continue;
                }
                // This local col is the swatch colour and hides the content-column field inside
                // the loop.
                final int col=pal[idx];
                final View sw=new View(this);
                GradientDrawable g=new GradientDrawable();
                // Forcing alpha to 0xFF only affects the swatch's look. The preset value itself,
                // alpha included, is what gets applied and shown.
                g.setColor(0xFF000000|col);
                g.setCornerRadius((int)(7f*density));
                g.setStroke(Math.max(1,(int)density), Theme.CARD_STROKE);
                sw.setBackground(g);
                sw.setClickable(true);
                sw.setOnClickListener(v -> {
                    applyPickedColor(target, col);
                    if(outVal!=null) outVal.setText(String.format("#%08X", col));
                    toastShort(isBtn ? "按钮底色已更换" : "卡片底色已更换");
                    // The colour is applied and written back to outVal before the dialog is
                    // dismissed. If dRef is still empty, the handler simply leaves the dialog
                    // open.
                    AlertDialog dd=dRef[0]; if(dd!=null) dd.dismiss();
                });
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0, cell, 1);
                if(c>0) p.leftMargin=gap;
                sw.setLayoutParams(p);
                row.addView(sw);
            }
            box.addView(row);
        }

        // ── 手填色值
        box.addView(UiKit.divider(this));
        TextView hint=new TextView(this);
        hint.setText(GodVoice.text("自定义颜色：填 #AARRGGBB 或 #RRGGBB（例如 #CC1C1C1E）"));
        hint.setTextSize(11); hint.setTextColor(Theme.HINT);
        hint.setPadding(0,(int)(8*density),0,(int)(4*density)); box.addView(hint);
        final EditText et=new EditText(this);
        et.setHint("#CC1C1C1E"); et.setSingleLine(true); et.setTextSize(14); et.setTextColor(Theme.TEXT);
        et.setHintTextColor(Theme.HINT); et.setPadding((int)(12*density),(int)(10*density),(int)(12*density),(int)(10*density));
        GradientDrawable eb=new GradientDrawable();
        eb.setCornerRadius((int)(9f*density)); eb.setColor(Theme.INSET);
        eb.setStroke(Math.max(1,(int)density), Theme.CARD_STROKE); et.setBackground(eb);
        box.addView(et);
        LinearLayout btnRow=new LinearLayout(this); btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0,(int)(10*density),0,0);
        TextView good=barBtn("用这个颜色", true, v-> {
            // The input is parsed with parseColor below, which accepts 6 or 8 hex digits with an
            // optional leading #.
            int c=parseColor(et.getText().toString().trim());
            // 0 is both the failure result and the follow-theme value, so "#00000000" is rejected
            // here too.
            if(c==0){ toastShort("色值看不懂，写成 #AARRGGBB 或 #RRGGBB"); return; }
            applyPickedColor(target, c);
            if(outVal!=null) outVal.setText(String.format("#%08X", c));
            toastShort(isBtn ? "按钮底色已更换" : "卡片底色已更换");
            AlertDialog dd=dRef[0]; if(dd!=null) dd.dismiss();
        });
        btnRow.addView(good, new LinearLayout.LayoutParams(0,(int)(38*density),1));
        box.addView(btnRow);

        // A null listener on the negative button just dismisses the dialog.
        dRef[0]=new UiKit.ThemedBuilder(ThemeActivity.this)
            .setCustomTitle(dlgTitle(GodVoice.text(isBtn ? "选按钮颜色" : "选卡片颜色")))
            .setView(box)
            .setNegativeButton("取消", null).create();
        // If sizing fails, the dialog is still shown at its default size.
        try{ UiKit.sizeDialogBeforeShow(dRef[0], 0.92f); }catch(Throwable ignored){}
        UiKit.showThemed(dRef[0]);
    }
    /** #AARRGGBB / #RRGGBB → int ARGB；不对返回 0。 */
    private int parseColor(String s){
        if(s==null) return 0;
        try{ s=s.trim(); if(s.startsWith("#")) s=s.substring(1);
            // A 6-digit value gets an opaque FF alpha, for example "1C1C1E" becomes "FF1C1C1E".
            // Any other length, such as "FFF", returns 0.
            if(s.length()==6) s="FF"+s;
            if(s.length()!=8) return 0;
            // Long.parseLong is used because 8-digit values above 7FFFFFFF would overflow
            // Integer.parseInt. The cast keeps the low 32 bits, so "FF1C1C1E" becomes 0xFF1C1C1E.
            // Non-hex text throws and returns 0.
            return (int) Long.parseLong(s,16);
        }catch(Throwable e){ return 0; }
    }
    /** 短 Toast 提示。 */
    private void toastShort(String m){ try{ Toast.makeText(this,GodVoice.text(m),Toast.LENGTH_SHORT).show(); }catch(Throwable ignored){} }

    /** 一根「百分比 + SeekBar」行（压暗 / 模糊通用）。
     *  liveDuringDrag=true 时，用户拖动中每次变化都调 onLive；松手时调 onCommit。 */
    private View pctSlider(String label, int val, int min, int maxPct, int accent,
                              boolean liveDuringDrag,
                              IntConsumer onLive,
                              IntConsumer onCommit){
        LinearLayout b=new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(0,(int)(6*density),0,(int)(6*density));
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView lab=new TextView(this); lab.setText(GodVoice.text(label)); lab.setTextSize(14); lab.setTextColor(Theme.TEXT);
        lab.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(lab);
        TextView value=new TextView(this); value.setTextSize(14); value.setTextColor(accent);
        value.setTypeface(null, Typeface.BOLD); value.setGravity(Gravity.END);
        value.setMinWidth((int)(56*density));
        head.addView(value);
        b.addView(head);
        // 进度 0..(maxPct-min) 映射到 min..maxPct
        final int rng=Math.max(1, maxPct-min);
        // Worked example with min 0 and maxPct 100: the range is 100. When maxPct is not above
        // min, the range floors at 1 so setMax never gets 0 or a negative value.
        SeekBar sb=new SeekBar(this); sb.setMax(rng);
        // The start value is clamped into range: val 38 gives progress 38, and val 150 gives
        // progress 100.
        sb.setProgress(Math.max(0, Math.min(rng, val-min)));
        value.setText((sb.getProgress()+min)+" %");
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onProgressChanged(SeekBar s,int p,boolean fromUser){
                value.setText((min+p)+" %");
                // The label updates on every change. onLive fires only for user drags, and only
                // when liveDuringDrag is set, so setProgress from code never triggers a preview.
                if(fromUser && liveDuringDrag && onLive!=null) onLive.accept(min+p);
            }
            @Override public void onStartTrackingTouch(SeekBar s){}
            @Override public void onStopTrackingTouch(SeekBar s){
                // Commit runs on release with the final value, whether or not live preview is on.
                if(onCommit!=null) onCommit.accept(min+s.getProgress());
            }
        });
        b.addView(sb);
        return b;
    }

    /** 透明度行（10%–100%）：拖动时实时调 onLive；卡片 / 按钮的滑条和数值另存到字段，供恢复默认回写。 */
    private View liveAlphaRow(String label, int pct, IntConsumer onLive){
        LinearLayout b=new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(0,(int)(6*density),0,(int)(6*density));
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView lab=new TextView(this); lab.setText(label); lab.setTextSize(14); lab.setTextColor(Theme.TEXT);
        lab.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(lab);
        TextView value=new TextView(this); value.setTextSize(14); value.setTextColor(Theme.PRIMARY);
        value.setTypeface(null, Typeface.BOLD); value.setGravity(Gravity.END);
        value.setMinWidth((int)(52*density));
        head.addView(value);
        b.addView(head);
        // Progress 0 to 90 plus 10 covers 10% to 100%, so opacity can never be dragged below 10%.
        SeekBar sb=new SeekBar(this); sb.setMax(90);
        // Worked example: stored 55 gives progress 45 and the label "55 %". Stored 5 clamps to
        // progress 0 and shows "10 %".
        sb.setProgress(Math.max(0, Math.min(90, pct-10)));
        value.setText((sb.getProgress()+10)+" %");
        // Which field is filled depends only on the label wording. A label containing neither word
        // is not cached and cannot be reset by the reset button.
        if(label.contains("卡片")){ cardSb=sb; cardVal=value; }
        else if(label.contains("按钮")){ btnSb=sb; btnVal=value; }
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onProgressChanged(SeekBar s,int p,boolean fromUser){
                int v=p+10;
                value.setText(v+" %");
                // Every user-driven change is passed on at once, with no separate commit on
                // release. onLive is called without a null check, so callers must supply one.
                if(fromUser) onLive.accept(v);
            }
            @Override public void onStartTrackingTouch(SeekBar s){}
            @Override public void onStopTrackingTouch(SeekBar s){}
        });
        b.addView(sb);
        return b;
    }

    /** 就地重染卡片（tag=sd_card）/ 按钮（tag=sd_btn）的底色，并保持滚动位置。 */
    private void applyLive(boolean card, boolean btn){
        try{
            if(col==null) return;
            // -1 marks the case where there is no ScrollView, and the restore below is skipped for
            // it.
            int y = scroll==null ? -1 : scroll.getScrollY();
            if(card) tintTagged(col, TAG_CARD, true);
            if(btn) tintTagged(col, TAG_BTN, false);
            // The scroll position is put back only if repainting moved it.
            if(scroll!=null && y>=0 && scroll.getScrollY()!=y) scroll.scrollTo(0, y);
        }catch(Throwable ignored){}
    }

    /** 给按钮打 sd_btn 标，并记下它的基色。 */
    private static void markBtn(View v, int base){
        try{
            // Both tags are overwritten on each call, so restyling a button also replaces its
            // base. An exception from setTag is swallowed.
            v.setTag(TAG_BTN);
            v.setTag(KEY_BASE_COLOR, base);
        }catch(Throwable ignored){}
    }

    /** 递归找到带 tag 的视图，按当前底色 + 透明度重染背景。 */
    private void tintTagged(View v, String tag, boolean isCard){
        if(v==null) return;
        try{
            // Cards take the current card base; buttons take their own stored base or, without
            // one, Theme.btnBaseColor. Both are passed through Theme.withPct with the matching
            // alpha percentage.
            if(tag.equals(v.getTag())){
                Drawable bg=v.getBackground();
                int c;
                if(isCard){
                    c=Theme.withPct(Theme.cardBaseColor(), HideStore.cardAlphaPct(this));
                }else{
                    Object base=v.getTag(KEY_BASE_COLOR);
                    c=Theme.withPct(base instanceof Integer ? (Integer)base : Theme.btnBaseColor(),
                        HideStore.btnAlphaPct(this));
                }
                // An existing GradientDrawable is recoloured in place, keeping its corner radius
                // and stroke.
                if(bg instanceof GradientDrawable){
                    ((GradientDrawable)bg).setColor(c);
                    bg.invalidateSelf();
                    v.invalidate();
                }else{
                    // Any other background is replaced by a new shape with 12dp corners for cards
                    // or 9dp for buttons. The stroke is given full alpha.
                    GradientDrawable gb=new GradientDrawable();
                    gb.setColor(c);
                    gb.setCornerRadius((int)((isCard?12:9)*density));
                    gb.setStroke(Math.max(1,(int)density), Theme.CARD_STROKE | 0xFF000000);
                    v.setBackground(gb);
                    v.invalidate();
                }
            }
            // The walk continues into views that matched, so tagged buttons nested inside a tagged
            // card are still reached.
            if(v instanceof ViewGroup){
                ViewGroup g=(ViewGroup)v;
                for(int i=0;i<g.getChildCount();i++) tintTagged(g.getChildAt(i), tag, isCard);
            }
        }catch(Throwable ignored){}
    }

    /** 对话框标题。 */
    private TextView dlgTitle(String s){
        // The text is passed through GodVoice.text here as well.
        TextView t=new TextView(this);
        t.setText(GodVoice.text(s)); t.setTextSize(16); t.setTypeface(null,Typeface.BOLD); t.setTextColor(Theme.TEXT);
        t.setPadding((int)(16*density),(int)(12*density),(int)(16*density),(int)(4*density));
        return t;
    }

    /** 打开系统选图器选背景图。 */
    private void pickBgImage(){
        try{
            // The picker is limited to openable image documents. Its result comes back to
            // onActivityResult under REQ_BG.
            Intent it=new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("image/*");
            startActivityForResult(it, REQ_BG);
        }catch(Throwable e){
            Toast.makeText(this,"打不开选图器："+e,Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data){
        super.onActivityResult(req, res, data);
        // Results for other request codes are left to the superclass call above.
        if(req!=REQ_BG) return;
        // A cancelled pick or an empty result does nothing.
        if(res==RESULT_OK && data!=null && data.getData()!=null){
            try{
                boolean ok=ThemeBg.saveFromUri(this, data.getData());
                Toast.makeText(this, ok?"背景已更换":"这张图读不了，换一张试试", Toast.LENGTH_SHORT).show();
                // The page is rebuilt only when saveFromUri reports success.
                if(ok) rebuildKeepScroll();
            }catch(Throwable e){
                Toast.makeText(this,"设置失败："+e,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 浅色底 + 同色描边 + 同色字的小按钮。 */
    private TextView btnChip(String label, int color, View.OnClickListener onClick){
        TextView b=new TextView(this); b.setText(GodVoice.text(label)); b.setTextSize(13);
        b.setTypeface(null, Typeface.BOLD);
        b.setGravity(Gravity.CENTER); b.setSingleLine(true);
        GradientDrawable gb=new GradientDrawable(); gb.setCornerRadius((int)(9f*density));
        // Fill and stroke are lighter and stronger tints of the same colour; the text uses the
        // full colour.
        gb.setColor(Theme.tint(color,46));
        gb.setStroke(Math.max(1,(int)density), Theme.tint(color,102));
        b.setBackground(gb);
        b.setTextColor(color);
        b.setClickable(true);
        // The recorded base is the light fill, so button-alpha repaints start from it. A later
        // button-colour pick replaces it unless it equals 0 or PRIMARY.
        markBtn(b, Theme.tint(color,46));
        if(onClick!=null) b.setOnClickListener(onClick);
        return b;
    }

    /** 等分宽度、40dp 高的按钮布局参数。 */
    private LinearLayout.LayoutParams lpBtn(int leftMargin, float weight){
        // Width is 0 with a weight, so the buttons share the row in proportion to weight. Height
        // is fixed at 40dp.
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,(int)(40*density),weight);
        p.leftMargin=leftMargin;
        return p;
    }

    /** 皮肤卡：图标 + 名称 + 简介 + 「当前 / 切换」按钮；点非当前卡询问是否应用。 */
    private View skinCard(int skin, boolean current){
        LinearLayout c=card();
        c.setPadding((int)(10*density),(int)(10*density),(int)(10*density),(int)(10*density));
        LinearLayout head=new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        View icon;
        try{
            // If WindowDecor cannot build the icon, any throwable falls back to an accent-coloured
            // dot at the same 22dp size.
            icon=WindowDecor.icon(this, skin, Theme.BG, 22);
        }catch(Throwable e){
            // 取不到图标时画一个强调色圆点
            icon=new View(this);
            GradientDrawable dot=new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(themeAccent(skin));
            icon.setBackground(dot);
        }
        LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams((int)(22*density),(int)(22*density));
        ip.rightMargin=(int)(6*density);
        icon.setLayoutParams(ip);
        head.addView(icon);
        TextView name=new TextView(this);
        name.setText(Theme.skinName(skin)); name.setTextSize(13);
        name.setTypeface(null, current?Typeface.BOLD:Typeface.NORMAL);
        name.setTextColor(current?Theme.PRIMARY:Theme.TEXT);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(name);
        c.addView(head);
        TextView desc=new TextView(this);
        desc.setText(descOf(skin)); desc.setTextSize(10); desc.setTextColor(Theme.HINT);
        desc.setSingleLine(true); desc.setEllipsize(TextUtils.TruncateAt.END);
        desc.setPadding(0,(int)(3*density),0,(int)(6*density));
        c.addView(desc);
        TextView act=new TextView(this);
        act.setText(current?"当前":"切换"); act.setTextSize(12); act.setTypeface(null,Typeface.BOLD);
        act.setGravity(Gravity.CENTER); act.setSingleLine(true);
        GradientDrawable ab=new GradientDrawable(); ab.setCornerRadius((int)(8*density));
        if(current){
            ab.setColor(Theme.tint(Theme.PRIMARY,34));
            ab.setStroke(Math.max(1,(int)(1*density)), Theme.tint(Theme.PRIMARY,102));
            act.setTextColor(Theme.PRIMARY);
            // The current skin's button is disabled and its handlers return early, so a skin can
            // only be switched to, never re-applied from its own card.
            act.setEnabled(false);
        }else{
            ab.setColor(Theme.PRIMARY);
            act.setTextColor(0xFFFFFFFF);
        }
        act.setBackground(ab);
        // The base matches the fill chosen just above, so button-alpha repaints keep the current
        // and switch looks apart.
        markBtn(act, current?Theme.tint(Theme.PRIMARY,34):Theme.PRIMARY);
        act.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(30*density)));
        act.setOnClickListener(v->{
            // The button and the whole card share this handler, so tapping anywhere on a
            // non-current card opens the same prompt.
            if(current) return;
            askApplyGlobalTheme(skin);
        });
        c.addView(act);
        c.setClickable(true);
        c.setOnClickListener(v->{
            if(current) return;
            askApplyGlobalTheme(skin);
        });
        return c;
    }

    /** 询问换主题时是复位自定义项还是保留；对话框出错时直接按「应用全局」处理。 */
    private void askApplyGlobalTheme(int skin){
        try{
            // Cancel has no action and leaves everything as it is. The other two buttons differ
            // only in the reset flag they pass.
            UiKit.themedDialog3(this, "应用主题",
                "换成「"+Theme.skinName(skin)+"」？\n\n"+
                "· 应用全局：换主题，并把下面的自定义项一起复位成跟随主题\n"+
                "\u3000（卡片颜色 / 按钮颜色 / 自定义背景 / 状态栏 / 文字深浅 / 压暗模糊 / 透明度）\n"+
                "· 保留我的：只换主题，你调过的那些颜色、背景、透明度都留着\n"+
                "· 取消：什么都不动",
                "取消", null,
                "保留我的", ()-> applyGlobalTheme(skin, false),
                "应用全局", ()-> applyGlobalTheme(skin, true)).show();
        }catch(Throwable e){
            // If the dialog cannot be built or shown, the theme is applied with reset=true
            // straight away.
            applyGlobalTheme(skin, true);
        }
    }

    /** 皮肤简介：去掉括号内容和末尾的分隔符。 */
    private String descOf(int skin){
        String s=Theme.skinDesc(skin);
        try{
            // Removes half- and full-width parenthetical parts. For example, "清爽浅色（推荐）、" becomes
            // "清爽浅色、".
            s=s.replaceAll("[（(][^）)]*[）)]","");
            // Then trims trailing whitespace, ·, 、 and commas, so the example ends as "清爽浅色". A
            // null description throws, which is caught, and null is returned.
            s=s.replaceAll("[\\s·、,，]+$","").trim();
        }catch(Throwable ignored){}
        return s;
    }

    private void applyGlobalTheme(int skin){
        // The single-argument form applies with reset=true, the same as the dialog's fallback.
        applyGlobalTheme(skin, true);
    }

    /** 换主题（同步悬浮窗皮肤）；reset=true 时把自定义项全部复位成跟随主题。 */
    private void applyGlobalTheme(int skin, boolean reset){
        // The page skin and the floating-window skin are set to the same id, then the stored
        // snapshots are synced.
        HideStore.setSkin(this, skin);
        HideStore.setFloatSkin(this, skin);
        HideStore.syncSnapshots(this);
        if(reset){
            try{
                ThemeBg.setCardColor(this, 0);
                ThemeBg.setBtnColor(this, 0);
                ThemeBg.setMode(this, 0);
                ThemeBg.setBarMode(this, 0);
                ThemeBg.setFgMode(this, -1);
                // The reset values are: colours 0 (follow theme), background mode 0, bar mode 0,
                // text mode -1, dim 38, blur 0, and both opacities 100.
                ThemeBg.setDim(this, 38);
                ThemeBg.setBlurPct(this, 0);
                HideStore.setCardAlphaPct(this, 100);
                HideStore.setBtnAlphaPct(this, 100);
                Toast.makeText(this,"已换成「"+Theme.skinName(skin)+"」，下面的自定义项已一并复位",Toast.LENGTH_SHORT).show();
            }catch(Throwable ignored){}
        }else{
            try{
                Toast.makeText(this,"已换成「"+Theme.skinName(skin)+"」，你的自定义设置都留着",Toast.LENGTH_SHORT).show();
            }catch(Throwable ignored){}
        }
        // Everything is written before initSkin and fireSkinChanged, so the recomputed palette and
        // any listeners see the final settings. rebuildKeepScroll then redraws the page.
        HideStore.initSkin(this);
        Theme.fireSkinChanged();
        rebuildKeepScroll();
    }

    /** 带圆角描边的卡片容器（tag=sd_card）。 */
    private LinearLayout card(){
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding((int)(14*density),(int)(6*density),(int)(14*density),(int)(6*density));
        // The fill combines the card base colour with the card alpha percentage, the same formula
        // tintTagged uses for live updates.
        GradientDrawable gb=new GradientDrawable(); gb.setColor(Theme.withPct(Theme.cardBaseColor(), HideStore.cardAlphaPct(this)));
        gb.setCornerRadius((int)(12*density)); gb.setStroke(Math.max(1,(int)(1*density)),Theme.CARD_STROKE);
        c.setBackground(gb);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin=(int)(10*density); c.setLayoutParams(p);
        // The tag is what lets applyLive find this card later to repaint its background.
        c.setTag(TAG_CARD);
        return c;
    }

    /** 主题切换后询问是否立刻重启；对话框出错时只弹提示。 */
    public static void askRestart(Activity host){
        try{
            // Choosing restart passes host on to restartSelf. If the dialog fails, only a short
            // toast is shown.
            UiKit.themedDialog(host, "主题已切换",
                "要不要现在重启一下「天帝模式」？\n"+
                "重启后所有界面（含各设置页）会统一用新主题，最彻底。\n"+
                "（不重启也能用，少数页面可能要等下次打开才变色）",
                "立刻重启", ()-> restartSelf(host), "先不用", null).show();
        }catch(Throwable e){ try{ Toast.makeText(host,"主题已切换",Toast.LENGTH_SHORT).show(); }catch(Throwable ignored){} }
    }

    /** 重启自身：用闹钟在约 0.9 秒后拉起启动页（依次尝试 setAlarmClock / setExactAndAllowWhileIdle / setExact / set），
     *  然后结束任务并退出进程；闹钟都没设成时提示手动重开。 */
    public static void restartSelf(Activity onTop){
        boolean scheduled = false;
        try{
            // A null launch intent skips scheduling, so the fallback toast path below is taken.
            Intent launch = onTop.getPackageManager().getLaunchIntentForPackage(onTop.getPackageName());
            if(launch!=null){
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // FLAG_IMMUTABLE is required for PendingIntents on newer Android.
                // FLAG_UPDATE_CURRENT updates an existing PendingIntent with the same request code
                // and intent instead of adding another.
                PendingIntent pi = PendingIntent.getActivity(onTop, 1488, launch,
                    PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am=(AlarmManager)onTop.getSystemService(Context.ALARM_SERVICE);
                // The alarm uses wall-clock time, matching the RTC type used in the fallbacks.
                long at = System.currentTimeMillis() + 900;
                // Each later call runs only if every earlier one threw, for example when exact
                // alarms are refused. The first call that succeeds sets scheduled.
                try{ am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, pi), pi); scheduled=true; }catch(Throwable ignored){}
                if(!scheduled) try{ am.setExactAndAllowWhileIdle(AlarmManager.RTC, at, pi); scheduled=true; }catch(Throwable ignored){}
                if(!scheduled) try{ am.setExact(AlarmManager.RTC, at, pi); scheduled=true; }catch(Throwable ignored){}
                if(!scheduled) try{ am.set(AlarmManager.RTC, at, pi); scheduled=true; }catch(Throwable ignored){}
            }
        }catch(Throwable ignored){}
        try{
            final boolean ok = scheduled;
            // finishAffinity runs after 700 ms on the main looper. When an alarm was set,
            // System.exit follows 320 ms later, while the launch alarm was set for 900 ms ahead.
            new Handler(Looper.getMainLooper()).postDelayed(()->{
                try{ onTop.finishAffinity(); }catch(Throwable ignored){}
                if(ok){
                    new Handler(Looper.getMainLooper()).postDelayed(()-> {
                       try{ System.exit(0); }catch(Throwable ignored){}
                    }, 320);
                }else{
                    // When no alarm could be set, the activities are still finished, but the
                    // process is not exited and the user is asked to reopen the app by hand.
                    try{ Toast.makeText(onTop,"请手动重开一下「天帝模式」",Toast.LENGTH_LONG).show(); }catch(Throwable ignored){}
                }
            }, 700);
        }catch(Throwable ignored){}
    }
}
