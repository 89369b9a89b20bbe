/*
 * Paints a theme background entirely in code: a solid colour, or a top-to-bottom gradient from
 * Theme.BG to Theme.BG2, and then one decorative pattern chosen by Theme.MOTIF. draw() fills the
 * background with bgPaint and dispatches to a single motif method. Every motif method draws with
 * the one shared fxPaint, so each sets the style and colour it needs before drawing. Sizes pass
 * through dp() for screen density, and translucency comes from withAlpha(), which replaces a
 * colour's alpha byte. The two flower motifs share drawSakuraFlower and its reusable petal Path.
 */
package com.taldedex.moshi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** 主题背景：渐变底色 + 按主题绘制的花纹，纯代码绘制，不依赖额外资源文件。 */
public final class ThemeMotif extends Drawable {
    /**
     * Only dp() uses the context, reading the display density on each call.
     */
    private final Context ctx;
    /**
     * Used only for the background fill, gradient or solid.
     */
    private Paint bgPaint;
    /**
     * Shared by every motif, so a setting that only one motif changes stays on the paint for later
     * draws; drawAurora's ROUND stroke cap is one example.
     */
    private Paint fxPaint;
    /**
     * Reset before each of drawSakuraFlower's five petals instead of allocating a new Path per
     * petal.
     */
    private final Path petal = new Path();

    public ThemeMotif(Context context) {
        this.ctx = context;
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        float w = getBounds().width();
        float h = getBounds().height();
        // Empty or collapsed bounds draw nothing, not even the background.
        if (w <= 0 || h <= 0) return;

        // When the two colours are equal, no shader is used. Otherwise a new vertical gradient is
        // built on every draw, from BG at the top to BG2 at the bottom, clamped to the end
        // colours.
        if (Theme.BG == Theme.BG2) {
            canvas.drawColor(Theme.BG);
        } else {
            bgPaint.setShader(new LinearGradient(0, 0, 0, h,
                    Theme.BG, Theme.BG2, Shader.TileMode.CLAMP));
            canvas.drawRect(getBounds(), bgPaint);
        }

        // Any throwable from a motif is swallowed, leaving the background and whatever part of the
        // motif was already painted. A MOTIF value with no matching case draws the background
        // only.
        try {
            switch (Theme.MOTIF) {
                case Theme.MOTIF_IOS: drawDiagonal(canvas, w, h, 0xFF7A9AC8); break; // 斜线
                case Theme.MOTIF_SAKURA: drawSakura(canvas, w, h); break; // 樱色
                case Theme.MOTIF_GOD: drawGodHand(canvas, w, h); break; // 神之手
                case Theme.MOTIF_PIXEL: drawPixel(canvas, w, h); break; // 像素
                case Theme.MOTIF_MAC: drawMacGlass(canvas, w, h); break; // MacOS 磨砂
                case Theme.MOTIF_SAKURA2: drawSakuraPurple(canvas, w, h); break; // 樱紫
                case Theme.MOTIF_WELLPAPER: drawWellpaper(canvas, w, h); break; // 濡墨水花
                case Theme.MOTIF_HUD: drawHud(canvas, w, h); break;      // 全息HUD
                case Theme.MOTIF_MINT: drawBubbles(canvas, w, h); break;   // 水下灵泡
                case Theme.MOTIF_AURORA: drawAurora(canvas, w, h); break;   // 极光低语
                case Theme.MOTIF_TIANYI: drawTianyi(canvas, w, h); break;   // 天意的幻想
                case Theme.MOTIF_NEON: drawDots(canvas, w, h, 0xFFFFFFFF, 56f, 2.2f); break;   // 点点
            }
        } catch (Throwable ignored) {
        }
    }

    /** 斜线纹 */
    private void drawDiagonal(Canvas c, float w, float h, int color) {
        fxPaint.setShader(null);
        fxPaint.setStyle(Paint.Style.STROKE);
        fxPaint.setStrokeWidth(dp(1.2f));
        // withAlpha(0xFF7A9AC8, 26) gives 0x1A7A9AC8, about 10% opacity.
        fxPaint.setColor(withAlpha(color, 26));
        float gap = dp(34f);
        // Each 45-degree line spans h horizontally, so starting at x=-h lets lines that begin left
        // of the canvas still cross its lower-left area. For example, w=400, h=800 and gap=34 give
        // 36 lines.
        for (float x = -h; x < w; x += gap) {
            c.drawLine(x, 0, x + h, h, fxPaint);
        }
    }

    /** 圆点纹（含错落重复） */
    private void drawDots(Canvas c, float w, float h, int color, float gapDp, float radiusDp) {
        fxPaint.setShader(null);
        fxPaint.setStyle(Paint.Style.FILL);
        fxPaint.setColor(withAlpha(color, 58));
        float gap = dp(gapDp);
        float r = dp(radiusDp);
        for (float y = dp(20f); y < h; y += gap) {
            // Row parity comes from y/gap. Because the first row starts at 20dp, which is less
            // than the gap, rows alternate: with a 56dp gap, y=20, 76 and 132dp give 0, 1 and 2,
            // so every second row shifts by half a gap.
            boolean odd = ((int) (y / gap) % 2) == 1;
            for (float x = dp(20f) + (odd ? gap / 2f : 0f); x < w; x += gap) {
                c.drawCircle(x, y, r, fxPaint);
            }
        }
    }

    /** 水晶泡泡 */
    private void drawBubbles(Canvas c, float w, float h) {
        fxPaint.setShader(null);
        fxPaint.setStyle(Paint.Style.STROKE);
        fxPaint.setStrokeWidth(dp(1.4f));
        fxPaint.setColor(withAlpha(0xFF00A98F, 46));
        float step = dp(66f);
        // n 按泡泡逐个计数，决定行首错位与半径
        int n = 0;
        for (float y = dp(24f); y < h; y += step) {
            // n counts bubbles, not rows, so a row is shifted only when an odd number of bubbles
            // came before it. With an even count per row, the rows stay aligned.
            float xOff = (n % 2 == 1) ? step / 2f : 0f;
            for (float x = dp(24f) + xOff; x < w; x += step) {
                // The radius cycles through 7, 11 and 15dp as n%3 goes 0, 1, 2.
                float r = dp(n % 3 * 4 + 7);
                c.drawCircle(x, y, r, fxPaint);
                n++;
            }
        }
    }

    /** 樱色花瓣 */
    private void drawSakura(Canvas c, float w, float h) {
        fxPaint.setShader(null);
        fxPaint.setStyle(Paint.Style.FILL);
        float hSp = dp(78f), vSp = dp(86f);
        // n 按花朵逐个计数，决定行首错位、大小与颜色
        int n = 0;
        for (float y = dp(34f); y < h; y += vSp) {
            float xOff = (n % 2 == 1) ? hSp / 2f : 0f;
            for (float x = dp(30f) + xOff; x < w; x += hSp) {
                // Every fourth flower is larger (11dp against 7.5dp) and more opaque (70 against
                // 48). The colour cycles through three pinks independently of size.
                float r = dp(n % 4 == 0 ? 11f : 7.5f);
                int petalCol = (n % 3 == 0) ? 0xFFFF9EC4 : ((n % 3 == 1) ? 0xFFFFC2DA : 0xFFFFB0D0);
                fxPaint.setColor(withAlpha(petalCol, n % 4 == 0 ? 70 : 48));
                drawSakuraFlower(c, x, y, r);
                // Every fifth flower gets a leaf. The rotation (n%7)*11-32 ranges from -32 to 34
                // degrees; for example, n=5 gives 23.
                if (n % 5 == 0) {
                    fxPaint.setColor(withAlpha(0xFFFFA8CC, 40));
                    c.save();
                    // The pivot (x+2.2r, y+1.6r) is the centre of the oval, so the leaf turns in
                    // place. save/restore keeps the rotation from affecting later flowers.
                    c.rotate((n % 7) * 11 - 32, x + r * 2.2f, y + r * 1.6f);
                    // 花旁一片小叶
                    c.drawOval(x + r * 1.7f, y + r * 1.2f,
                            x + r * 2.7f, y + r * 2.0f, fxPaint);
                    c.restore();
                }
                n++;
            }
        }
    }

    /**
     * Relies on the caller having set FILL style. The paint is left in the stamen colour
     * afterwards, so callers set their colour again before the next flower.
     */
    private void drawSakuraFlower(Canvas c, float cx, float cy, float r) {
        // 调用方设好的花瓣色；每片花瓣画前重设（高光点会改掉画笔颜色）
        int petalCol = fxPaint.getColor();
        for (int i = 0; i < 5; i++) {
            // Five petals sit 72 degrees apart, starting at -90 degrees, which points up because
            // screen y grows downward.
            double a = i * (Math.PI * 2.0 / 5.0) - Math.PI / 2.0;
            // The highlight sits 0.62r out along the petal's axis.
            double hx = cx + Math.cos(a) * r * 0.62f;
            double hy = cy + Math.sin(a) * r * 0.62f;
            petal.reset();
            petal.moveTo(cx, cy);
            // Each petal is two quadratic curves, from the centre to a tip at 1.30r and back.
            // Their control points lie 0.45 rad either side of the axis at 1.08r, which gives a
            // rounded teardrop shape.
            double l = a - 0.45;
            double rr = a + 0.45;
            double cp1x = cx + Math.cos(l) * r * 1.08f;
            double cp1y = cy + Math.sin(l) * r * 1.08f;
            double end1x = cx + Math.cos(a) * r * 1.30f;
            double end1y = cy + Math.sin(a) * r * 1.30f;
            double cp2x = cx + Math.cos(rr) * r * 1.08f;
            double cp2y = cy + Math.sin(rr) * r * 1.08f;
            petal.quadTo((float) cp1x, (float) cp1y, (float) end1x, (float) end1y);
            petal.quadTo((float) cp2x, (float) cp2y, cx, cy);
            petal.close();
            fxPaint.setColor(petalCol);
            c.drawPath(petal, fxPaint);
            // 高光点
            fxPaint.setColor(withAlpha(0xFFFFFFFF, 26));
            c.drawCircle((float) hx, (float) hy, r * 0.16f, fxPaint);
        }
        // 中心蕊
        fxPaint.setColor(withAlpha(0xFFFFE082, 60));
        c.drawCircle(cx, cy, r * 0.26f, fxPaint);
    }

    /** 神之手：云海 + 神之巨手 + 天堂洞口与金光 */
    private void drawGodHand(Canvas c, float w, float h) {
        fxPaint.setShader(null);

        // ── 1. 云海（层叠的云层）──
        float[] bankY = {h - dp(28f), h - dp(58f), h - dp(92f)};
        // The three cloud rows sit 28, 58 and 92dp above the bottom edge. Higher rows use larger,
        // fainter circles.
        int[] bankA = {110, 82, 58};
        float[] bankR = {dp(46f), dp(62f), dp(80f)};
        for (int i = 0; i < 3; i++) {
            fxPaint.setStyle(Paint.Style.FILL);
            fxPaint.setColor(withAlpha(0xFFFFFFFF, bankA[i]));
            float y = bankY[i], r = bankR[i], step = r * 0.86f;
            int idx = 0;
            // The circles start one radius left of the canvas and run one radius past the right
            // edge, so the bank has no gaps at the sides. A step of 0.86r makes neighbouring
            // circles overlap.
            for (float x = -r; x < w + r; x += step, idx++) {
                // Bumps cycle every three circles (raised 0.30r, level, raised 0.16r), giving the
                // cloud top an uneven outline.
                float bump = ((idx % 3 == 0) ? (-r * 0.30f) : ((idx % 3 == 1) ? 0f : (-r * 0.16f)));
                c.drawCircle(x, y + bump, r, fxPaint);
            }
        }

        // ── 2. 神之巨手（云间伸出）──
        float handX = w * 0.72f, handY = h * 0.17f;
        // Palm, glow and rays are measured upward from handY, which is 17% of the height, in
        // multiples of palmH; handX is 72% of the width.
        float palmW = dp(52f), palmH = dp(44f);
        int skin = withAlpha(0xFFE8D9B8, 96);
        int shade = withAlpha(0xFFC9A227, 78);
        // 手掌轮廓（上窄下宽梯形）
        Path palm = new Path();
        // The palm spans from 2.70 to 0.62 palmH above handY. Its half-width is 0.30 palmW at the
        // top and 0.44 palmW at the bottom.
        palm.moveTo(handX - palmW * 0.30f, handY - palmH * 2.70f);
        palm.lineTo(handX + palmW * 0.30f, handY - palmH * 2.70f);
        palm.lineTo(handX + palmW * 0.44f, handY - palmH * 0.62f);
        palm.lineTo(handX - palmW * 0.44f, handY - palmH * 0.62f);
        palm.close();
        fxPaint.setStyle(Paint.Style.FILL);
        fxPaint.setColor(skin);
        c.drawPath(palm, fxPaint);
        fxPaint.setStyle(Paint.Style.STROKE);
        fxPaint.setStrokeWidth(dp(3.2f));
        fxPaint.setColor(shade);
        // A shaded stroke runs along the top edge, 0.04 palmH below it.
        c.drawLine(handX - palmW * 0.30f, handY - palmH * 2.66f, handX + palmW * 0.30f, handY - palmH * 2.66f, fxPaint);
        // 手腕
        fxPaint.setStyle(Paint.Style.FILL);
        fxPaint.setColor(skin);
        // The wrist is centred on handY and is 1.44 palmH tall.
        c.drawRoundRect(handX - palmW * 0.50f, handY - palmH * 0.72f,
                handX + palmW * 0.50f, handY + palmH * 0.72f, dp(14), dp(14), fxPaint);
        // 五指（略张开）
        float[] ang = {-58f, -29f, 0f, 29f, 58f};
        float[] len = {0.72f, 0.92f, 1.0f, 0.92f, 0.72f};
        float fw = palmW * 0.205f;
        for (int i = 0; i < 5; i++) {
            // Finger length is 1.55 palmH scaled per finger; with palmH at 44dp, the middle finger
            // is 68.2dp long.
            float ln = palmH * 1.55f * len[i];
            c.save();
            // Each finger is drawn in a frame moved to 0.52 palmH below handY and then rotated, so
            // a rect extending along +y fans downward from that point. save/restore undoes the
            // frame for each finger.
            c.translate(handX, handY + palmH * 0.52f);
            c.rotate(ang[i]);
            fxPaint.setColor(skin);
            c.drawRoundRect(-fw / 2f, -fw * 0.30f, fw / 2f, ln, fw / 2f, fw / 2f, fxPaint);
            c.restore();
        }

        // ── 3. 天堂洞口（巨手的光源）──
        fxPaint.setStyle(Paint.Style.FILL);
        fxPaint.setColor(withAlpha(0xFFFFD766, 26));
        // The glow is centred 2.20 palmH above handY, within the upper palm, with a radius of
        // 120dp.
        c.drawCircle(handX, handY - palmH * 2.20f, dp(120f), fxPaint);
        fxPaint.setStyle(Paint.Style.STROKE);
        fxPaint.setStrokeWidth(dp(1.6f));
        fxPaint.setColor(withAlpha(0xFFFFE9A8, 30));
        for (int i = 0; i < 7; i++) {
            // The seven ray angles are -π/2 + (i-3)*0.34 rad, covering about ±1.02 rad around
            // straight up. Each ray runs from 70dp to 190dp away from the glow centre.
            double ra = (float) (-Math.PI / 2.0) + (i - 3) * 0.34f;
            float r1 = dp(70f), r2 = dp(190f);
            c.drawLine((float) (handX + Math.cos(ra) * r1), (float) (handY - palmH * 2.20f + Math.sin(ra) * r1),
                    (float) (handX + Math.cos(ra) * r2), (float) (handY - palmH * 2.20f + Math.sin(ra) * r2), fxPaint);
        }
    }

    /** MacOS 磨砂玻璃：半透明斜带 + 极细横线 */
    private void drawMacGlass(Canvas c, float w, float h) {
        fxPaint.setShader(null);
        fxPaint.setStyle(Paint.Style.STROKE);
        // Three strokes share one diagonal, 70, 52 and 34dp wide with alpha 26, 19 and 12, so
        // their overlap is densest along the centre line.
        for (int i = 0; i < 3; i++) {
            fxPaint.setStrokeWidth(dp(70 - i * 18));
            fxPaint.setColor(withAlpha(0xFFFFFFFF, 26 - i * 7));
            c.drawLine(w * 0.42f, -dp(20), w + dp(30), h * 0.42f, fxPaint);
        }
        fxPaint.setStrokeWidth(dp(1f));
        fxPaint.setColor(withAlpha(0xFF7A8699, 18));
        float grid = dp(46f);
        // Hairlines every 46dp stop at 90% of the height and are inset 24dp from each side.
        for (float y = dp(30); y < h * 0.9f; y += grid) {
            c.drawLine(dp(24), y, w - dp(24), y, fxPaint);
        }
    }

    /** 濡墨水花：波浪层 */
    private void drawWellpaper(Canvas c, float w, float h) {
        // Each later layer starts 46dp lower, with a smaller lift (16, 12 and 8% of h), more
        // segments (3, 4 and 5) and a higher alpha, and it paints over the earlier layers.
        float base = h * 0.62f;
        int[] cols = {0xFF2E7D32, 0xFF0277BD, 0xFF01579B};
        float[] lifts = {0.16f, 0.12f, 0.08f};
        int[] alphas = {26, 36, 48};
        for (int i = 0; i < 3; i++) {
            Path p = new Path();
            float lift = h * lifts[i];
            float y0 = base + i * dp(46f);
            // The outline starts below and left of the canvas and closes past the bottom-right
            // corner, so the fill reaches every edge under the wave.
            p.moveTo(-dp(10), h + dp(10));
            p.lineTo(-dp(10), y0);
            int segs = 3 + i;
            float seg = (w + dp(20)) / segs;
            // s runs up to segs inclusive, so the last point lands at w+10dp; with w=360 and i=0,
            // seg is about 126.7 and the points fall at x=-10, 116.7, 243.3 and 370. Even points
            // sit at y0 and odd points at the crest y0-lift, each reached by a curve whose control
            // lies half a segment back.
            for (int s = 0; s <= segs; s++) {
                float sx = -dp(10) + s * seg;
                float sy = (s % 2 == 0) ? y0 : (y0 - lift);
                float cx = sx - seg * 0.5f;
                float cy = y0 - lift * ((s % 2 == 0) ? 0.92f : 0.08f);
                if (s == 0) p.lineTo(sx, sy);
                else p.quadTo(cx, cy, sx, sy);
            }
            p.lineTo(w + dp(10), h + dp(10));
            p.close();
            fxPaint.setShader(null);
            fxPaint.setStyle(Paint.Style.FILL);
            fxPaint.setColor(withAlpha(cols[i], alphas[i]));
            c.drawPath(p, fxPaint);
        }
    }

    /** 像素：网格 + 方块堆叠 */
    private void drawPixel(Canvas c, float w, float h) {
        fxPaint.setShader(null);
        fxPaint.setStyle(Paint.Style.FILL);
        fxPaint.setColor(withAlpha(0xFFF2F2F7, 26));
        float cell = dp(34f);
        float dot = dp(3.2f);
        // Dots 3.2dp square are drawn every 34dp.
        for (float y = dp(16); y < h; y += cell) {
            for (float x = dp(16); x < w; x += cell) {
                c.drawRect(x, y, x + dot, y + dot, fxPaint);
            }
        }
        fxPaint.setColor(withAlpha(0xFF00C853, 40));
        // A step of four cells from the same start overdraws every fourth dot in each direction
        // with a green square 1.6 times larger, anchored at the same corner.
        for (float y = dp(16); y < h; y += cell * 4f) {
            for (float x = dp(16); x < w; x += cell * 4f) {
                float s = dot * 1.6f;
                c.drawRect(x, y, x + s, y + s, fxPaint);
            }
        }
        int[] colors = {0xFF00C853, 0xFFFFD600, 0xFFFF1744};
        float[][] pos = {{0.10f, 0.06f}, {0.90f, 0.10f}, {0.14f, 0.92f}, {0.88f, 0.90f}};
        // Four L-shaped blocks sit near the corners: a 13dp square with 7dp tabs to the right and
        // below. The colours cycle through three, so the fourth block reuses green.
        for (int i = 0; i < pos.length; i++) {
            float px = w * pos[i][0], py = h * pos[i][1];
            fxPaint.setColor(withAlpha(colors[i % 3], 34));
            c.drawRect(px, py, px + dp(13), py + dp(13), fxPaint);
            c.drawRect(px + dp(13), py, px + dp(20), py + dp(7), fxPaint);
            c.drawRect(px, py + dp(13), px + dp(7), py + dp(20), fxPaint);
        }
    }

    /** 樱紫：紫色花瓣纹 */
    private void drawSakuraPurple(Canvas c, float w, float h) {
        fxPaint.setShader(null);
        fxPaint.setStyle(Paint.Style.FILL);
        fxPaint.setColor(withAlpha(0xFF9C27B0, 26));
        // Two large faint glows are drawn behind the flowers.
        c.drawCircle(w * 0.16f, h * 0.10f, dp(160f), fxPaint);
        fxPaint.setColor(withAlpha(0xFF7C4DFF, 20));
        c.drawCircle(w * 0.90f, h * 0.72f, dp(150f), fxPaint);
        float hSp = dp(78f), vSp = dp(86f);
        // n 按花朵逐个计数，决定行首错位、大小与颜色
        int n = 0;
        // Uses the same staggered grid and counter rules as drawSakura, but with purple colours,
        // alpha 74 or 50, and no leaves.
        for (float y = dp(34f); y < h; y += vSp) {
            float xOff = (n % 2 == 1) ? hSp / 2f : 0f;
            for (float x = dp(30f) + xOff; x < w; x += hSp) {
                float r = dp(n % 4 == 0 ? 11f : 7.5f);
                int petalCol = (n % 3 == 0) ? 0xFFCE93D8 : ((n % 3 == 1) ? 0xFFB39DDB : 0xFFE1BEE7);
                fxPaint.setColor(withAlpha(petalCol, n % 4 == 0 ? 74 : 50));
                drawSakuraFlower(c, x, y, r);
                n++;
            }
        }
    }

    /** 全息 HUD：青色网格 + 扫描光带 + 角标 + 数据块 */
    private void drawHud(Canvas c, float w, float h) {
        fxPaint.setShader(null);
        // 细网格
        fxPaint.setStyle(Paint.Style.STROKE);
        fxPaint.setStrokeWidth(dp(0.9f));
        fxPaint.setColor(withAlpha(0xFF00E5FF, 42));
        float grid = dp(22f);
        for (float gx = 0; gx < w; gx += grid) c.drawLine(gx, 0, gx, h, fxPaint);
        for (float gy = 0; gy < h; gy += grid) c.drawLine(0, gy, w, gy, fxPaint);
        // 粗网格
        fxPaint.setStrokeWidth(dp(1.8f));
        fxPaint.setColor(withAlpha(0xFF00E5FF, 78));
        // The coarse lines fall on every fourth fine line and redraw it thicker and brighter.
        float bigGrid = grid * 4f;
        for (float gx = 0; gx < w; gx += bigGrid) c.drawLine(gx, 0, gx, h, fxPaint);
        for (float gy = 0; gy < h; gy += bigGrid) c.drawLine(0, gy, w, gy, fxPaint);
        // 扫描光带
        fxPaint.setStyle(Paint.Style.FILL);
        fxPaint.setColor(withAlpha(0xFF00E5FF, 96));
        // A bright 2.4dp line at 26% of the height sits inside a fainter band 26dp tall.
        float bandY = h * 0.26f;
        c.drawRect(0, bandY, w, bandY + dp(2.4f), fxPaint);
        fxPaint.setColor(withAlpha(0xFF00E5FF, 40));
        c.drawRect(0, bandY - dp(12f), w, bandY + dp(14f), fxPaint);
        // 暖色扫描线（与主色分层）
        fxPaint.setColor(withAlpha(0xFFFF2E63, 88));
        float band2 = h * 0.68f;
        c.drawRect(0, band2, w, band2 + dp(2f), fxPaint);
        // 四角角标
        fxPaint.setStyle(Paint.Style.STROKE);
        fxPaint.setStrokeWidth(dp(3f));
        fxPaint.setColor(withAlpha(0xFF00E5FF, 150));
        // Each corner bracket is two 46dp lines from a point inset 16dp, running inward along both
        // edges.
        float m = dp(16f), len = dp(46f);
        c.drawLine(m, m, m + len, m, fxPaint);
        c.drawLine(m, m, m, m + len, fxPaint);
        c.drawLine(w - m, m, w - m - len, m, fxPaint);
        c.drawLine(w - m, m, w - m, m + len, fxPaint);
        c.drawLine(m, h - m, m + len, h - m, fxPaint);
        c.drawLine(m, h - m, m, h - m - len, fxPaint);
        c.drawLine(w - m, h - m, w - m - len, h - m, fxPaint);
        c.drawLine(w - m, h - m, w - m, h - m - len, fxPaint);
        // HUD 数据块（右上角）
        fxPaint.setStyle(Paint.Style.FILL);
        fxPaint.setColor(withAlpha(0xFFFF2E63, 130));
        // The block is 36 by 10dp, placed 22dp from the right edge and 20dp from the top.
        c.drawRect(w - dp(58f), dp(20f), w - dp(22f), dp(30f), fxPaint);
    }

    /** 极光低语：极光带 + 雨丝 + 星点粒子 */
    private void drawAurora(Canvas c, float w, float h) {
        fxPaint.setShader(null);
        // 极光带
        fxPaint.setStyle(Paint.Style.STROKE);
        // No other motif resets the cap, so it stays ROUND on fxPaint afterwards.
        fxPaint.setStrokeCap(Paint.Cap.ROUND);
        // Each row holds a colour, an alpha and a stroke width in dp.
        int[][] bands = {{0xFF00E676, 46, 26}, {0xFF7C4DFF, 38, 18}, {0xFF00B8D9, 32, 12}};
        for (int i = 0; i < bands.length; i++) {
            fxPaint.setColor(withAlpha(bands[i][0], bands[i][1]));
            fxPaint.setStrokeWidth(dp(bands[i][2]));
            Path p = new Path();
            // The bands are based at 30, 46 and 62% of the height. Each curve rises from 50dp
            // below y0 at the left edge to 10dp above y0 past the right edge, bowed upward by a
            // control point 120dp above y0 at 42% of the width.
            float y0 = h * (0.3f + i * 0.16f);
            p.moveTo(-dp(10), y0 + dp(50));
            p.quadTo(w * 0.42f, y0 - dp(120), w + dp(10), y0 - dp(10));
            c.drawPath(p, fxPaint);
        }
        // 雨丝
        fxPaint.setStrokeWidth(dp(1.2f));
        // Rain streaks run from 10% to 62% of the height, slanting 8dp to the right.
        for (float x = dp(30); x < w; x += dp(46f)) {
            float y1 = h * 0.1f, y2 = h * 0.62f;
            fxPaint.setColor(withAlpha(0xFF00E676, 22));
            c.drawLine(x, y1, x + dp(8f), y2, fxPaint);
        }
        // 低星粒子
        fxPaint.setStyle(Paint.Style.FILL);
        // i counts particles across all rows, so a row's 38dp offset depends on how many particles
        // came before it. Every third particle is larger and brighter, and no rows start at or
        // below 75% of the height.
        int i = 0;
        for (float y = dp(26); y < h * 0.75f; y += dp(88f)) {
            float xOff = (i % 2 == 1) ? dp(38f) : 0f;
            for (float x = dp(30) + xOff; x < w; x += dp(76f), i++) {
                float rr = dp(i % 3 == 0 ? 2.4f : 1.5f);
                fxPaint.setColor(withAlpha(0xFFE4FFF4, (i % 3 == 0) ? 150 : 90));
                c.drawCircle(x, y, rr, fxPaint);
            }
        }
    }

    /** 天意的幻想：圆环符文 + 波浪线 + 水滴粒子 */
    private void drawTianyi(Canvas c, float w, float h) {
        fxPaint.setShader(null);
        // 圆环符文（右上角）
        fxPaint.setStyle(Paint.Style.STROKE);
        fxPaint.setColor(withAlpha(0xFF00BFA0, 44));
        fxPaint.setStrokeWidth(dp(1.4f));
        // Two rings, radii 112dp and 78.4dp, plus a crosshair, all centred at 84% of the width and
        // 16% of the height.
        float cx = w * 0.84f, cy = h * 0.16f, rr = dp(112f);
        c.drawCircle(cx, cy, rr, fxPaint);
        c.drawCircle(cx, cy, rr * 0.7f, fxPaint);
        c.drawLine(cx - rr, cy, cx + rr, cy, fxPaint);
        c.drawLine(cx, cy - rr, cx, cy + rr, fxPaint);
        // 波浪线
        int[][] lines = {{0xFF00BFA0, 44}, {0xFF26C6DA, 36}, {0xFF7FA79A, 28}};
        for (int i = 0; i < lines.length; i++) {
            fxPaint.setColor(withAlpha(lines[i][0], lines[i][1]));
            fxPaint.setStrokeWidth(dp(i == 0 ? 2.4f : 1.6f));
            Path p = new Path();
            // The wave lines sit at 60, 72 and 84% of the height, with amplitudes of 9, 13 and
            // 17dp; the first line is thicker.
            float y0 = h * (0.6f + i * 0.12f);
            float amp = dp(9 + i * 4f);
            float amp2 = dp(54f);
            float x = -dp(12);
            p.moveTo(x, y0);
            boolean up = true;
            // Each pass adds a 54dp half-wave whose control point is alternately above and below
            // y0, stopping once x passes 12dp beyond the right edge. At density 1 with w=360, x
            // runs from -12 to 420, which is 8 half-waves.
            while (x < w + dp(12)) {
                float cqy = up ? (y0 - amp) : (y0 + amp);
                p.quadTo(x + amp2 / 2f, cqy, x + amp2, y0);
                x += amp2;
                up = !up;
            }
            c.drawPath(p, fxPaint);
        }
        // 水滴粒子
        fxPaint.setStyle(Paint.Style.FILL);
        // As in drawAurora, i counts drops across all rows, and its parity decides each row's
        // offset. Every third drop is larger (5.2dp against 3.4dp) and more opaque.
        int i = 0;
        for (float y = dp(30); y < h; y += dp(104f)) {
            float xOff = (i % 2 == 1) ? dp(46f) : 0f;
            for (float x = dp(36) + xOff; x < w; x += dp(92f), i++) {
                int col = (i % 3 == 0) ? 0xFF9FE0CC : 0xFFB2E8D8;
                float rr2 = dp(i % 3 == 0 ? 5.2f : 3.4f);
                fxPaint.setColor(withAlpha(col, (i % 3 == 0) ? 92 : 62));
                Path petal = new Path();
                // Two curves run from the top point to the bottom point, bulging 0.92 rr2 to each
                // side, which forms a pointed lens shape.
                petal.moveTo(x, y - rr2);
                petal.quadTo(x + rr2 * 0.92f, y, x, y + rr2);
                petal.quadTo(x - rr2 * 0.92f, y, x, y - rr2);
                petal.close();
                c.drawPath(petal, fxPaint);
            }
        }
    }

    private float dp(float v) {
        // For example, a density of 2.0 makes dp(34) equal 68 px.
        return v * ctx.getResources().getDisplayMetrics().density;
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255 and then placed in the top byte, replacing the colour's own
        // alpha; withAlpha(0xFF00E5FF, 300) gives 0xFF00E5FF.
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (color & 0xFFFFFF);
    }

    /**
     * The requested alpha is not applied; translucency comes only from the withAlpha values inside
     * each motif.
     */
    @Override public void setAlpha(int alpha) {}
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        try {
            // The filter reaches only the motif paint; the bgPaint background is still drawn
            // unfiltered.
            fxPaint.setColorFilter(colorFilter);
        } catch (Throwable ignored) {
        }
    }
    @Override
    @Deprecated
    public int getOpacity() {
        // Reports OPAQUE regardless of the theme colours.
        return PixelFormat.OPAQUE;
    }
}
