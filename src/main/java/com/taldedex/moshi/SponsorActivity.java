package com.taldedex.moshi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldedex.moshi.hide.HideStore;

/** 赞赏页：支付宝、微信两张赞赏码，点哪张放大哪张。 */
public final class SponsorActivity extends Activity {

    private int skinRevAtCreate = -1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        HideStore.initSkin(this);
        skinRevAtCreate = Theme.rev();
        Theme.apply(this);

        LinearLayout root = UiKit.pageRoot(this);
        root.setBackground(UiKit.pageBg(this));
        root.addView(UiKit.titleBar(this, "赞赏"));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout content = UiKit.content(this);
        scroll.addView(content, new ViewGroup.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        TextView hint = new TextView(this);
        hint.setText(GodVoice.desc("觉得好用的话，随手赞赏一下。点二维码放大，方便扫。"));
        hint.setTextSize(12); hint.setTextColor(Theme.HINT);
        hint.setPadding(UiKit.dp(this, 4), 0, UiKit.dp(this, 4), UiKit.dp(this, 6));
        content.addView(hint);
        content.addView(qrCard(true, "支付宝"));
        content.addView(qrCard(false, "微信"));
    }

    @Override protected void onResume() {
        super.onResume();
        if (skinRevAtCreate != Theme.rev()) recreate();
    }

    /** 一张码：图 + 名字，点整张卡放大。 */
    private LinearLayout qrCard(final boolean isAlipay, final String name) {
        LinearLayout card = UiKit.card(this);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 10));
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(SponsorAssets.bitmap(isAlipay));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setAdjustViewBounds(true);
        iv.setContentDescription(name);
        card.addView(iv, new LinearLayout.LayoutParams(UiKit.dp(this, 200), UiKit.dp(this, 200)));
        TextView cap = new TextView(this);
        cap.setText(name); cap.setTextSize(14); cap.setTextColor(Theme.TEXT);
        cap.setGravity(Gravity.CENTER); cap.setPadding(0, UiKit.dp(this, 8), 0, 0);
        card.addView(cap);
        card.setClickable(true);
        card.setOnClickListener(v -> About.showBigQrPublic(this, isAlipay, name + "赞赏码"));
        return card;
    }
}
