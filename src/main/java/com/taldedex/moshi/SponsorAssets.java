package com.taldedex.moshi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/** 赞赏码位图（支付宝 / 微信），随包放在 sponsor_alipay.png / sponsor_wechat.png；解不出来返回 null。 */
public final class SponsorAssets {
    private SponsorAssets() {}

    public static Bitmap bitmap(boolean isAlipay) {
        String name = isAlipay ? "sponsor_alipay.png" : "sponsor_wechat.png";
        try (InputStream in = SponsorAssets.class.getResourceAsStream(name)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            return null;
        }
    }
}
