/*
 * Lets the user pick a gallery photo as the app-wide page background and keeps the related
 * appearance settings (mode, dim, blur, status bar, foreground, card and button styling) in
 * HideStore preferences. saveFromUri shrinks the photo and writes it to the app files directory,
 * then switches the mode on. cachedBitmap decodes that file once per file key, blurred reuses that
 * key plus the radius to cache a downscaled blur, and the drawable builders wrap the result with
 * optional black dimming. forPage picks a transparent drawable, the custom image, or a ThemeMotif.
 * statusBarColor averages a small decode of the same file.
 */
package com.taldedex.moshi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;

import com.taldedex.moshi.hide.HideStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * App 自选背景：用户从相册选一张图做全局页面背景，替代渐变/动态主题。
 *
 * - 文件存内部存储 files/bg_custom.jpg
 * - 亮度 0~100（默认 38），叠一层半透明黑让浅色字清晰
 */
public final class ThemeBg {
    /**
     * Only ever resolved against getFilesDir by file(), so the image is private app storage and is
     * overwritten on each save.
     */
    public static final String FILE = "bg_custom.jpg";
    public static final String KEY_MODE = "hide_bg_mode";
    public static final String KEY_DIM = "hide_bg_dim";
    /** 前景模式：-1 / 0 / 1，其它值按 -1 处理 */
    public static final String KEY_FG = "hide_bg_fg";

    /**
     * Decoded base image shared by all drawable builders; a key of -1 means nothing has been
     * decoded yet.
     */
    private static volatile Bitmap sCache;
    private static volatile long sCacheKey = -1;

    /** 模糊程度 0..100 */
    public static final String KEY_BLUR = "hide_bg_blur";
    /**
     * Key format is "<sCacheKey>#<radius>", so either a new base image or a new radius misses the
     * cache.
     */
    private static volatile String sBlurKey;
    private static volatile Bitmap sBlurCache;

    /**
     * Stored value is clamped to 0..100; the default 0 means no blur, and any failure also yields
     * 0.
     */
    public static int blurPct(Context ctx) {
        try {
            return Math.max(0, Math.min(100,
                    HideStore.sp(ctx.getApplicationContext()).getInt(KEY_BLUR, 0)));
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Clamps before storing; apply() writes asynchronously, so a read right after sees the new
     * value from memory.
     */
    public static void setBlurPct(Context ctx, int pct) {
        try {
            HideStore.sp(ctx.getApplicationContext()).edit()
                    .putInt(KEY_BLUR, Math.max(0, Math.min(100, pct))).apply();
        } catch (Throwable ignored) {
        }
    }

    /** 模糊百分比 0~100 → 内部 stack-blur 半径 0..40 */
    public static int blurRadiusOf(int percent) {
        // Clamp first so out-of-range percentages cannot produce a radius above 40.
        int p = Math.max(0, Math.min(100, percent));
        // Linear map, e.g. 50 → round(20.0) = 20, 100 → 40, while 1 → round(0.4) = 0, which
        // blurred treats as no blur.
        return Math.max(0, Math.min(40, Math.round(p * 0.4f)));
    }

    /** 先缩小到最长边 ≤480 再做快速模糊；按（底图标识+半径）缓存结果。 */
    private static Bitmap blurred(Bitmap src, int radius) {
        // Radius 0 returns the base bitmap itself, not a copy, so callers must not recycle the
        // result.
        if (src == null || radius <= 0) return src;
        try {
            // Built from sCacheKey, so the key is only meaningful when src is the bitmap
            // cachedBitmap has just returned.
            String key = sCacheKey + "#" + radius;
            Bitmap cached = sBlurCache;
            if (cached != null && !cached.isRecycled() && key.equals(sBlurKey)) return cached;
            int w0 = src.getWidth(), h0 = src.getHeight();
            // Scale never exceeds 1; e.g. a 1440×960 base gives 480/1440 ≈ 0.333 and a 480×320
            // working copy.
            float scale = Math.min(1f, 480f / Math.max(1, Math.max(w0, h0)));
            int w = Math.max(1, Math.round(w0 * scale));
            int h = Math.max(1, Math.round(h0 * scale));
            // When no shrink is needed the base is copied, so the working bitmap is distinct from
            // the cached base in both branches.
            Bitmap small = (w == w0 && h == h0)
                    ? src.copy(Bitmap.Config.ARGB_8888, false)
                    : Bitmap.createScaledBitmap(src, w, h, true);
            if (small == null) return src;
            int[] pix = new int[w * h];
            small.getPixels(pix, 0, w, 0, 0, w, h);
            // Radius shrinks with the image so the blur covers the same share of the picture;
            // radius 20 at scale 0.333 becomes round(6.67) = 7, with 1 as the floor.
            int r = Math.max(1, Math.round(radius * scale));
            stackBlur(pix, w, h, r);
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            out.setPixels(pix, 0, w, 0, 0, w, h);
            // Only the temporary working bitmap is freed; the cached base must survive for later
            // calls.
            if (small != src) {
                try { small.recycle(); } catch (Throwable ignored) {}
            }
            // The result is cached and returned directly, so it is shared between every drawable
            // built from it.
            sBlurCache = out;
            sBlurKey = key;
            return out;
        } catch (Throwable t) {
            return src;     // 模糊失败就返回原图，别让背景变黑
        }
    }

    /**
     * Stack Blur：对 ARGB int[] 原地做横向 + 纵向模糊，输出 alpha 固定为不透明。
     */
    private static void stackBlur(int[] pix, int w, int h, int radius) {
        // Any exception is swallowed; the caller then uses pix in whatever state the passes
        // reached.
        try {
            int wm = w - 1;
            int hm = h - 1;
            int wh = w * h;
            // Window size: radius pixels on each side plus the centre.
            int div = radius + radius + 1;
            int[] r = new int[wh], g = new int[wh], b = new int[wh];
            int[] vMin = new int[Math.max(w, h)];
            // divsum becomes (radius+1)², the total of the triangular weights 1..radius+1..1; for
            // radius 1 the weights 1,2,1 sum to 4.
            int divsum = (div + 1) >> 1;
            divsum *= divsum;
            // dv turns a weighted channel sum into its average by table lookup; 256 × divsum
            // entries cover the largest sum, e.g. 255 × 4 = 1020 < 1024 for radius 1.
            int[] dv = new int[256 * divsum];
            for (int i = 0; i < dv.length; i++) dv[i] = i / divsum;
            // Ring buffer holding the RGB of every pixel currently inside the window.
            int[][] stack = new int[div][3];
            int stackpointer;
            int stackstart;
            int[] sir;
            int routsum, goutsum, boutsum, rinsum, ginsum, binsum;
            int yi, yw;
            int p1, p2;
            int rsum, gsum, bsum;
            // Peak weight, given to the centre pixel; weights fall by one per step away from it.
            int rp = radius + 1;
            // 水平
            yw = yi = 0;
            for (int y = 0; y < h; y++) {
                rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
                // Primes the window for the row; indices left of the row start clamp to its first
                // pixel, so edge pixels are repeated.
                for (int i = -radius; i <= radius; i++) {
                    int p = pix[yi + Math.min(wm, Math.max(i, 0))];
                    sir = stack[i + radius];
                    sir[0] = (p & 0xff0000) >> 16;
                    sir[1] = (p & 0x00ff00) >> 8;
                    sir[2] = (p & 0x0000ff);
                    int rbs = rp - Math.abs(i);
                    rsum += sir[0] * rbs;
                    gsum += sir[1] * rbs;
                    bsum += sir[2] * rbs;
                    // Right-hand pixels go into the incoming sums, the centre and left ones into
                    // the outgoing sums used when the window slides.
                    if (i > 0) {
                        rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2];
                    } else {
                        routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2];
                    }
                }
                stackpointer = radius;
                for (int x = 0; x < w; x++) {
                    // Writes the average, then slides one pixel: drops one weight from every left
                    // pixel, swaps the oldest slot for the next pixel on the right and moves the
                    // new centre from incoming to outgoing.
                    r[yi] = dv[rsum]; g[yi] = dv[gsum]; b[yi] = dv[bsum];
                    rsum -= routsum; gsum -= goutsum; bsum -= boutsum;
                    stackstart = stackpointer - radius + div;
                    sir = stack[stackstart % div];
                    routsum -= sir[0]; goutsum -= sir[1]; boutsum -= sir[2];
                    // x+rp clamped to the last column depends only on x, so it is computed on the
                    // first row and reused for all others.
                    if (y == 0) vMin[x] = Math.min(x + rp, wm);
                    p1 = pix[yw + vMin[x]];
                    sir[0] = (p1 & 0xff0000) >> 16;
                    sir[1] = (p1 & 0x00ff00) >> 8;
                    sir[2] = (p1 & 0x0000ff);
                    rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2];
                    rsum += rinsum; gsum += ginsum; bsum += binsum;
                    stackpointer = (stackpointer + 1) % div;
                    sir = stack[(stackpointer) % div];
                    routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2];
                    rinsum -= sir[0]; ginsum -= sir[1]; binsum -= sir[2];
                    yi++;
                }
                yw += w;
            }
            // 垂直
            for (int x = 0; x < w; x++) {
                rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
                // Starts radius rows above the top; Math.max(0, yp) clamps those taps to the first
                // row.
                int yp = -radius * w;
                for (int i = -radius; i <= radius; i++) {
                    yi = Math.max(0, yp) + x;
                    sir = stack[i + radius];
                    sir[0] = r[yi]; sir[1] = g[yi]; sir[2] = b[yi];
                    int rbs = rp - Math.abs(i);
                    rsum += r[yi] * rbs; gsum += g[yi] * rbs; bsum += b[yi] * rbs;
                    if (i > 0) {
                        rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2];
                    } else {
                        routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2];
                    }
                    // Stops advancing at the last row, so images shorter than the window repeat
                    // their bottom row.
                    if (i < hm) yp += w;
                }
                yi = x;
                stackpointer = radius;
                for (int y = 0; y < h; y++) {
                    // Alpha is forced to opaque here, so any transparency in the source is lost.
                    pix[yi] = 0xff000000 | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                    rsum -= routsum; gsum -= goutsum; bsum -= boutsum;
                    stackstart = stackpointer - radius + div;
                    sir = stack[stackstart % div];
                    routsum -= sir[0]; goutsum -= sir[1]; boutsum -= sir[2];
                    // vMin is reused from the horizontal pass but now holds row offsets (row × w),
                    // filled while processing column 0.
                    if (x == 0) vMin[y] = Math.min(y + rp, hm) * w;
                    p2 = x + vMin[y];
                    sir[0] = r[p2]; sir[1] = g[p2]; sir[2] = b[p2];
                    rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2];
                    rsum += rinsum; gsum += ginsum; bsum += binsum;
                    stackpointer = (stackpointer + 1) % div;
                    sir = stack[(stackpointer) % div];
                    routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2];
                    rinsum -= sir[0]; ginsum -= sir[1]; binsum -= sir[2];
                    yi += w;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** 预设卡片颜色（含"透明"）。 */
    public static final int[] CARD_PRESETS = {
            0x00FFFFFF, 0xFFFFFFFF, 0xFFF2F2F7, 0xFFE5E5EA,
            0xFF8E8E93, 0xFF48484A, 0xFF2C2C2E, 0xFF1C1C1E,
            0xFF000000, 0xFFE8F0FE, 0xFFD8ECFF, 0xFFDFF3F7,
            0xFFEAF6EE, 0xFFEAF7E0, 0xFFFFF8E1, 0xFFFFF1E6,
            0xFFFFF1F4, 0xFFFDE8F3, 0xFFF1EAFE, 0xFF102A3A,
            0xFF0B3D5C, 0xFF0E3B36, 0xFF12261B, 0xFF1F3311,
            0xFF3A3000, 0xFF3A2410, 0xFF3A1F2A, 0xFF3A1028,
            0xFF2A1A3A
    };

    /**
     * Glass flags are stored as int 1/0, colours as ARGB ints.
     */
    public static final String KEY_CARD_GLASS = "hide_card_glass";
    public static final String KEY_BTN_GLASS = "hide_btn_glass";
    public static final String KEY_CARD_COLOR = "hide_card_color";
    public static final String KEY_BTN_COLOR = "hide_btn_color";

    /**
     * Static-only holder; never instantiated.
     */
    private ThemeBg() {}

    // ===== 模式 / 亮度 / 文件 =====
    public static int mode(Context ctx) {
        // 1 means custom background; the stored value is returned without clamping, default 0.
        try {
            return HideStore.sp(ctx.getApplicationContext()).getInt(KEY_MODE, 0);
        } catch (Throwable t) {
            return 0;
        }
    }

    public static void setMode(Context ctx, int mode) {
        try {
            // 同步切换顶部状态栏样式：自选背景=透明，关闭后恢复为 0。
            boolean enable = (mode == 1);
            // Any mode other than 1 is stored as 0, and the bar mode is overwritten to 2 or 0,
            // discarding any earlier setBarMode choice.
            HideStore.sp(ctx.getApplicationContext()).edit()
                    .putInt(KEY_MODE, enable ? 1 : 0)
                    .putInt(KEY_BAR, enable ? 2 : 0)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    public static int dim(Context ctx) {
        try {
            // Default 38 both when unset and on failure; stored values outside 0..100 are clamped
            // on read.
            return Math.max(0, Math.min(100, HideStore.sp(ctx.getApplicationContext()).getInt(KEY_DIM, 38)));
        } catch (Throwable t) {
            return 38;
        }
    }

    public static void setDim(Context ctx, int dim) {
        try {
            HideStore.sp(ctx.getApplicationContext()).edit()
                    .putInt(KEY_DIM, Math.max(0, Math.min(100, dim))).apply();
        } catch (Throwable ignored) {
        }
    }

    public static File file(Context ctx) {
        try {
            // Returns null only when building the path throws; the file may not exist yet.
            return new File(ctx.getApplicationContext().getFilesDir(), FILE);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean hasImage(Context ctx) {
        File f = file(ctx);
        // An empty file counts as no image.
        return f != null && f.exists() && f.length() > 0;
    }

    /** 模式为自选背景且文件存在才返回 true。 */
    public static boolean active(Context ctx) {
        return mode(ctx) == 1 && hasImage(ctx);
    }

    // ===== 取图：Uri → 缩小（≤1440）→ JPG 存 =====
    public static boolean saveFromUri(Context ctx, Uri uri) {
        // The source stream is opened twice: once to read the size only, then again to decode,
        // because the first pass consumes it.
        InputStream in = null;
        try {
            ContentResolver cr = ctx.getContentResolver();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            in = cr.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opt);
            closeQuietly(in);

            int w = opt.outWidth, h = opt.outHeight;
            // Size stays non-positive when the data could not be decoded as an image.
            if (w <= 0 || h <= 0) return false;
            int maxSide = 1440;
            // Power-of-two sampling, e.g. 6000×4000: 6000 > 2880 → 2, 3000 > 2880 → 4, 1500 stops;
            // about 1500×1000 is decoded, then scaled below to 1440×960.
            int sample = 1;
            // 先按 2 的幂降采样到最长边 ≤2880，再精确缩到 maxSide
            while (Math.max(w, h) / sample > 2880) sample *= 2;

            BitmapFactory.Options dec = new BitmapFactory.Options();
            dec.inSampleSize = sample;
            in = cr.openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(in, null, dec);
            closeQuietly(in);
            if (bmp == null) return false;

            int bw = bmp.getWidth(), bh = bmp.getHeight();
            int mx = Math.max(bw, bh);
            if (mx > maxSide) {
                float s = (float) maxSide / mx;
                Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                        Math.max(1, Math.round(bw * s)), Math.max(1, Math.round(bh * s)), true);
                // createScaledBitmap may return the same object, so recycle only when a new bitmap
                // was made.
                if (scaled != bmp) bmp.recycle();
                bmp = scaled;
            }

            File file = file(ctx);
            if (file == null) return false;
            boolean ok;
            // Truncates any previous image; try-with-resources closes the stream even if compress
            // throws.
            try (FileOutputStream os = new FileOutputStream(file)) {
                ok = bmp.compress(Bitmap.CompressFormat.JPEG, 88, os);
                os.flush();
            }
            // Freed whether or not compression succeeded; nothing keeps a reference.
            bmp.recycle();
            // 保存成功后立即进入自选背景模式。
            if (ok) setMode(ctx, 1);
            return ok;
        } catch (Throwable t) {
            return false;
        } finally {
            // The stream may already be closed here; closeQuietly swallows any error from closing
            // again.
            closeQuietly(in);
        }
    }

    public static void clearImage(Context ctx) {
        try {
            File f = file(ctx);
            if (f != null && f.exists()) f.delete();
        } catch (Throwable ignored) {
        }
        // Runs even if deletion failed or threw, and also resets the bar mode to 0 through
        // setMode.
        setMode(ctx, 0);
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) try { in.close(); } catch (Throwable ignored) {}
    }

    /**
     * 按"文件标识"（修改时间 + 长度）缓存底图，文件变了就自动重解码。
     */
    private static Bitmap cachedBitmap(File f) {
        try {
            // Mixes modification time and length into one long; sCacheKey also feeds the blur
            // cache key.
            long key = f.lastModified() * 1315423911L + f.length();
            Bitmap b = sCache;
            if (b != null && !b.isRecycled() && key == sCacheKey) return b;
            Bitmap dec = BitmapFactory.decodeFile(f.getAbsolutePath());
            // A failed decode returns null but leaves the previous cached bitmap in place.
            if (dec == null) return null;
            sCache = dec;
            sCacheKey = key;
            return dec;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Stretched to fill the bounds, without any dim layer.
     */
    public static Drawable blurredCustom(Context ctx, int blurPct) {
        try {
            File f = file(ctx);
            if (f == null || !f.exists()) return null;
            Bitmap src = cachedBitmap(f);  // 缩小版 ≤1440，模糊用的就是它
            if (src == null) return null;
            int r = blurRadiusOf(blurPct);
            Bitmap outBmp = blurred(src, r);
            if (outBmp == null) return null;
            BitmapDrawable d = new BitmapDrawable(ctx.getResources(), outBmp);
            // 拉伸铺满
            d.setGravity(android.view.Gravity.FILL);
            d.setFilterBitmap(true);
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 自选背景做底图（不带亮度遮罩，居中显示）。 */
    public static Drawable blurredCustomCrop(Context ctx, int blurPct) {
        try {
            File f = file(ctx);
            if (f == null || !f.exists()) return null;
            Bitmap src = cachedBitmap(f);
            if (src == null) return null;
            int r = blurRadiusOf(blurPct);
            Bitmap outBmp = blurred(src, r);
            if (outBmp == null) return null;
            BitmapDrawable d = new BitmapDrawable(ctx.getResources(), outBmp);
            // 居中，不拉伸
            d.setGravity(android.view.Gravity.CENTER);
            d.setFilterBitmap(true);
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 自选背景：拉伸铺满 + 一层全屏半透明黑遮罩（透明度 = dim%）。 */
    public static Drawable customWithDimAndBlur(Context ctx, int dim, int blurPct) {
        // file() swallows its own errors, so this check needs no try.
        File f = file(ctx);
        if (f == null || !f.exists()) return null;
        try {
            Bitmap src = cachedBitmap(f);
            if (src == null) return null;
            int r = blurRadiusOf(blurPct);
            Bitmap bmp = blurred(src, r);
            if (bmp == null) return null;
            BitmapDrawable base = new BitmapDrawable(ctx.getResources(), bmp);
            base.setGravity(android.view.Gravity.FILL);
            base.setFilterBitmap(true);
            // Dim percent to alpha, e.g. 38 → 0.38 × 255 = 96.9 → 97.
            int a = Math.round(Math.max(0, Math.min(100, dim)) / 100f * 255);
            ColorDrawable overlay = new ColorDrawable(Color.argb(a, 0, 0, 0));
            LayerDrawable layer = new LayerDrawable(new android.graphics.drawable.Drawable[]{base, overlay});
            // Zero inset keeps the overlay covering exactly the same bounds as the image.
            layer.setLayerInset(1, 0, 0, 0, 0);
            return layer;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 自选背景：铺满 + 一层全屏半透明黑遮罩，模糊程度取当前设置。 */
    public static Drawable customWithDim(Context ctx, int dimPct) {
        // Blur comes from the stored setting, dim from the caller.
        return customWithDimAndBlur(ctx, dimPct, blurPct(ctx));
    }

    /**
     * Both dim and blur come from the stored settings.
     */
    public static Drawable custom(Context ctx) {
        return customWithDim(ctx, dim(ctx));
    }

    // ===== 分页面背景 =====
    /** 页面背景：开启且有图 → 自选背景；否则渐变。 */
    public static Drawable forPage(Activity a) {
        // Never returns null: falls back to ThemeMotif when custom mode is off, the file is
        // missing, or building the image fails. Since setMode(1) also sets bar mode 2, enabling
        // custom mode yields the transparent drawable until the bar mode is changed.
        if (active(a)) {
            // 透明状态栏模式 → 返回透明 ColorDrawable
            // 其它模式走自选背景
            if (barMode(a) == 2) return new ColorDrawable(Color.TRANSPARENT);
            Drawable d = custom(a);
            if (d != null) return d;
        }
        return new ThemeMotif(a);
    }

    // ===== 状态栏颜色跟随底图 =====
    /**
     * 取底图缩小后的平均色，过亮时压暗，用作状态栏底色。
     * fallback：未开启或拿不到图时返回 fallback。
     */
    public static int statusBarColor(Context ctx, int fallback) {
        try {
            // Decodes the file on every call instead of using sCache.
            if (!active(ctx)) return fallback;
            File f = file(ctx);
            if (f == null || !f.exists()) return fallback;
            // 用 inSampleSize 直接按小尺寸解码，再缩成宽 24 的小图取均值。
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 8;     // 大图降采样到 ~1/8，颜色均值小图够准
            Bitmap tmp = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            if (tmp == null) return fallback;
            int h = tmp.getHeight();
            // y is the height a 24-wide copy of 40% of the image would have; the whole decoded
            // image is squeezed into 24×y, e.g. 180×400 → regionH 160 → y = round(21.33) = 21,
            // giving 504 samples.
            int regionH = Math.max(1, Math.round(h * 0.40f));
            int x = 24, y = Math.max(1, Math.round(regionH * 24f / tmp.getWidth()));
            Bitmap sample = Bitmap.createScaledBitmap(tmp, x, y, true);
            if (sample != tmp) tmp.recycle();
            long sr = 0, sg = 0, sb = 0;
            int cnt = 0;
            int sw = sample.getWidth(), sh = sample.getHeight();
            for (int yy = 0; yy < sh; yy++) {
                for (int xx = 0; xx < sw; xx++) {
                    int p = sample.getPixel(xx, yy);
                    // Alpha is ignored; only RGB is averaged.
                    sr += (p >> 16) & 0xFF;
                    sg += (p >> 8) & 0xFF;
                    sb += p & 0xFF;
                    cnt++;
                }
            }
            sample.recycle();
            if (cnt <= 0) return fallback;
            int avgR = (int) (sr / cnt);
            int avgG = (int) (sg / cnt);
            int avgB = (int) (sb / cnt);
            // 亮度超过 0.55 时按比例压暗到 0.55
            double lum = (0.299 * avgR + 0.587 * avgG + 0.114 * avgB) / 255.0;
            if (lum > 0.55) {
                // All channels are scaled by the same factor, keeping the hue; e.g. (240,240,240)
                // has luma 0.941, factor 0.584, result 140 each.
                double factor = 0.55 / Math.max(0.01, lum);
                avgR = (int) Math.min(255, avgR * factor);
                avgG = (int) Math.min(255, avgG * factor);
                avgB = (int) Math.min(255, avgB * factor);
            }
            return Color.argb(0xFF, avgR, avgG, avgB);
        } catch (Throwable t) {
            return fallback;
        }
    }

    // ===== 状态栏样式 =====
    public static final String KEY_BAR = "hide_bar_mode";

    public static int barMode(Context ctx) {
        try {
            int v = HideStore.sp(ctx.getApplicationContext()).getInt(KEY_BAR, -1);
            // -1 marks an unset value; stored values are clamped to 0..2.
            if (v < 0) return 0;  // 还没设过：默认 0
            return Math.max(0, Math.min(2, v));
        } catch (Throwable t) { return 0; }
    }

    public static void setBarMode(Context ctx, int mode) {
        try {
            HideStore.sp(ctx.getApplicationContext()).edit()
                    .putInt(KEY_BAR, Math.max(0, Math.min(2, mode))).apply();
        } catch (Throwable ignored) {}
    }

    // ===== 前景 =====
    /** 取值 -1 / 0 / 1，其它值按 -1 处理 */
    public static int fgMode(Context ctx) {
        try {
            int v = HideStore.sp(ctx.getApplicationContext()).getInt(KEY_FG, -1);
            // Unset and out-of-range values both read as -1.
            return (v < -1 || v > 1) ? -1 : v;
        } catch (Throwable t) {
            return -1;
        }
    }

    public static void setFgMode(Context ctx, int mode) {
        try {
            int m = (mode < -1 || mode > 1) ? -1 : mode;
            HideStore.sp(ctx.getApplicationContext()).edit()
                    .putInt(KEY_FG, m).apply();
        } catch (Throwable ignored) {}
    }

    // ===== 卡片玻璃 / 按钮玻璃 / 颜色 =====
    public static boolean cardGlass(Context ctx) {
        // Only exactly 1 counts as on.
        try { return HideStore.sp(ctx.getApplicationContext()).getInt(KEY_CARD_GLASS, 0) == 1; }
        catch (Throwable t) { return false; }
    }
    public static void setCardGlass(Context ctx, boolean v) {
        try { HideStore.sp(ctx.getApplicationContext()).edit().putInt(KEY_CARD_GLASS, v ? 1 : 0).apply(); }
        catch (Throwable ignored) {}
    }
    public static boolean btnGlass(Context ctx) {
        try { return HideStore.sp(ctx.getApplicationContext()).getInt(KEY_BTN_GLASS, 0) == 1; }
        catch (Throwable t) { return false; }
    }
    public static void setBtnGlass(Context ctx, boolean v) {
        try { HideStore.sp(ctx.getApplicationContext()).edit().putInt(KEY_BTN_GLASS, v ? 1 : 0).apply(); }
        catch (Throwable ignored) {}
    }
    /** 未设置时为 0 */
    public static int cardColor(Context ctx) {
        // 0 marks unset; the transparent preset is 0x00FFFFFF, so it stays distinguishable from
        // unset.
        try { return HideStore.sp(ctx.getApplicationContext()).getInt(KEY_CARD_COLOR, 0); }
        catch (Throwable t) { return 0; }
    }
    public static void setCardColor(Context ctx, int v) {
        try { HideStore.sp(ctx.getApplicationContext()).edit().putInt(KEY_CARD_COLOR, v).apply(); }
        catch (Throwable ignored) {}
    }
    public static int btnColor(Context ctx) {
        try { return HideStore.sp(ctx.getApplicationContext()).getInt(KEY_BTN_COLOR, 0); }
        catch (Throwable t) { return 0; }
    }
    public static void setBtnColor(Context ctx, int v) {
        try { HideStore.sp(ctx.getApplicationContext()).edit().putInt(KEY_BTN_COLOR, v).apply(); }
        catch (Throwable ignored) {}
    }

    // ===== 预览缩略：按当前页面背景绘制 =====
    public static Bitmap previewThumb(Activity a, int w, int h) {
        try {
            // Size is clamped to at least 1 for the bitmap, but the raw w and h are used for the
            // drawable bounds.
            Bitmap b = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // In bar mode 2 with custom mode active this is fully transparent, so the thumbnail
            // stays empty.
            Drawable d = forPage(a);
            d.setBounds(0, 0, w, h);
            d.draw(c);
            return b;
        } catch (Throwable t) {
            return null;
        }
    }
}
