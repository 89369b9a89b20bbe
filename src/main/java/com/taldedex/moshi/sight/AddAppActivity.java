/*
 * Lists every installed app except this one as tappable rows sorted by label, and returns the
 * tapped package to the caller. The result is preset to canceled in onCreate, so leaving by back
 * gives RESULT_CANCELED with no data. The list is queried once in onCreate and is not refreshed
 * while the page is open.
 */
package com.taldedex.moshi.sight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldedex.moshi.Theme;
import com.taldedex.moshi.UiKit;
import com.taldedex.moshi.hide.HideStore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 选一个已安装的应用（DPI、控件、移花接木三页共用）。
 * 点一行：RESULT_OK + extra "pkg"（包名）并关闭；按返回：RESULT_CANCELED。
 */
public final class AddAppActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 换肤要在 setContentView 之前
        try { HideStore.initSkin(this); } catch (Throwable ignored) {}
        Theme.apply(this);
        // Set before any row exists, so finishing without a choice always reports canceled.
        setResult(RESULT_CANCELED);

        LinearLayout root = UiKit.pageRoot(this);
        root.setBackground(UiKit.pageBg(this));
        root.addView(UiKit.titleBar(this, "选择应用"));

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout content = UiKit.content(this);
        sv.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll view take all the space left under the title
        // bar.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        List<String[]> apps = installedApps();
        content.addView(UiKit.section(this, "已安装的应用（" + apps.size() + "）"));
        LinearLayout card = UiKit.card(this);
        // An empty list, whether the query failed or found nothing, shows a hint line while the
        // section title still shows a count of 0.
        if (apps.isEmpty()) {
            TextView et = new TextView(this);
            et.setText("读不到应用列表。");
            et.setTextSize(13); et.setTextColor(Theme.HINT);
            et.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 14));
            card.addView(et);
        }
        for (int i = 0; i < apps.size(); i++) {
            // Dividers go only between rows, never before the first.
            if (i > 0) card.addView(UiKit.divider(this));
            card.addView(appRow(apps.get(i)[0], apps.get(i)[1]));
        }
        content.addView(card);
    }

    /** 一行：应用名（粗）+ 包名（小字）；点了就把包名交回去。 */
    private LinearLayout appRow(String label, String pkg) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 10));
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(15); t.setTypeface(null, Typeface.BOLD); t.setTextColor(Theme.TEXT);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(t);
        TextView p = new TextView(this);
        p.setText(pkg);
        p.setTextSize(11); p.setTextColor(Theme.HINT);
        // Package names are ellipsized in the middle so both the start and the end stay visible.
        p.setSingleLine(true); p.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        row.addView(p);
        row.setClickable(true);
        row.setOnClickListener(v -> {
            // The extra key pkg is what SkipActivity.onActivityResult reads back.
            setResult(RESULT_OK, new Intent().putExtra("pkg", pkg));
            finish();
        });
        return row;
    }

    /** 已安装的应用（不含本模块），按应用名排序：{应用名, 包名}。 */
    private List<String[]> installedApps() {
        List<String[]> out = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                // This app's own package and entries without a package name are left out.
                if (ai == null || ai.packageName == null || ai.packageName.equals(getPackageName())) continue;
                String label;
                // A label that cannot be read becomes empty and is then replaced by the package
                // name below, so every row has a non-blank label.
                try { label = String.valueOf(pm.getApplicationLabel(ai)); } catch (Throwable t) { label = ""; }
                out.add(new String[]{label.trim().isEmpty() ? ai.packageName : label, ai.packageName});
            }
        } catch (Throwable ignored) {}
        // The Collator orders labels for the Chinese locale; equal labels fall back to package
        // name order, so two apps with the same label always appear in the same order.
        Collator c = Collator.getInstance(Locale.CHINA);
        out.sort((x, y) -> { int r = c.compare(x[0], y[0]); return r != 0 ? r : x[1].compareTo(y[1]); });
        return out;
    }
}
