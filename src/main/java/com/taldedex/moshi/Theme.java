/*
 * Holds the app's whole color palette as mutable static fields and switches it between skins.
 * applySkin(int) overwrites the palette for a skin id and records base colors. applyFgMode,
 * applyCardColor/applyBtnColor and setCardAlpha/setBtnAlpha then adjust those bases.
 * apply(Activity) pushes BG, BAR and status-bar icon lightness onto one window, consulting ThemeBg
 * for a custom background. The fields are shared global state with no locking except around the
 * listener list; consistent colors need the order applySkin, then the adjusters, then apply on
 * each window, then fireSkinChanged so registered Runnables can redraw.
 */
package com.taldedex.moshi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Single source of truth for UI colors.
 *
 * <p>All colors used by the UI should come from {@link #BG}, {@link #CARD},
 * {@link #TEXT} etc., which are set by {@link #applySkin(int)} and applied to an
 * activity's window by {@link #apply(Activity)}.
 */
public final class Theme {
    /**
     * Only static members exist; the private constructor blocks instantiation.
     */
    private Theme() {}

    // ----- Initial colors (before any skin is applied) -----
    public static int BG = 0xFFF2F2F7;
    /**
     * CARD is the color actually drawn for cards, derived from CARD_BASE by setCardAlpha and
     * overwritten by applySkin, so a direct write to CARD is lost on the next of those calls.
     */
    public static int CARD = 0xFFFFFFFF;
    public static int TEXT = 0xFF1C1C1E;
    public static int HINT = 0xFF8E8E93;
    /**
     * TEXT_BASE and HINT_BASE hold the skin's own text colors, captured at the end of applySkin,
     * so applyFgMode(-1) can undo a forced white or dark foreground.
     */
    public static int TEXT_BASE = 0xFF1C1C1E;
    public static int HINT_BASE = 0xFF8E8E93;
    public static int SEPARATOR = 0xFFE5E5EA;
    public static int BAR = 0xFFE8E8ED;

    // Accent colors
    public static int PRIMARY = 0xFF007AFF;
    public static int SUCCESS = 0xFF34C759;
    public static int DANGER = 0xFFFF3B30;

    // Surfaces
    public static int CARD_STROKE = 0xFFE5E5EA;
    public static int INSET = 0xFFF2F2F7;
    /**
     * BTN_BG works like CARD: it is BTN_BG_BASE with the alpha chosen in setBtnAlpha.
     */
    public static int BTN_BG = 0xFFF2F2F7;
    public static int BTN_BG_BASE = 0xFFF2F2F7;
    public static int BTN_BG_PRESSED = 0xFFE0E0E5;
    public static int CARD_BASE = 0xFFFFFFFF;
    // Switch tracks
    public static int TRACK_OFF = 0xFFAEAEB2;
    public static int TRACK_ON = 0xFF007AFF;
    public static int SWITCH_ON_BOLD = 0xFF0A6CFF;   // 加粗开关开启态
    public static int SWITCH_OFF_BOLD = 0xFF8E8E93;  // 加粗开关关闭态
    public static int THUMB = 0xFFFFFFFF;
    // Warning panel colors.
    public static int WARN_BG = 0xFFF6E7BF;
    public static int WARN_TEXT = 0xFF6B4E00;
    /** 次强调色。 */
    public static int ACCENT2 = 0xFF8C6D1F;
    /** 第三强调色。 */
    public static int ACCENT3 = 0xFF6E7B8B;
    /** 没有自己强调色的皮肤用这两个（启动时的值）。 */
    private static final int ACCENT2_DEF = ACCENT2, ACCENT3_DEF = ACCENT3;
    /** 背景第二色。 */
    public static int BG2 = 0xFFE3D2AE;
    /** 按钮描边。 */
    public static int BTN_STROKE = 0xFFC9AE7A;
    /** 弱背景。 */
    public static int BG_ALT = 0xFFEFE2C6;

    /**
     * Every applySkin branch writes this, but apply(Activity) colors the status bar from BG or
     * ThemeBg, not from this field.
     */
    public static int STATUSBAR = 0xFFF3E9D2;

    // ---------- 皮肤系统 ----------
    public static final int SKIN_MACOS   = 0;
    public static final int SKIN_IOS     = 1;
    public static final int SKIN_GOD     = 2;
    public static final int SKIN_PINK    = 3;
    public static final int SKIN_NIGHT   = 4;
    public static final int SKIN_MINT    = 5;
    public static final int SKIN_SAKURA  = 6;
    public static final int SKIN_CYBER   = 7;
    public static final int SKIN_IOSDARK = 8;
    public static final int SKIN_ANDROID = 9;
    public static final int SKIN_WELLPAPER = 10;
    public static final int SKIN_MECHA   = 11;
    public static final int SKIN_PIXEL   = 12;
    public static final int SKIN_SAKURA2 = 13;
    public static final int SKIN_HUD     = 14;
    /**
     * Ids are not in declaration order here (16 is listed before 15). SKIN_COUNT is one past the
     * highest id, 18, and equals the length of skinNames(), while skinOrder() lists only nine
     * selectable ids.
     */
    public static final int SKIN_AURORA  = 16;
    public static final int SKIN_BLAZE   = 15;
    public static final int SKIN_TIANYI  = 17;
    public static final int SKIN_GODNIGHT = 18;
    public static final int SKIN_COUNT   = 19;

    // ---------- 前景模式 ----------
    // fgMode<0：还原当前皮肤的 TEXT/HINT；
    // 0=白字（适配深底）；其它=深字（适配浅底）。同时替换描边、分隔、按压态及卡片/按钮基色。
    public static void applyFgMode(int fgMode) {
        // A negative mode restores only TEXT and HINT; INSET, the strokes, the separator, the
        // pressed color and the card/button bases keep whatever a previous mode 0 or non-zero call
        // forced until the next applySkin. CARD and BTN_BG are not touched here, so setCardAlpha
        // and setBtnAlpha must run afterwards for new bases to show.
        try {
            if (fgMode < 0) {
                TEXT = TEXT_BASE; HINT = HINT_BASE;
                return;
            }
            if (fgMode == 0) {
                TEXT = 0xFFFFFFFF;
                HINT = 0xCCFFFFFF;            // 80% white
                INSET = 0xFF3A3A3C;
                CARD_STROKE = 0x33ffffff;     // 描边/分隔 白 @20%
                BTN_STROKE = 0x33ffffff;
                SEPARATOR = 0x33ffffff;
                BTN_BG_PRESSED = 0xFF2C2C2E;
                // Replacing CARD_BASE and BTN_BG_BASE here also discards any color set earlier
                // through applyCardColor or applyBtnColor.
                CARD_BASE = 0xFF1C1C1E;
                BTN_BG_BASE = 0xFF2C2C2E;
            } else {
                // Every mode other than negative or 0 lands here, so 1 and 7 give the same
                // dark-text palette.
                TEXT = 0xFF15171A;
                HINT = 0xCC15171A;
                INSET = 0xFFF2F2F7;
                CARD_STROKE = 0x33000000;
                BTN_STROKE = 0x33000000;
                SEPARATOR = 0x33000000;
                BTN_BG_PRESSED = 0xFFE5E5EA;
                CARD_BASE = 0xFFFFFFFF;
                BTN_BG_BASE = 0xFFF7F8FA;
            }
        } catch (Throwable ignored) {}
    }

    // ---------- 卡片透明度 ----------
    // CARD = CARD_BASE，其 alpha 按 pct（0..100）缩放；色相不变。
    public static void setCardAlpha(int pct) {
        // Reads CARD_BASE rather than CARD, so calls do not compound: setCardAlpha(50) twice still
        // gives half the base alpha, not a quarter.
        try { CARD = withPct(CARD_BASE, pct); } catch (Throwable ignored) {}
    }
    /**
     * Scales only the alpha byte and keeps RGB. Example: base 0xFFFFFFFF, pct 50 gives
     * round(255*50/100f) = round(127.5) = 128, so 0x80FFFFFF; pct 150 is clamped to 100 and
     * returns the base alpha unchanged.
     */
    public static int withPct(int base, int pct) {
        try {
            // The unsigned shift makes an opaque alpha come out as 255, not -1.
            int alpha = base >>> 24;
            int p = Math.max(0, Math.min(100, pct));
            // Float division keeps the fraction before rounding; with base alpha 0x33 (51) and pct
            // 50 the result is round(25.5) = 26.
            int newA = Math.round(alpha * p / 100f);
            return (newA << 24) | (base & 0x00FFFFFF);
        } catch (Throwable ignored) { return base; }
    }
    /** 当前卡片基础色。 */
    public static int cardBaseColor() { return CARD_BASE; }
    /** 当前按钮背基础色。 */
    public static int btnBaseColor() { return BTN_BG_BASE; }
    // ---------- 按钮背透明度 ----------
    // BTN_BG = BTN_BG_BASE，其 alpha 按 pct（0..100）缩放；色相不变。
    public static void setBtnAlpha(int pct) {
        // Like setCardAlpha, this starts from the base each time, so the latest pct wins.
        try { BTN_BG = withPct(BTN_BG_BASE, pct); } catch (Throwable ignored) {}
    }
    // ---------- 换色 ----------
    // 替换卡片/按钮基色；c == 0 时不变。透明度由 setCardAlpha/setBtnAlpha 另行施加。
    public static void applyCardColor(int c) {
        // Zero means no replacement, so a fully transparent black base cannot be chosen. Only the
        // base changes; CARD follows at the next setCardAlpha.
        try { if (c == 0) return; CARD_BASE = c; } catch (Throwable ignored) {}
    }
    public static void applyBtnColor(int c) {
        try { if (c == 0) return; BTN_BG_BASE = c; } catch (Throwable ignored) {}
    }

    /**
     * fgOnTint: 任意背景色→可读的前景色。
     * 算法：亮度 = 0.299R+0.587G+0.114B。亮度>150→深字，否则把该色向白色提亮 55% 作为浅字。
     */
    public static int fgOnTint(int tintColor) {
        // Input alpha is ignored and the result is always opaque.
        int r = (tintColor >> 16) & 0xFF, g = (tintColor >> 8) & 0xFF, b = tintColor & 0xFF;
        double lum = 0.299 * r + 0.587 * g + 0.114 * b;
        // Worked case: 0xFF007AFF gives r=0, g=122, b=255, lum = 71.6 + 29.1 = 100.7, which is not
        // above 150, so the lightened branch runs.
        if (lum > 150) return 0xFF1B1B1F;
        // Each channel moves 55% of its distance to 255, truncated; for the example above r
        // becomes 140, g 122+73 = 195, b stays 255, giving 0xFF8CC3FF.
        int lr = r + (int) ((255 - r) * 0.55f), lg = g + (int) ((255 - g) * 0.55f), lb = b + (int) ((255 - b) * 0.55f);
        return 0xFF000000 | (lr << 16) | (lg << 8) | lb;
    }

    /** 分组标题文字色：暗色皮肤为白，否则为黑。 */
    public static int sectionText() { return sDark ? 0xFFFFFFFF : 0xFF000000; }

    // ---------- General palette accessors ----------
    public static int primary() { return PRIMARY; }
    /**
     * Each accessor reads the field at call time, so a color fetched before applySkin or an
     * adjuster stays stale in whatever holds it.
     */
    public static int bg()      { return BG; }
    public static int card()    { return CARD; }
    public static int text()    { return TEXT; }
    public static int hint()    { return HINT; }
    public static int separator() { return SEPARATOR; }
    public static int bar()     { return BAR; }
    public static int success() { return SUCCESS; }
    public static int danger()  { return DANGER; }
    /** 旧暗色标志，恒为 false。 */
    public static boolean isDarkLegacy() { return false; }

    /**
     * Does nothing; apply(Activity) still calls it first.
     */
    public static void init(Context ctx) {
        // 空操作。
        return;
    }

    /** Apply current palette to an activity (window background, status bar and navigation bar). */
    public static void apply(Activity a) {
        // A null activity leaves every window untouched.
        if (a == null) return;
        init(a);
        try {
            Window w = a.getWindow();
            // Android draws setStatusBarColor and setNavigationBarColor only when the window has
            // this flag.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= 30) {
                // On API 30 and above the content is laid out inside the system bar insets, so a
                // transparent status bar shows the window background, not content.
                try { w.setDecorFitsSystemWindows(true); } catch (Throwable ignored) {}
            }
            int statusColor = BG;
            // darkBar true means the bar is dark and needs light icons; it is passed negated to
            // setStatusBarLight.
            boolean darkBar = sDark; // true=暗底→浅图标
            int barMode = 0;
            boolean bgActive;
            try {
                // If barMode throws, it stays 0; if active throws after barMode succeeded,
                // bgActive is false. Either way the plain branch runs.
                barMode = ThemeBg.barMode(a);
                bgActive = ThemeBg.active(a);
            } catch (Throwable ignored) {
                bgActive = false;
            }
            // Mode 2 is the only path that sets the custom drawable as window background; a null
            // drawable leaves the previous window background in place.
            if (barMode == 2 && bgActive) {
                // 自定义背景透出到透明状态栏。
                try {
                    Drawable bd = ThemeBg.custom(a);
                    if (bd != null) w.setBackgroundDrawable(bd);
                } catch (Throwable ignored) {}
                darkBar = true;
                // Status color 0 is fully transparent, letting the window background show, and
                // darkBar forces light icons over it.
                statusColor = 0;
            } else if (barMode == 1 && bgActive) {
                try { w.setBackgroundDrawable(new ColorDrawable(BG)); } catch (Throwable ignored) {}
                // BG is passed as the second argument; a result equal to BG keeps the skin's icon
                // lightness. If this call throws, the outer catch skips setting the bar colors and
                // icons.
                int barColor = ThemeBg.statusBarColor(a, BG);
                // 状态栏使用非皮肤色时改用浅色图标。
                if (barColor != BG) { statusColor = barColor; darkBar = true; }
            } else {
                try { w.setBackgroundDrawable(new ColorDrawable(BG)); } catch (Throwable ignored) {}
            }
            w.setStatusBarColor(statusColor);
            // The navigation bar is transparent only in mode 2 with an active background; every
            // other path uses BAR.
            if (barMode == 2 && bgActive) w.setNavigationBarColor(0x00000000);
            else w.setNavigationBarColor(BAR);
            setStatusBarLight(w, !darkBar);
        } catch (Throwable ignored) {}
    }

    /**
     * Sets icon lightness for both status and navigation bars together, through the view flags
     * and, on API 30 and above, also through WindowInsetsController.
     */
    public static void setStatusBarLight(Window w, boolean light) {
        if (w == null) return;
        try {
            View d = w.getDecorView();
            int flags = d.getSystemUiVisibility();
            final int LIGHT_STATUS_MASK = 0x00002000;
            final int LIGHT_NAV_MASK = 0x00000010;
            // light sets both light bits; dark clears them and also clears
            // SYSTEM_UI_FLAG_LOW_PROFILE.
            if (light) flags |= LIGHT_STATUS_MASK | LIGHT_NAV_MASK;
            else flags &= ~(LIGHT_STATUS_MASK | LIGHT_NAV_MASK | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            d.setSystemUiVisibility(flags);
        } catch (Throwable ignored) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsetsController insetsController = w.getInsetsController();
                if (insetsController != null) {
                    int appearance = light
                            ? (WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                            : 0;
                    // The mask limits the change to the two light-bar appearance bits, so other
                    // appearance flags are kept; appearance 0 clears both.
                    insetsController.setSystemBarsAppearance(
                            appearance,
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                                    | WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            } catch (Throwable ignored) {}
        }
    }

    /** Build an AlertDialog.Builder styled to match the current theme. */
    public static AlertDialog.Builder dialog(Context ctx) {
        // All styling comes from UiKit.ThemedBuilder; this only constructs it for the given
        // context.
        return new UiKit.ThemedBuilder(ctx);
    }

    /** Return color with its alpha replaced by the given alpha level. */
    public static int tint(int color, int alpha) {
        // Only the low 8 bits of alpha count: tint(0xFF007AFF, 0x40) gives 0x40007AFF, and alpha
        // 300 becomes 300 & 0xFF = 44.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    // ============================================================
    // 皮肤 API
    // ============================================================
    /** 当前皮肤。 */
    public static int skin() { return sSkin; }
    /** 当前皮肤是否为暗色系。 */
    public static boolean isDark() { return sDark; }
    /** 可选皮肤数量。 */
    public static int skinCount() { return skinOrder().length; }
    /** 该皮肤是否仍可选（防存了已删皮肤）。 */
    public static boolean isSkinAlive(int sk) {
        // Membership is tested against skinOrder(), not skinNames(): SKIN_IOS (1) has a name entry
        // but returns false.
        try { for (int x : skinOrder()) if (x == sk) return true; } catch (Throwable ignored) {} return false;
    }
    /** 皮肤名称（按皮肤索引）。 */
    public static String[] skinNames() {
        // Position i holds the name for skin id i; a new array is built on each call.
        return new String[]{
                "MacBook风",     // 0
                "（已删除）",    // 1
                "天帝模式",      // 2
                "（已删除）",    // 3
                "暗夜紫",        // 4
                "（已删除）",    // 5
                "樱花二次元",    // 6
                "（已删除）",    // 7
                "iOS 深色",      // 8
                "（已删除）",    // 9
                "原生壁纸风",    // 10
                "（已删除）",    // 11
                "像素复古",      // 12
                "紫色二次元",    // 13
                "暗黑游戏 HUD",  // 14
                "烈焰橙红",      // 15
                "（已删除）",    // 16
                "洛天依二次元",  // 17
                "天帝模式·夜"   // 18
        };
    }
    /** 皮肤显示顺序。 */
    public static int[] skinOrder() {
        // Picker order for skins; skinCount() returns its length, 9, and isSkinAlive accepts only
        // these ids.
        return new int[]{
                SKIN_GOD, SKIN_MACOS, SKIN_IOSDARK, SKIN_SAKURA, SKIN_SAKURA2, SKIN_TIANYI,
                SKIN_HUD, SKIN_WELLPAPER, SKIN_PIXEL
        };
    }
    /** 皮肤名称（索引越界时取最近端）。 */
    public static String skinName(int sk) {
        // Out-of-range ids clamp to the nearest end: -1 gives the name at 0 and 25 gives the name
        // at 18.
        try { String[] n = skinNames(); int i = Math.max(0, Math.min(n.length - 1, sk)); return n[i]; } catch (Throwable ignored) { return "?"; }
    }
    /** 皮肤一句话说明。 */
    public static String skinDesc(int sk) {
        // Ids without a case, such as SKIN_BLAZE, SKIN_NIGHT and SKIN_GODNIGHT, get the default
        // text.
        switch (sk) {
            case SKIN_MACOS:  return "中性白灰 · 最朴素，适合白天办公";
            case SKIN_IOS:    return "iOS 蓝白 · 经典观感（v7.8 之前的默认）";
            case SKIN_GOD:    return "天帝模式 · 玄金（象牙白 + 赤金 + 墨字；文字为天帝口气）";
            case SKIN_MINT:   return "浅青 + 气泡 · 清爽";
            case SKIN_SAKURA: return "樱花二次元 · 粉白 + 天蓝对撞，底纹是樱花与飘落花瓣";
            case SKIN_IOSDARK:return "iOS 深色 · 纯黑 + iOS 蓝";
            case SKIN_WELLPAPER: return "原生壁纸风 · 安卓官方壁纸那种淡山峦剪影";
            case SKIN_PIXEL:  return "像素复古 · 深灰 + 点阵 + 高饱和三色";
            case SKIN_SAKURA2:return "紫色二次元 · 紫樱 + 紫光点（少女标志也是紫的）";
            case SKIN_HUD:    return "暗黑游戏 HUD · 接近纯黑 + 强发光青红（像游戏辅助工具）";
            case SKIN_AURORA: return "翡翠极光 · 深墨绿 + 翡翠绿与极光紫，冷冽通透（暗色系）";
            case SKIN_TIANYI: return "洛天依二次元 · 浅青白 + 翠绿，中国风少女（银灰发 + 翠绿瞳）";
            default:          return "自定义主题";
        }
    }

    /** 皮肤的三个主按钮颜色。 */
    public static int[] btnColors(int sk) {
        // Each entry is three packed ARGB colors in signed decimal, in a new array per call; ids
        // without a case share the default trio.
        switch (sk) {
            case SKIN_MACOS:   return new int[]{-13577896, -15043, -47814};
            case SKIN_IOS:     return new int[]{-13318311, -10827526, -50384};
            case SKIN_GOD:     return new int[]{-6654925, -13735053, -5754337};
            case SKIN_MINT:    return new int[]{-16733809, -12747777, -38037};
            case SKIN_SAKURA:  return new int[]{-41826, -14702372, -7453523};
            case SKIN_IOSDARK: return new int[]{-13577896, -16087809, -47814};
            case SKIN_WELLPAPER: return new int[]{-13730510, -16615491, -3790808};
            case SKIN_PIXEL:   return new int[]{-16725933, -10752, -59580};
            case SKIN_SAKURA2: return new int[]{-6543440, -8630785, -2080517};
            case SKIN_HUD:     return new int[]{-16718337, -53661, -8090};
            case SKIN_AURORA:  return new int[]{-16718218, -8630785, -44462};
            case SKIN_TIANYI:  return new int[]{-16728160, -14235942, -2074758};
            default:           return new int[]{-13722012, -12747777, -2614432};
        }
    }

    /** 皮肤变动代（切换到不同皮肤时递增）。 */
    public static int rev() { return sRev; }

    /** 应用一套皮肤，一次性覆盖全局颜色变量。 */
    public static void applySkin(int skin) {
        try {
            // sRev changes only when the id differs, so reapplying the current skin after edits
            // leaves rev() unchanged.
            if (skin != sSkin) sRev++;
            sSkin = skin;
            // Cases that do not assign ACCENT2 or ACCENT3 keep these start-up values, not the
            // previous skin's. Unknown or removed ids fall to the default branch, but sSkin still
            // keeps the raw id.
            ACCENT2 = ACCENT2_DEF; ACCENT3 = ACCENT3_DEF;
            // Each branch sets sDark, MOTIF and the palette together; fields a branch does not
            // assign keep their previous values.
            switch (skin) {
                case SKIN_MACOS: sDark = false; MOTIF = MOTIF_NONE; BG=-855305; BG2=-855305; CARD=-1; TEXT=-14935010; HINT=-7434605; SEPARATOR=-1710614; BAR=-1513235; STATUSBAR=-855305; PRIMARY=-16087809; SUCCESS=-13577896; DANGER=-47814; CARD_STROKE=-2235930; BTN_STROKE=-2235930; INSET=-855305; BTN_BG=-526086; BTN_BG_PRESSED=-1512722; BG_ALT=-1512722; TRACK_OFF=-5329230; TRACK_ON=-16087809; SWITCH_ON_BOLD=-16093953; SWITCH_OFF_BOLD=-7434605; THUMB=-1; WARN_BG=-2341; WARN_TEXT=-9744896; ACCENT2=-10752; ACCENT3=-8750452; ACCENT2=-21760; ACCENT3=-10847596; ACCENT2=-16615491; ACCENT3=-8480087; ACCENT2=-10006364; ACCENT3=-7699306; ACCENT2=-10593050; ACCENT3=-6645086; ACCENT2=-8090; ACCENT3=-10851702; ACCENT2=-14702372; ACCENT3=-5211488; ACCENT2=-12747777; ACCENT3=-8411744; ACCENT2=-11677471; ACCENT3=-6122286; ACCENT2=-6533684; ACCENT3=-5211501; ACCENT2=-7574241; ACCENT3=-9536629; ACCENT2=-10593050; ACCENT3=-7434605; ACCENT2=-10593050; ACCENT3=-7434605; break;
                case SKIN_IOS: sDark = false; MOTIF = MOTIF_IOS; BG=-855305; BG2=-1905929; CARD=-1; TEXT=-14935010; HINT=-7434605; SEPARATOR=-1710614; BAR=-1513235; STATUSBAR=-855305; PRIMARY=-16745729; SUCCESS=-13318311; DANGER=-50384; CARD_STROKE=-1710614; BTN_STROKE=-2235412; INSET=-855305; BTN_BG=-1; BTN_BG_PRESSED=-1446154; BG_ALT=-1446154; TRACK_OFF=-5329230; TRACK_ON=-16745729; SWITCH_ON_BOLD=-16093953; SWITCH_OFF_BOLD=-7434605; THUMB=-1; WARN_BG=-2341; WARN_TEXT=-9744896; break;
                case SKIN_GOD: sDark = false; MOTIF = MOTIF_NONE; BG=-527124; BG2=-527124; CARD=-1; TEXT=-15000801; HINT=-7699080; SEPARATOR=-1580848; BAR=-856607; STATUSBAR=-527124; PRIMARY=-6654925; SUCCESS=-13730469; DANGER=-6607838; CARD_STROKE=-1383470; BTN_STROKE=-2173246; INSET=-922401; BTN_BG=-1; BTN_BG_PRESSED=-1054504; BG_ALT=-1054504; TRACK_OFF=-3554898; TRACK_ON=-6654925; SWITCH_ON_BOLD=-8495834; SWITCH_OFF_BOLD=-6646908; THUMB=-1; WARN_BG=-2337; WARN_TEXT=-9744896; break;
                case SKIN_MINT: sDark = false; MOTIF = MOTIF_MINT; BG=-1509644; BG2=-3281947; CARD=-1; TEXT=-15650001; HINT=-11568266; SEPARATOR=-2889242; BAR=-2297619; STATUSBAR=-1509644; PRIMARY=-16733809; SUCCESS=-13707917; DANGER=-38037; CARD_STROKE=-4202791; BTN_STROKE=-4202791; INSET=-1509644; BTN_BG=-1; BTN_BG_PRESSED=-2231826; BG_ALT=-2231826; TRACK_OFF=-5715515; TRACK_ON=-16733809; SWITCH_ON_BOLD=-16740487; SWITCH_OFF_BOLD=-8411744; THUMB=-1; WARN_BG=-2858; WARN_TEXT=-9744896; break;
                case SKIN_SAKURA: sDark = false; MOTIF = MOTIF_SAKURA; BG=-2566; BG2=-8722; CARD=-1; TEXT=-12901837; HINT=-6654320; SEPARATOR=-8980; BAR=-6413; STATUSBAR=-2566; PRIMARY=-41826; SUCCESS=-14702372; DANGER=-1499549; CARD_STROKE=-20781; BTN_STROKE=-20781; INSET=-3849; BTN_BG=-1; BTN_BG_PRESSED=-6413; BG_ALT=-6413; TRACK_OFF=-1525552; TRACK_ON=-41826; SWITCH_ON_BOLD=-1033082; SWITCH_OFF_BOLD=-3170116; THUMB=-1; WARN_BG=-3888; WARN_TEXT=-8761344; break;
                case SKIN_IOSDARK: sDark = true; MOTIF = MOTIF_NEON; BG=-16777216; BG2=-16051680; CARD=-14935010; TEXT=-1; HINT=-5197640; SEPARATOR=-13882322; BAR=-16119284; STATUSBAR=-16777216; PRIMARY=-16087809; SUCCESS=-13577896; DANGER=-47814; CARD_STROKE=-11908530; BTN_STROKE=-11908530; INSET=-13882322; BTN_BG=-13882322; BTN_BG_PRESSED=-12961220; BG_ALT=-12961220; TRACK_OFF=-9803154; TRACK_ON=-16087809; SWITCH_ON_BOLD=-16087809; SWITCH_OFF_BOLD=-6645086; THUMB=-1; WARN_BG=-12963320; WARN_TEXT=-8062; break;
                case SKIN_WELLPAPER: sDark = false; MOTIF = MOTIF_WELLPAPER; BG=-1379336; BG2=-3152656; CARD=-1; TEXT=-15588562; HINT=-10783612; SEPARATOR=-2562064; BAR=-2298892; STATUSBAR=-1379336; PRIMARY=-13730510; SUCCESS=-16615491; DANGER=-3790808; CARD_STROKE=-2562064; BTN_STROKE=-3744535; INSET=-1050629; BTN_BG=-1; BTN_BG_PRESSED=-2232842; BG_ALT=-2232842; TRACK_OFF=-5651502; TRACK_ON=-13730510; SWITCH_ON_BOLD=-14983648; SWITCH_OFF_BOLD=-8480087; THUMB=-1; WARN_BG=-2341; WARN_TEXT=-9744896; break;
                case SKIN_PIXEL: sDark = true; MOTIF = MOTIF_PIXEL; BG=-15066592; BG2=-14474450; CARD=-14013898; TEXT=-855305; HINT=-5723976; SEPARATOR=-12961208; BAR=-14671832; STATUSBAR=-15066592; PRIMARY=-16725933; SUCCESS=-16725933; DANGER=-59580; CARD_STROKE=-11908516; BTN_STROKE=-11908516; INSET=-14474450; BTN_BG=-13487554; BTN_BG_PRESSED=-12698036; BG_ALT=-12698036; TRACK_OFF=-11908516; TRACK_ON=-16725933; SWITCH_ON_BOLD=-16718218; SWITCH_OFF_BOLD=-8750452; THUMB=-855305; WARN_BG=-12963320; WARN_TEXT=-10752; break;
                case SKIN_SAKURA2: sDark = false; MOTIF = MOTIF_SAKURA2; BG=-593413; BG2=-1648139; CARD=-1; TEXT=-13755843; HINT=-7705691; SEPARATOR=-1517067; BAR=-1055750; STATUSBAR=-593413; PRIMARY=-6543440; SUCCESS=-8630785; DANGER=-2080517; CARD_STROKE=-2506000; BTN_STROKE=-2506000; INSET=-791813; BTN_BG=-1; BTN_BG_PRESSED=-1450760; TRACK_OFF=-3888930; TRACK_ON=-6543440; SWITCH_ON_BOLD=-7461718; SWITCH_OFF_BOLD=-4941109; THUMB=-1; WARN_BG=-793099; WARN_TEXT=-9823334; ACCENT2=-8630785; ACCENT3=-4941109; BG_ALT=-1450760; break;
                case SKIN_HUD: sDark = true; MOTIF = MOTIF_HUD; BG=-16447990; BG2=-16116704; CARD=-15985118; TEXT=-1639937; HINT=-8398616; SEPARATOR=-15453622; BAR=-16315630; STATUSBAR=-16447990; PRIMARY=-16718337; SUCCESS=-16711779; DANGER=-53661; CARD_STROKE=-16718337; BTN_STROKE=-14779764; INSET=-16115674; BTN_BG=-15717830; BTN_BG_PRESSED=-15255218; TRACK_OFF=-14466737; TRACK_ON=-16718337; SWITCH_ON_BOLD=-16718337; SWITCH_OFF_BOLD=-11900296; THUMB=-16718337; WARN_BG=-14020838; WARN_TEXT=-37222; ACCENT2=-53661; ACCENT3=-8398616; BG_ALT=-15255218; break;
                case SKIN_AURORA: sDark = true; MOTIF = MOTIF_AURORA; BG=-16379377; BG2=-16048103; CARD=-16114665; TEXT=-1769484; HINT=-7948890; SEPARATOR=-15453397; BAR=-16246764; STATUSBAR=-16379377; PRIMARY=-16718218; SUCCESS=-16718218; DANGER=-44462; CARD_STROKE=-15252166; BTN_STROKE=-14788022; INSET=-15981539; BTN_BG=-15716826; BTN_BG_PRESSED=-15318986; TRACK_OFF=-14330294; TRACK_ON=-16718218; SWITCH_ON_BOLD=-16718218; SWITCH_OFF_BOLD=-10646402; THUMB=-8630785; WARN_BG=-14018038; WARN_TEXT=-15360; ACCENT2=-8630785; ACCENT3=-7948890; BG_ALT=-15318986; break;
                case SKIN_TIANYI: sDark = false; MOTIF = MOTIF_TIANYI; BG=-984073; BG2=-2559256; CARD=-1; TEXT=-15453397; HINT=-9528694; SEPARATOR=-2757148; BAR=-1771536; STATUSBAR=-984073; PRIMARY=-16728160; SUCCESS=-13726878; DANGER=-2074758; CARD_STROKE=-3544867; BTN_STROKE=-3544867; INSET=-721671; BTN_BG=-1; BTN_BG_PRESSED=-2231574; TRACK_OFF=-4925751; TRACK_ON=-16728160; SWITCH_ON_BOLD=-16736123; SWITCH_OFF_BOLD=-6308430; THUMB=-1; WARN_BG=-2341; WARN_TEXT=-9744896; ACCENT2=-14235942; ACCENT3=-8411238; BG_ALT=-2231574; break;
                // Unknown ids land here and get a light palette with MOTIF_NONE; sDark becomes
                // false.
                default: sDark = false; MOTIF = MOTIF_NONE; BG=-527124; BG2=-527124; CARD=-1; TEXT=-15000801; HINT=-7699080; SEPARATOR=-1580848; BAR=-856607; STATUSBAR=-527124; PRIMARY=-6654925; SUCCESS=-13730469; DANGER=-6607838; CARD_STROKE=-1383470; BTN_STROKE=-2173246; INSET=-922401; BTN_BG=-1; BTN_BG_PRESSED=-1054504; BG_ALT=-1054504; TRACK_OFF=-3554898; TRACK_ON=-6654925; SWITCH_ON_BOLD=-8495834; SWITCH_OFF_BOLD=-6646908; THUMB=-1; WARN_BG=-2337; WARN_TEXT=-9744896; break;
            }
            // Bases are taken from the fresh skin colors, replacing earlier applyCardColor,
            // applyBtnColor and applyFgMode results, and CARD and BTN_BG are the full skin colors
            // until setCardAlpha and setBtnAlpha run again. applySkin neither repaints windows nor
            // notifies listeners.
            CARD_BASE = CARD; BTN_BG_BASE = BTN_BG;
            TEXT_BASE = TEXT; HINT_BASE = HINT; // 记录当前皮肤的基色，供透明度与前景模式还原
        } catch (Throwable ignored) {}
    }

    // ---- 皮肤变更监听 ----
    private static final List<Runnable> LISTENERS = new ArrayList<>();
    /**
     * Null and duplicate Runnables are ignored, so a listener runs at most once per fire.
     */
    public static void addSkinListener(Runnable r) { try { synchronized (LISTENERS) { if (r != null && !LISTENERS.contains(r)) LISTENERS.add(r); } } catch (Throwable ignored) {} }
    public static void removeSkinListener(Runnable r) { try { synchronized (LISTENERS) { LISTENERS.remove(r); } } catch (Throwable ignored) {} }
    /**
     * The dirty flag is set before any listener runs. The list is copied under the lock and run
     * outside it, so a listener can add or remove itself without a concurrent modification error.
     * Each listener's exception is swallowed so the rest still run.
     */
    public static void fireSkinChanged() { try { sSkinDirty = true; List<Runnable> cp; synchronized (LISTENERS) { cp = new ArrayList<>(LISTENERS); } for (Runnable r : cp) { try { r.run(); } catch (Throwable ignored) {} } } catch (Throwable ignored) {} }
    // 皮肤变更后置位，由使用方清除。
    private static volatile boolean sSkinDirty = false;
    /**
     * Stays true after fireSkinChanged until a caller clears it; several consumers share this one
     * flag.
     */
    public static boolean skinDirty() { return sSkinDirty; }
    public static void clearSkinDirty() { sSkinDirty = false; }

    // ---- 皮肤状态 ----
    private static volatile int sSkin = SKIN_GOD;
    /**
     * Written only by applySkin; isDark and sectionText read it. Until applySkin first runs, sSkin
     * already reports SKIN_GOD while the colors are still the field initializers.
     */
    private static volatile boolean sDark = false;
    /**
     * Public and writable; applySkin assigns it per skin.
     */
    public static volatile int MOTIF = Theme.MOTIF_NONE;
    private static volatile int sRev = 0;
    /**
     * MOTIF ids are not contiguous and differ from skin ids; applySkin assigns only some of them.
     */
    public static final int MOTIF_NONE = 0; public static final int MOTIF_IOS = 1; public static final int MOTIF_GOD = 8; public static final int MOTIF_MINT = 4;
    public static final int MOTIF_SAKURA = 5; public static final int MOTIF_NEON = 7; public static final int MOTIF_MAC = 10;
    public static final int MOTIF_WELLPAPER = 11; public static final int MOTIF_PIXEL = 13; public static final int MOTIF_SAKURA2 = 14;
    public static final int MOTIF_HUD = 15; public static final int MOTIF_AURORA = 17; public static final int MOTIF_TIANYI = 18;
}
