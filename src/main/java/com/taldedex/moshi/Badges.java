package com.taldedex.moshi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * 皮肤徽标位图：二次元皮肤（樱花 / 紫色 / 洛天依）各有一张，放在 badge_&lt;皮肤号&gt;.png。
 * 没有图的皮肤返回 null，由 WindowDecor 画矢量图标。
 */
public final class Badges {
    private Badges() {}

    public static Bitmap bitmap(int skin) {
        try (InputStream in = Badges.class.getResourceAsStream("badge_" + skin + ".png")) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            return null;
        }
    }
}
