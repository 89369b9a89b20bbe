package com.taldedex.moshi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Author link + big-QR sponsor display. Bitmaps come from {@link SponsorAssets}.
 */
public final class About {

    private About() {}

    /** Open the author homepage in the COOLAPK app, with a browser fallback. Failures end in a
     *  toast instead of a crash. */
    private static final String AUTHOR_URL = "https://www.coolapk.com/u/100001";

    public static void openAuthor(final Activity activity) {
        // With no activity there is nothing to start or toast from, so the call is a silent no-op.
        if (activity == null) return;
        try {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(AUTHOR_URL));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // The native profile intent is tried first. If nothing handles that scheme,
                // startActivity throws, and the inner catch falls back to the web intent.
                Intent nativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("coolapk://user/100001"));
                nativeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(nativeIntent);   // COOLAPK installed → native profile
            } catch (Throwable t) {
                activity.startActivity(web);       // not installed / unsupported → browser
            }
        } catch (Throwable t) {
            Toast.makeText(activity, "打不开链接：" + AUTHOR_URL, Toast.LENGTH_LONG).show();
        }
    }

    private static TextView dialogTitle(Activity a, String text) {
        float d = a.getResources().getDisplayMetrics().density;
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextSize(16f);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Theme.TEXT);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, (int)(18 * d), 0, (int)(6 * d));
        return tv;
    }

    /** Public wrapper: open the big-QR dialog for the chosen sponsor code. */
    public static void showBigQrPublic(final Activity activity, boolean isAlipay, String title) {
        showBigQrImpl(activity, isAlipay, title);
    }

    private static void showBigQrImpl(final Activity activity, boolean isAlipay, String title) {
        try {
            Bitmap bmp = SponsorAssets.bitmap(isAlipay);
            // A null bitmap means the embedded sponsor data did not decode. No dialog is built.
            if (bmp == null) {
                Toast.makeText(activity, "这张码解不出来（内嵌数据损坏）", Toast.LENGTH_SHORT).show();
                return;
            }
            float d = activity.getResources().getDisplayMetrics().density;
            int screenW = activity.getResources().getDisplayMetrics().widthPixels;
            int screenH = activity.getResources().getDisplayMetrics().heightPixels;

            LinearLayout wrap = new LinearLayout(activity);
            wrap.setOrientation(LinearLayout.VERTICAL);
            int padSide = (int)(14 * d);
            int padTop = (int)(12 * d);
            int padBottom = (int)(10 * d);
            wrap.setPadding(padSide, padTop, padSide, padBottom);

            ImageView iv = new ImageView(activity);
            iv.setImageBitmap(bmp);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setAdjustViewBounds(true);
            GradientDrawable card = new GradientDrawable();
            card.setColor(Color.WHITE);
            // The card corners reuse the 12dp padding value as their radius.
            card.setCornerRadius(padTop);
            iv.setBackground(card);
            int bw = bmp.getWidth(), bh = bmp.getHeight();
            // Fit within ~92% of screen width / 70% of height.
            if (bw > 0 && bh > 0) {
                // The scale keeps the aspect ratio and takes the tighter bound. For example, a
                // 400×400 bitmap on a 1080×2340 screen gives min(2.484, 4.095) = 2.484, so the
                // view is 994×994 px.
                float s = Math.min(screenW * 0.92f / bw, screenH * 0.7f / bh);
                // Math.max keeps each side at least 1 px. With a zero-sized bitmap the params are
                // left unset and the view wraps its content.
                iv.setLayoutParams(new LinearLayout.LayoutParams(
                        Math.max(1, Math.round(bw * s)), Math.max(1, Math.round(bh * s))));
            }
            iv.setClickable(true);
            wrap.addView(iv);

            TextView cap = new TextView(activity);
            cap.setText(title);
            cap.setTextSize(14f);
            cap.setTypeface(null, Typeface.BOLD);
            cap.setTextColor(Theme.PRIMARY);
            cap.setGravity(Gravity.CENTER);
            cap.setPadding(0, padBottom, 0, 0);
            wrap.addView(cap);

            AlertDialog dlg = new UiKit.ThemedBuilder(activity)
                    .setCustomTitle(dialogTitle(activity, title))
                    .setView(wrap)
                    .setPositiveButton("关闭", null)
                    .create();
            // Only the "关闭" button dismisses the dialog; back and outside taps do not.
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            UiKit.showThemed(dlg);
        } catch (Throwable t) {
            // Any layout or dialog failure is reported with the throwable text instead of crashing
            // the caller.
            Toast.makeText(activity, "放大失败：" + t, Toast.LENGTH_SHORT).show();
        }
    }

    /** Open the dedicated SponsorActivity page. */
    public static void showSponsor(final Activity activity) {
        // A null activity is ignored, matching openAuthor.
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(activity, SponsorActivity.class));
        } catch (Throwable t) {
            Toast.makeText(activity, "打开赞赏页失败：" + t, Toast.LENGTH_LONG).show();
        }
    }

}
