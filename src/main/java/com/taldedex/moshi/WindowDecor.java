/*
 * Builds the small square icon views shown as window decoration for a skin. icon first asks
 * Badges.bitmap for a bitmap for that skin and wraps it in an ImageView; if the result is null or
 * anything throws, it falls back to Ico, a View that paints a vector figure chosen by the skin in
 * onDraw. Both paths size the view to sizeDp converted to pixels through the display density and
 * set LinearLayout.LayoutParams, so the view is meant for a LinearLayout parent. The two-argument
 * icon reads the current skin and background from Theme, and iconWithGap calls icon and then
 * replaces its layout params with ones that add a right margin.
 */
package com.taldedex.moshi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 窗口装饰图标：优先使用位图，否则按皮肤用 Paint 绘制矢量图标。
 */
public final class WindowDecor {
    /**
     * Only the static factories are used; the private constructor keeps the class from being
     * instantiated.
     */
    private WindowDecor() {
    }

    /** 图标视图：有位图时显示位图，否则按皮肤绘制矢量图标。 */
    public static View icon(Context context, int skin, int buttonBg, int sizeDp) {
        // Pixels are dp times density, truncated toward zero by the int cast: sizeDp 18 at density
        // 2.625 gives 47.25, so a 47 px square.
        float d = context.getResources().getDisplayMetrics().density;
        int size = (int) (sizeDp * d);
        // 优先使用 Badges 提供的位图；取不到或出错时退回程序化矢量绘制
        try {
            Bitmap bmp = Badges.bitmap(skin);
            if (bmp != null) {
                ImageView iv = new ImageView(context);
                iv.setImageBitmap(bmp);
                // FIT_CENTER keeps the bitmap's aspect ratio and centres it in the square, so a
                // non-square bitmap leaves empty bands instead of being stretched.
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Width and height are both size, so the view is square whatever the bitmap's own
                // dimensions are.
                iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                return iv;
            }
        } catch (Throwable ignored) {
        }
        // Ico keeps the skin it is given here and reads it only when drawing, so the figure is
        // fixed for the life of this view.
        Ico ico = new Ico(context, skin, buttonBg);
        ico.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return ico;
    }

    /** 图标视图（沿用当前皮肤）。 */
    public static View icon(Context context, int sizeDp) {
        // The skin is whatever Theme.skin() returns at call time; a view created earlier keeps the
        // skin it was built with.
        return icon(context, Theme.skin(), Theme.BG, sizeDp);
    }

    /** 图标 + 右侧间距。 */
    public static View iconWithGap(Context context, int skin, int buttonBg, int sizeDp, float gapDp) {
        // icon has already set size-by-size params; they are rebuilt here because the margin must
        // live on the LayoutParams object the view ends up holding.
        View icon = icon(context, skin, buttonBg, sizeDp);
        try {
            // Same formula as in icon, so the replacement params keep the identical square size.
            int size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // The margin is also dp times density, truncated: gapDp 6 at density 2.75 gives 16.5,
            // so 16 px.
            lp.rightMargin = (int) (gapDp * context.getResources().getDisplayMetrics().density);
            // If anything in this block throws, the icon is still returned with the params icon
            // set, only without the gap.
            icon.setLayoutParams(lp);
        } catch (Throwable ignored) {
        }
        return icon;
    }

    /** 按 skin 绘制：不同皮肤对应各自的图案与主题色。 */
    private static final class Ico extends View {
        /**
         * One Paint is shared by every draw method and keeps its style, colour and stroke width
         * between methods and between frames, so each method sets the style and colour it needs
         * before drawing instead of relying on what the previous drawing left behind.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int skin;
        private final int buttonBg;

        Ico(Context c, int skin, int buttonBg) {
            super(c);
            this.skin = skin;
            this.buttonBg = buttonBg;
            // Round caps and joins are set once here and are never reset, so every stroked line,
            // arc and path of all skins gets rounded ends and corners.
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth();
            float h = getHeight();
            // Before layout the view can have zero size; returning early avoids computing r as
            // zero and drawing degenerate shapes.
            if (w <= 0 || h <= 0) return;
            // Any drawing error is swallowed, so whatever was drawn before the failure stays and
            // the draw pass continues instead of crashing.
            try {
                // SKIN_IOS and SKIN_IOSDARK share the ring drawing. Any skin not listed, including
                // SKIN_MACOS and negatives, falls to the traffic lights.
                switch (skin) {
                    case Theme.SKIN_IOS: drawIosRing(c, w, h); break;
                    case Theme.SKIN_GOD: drawHeavenSeal(c, w, h); break;
                    case Theme.SKIN_MINT: drawBubble(c, w, h); break;
                    case Theme.SKIN_SAKURA: drawAnimeGirl(c, w, h); break;
                    case Theme.SKIN_IOSDARK: drawIosRing(c, w, h); break;
                    case Theme.SKIN_WELLPAPER: drawHill(c, w, h); break;
                    case Theme.SKIN_PIXEL: drawPixelBlock(c, w, h); break;
                    case Theme.SKIN_SAKURA2: drawAnimeGirlPurple(c, w, h); break;
                    case Theme.SKIN_HUD: drawHudStrong(c, w, h); break;
                    case Theme.SKIN_AURORA: drawAuroraWaves(c, w, h); break;
                    case Theme.SKIN_TIANYI: drawTianyiGirl(c, w, h); break;
                    default: drawTrafficLights(c, w, h); break;
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Draws a gold seal centred in the view: a faint halo, two concentric rings, a diamond
         * outline with four spokes, and a filled core with a thin ring. Every size is a fraction
         * of r, half the shorter side, so the figure scales with the view and stays circular on a
         * non-square one.
         */
        private void drawHeavenSeal(Canvas c, float w, float h) {
            float cx = w / 2f;
            float cy = h / 2f;
            float r = Math.min(w, h) / 2f;

            p.setStyle(Paint.Style.FILL);
            p.setColor(0x22FFD766);
            // The halo radius is 1.18 r, more than half the shorter side, so it is clipped by the
            // view bounds along that axis; on a 48 px square r is 24 and the halo radius is about
            // 28.3.
            c.drawCircle(cx, cy, r * 1.18f, p);

            p.setStyle(Paint.Style.STROKE);
            // Stroke widths are floored at 1 px so the rings stay visible on tiny icons: with r
            // 10, 0.07 r is 0.7 and becomes 1, while with r 24 it is 1.68.
            p.setStrokeWidth(Math.max(1f, r * 0.07f));
            p.setColor(0xFFC8A24A);
            c.drawCircle(cx, cy, r * 0.92f, p);
            p.setStrokeWidth(Math.max(1f, r * 0.035f));
            p.setColor(0x99C8A24A);
            c.drawCircle(cx, cy, r * 0.72f, p);

            // The diamond's corners sit at s = 0.58 r on the axes, inside the 0.72 r ring; the
            // spokes below reach 0.70 r, past those corners and up to the inner ring.
            float s = r * 0.58f;
            Path diamond = new Path();
            diamond.moveTo(cx, cy - s);
            diamond.lineTo(cx + s, cy);
            diamond.lineTo(cx, cy + s);
            diamond.lineTo(cx - s, cy);
            diamond.close();
            p.setStrokeWidth(Math.max(1f, r * 0.075f));
            p.setColor(0xFFC8A24A);
            c.drawPath(diamond, p);

            p.setStrokeWidth(Math.max(1f, r * 0.03f));
            p.setColor(0x88C8A24A);
            float x = r * 0.70f;
            c.drawLine(cx, cy, cx, cy - x, p);
            c.drawLine(cx, cy, cx + x, cy, p);
            c.drawLine(cx, cy, cx, cy + x, p);
            c.drawLine(cx, cy, cx - x, cy, p);

            // The filled core is drawn after the spokes so it covers the point where they meet,
            // and the 0.20 r ring is drawn last around it.
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFE8C766);
            c.drawCircle(cx, cy, r * 0.14f, p);

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, r * 0.025f));
            p.setColor(0x99FFE9A8);
            c.drawCircle(cx, cy, r * 0.20f, p);
        }

        /** 冰雪蓝发、蓝眼的二次元少女。 */
        private void drawAnimeGirl(Canvas c, float w, float h) {
            // Horizontal offsets are multiples of r, but vertical positions are multiples of cy,
            // that is fractions of h / 2: cy * 1.86f is 0.93 h. On a square view the two agree; on
            // a non-square one the circles stay round while their placement stretches with the
            // height.
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
            // 后发（长发的主体片）
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF6FA8DC);
            // Each back-hair lock starts beside the head, bulges out to about 1.72 r from the
            // centre and ends at 1.86 cy, so on a square view its outer part lies past the edge
            // and is clipped; the second path mirrors the first by flipping the sign of each x
            // offset.
            Path hair = new Path();
            hair.moveTo(cx - r * 0.72f, cy * 0.72f);
            hair.quadTo(cx - r * 1.72f, cy * 0.9f, cx - r * 1.46f, cy * 1.86f);
            hair.quadTo(cx - r * 1.28f, cy * 1.3f, cx - r * 0.62f, cy * 1.06f);
            hair.close();
            c.drawPath(hair, p);
            Path hair2 = new Path();
            hair2.moveTo(cx + r * 0.72f, cy * 0.72f);
            hair2.quadTo(cx + r * 1.72f, cy * 0.9f, cx + r * 1.46f, cy * 1.86f);
            hair2.quadTo(cx + r * 1.28f, cy * 1.3f, cx + r * 0.62f, cy * 1.06f);
            hair2.close();
            c.drawPath(hair2, p);
            // 头顶发（盖住额头的顶发，衬出脸）
            p.setColor(0xFF8FC4F0);
            // Shapes are drawn back to front: the crown circle covers the inner ends of the back
            // hair, and the face circle, centred lower at 1.12 cy, then covers most of the crown
            // so only a band of hair shows above and around it.
            c.drawCircle(cx, cy * 1.02f, r * 0.82f, p);
            // 脸
            p.setColor(0xFFFFF5F8);
            c.drawCircle(cx, cy * 1.12f, r * 0.60f, p);
            // 刘海（两瓣，露出中间脸部）
            p.setColor(0xFFA8D4F5);
            Path bang = new Path();
            bang.moveTo(cx - r * 0.78f, cy * 0.84f);
            // The first curve forms the top edge, pulled up toward 0.18 cy; the next two dip down
            // to a point at cx + 0.06 r, 0.82 cy, so the lower edge has its notch just right of
            // centre.
            bang.quadTo(cx, cy * 0.18f, cx + r * 0.78f, cy * 0.84f);
            bang.quadTo(cx + r * 0.30f, cy * 0.60f, cx + r * 0.06f, cy * 0.82f);
            bang.quadTo(cx - r * 0.30f, cy * 0.58f, cx - r * 0.78f, cy * 0.84f);
            bang.close();
            c.drawPath(bang, p);
            // 双马尾（两侧垂发）
            p.setColor(0xFF9CCBF2);
            c.drawRoundRect(cx - r * 0.92f, cy * 0.80f, cx - r * 0.60f, cy * 1.60f, r * 0.16f, r * 0.16f, p);
            c.drawRoundRect(cx + r * 0.60f, cy * 0.80f, cx + r * 0.92f, cy * 1.60f, r * 0.16f, r * 0.16f, p);
            // 头顶装饰（白圆 + 描边）
            p.setColor(0xFFFFFFFF);
            c.drawCircle(cx - r * 0.52f, cy * 0.50f, r * 0.20f, p);
            c.drawCircle(cx - r * 0.20f, cy * 0.42f, r * 0.15f, p);
            p.setColor(0xFFE8F2FB);
            // The larger ornament is outlined by redrawing the same circle in stroke style; the
            // smaller one gets no outline, and the style goes back to FILL because the eyes below
            // are filled.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r * 0.045f);
            c.drawCircle(cx - r * 0.52f, cy * 0.50f, r * 0.20f, p);
            p.setStyle(Paint.Style.FILL);
            // 双眼：虹膜
            p.setColor(0xFF2E6FD0);
            c.drawCircle(cx - r * 0.25f, cy * 1.16f, r * 0.175f, p);
            c.drawCircle(cx + r * 0.25f, cy * 1.16f, r * 0.175f, p);
            // 瞳孔
            p.setColor(0xFF1B4A96);
            // Pupils sit 0.06 cy below the iris centres, toward the bottom of each iris.
            c.drawCircle(cx - r * 0.25f, cy * 1.22f, r * 0.1f, p);
            c.drawCircle(cx + r * 0.25f, cy * 1.22f, r * 0.1f, p);
            // 高光
            p.setColor(0xFFFFFFFF);
            // On both eyes the larger highlight is offset up and right and the smaller one down
            // and left by the same amounts, so both eyes show light from the same direction.
            c.drawCircle(cx - r * 0.205f, cy * 1.105f, r * 0.06f, p);
            c.drawCircle(cx - r * 0.305f, cy * 1.205f, r * 0.028f, p);
            c.drawCircle(cx + r * 0.295f, cy * 1.105f, r * 0.06f, p);
            c.drawCircle(cx + r * 0.195f, cy * 1.205f, r * 0.028f, p);
            // 腮红
            p.setColor(0x33FF7BA8);
            c.drawCircle(cx - r * 0.5f, cy * 1.38f, r * 0.12f, p);
            c.drawCircle(cx + r * 0.5f, cy * 1.38f, r * 0.12f, p);
            // 嘴（小弧）
            p.setColor(0xFFD9536F);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r * 0.05f);
            // Android measures arc angles clockwise from the positive x axis with y pointing down,
            // so starting at 20° and sweeping 140° traces the lower part of the small oval through
            // 90°, giving an upturned mouth.
            c.drawArc(cx - r * 0.12f, cy * 1.42f, cx + r * 0.12f, cy * 1.56f, 20f, 140f, false, p);
        }

        /** 紫发二次元少女。 */
        private void drawAnimeGirlPurple(Canvas c, float w, float h) {
            // Uses the same geometry as drawAnimeGirl with purple colours, except that the head
            // ornaments get no outline and no mouth is drawn, so this method ends with the Paint
            // still in FILL style.
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
            p.setStyle(Paint.Style.FILL);
            // 后发（紫色）
            p.setColor(0xFF7E57C2);
            Path hair = new Path();
            hair.moveTo(cx - r * 0.72f, cy * 0.72f);
            hair.quadTo(cx - r * 1.72f, cy * 0.9f, cx - r * 1.46f, cy * 1.86f);
            hair.quadTo(cx - r * 1.28f, cy * 1.3f, cx - r * 0.62f, cy * 1.06f);
            hair.close();
            c.drawPath(hair, p);
            Path hair2 = new Path();
            hair2.moveTo(cx + r * 0.72f, cy * 0.72f);
            hair2.quadTo(cx + r * 1.72f, cy * 0.9f, cx + r * 1.46f, cy * 1.86f);
            hair2.quadTo(cx + r * 1.28f, cy * 1.3f, cx + r * 0.62f, cy * 1.06f);
            hair2.close();
            c.drawPath(hair2, p);
            // 头顶发
            p.setColor(0xFFB39DDB);
            c.drawCircle(cx, cy * 1.02f, r * 0.82f, p);
            // 脸
            p.setColor(0xFFFFF5F8);
            c.drawCircle(cx, cy * 1.12f, r * 0.60f, p);
            // 刘海（两瓣，露出脸）
            p.setColor(0xFFC9B2E8);
            Path bang = new Path();
            bang.moveTo(cx - r * 0.78f, cy * 0.84f);
            bang.quadTo(cx, cy * 0.18f, cx + r * 0.78f, cy * 0.84f);
            bang.quadTo(cx + r * 0.30f, cy * 0.60f, cx + r * 0.06f, cy * 0.82f);
            bang.quadTo(cx - r * 0.30f, cy * 0.58f, cx - r * 0.78f, cy * 0.84f);
            bang.close();
            c.drawPath(bang, p);
            // 双马尾
            p.setColor(0xFFB9A0DC);
            c.drawRoundRect(cx - r * 0.92f, cy * 0.80f, cx - r * 0.60f, cy * 1.60f, r * 0.16f, r * 0.16f, p);
            c.drawRoundRect(cx + r * 0.60f, cy * 0.80f, cx + r * 0.92f, cy * 1.60f, r * 0.16f, r * 0.16f, p);
            // 头顶装饰（紫色圆）
            p.setColor(0xFF9C27B0);
            c.drawCircle(cx - r * 0.52f, cy * 0.50f, r * 0.20f, p);
            c.drawCircle(cx - r * 0.20f, cy * 0.42f, r * 0.15f, p);
            // 双眼：紫色虹膜
            p.setColor(0xFF7B1FA2);
            c.drawCircle(cx - r * 0.25f, cy * 1.16f, r * 0.175f, p);
            c.drawCircle(cx + r * 0.25f, cy * 1.16f, r * 0.175f, p);
            // 瞳孔
            p.setColor(0xFF4A148C);
            c.drawCircle(cx - r * 0.25f, cy * 1.22f, r * 0.1f, p);
            c.drawCircle(cx + r * 0.25f, cy * 1.22f, r * 0.1f, p);
            // 高光
            p.setColor(0xFFFFFFFF);
            c.drawCircle(cx - r * 0.205f, cy * 1.105f, r * 0.06f, p);
            c.drawCircle(cx - r * 0.305f, cy * 1.205f, r * 0.028f, p);
            c.drawCircle(cx + r * 0.295f, cy * 1.105f, r * 0.06f, p);
            c.drawCircle(cx + r * 0.195f, cy * 1.205f, r * 0.028f, p);
            // 腮红
            p.setColor(0x33E040FB);
            c.drawCircle(cx - r * 0.5f, cy * 1.38f, r * 0.12f, p);
            c.drawCircle(cx + r * 0.5f, cy * 1.38f, r * 0.12f, p);
        }

        /** HUD：雷达环 + 准星 */
        private void drawHudStrong(Canvas c, float w, float h) {
            // Three translucent filled discs of shrinking radius stack their alpha, so the middle
            // is the most opaque; the ring and crosshair are then stroked on top.
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
            // 底层光晕
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x33FF2E63);                       // 底光
            c.drawCircle(cx, cy, r * 1.0f, p);
            p.setColor(0x5500E5FF);                       // 内圈
            c.drawCircle(cx, cy, r * 0.78f, p);
            p.setColor(0x8800E5FF);                       // 核心圈
            c.drawCircle(cx, cy, r * 0.52f, p);
            // 亮青雷达环
            p.setStyle(Paint.Style.STROKE);
            // The ring's stroke is 0.16 r wide and centred on 0.62 r, so it covers 0.54 r to 0.70
            // r; the crosshair lines below reuse this width and colour because neither is changed
            // before them.
            p.setStrokeWidth(r * 0.16f);
            p.setColor(0xFF00E5FF);
            c.drawCircle(cx, cy, r * 0.62f, p);
            // 准星十字
            float span = r * 0.96f, gap = r * 0.40f;
            c.drawLine(cx - span, cy, cx - gap, cy, p);
            c.drawLine(cx + gap, cy, cx + span, cy, p);
            c.drawLine(cx, cy - span, cx, cy - gap, p);
            c.drawLine(cx, cy + gap, cx, cy + span, p);
            // 中心亮点
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFFF2E63);                       // 红色警示点
            c.drawCircle(cx, cy, r * 0.20f, p);
            p.setColor(0xFFFFFFFF);
            // Offset 0.07 r up and left of centre, this small white dot sits inside the red dot as
            // its highlight.
            c.drawCircle(cx - r * 0.07f, cy - r * 0.07f, r * 0.07f, p);
        }

        /** 天依风格少女（浅灰发、青绿眼）。 */
        private void drawTianyiGirl(Canvas c, float w, float h) {
            // Follows the same back-to-front layering and cy-based vertical placement as
            // drawAnimeGirl, with slightly wider hair and bangs and larger eyes, then adds a white
            // top with a teal strip at the bottom.
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
            // 后发
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFD9DCE8);
            Path hair = new Path();
            hair.moveTo(cx - r * 0.70f, cy * 0.74f);
            hair.quadTo(cx - r * 1.74f, cy * 0.94f, cx - r * 1.44f, cy * 1.90f);
            hair.quadTo(cx - r * 1.24f, cy * 1.32f, cx - r * 0.60f, cy * 1.08f);
            hair.close();
            c.drawPath(hair, p);
            Path hair2 = new Path();
            hair2.moveTo(cx + r * 0.70f, cy * 0.74f);
            hair2.quadTo(cx + r * 1.74f, cy * 0.94f, cx + r * 1.44f, cy * 1.90f);
            hair2.quadTo(cx + r * 1.24f, cy * 1.32f, cx + r * 0.60f, cy * 1.08f);
            hair2.close();
            c.drawPath(hair2, p);
            // 头顶发
            p.setColor(0xFFECEEF6);
            c.drawCircle(cx, cy * 1.02f, r * 0.84f, p);
            // 脸
            p.setColor(0xFFFFFBF8);
            c.drawCircle(cx, cy * 1.12f, r * 0.60f, p);
            // 刘海（露出脸）
            p.setColor(0xFFE4E7F1);
            Path bang = new Path();
            bang.moveTo(cx - r * 0.80f, cy * 0.86f);
            bang.quadTo(cx, cy * 0.16f, cx + r * 0.80f, cy * 0.86f);
            bang.quadTo(cx + r * 0.32f, cy * 0.58f, cx + r * 0.05f, cy * 0.84f);
            bang.quadTo(cx - r * 0.34f, cy * 0.56f, cx - r * 0.80f, cy * 0.86f);
            bang.close();
            c.drawPath(bang, p);
            // 双马尾
            p.setColor(0xFFDEE2EE);
            c.drawRoundRect(cx - r * 0.94f, cy * 0.80f, cx - r * 0.62f, cy * 1.62f, r * 0.16f, r * 0.16f, p);
            c.drawRoundRect(cx + r * 0.62f, cy * 0.80f, cx + r * 0.94f, cy * 1.62f, r * 0.16f, r * 0.16f, p);
            // 头顶装饰（白条 + 青绿圆）
            p.setColor(0xFFFFFFFF);
            // The white bar is drawn before the teal circle so the circle overlaps its upper edge,
            // and the pale dot is drawn last as a highlight up and left on the circle.
            c.drawRoundRect(cx - r * 0.86f, cy * 0.52f, cx - r * 0.10f, cy * 0.66f, r * 0.07f, r * 0.07f, p);
            p.setColor(0xFF00BFA0);
            c.drawCircle(cx - r * 0.46f, cy * 0.44f, r * 0.15f, p);
            p.setColor(0xFF7FE8D4);
            c.drawCircle(cx - r * 0.51f, cy * 0.39f, r * 0.055f, p);
            // 双眼：大眸 + 高光
            p.setColor(0xFF00BFA0);
            c.drawCircle(cx - r * 0.25f, cy * 1.16f, r * 0.185f, p);
            c.drawCircle(cx + r * 0.25f, cy * 1.16f, r * 0.185f, p);
            p.setColor(0xFF00897B);
            c.drawCircle(cx - r * 0.25f, cy * 1.23f, r * 0.105f, p);
            c.drawCircle(cx + r * 0.25f, cy * 1.23f, r * 0.105f, p);
            p.setColor(0xFFFFFFFF);
            c.drawCircle(cx - r * 0.205f, cy * 1.105f, r * 0.062f, p);
            c.drawCircle(cx - r * 0.305f, cy * 1.205f, r * 0.028f, p);
            c.drawCircle(cx + r * 0.295f, cy * 1.105f, r * 0.062f, p);
            c.drawCircle(cx + r * 0.195f, cy * 1.205f, r * 0.028f, p);
            // 腮红
            p.setColor(0x33F48FB1);
            c.drawCircle(cx - r * 0.5f, cy * 1.40f, r * 0.12f, p);
            c.drawCircle(cx + r * 0.5f, cy * 1.40f, r * 0.12f, p);
            // 微笑
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r * 0.055f);
            p.setColor(0xFFD07A8C);
            c.drawArc(cx - r * 0.14f, cy * 1.44f, cx + r * 0.14f, cy * 1.60f, 20f, 140f, false, p);
            // 白色上衣
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFFFFFFF);
            // The top spans 1.72 cy to 2.00 cy, the bottom 14 % of the height, ending exactly at
            // the bottom edge; the teal strip stops slightly short at 1.98 cy.
            c.drawRoundRect(cx - r * 0.52f, cy * 1.72f, cx + r * 0.52f, cy * 2.00f, r * 0.12f, r * 0.12f, p);
            p.setColor(0xFF00BFA0);
            c.drawRoundRect(cx - r * 0.10f, cy * 1.72f, cx + r * 0.10f, cy * 1.98f, r * 0.04f, r * 0.04f, p);
        }

        /** 极光纱带。*/
        private void drawAuroraWaves(Canvas c, float w, float h) {
            // Unlike the other figures, positions here are fractions of w and h directly, so the
            // bands stretch with the view's shape; only stroke widths and the star use the shorter
            // side.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            float t = Math.min(w, h) * 0.26f;
            p.setStrokeWidth(t);
            p.setColor(0x3300E676);
            // The wide translucent band, 0.26 of the shorter side, is stroked first as a glow
            // behind the three coloured bands; sweeping 140° from 200° covers the upper part of
            // the oval, since angles run clockwise with y pointing down.
            c.drawArc(w * 0.06f, h * 0.24f, w * 0.94f, h * 0.92f, 200f, 140f, false, p);
            float[] off = {0.02f, 0.20f, 0.38f};
            int[] col = {0xFF00E676, 0xFF7C4DFF, 0xFF00B8D9};
            float[] th = {0.14f, 0.11f, 0.09f};
            // Each band's oval shrinks with its offset o: for the second band, o 0.20 gives left
            // 0.16 w, top 0.34 h, right 0.84 w and bottom 0.86 h, so later bands are narrower,
            // lower and thinner, at 0.14, 0.11 and 0.09 of the shorter side.
            for (int i = 0; i < 3; i++) {
                p.setStrokeWidth(Math.min(w, h) * th[i]);
                p.setColor(col[i]);
                float o = off[i];
                float x0 = w * (0.06f + 0.5f * o);
                float y0 = h * (0.22f + 0.6f * o);
                float x1 = w * (0.94f - 0.5f * o);
                float y1 = h * (0.94f - 0.4f * o);
                c.drawArc(x0, y0, x1, y1, 200f, 140f, false, p);
            }
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFE4FFF4);
            float cx = w * 0.80f, cy = h * 0.20f, s = Math.min(w, h) * 0.13f;
            // The star has its four tips at distance s on the axes and its inner corners at 0.30 s
            // on the diagonals, centred at 0.80 w, 0.20 h with s 0.13 of the shorter side.
            Path sk = new Path();
            sk.moveTo(cx, cy - s);
            sk.lineTo(cx + s * 0.30f, cy - s * 0.30f);
            sk.lineTo(cx + s, cy);
            sk.lineTo(cx + s * 0.30f, cy + s * 0.30f);
            sk.lineTo(cx, cy + s);
            sk.lineTo(cx - s * 0.30f, cy + s * 0.30f);
            sk.lineTo(cx - s, cy);
            sk.lineTo(cx - s * 0.30f, cy - s * 0.30f);
            sk.close();
            c.drawPath(sk, p);
        }

        /** 气泡风：主题描边圆。 */
        private void drawBubble(Canvas c, float w, float h) {
            // Three stroked circles: a large one below the middle and two smaller ones up left and
            // up right, with vertical positions again multiples of cy.
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r * 0.16f);
            p.setColor(0xFF00A98F);
            c.drawCircle(cx, cy * 1.16f, r * 0.62f, p);
            c.drawCircle(cx - r * 0.52f, cy * 0.40f, r * 0.22f, p);
            c.drawCircle(cx + r * 0.56f, cy * 0.62f, r * 0.14f, p);
        }

        /** 像素方块：4x4 网格上的七格十字拼贴。 */
        private void drawPixelBlock(Canvas c, float w, float h) {
            // Cells are a quarter of the shorter side and the grid starts at the top-left corner,
            // so on a non-square view it is not centred.
            float cell = Math.min(w, h) / 4f;
            p.setStyle(Paint.Style.FILL);
            int[] colors = {0xFF00C853, 0xFFFFD600, 0xFFFF1744};
            // The seven cells form a cross whose arms meet at column 1, row 1; the right and lower
            // arms are two cells long and the left and upper arms one. Colours cycle by i % 3, so
            // cells 0, 3 and 6 are green, 1 and 4 yellow, 2 and 5 red.
            for (int i = 0; i < 7; i++) {
                p.setColor(colors[i % 3]);
                int[] cl = new int[][]{{0, 1}, {1, 0}, {1, 1}, {2, 1}, {1, 2}, {3, 1}, {1, 3}}[i];
                // Each entry is {column, row}, and multiplying by cell gives the square's top-left
                // corner: {3, 1} with cell 12 fills x 36 to 48, y 12 to 24.
                float x = cl[0] * cell, y = cl[1] * cell;
                c.drawRect(x, y, x + cell, y + cell, p);
            }
        }

        /** 山丘剪影：两层起伏山丘。*/
        private void drawHill(Canvas c, float w, float h) {
            // Both layers are closed back along the bottom edge, so everything under each curve is
            // filled; the far layer is drawn first so the near one covers it where they overlap.
            p.setStyle(Paint.Style.FILL);
            // 远景
            Path far = new Path();
            far.moveTo(0, h);
            far.lineTo(0, h * 0.62f);
            far.quadTo(w * 0.34f, h * 0.14f, w * 0.66f, h * 0.60f);
            far.quadTo(w * 0.84f, h * 0.82f, w, h * 0.66f);
            far.lineTo(w, h);
            far.close();
            p.setColor(0xFF2E7D32);
            c.drawPath(far, p);
            // 近景
            Path near = new Path();
            near.moveTo(0, h);
            near.lineTo(w * 0.30f, h * 0.80f);
            // The near hill rises in a straight line from the bottom-left corner to 0.30 w, 0.80
            // h, then curves up toward the 0.40 h control point and down to 0.86 h at the right
            // edge.
            near.quadTo(w * 0.58f, h * 0.40f, w, h * 0.86f);
            near.lineTo(w, h);
            near.close();
            p.setColor(0xFF0277BD);
            c.drawPath(near, p);
        }

        /** iOS 风双环：蓝环 + 浅蓝环。 */
        private void drawIosRing(Canvas c, float w, float h) {
            // The outer arc, radius 0.72 r, sweeps 250° clockwise from -80°, just past the top;
            // the inner arc, radius 0.40 r, sweeps 200° from 100°, just past the bottom. With a
            // 0.22 r stroke the bands cover 0.61 to 0.83 r and 0.29 to 0.51 r, leaving a gap
            // between them.
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r * 0.22f);
            p.setColor(0xFF007AFF);
            float r1 = r * 0.72f;
            c.drawArc(cx - r1, cy - r1, cx + r1, cy + r1, -80f, 250f, false, p);
            p.setColor(0xFF5AC8FA);
            float r2 = r * 0.40f;
            c.drawArc(cx - r2, cy - r2, cx + r2, cy + r2, 100f, 200f, false, p);
        }

        /** 红绿灯控制按钮：红 / 黄 / 绿 三盏。 */
        private void drawTrafficLights(Canvas c, float w, float h) {
            // Centres are at 0.20 w, 0.50 w and 0.80 w on the vertical middle, radius 0.19 of the
            // shorter side. On a 200 by 50 px view the radius is 9.5 and the centres 40, 100 and
            // 160, well apart; on a 100 px square the radius is 19 with centres 30 apart, so
            // neighbours overlap by 8 px and each later circle covers part of the one before.
            float dot = Math.min(w, h) * 0.19f;
            float cy = h / 2f;
            int[] colors = {0xFFFF5F57, 0xFFFEBC2E, 0xFF28C840};
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 3; i++) {
                p.setColor(colors[i]);
                float cx = w * (0.20f + i * 0.30f);
                c.drawCircle(cx, cy, dot, p);
            }
        }
    }

}
