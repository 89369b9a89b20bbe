/*
 * Per-app display override: install() chooses one configuration for the package and, if any of
 * density, width, height or font scale is positive, hooks framework methods through the libxposed
 * API. The config comes from a snapshot file in the app's files directory, then
 * HookKit.hideConfig, then DpiConfig. The hooks rewrite window layout sizes, DisplayInfo and Point
 * results, DisplayMetrics density and pixel sizes, and Configuration.fontScale, and can also scale
 * setTextSize arguments. The configuration hooks keep the shared volatile landscape flag current,
 * and the size hooks read it to decide whether width gets longSide or shortSide. If no config is
 * found, a one-time Application#onCreate hook calls install() again later.
 */
package com.taldedex.moshi;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.taldedex.moshi.hide.HookKit;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedInterface.Chain;
import io.github.libxposed.api.XposedInterface.Hooker;
import io.github.libxposed.api.XposedModule;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 分辨率 + 字体 hook。
 */
public final class DpiHook {

    private static final String TAG = "PerAppDPI";
    /**
     * Package names that already have hooks in this process; install() adds to it under its own
     * lock, so a second call for the same package installs nothing and returns false.
     */
    private static final Set<String> HOOKED = new HashSet<>();
    private final XposedModule module;
    private final String pkg;
    private final ClassLoader cl;
    private final int finalDpi;
    private final int targetWidth;
    private final int targetHeight;
    private final float finalFontScale;
    private final int longSide;
    private final int shortSide;
    /**
     * Written by the configuration hooks and read by the relayout, getRealSize and
     * updateConfiguration hooks, which may run on other threads, hence volatile; it stays false,
     * meaning portrait sizes, until the first orientation is seen.
     */
    private volatile boolean landscape = false;
    /**
     * Exact message strings already printed by logOnce; synchronized because hooks can log from
     * several threads at once.
     */
    private final Set<String> logged = Collections.synchronizedSet(new HashSet<String>());

    /** 字号兜底开关：为 true 时额外挂 TextView / Paint 的 setTextSize */
    private static final boolean TEXT_SIZE_EXTRA_SCALE = true;

    /** 本线程正在一次挂过的 setTextSize 里（TextView 一参转两参、再交给 Paint）：里层不再乘 */
    private static final ThreadLocal<Boolean> IN_TEXT_SIZE = new ThreadLocal<>();

    /** 配置晚到重试：每个包名只挂一次 Application#onCreate 重试钩子 */
    private static final Set<String> RETRY_SCHEDULED = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Any value of zero or below means that setting is not overridden. longSide and shortSide drop
     * the given orientation, so width 1080 and height 2400 give long 2400 and short 1080, which
     * then yields 2400x1080 in landscape and 1080x2400 in portrait.
     */
    private DpiHook(XposedModule module, String pkg, ClassLoader cl, int finalDpi, int targetWidth,
                    int targetHeight, float finalFontScale) {
        this.module = module;
        this.pkg = pkg;
        this.cl = cl;
        this.finalDpi = finalDpi;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.finalFontScale = finalFontScale;
        this.longSide = Math.max(targetWidth, targetHeight);
        this.shortSide = Math.min(targetWidth, targetHeight);
    }

    /**
     * Returns true only when this call installed the hooks. A snapshot-branch config with no
     * positive values, or any exception in that branch, falls through to DpiConfig. A
     * snapshot-branch config with values returns right away, whatever the result.
     */
    public static boolean install(XposedModule module, String pkg, ClassLoader cl) {
        if (pkg == null || pkg.isEmpty()) {
            return false;
        }

        // 优先级：自家快照 > HookKit.hideConfig > DpiConfig；这一段出错就回落到 DpiConfig
        try {
            // A null snapshot means no path held a valid file; the hidden-config Bundle is then
            // read instead, under the same key names.
            Bundle hc = readSelfSnapshot(pkg);
            if (hc == null) {
                try {
                    module.log(Log.INFO, TAG, "快照没读到（readSelfSnapshot）: " + pkg + " → 回落到 HookKit.hideConfig");
                } catch (Throwable ignore) {}
                hc = HookKit.hideConfig(pkg, true);
            }
            // 只认 "pkg" 值与当前包名一致的配置
            if (hc != null) {
                // A missing or blank "pkg" value is accepted; only a different non-blank package
                // name discards the config.
                String cfgPkg = hc.getString("pkg");
                if (cfgPkg != null && !cfgPkg.trim().isEmpty() && !cfgPkg.trim().equals(pkg)) {
                    hc = null;
                }
            }
            if (hc != null) {
                int dpi = hc.getInt("dpiFor", 0);
                int w = hc.getInt("dpiW", 0);
                int h = hc.getInt("dpiH", 0);
                float font = hc.getFloat("dpiFont", 0f);
                // If all four values are zero or below, the Bundle is ignored and the DpiConfig
                // path below decides.
                if (dpi > 0 || w > 0 || h > 0 || font > 0f) {
                    if (!DpiConfig.isMaster()) {
                        try {
                            module.log(Log.INFO, TAG, "总开关已关 → 跳过 DPI: " + pkg);
                        } catch (Throwable ignore) {}
                        return false;
                    }
                    synchronized (HOOKED) {
                        // add() returns false when the name is already present, for example when
                        // the onCreate retry fires after an earlier install succeeded.
                        if (!HOOKED.add(pkg)) {
                            return false;
                        }
                    }
                    DpiHook d = new DpiHook(module, pkg, cl, dpi, w, h, font);
                    try {
                        // If installAll throws partway, hooks already installed stay in place and
                        // the package stays in HOOKED, so no later call tries again.
                        d.installAll();
                        d.log("✓ 已挂 DPI hook（快照来源）: pkg=" + pkg + " dpi=" + dpi
                                + " w=" + w + " h=" + h + " font=" + font);
                        return true;
                    } catch (Throwable e) {
                        d.log("DPI hook 挂载失败（快照来源） " + pkg + ": " + e);
                        return false;
                    }
                }
            }
        } catch (Throwable ignore) {
        }

        // The master switch is checked again here because the snapshot branch only checked it when
        // it had positive values.
        if (!DpiConfig.isMaster()) {
            try {
                module.log(Log.INFO, TAG, "总开关已关 → 跳过 DPI: " + pkg);
            } catch (Throwable ignore) {}
            return false;
        }

        int dpi = DpiConfig.dpiFor(pkg);
        int w = DpiConfig.widthFor(pkg);
        int h = DpiConfig.heightFor(pkg);
        float font = DpiConfig.fontScaleFor(pkg);
        boolean hasAny = dpi > 0 || w > 0 || h > 0 || font > 0f;
        // With nothing configured, the retry hook is scheduled. Main.cfgSource and cfgDpiRaw only
        // feed the log text, and a failure there leaves "none" and an empty string.
        if (!hasAny) {
            String source = "none";
            String raw = "";
            try {
                source = Main.cfgSource();
                raw = Main.cfgDpiRaw();
            } catch (Throwable ignore) {
            }
            try {
                module.log(Log.INFO, TAG, "未配置 DPI，跳过: " + pkg + " (dpi=" + dpi
                        + " w=" + w + " h=" + h + " font=" + font + ") 配置来源=" + source
                        + " dpi_configs=" + (raw == null || raw.isEmpty() ? "（空！配置没读到）" : ("长度 " + raw.length())));
            } catch (Throwable ignore) {
            }
            // 首次没读到配置：挂 Application#onCreate 重试钩子，届时再读一次
            scheduleRetry(module, pkg, cl);
            return false;
        }

        // Same once-per-package guard as in the snapshot branch, shared through the same set.
        synchronized (HOOKED) {
            if (!HOOKED.add(pkg)) return false;
        }
        DpiHook d = new DpiHook(module, pkg, cl, dpi, w, h, font);
        try {
            d.installAll();
            d.log("✓ 已挂 DPI hook: pkg=" + pkg + " dpi=" + dpi
                    + " 来源=" + Main.cfgSource()
                    + " w=" + w + " h=" + h + " font=" + font
                    + " long=" + d.longSide + " short=" + d.shortSide);
            return true;
        } catch (Throwable e) {
            d.log("DPI hook 挂载失败 " + pkg + ": " + e);
            return false;
        }
    }

    /**
     * 读自家私有目录下的快照文件 sd_zs_hide.conf。
     * <p>
     * 路径序：
     * <ol>
     *   <li>{@code /data/data/<pkg>/files/sd_zs_hide.conf}</li>
     *   <li>{@code /data/user/0/<pkg>/files/...}</li>
     *   <li>{@code /data/user_de/0/<pkg>/files/...}</li>
     *   <li>{@code /proc/self/root/data/data/<pkg>/files/...}</li>
     * </ol>
     *
     * @return 命中且有效的 Bundle；所有路径都没命中时返回 null
     */
    private static Bundle readSelfSnapshot(String pkg) {
        // Paths are tried in order, and the first file that yields a valid config wins. A file
        // that is missing, empty, over 512 KiB, unreadable, names another package or has no
        // positive value just moves on to the next path.
        if (pkg == null || pkg.isEmpty()) return null;
        String[] paths = {
                "/data/data/" + pkg + "/files/sd_zs_hide.conf",
                "/data/user/0/" + pkg + "/files/sd_zs_hide.conf",
                "/data/user_de/0/" + pkg + "/files/sd_zs_hide.conf",
                "/proc/self/root/data/data/" + pkg + "/files/sd_zs_hide.conf",
        };
        for (String p : paths) {
            FileInputStream in = null;
            try {
                File f = new File(p);
                if (!f.exists() || f.length() <= 0L || f.length() > 512 * 1024L) continue;
                in = new FileInputStream(f);
                // The cast cannot overflow because the size was capped at 512 KiB above.
                int len = (int) f.length();
                byte[] buf = new byte[len];
                int off = 0;
                // read may return fewer bytes than asked, so it loops until the buffer is full or
                // the stream ends. A short read parses only the off bytes received.
                while (off < len) {
                    int n = in.read(buf, off, len - off);
                    if (n <= 0) break;
                    off += n;
                }
                if (off <= 0) continue;
                String text = new String(buf, 0, off, "UTF-8");
                // 逐行解析 key=value：pkg / dpi / dpiw / dpih / dpifont
                String[] lines = text.split("\n");
                int dpi = 0, w = 0, h = 0;
                float font = 0f;
                String foundPkg = null;
                for (String line : lines) {
                    // eq <= 0 skips lines with no '=' and lines with an empty key. A repeated key
                    // overwrites the earlier one, and an unparsable number keeps the previous
                    // value.
                    int eq = line.indexOf('=');
                    if (eq <= 0) continue;
                    String key = line.substring(0, eq).trim();
                    String val = line.substring(eq + 1).trim();
                    if (key.equals("pkg")) {
                        foundPkg = val;
                    } else if (key.equals("dpi")) {
                        try {
                            dpi = Integer.parseInt(val);
                        } catch (Throwable ignore) {
                        }
                    } else if (key.equals("dpiw")) {
                        try {
                            w = Integer.parseInt(val);
                        } catch (Throwable ignore) {
                        }
                    } else if (key.equals("dpih")) {
                        try {
                            h = Integer.parseInt(val);
                        } catch (Throwable ignore) {
                        }
                    } else if (key.equals("dpifont")) {
                        try {
                            font = Float.parseFloat(val);
                        } catch (Throwable ignore) {
                        }
                    }
                }
                // 校验：pkg 值须与当前包名一致
                if (foundPkg != null && !foundPkg.isEmpty() && !foundPkg.equals(pkg)) continue;
                if (dpi <= 0 && w <= 0 && h <= 0 && font <= 0f) continue;
                Bundle bundle = new Bundle();
                // Keys match what install() reads. For example, "dpi=320" plus "dpiw=1080" gives
                // dpiFor 320, dpiW 1080, dpiH 0 and dpiFont 0. A file without a pkg line is
                // stamped with the current package.
                bundle.putString("pkg", foundPkg != null ? foundPkg : pkg);
                bundle.putInt("dpiFor", dpi);
                bundle.putInt("dpiW", w);
                bundle.putInt("dpiH", h);
                bundle.putFloat("dpiFont", font);
                return bundle;
            } catch (Throwable ignore) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
        return null;
    }

    /** 挂 Application#onCreate 重试钩子一次：进程真启动时再读一次配置 */
    private static void scheduleRetry(final XposedModule module, final String pkg, ClassLoader cl) {
        // The name is added before hooking, so each package gets at most one attempt, even if
        // hooking fails.
        if (!RETRY_SCHEDULED.add(pkg)) return;
        try {
            // Loads Application through the app's class loader without initializing it.
            Class<?> app = Class.forName("android.app.Application", false, cl);
            if (app == null) return;
            // 反射调 module 上的 hookAfter(Class, String, Hooker)
            Method hookAfter = findHookAfter(module);
            if (hookAfter == null) return;
            Class<?> hookerIface = Class.forName("io.github.libxposed.api.XposedInterface$Hooker", false, cl);
            // Hooker is implemented as a dynamic proxy over the interface loaded from cl. On
            // "intercept" it re-reads the config, calls install() again, then proceeds with the
            // chain reflectively. The retry cannot schedule itself again because the package is
            // already in RETRY_SCHEDULED.
            Object proxy = Proxy.newProxyInstance(cl, new Class[]{hookerIface}, (p, m, a) -> {
                try {
                    if ("intercept".equals(m.getName()) && a != null && a.length > 0) {
                        try {
                            Main.refreshConfigForRetry();
                        } catch (Throwable ignore) {
                        }
                        install(module, pkg, cl);
                        // 继续原调用
                        Object c = a[0];
                        return c.getClass().getMethod("proceed").invoke(c);
                    }
                } catch (Throwable ignore) {
                }
                // Reached for any other proxied method or when the first path throws; tries a
                // plain proceed and returns null if that fails too.
                try {
                    Object c = a[0];
                    return c.getClass().getMethod("proceed").invoke(c);
                } catch (Throwable t) {
                    return null;
                }
            });
            // Calls hookAfter(Application.class, "onCreate", proxy) on the module reflectively.
            hookAfter.invoke(module, app, "onCreate", proxy);
            try {
                module.log(Log.INFO, TAG, "配置没读到 → 已挂 Application#onCreate 重试: " + pkg);
            } catch (Throwable ignore) {
            }
        } catch (Throwable e) {
            try {
                module.log(Log.WARN, TAG, "挂重试钩子失败 " + pkg + ": " + e);
            } catch (Throwable ignore) {
            }
        }
    }

    /** 反射找 module 上三参、前两参为 (Class, String) 的 hookAfter */
    private static Method findHookAfter(XposedModule module) {
        // Scans the public methods of the module's runtime class, inherited ones included, and
        // returns the first three-parameter hookAfter whose first two parameters are exactly Class
        // and String, or null if none.
        try {
            Class<?> cls = module.getClass();
            for (Method m : cls.getMethods()) {
                if ("hookAfter".equals(m.getName()) && m.getParameterTypes().length == 3) {
                    Class<?>[] pt = m.getParameterTypes();
                    if (pt[0] == Class.class && pt[1] == String.class) {
                        return m;
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Size hooks (relayout, getDisplayInfo, getRealSize) need both width and height.
     * getConfiguration and the setTextSize hooks need a font scale. The other hooks are always
     * installed and check each value inside. A class or method that cannot be found just skips
     * that hook.
     */
    private void installAll() {
        // ── ① ViewRootImpl.relayoutWindow：按横竖屏改窗口尺寸 ──
        if (targetWidth > 0 && targetHeight > 0) {
            Class<?> vri = findClass("android.view.ViewRootImpl");
            Method relayout = findMethod(vri, "relayoutWindow",
                    WindowManager.LayoutParams.class, int.class, boolean.class);
            if (relayout != null) {
                hook(relayout, new Hooker() {
                    @Override
                    public Object intercept(Chain chain) throws Throwable {
                        try {
                            LayoutParams lp = (LayoutParams) chain.getArg(0);
                            // Only application window types are resized, and only when neither
                            // dimension is WRAP_CONTENT; content-sized windows keep their own
                            // size.
                            if (lp != null
                                    && isAppWindow(lp.type)
                                    && lp.width != LayoutParams.WRAP_CONTENT
                                    && lp.height != LayoutParams.WRAP_CONTENT) {
                                // Reads the flag once so width and height agree even if another
                                // thread flips it in between.
                                boolean land = landscape;
                                lp.width = land ? longSide : shortSide;
                                lp.height = land ? shortSide : longSide;
                                // 异形屏适配
                                lp.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                            }
                        } catch (Throwable ignore) {

                        }
                        return chain.proceed();
                    }
                });
                log("✓ ViewRootImpl#relayoutWindow");
            }
        }

        // ── ② Display.getDisplayInfo：改 logicalWidth / logicalHeight / appWidth / appHeight / densityDpi ──
        if (targetWidth > 0 && targetHeight > 0) {
            Class<?> display = findClass("android.view.Display");
            Class<?> displayInfo = findClass("android.view.DisplayInfo");
            Method gdi = findMethod(display, "getDisplayInfo", displayInfo);
            if (gdi != null) {
                hook(gdi, new Hooker() {
                    @Override
                    public Object intercept(Chain chain) throws Throwable {
                        // The original fills the DisplayInfo first; the fields are overwritten
                        // afterwards, so the caller sees the overridden values.
                        Object r = chain.proceed();
                        try {
                            // 只对 ViewRootImpl 调用链生效
                            if (!isFromViewRootChain()) return r;
                            Object di = chain.getArg(0);
                            if (di == null) return r;
                            // Orientation here comes from the DisplayInfo's own rotation, not the
                            // landscape flag. A missing field reads as 0, which counts as
                            // portrait.
                            int rotation = getIntField(di, "rotation");
                            boolean land = isLandscapeRotation(rotation);
                            int lw = land ? longSide : shortSide;
                            int lh = land ? shortSide : longSide;
                            // 逻辑像素和 app 像素都改
                            setIntField(di, "logicalWidth", lw);
                            setIntField(di, "logicalHeight", lh);
                            setIntField(di, "appWidth", lw);
                            setIntField(di, "appHeight", lh);
                            // Both smallest nominal sizes get shortSide and both largest get
                            // longSide, so the nominal range no longer depends on orientation.
                            setIntField(di, "smallestNominalAppWidth", shortSide);
                            setIntField(di, "smallestNominalAppHeight", shortSide);
                            setIntField(di, "largestNominalAppWidth", longSide);
                            setIntField(di, "largestNominalAppHeight", longSide);
                            // logicalDensityDpi 强制 = 配置 dpi
                            if (finalDpi > 0) setIntField(di, "logicalDensityDpi", finalDpi);
                            logOnce("① getDisplayInfo 已改写 logicalDensityDpi=" + finalDpi
                                    + " w=" + lw + " h=" + lh);
                        } catch (Throwable ignore) {
                        }
                        return r;
                    }
                });
                log("✓ Display#getDisplayInfo");
            }
            // getRealSize(Point outSize)
            Method grs = findMethod(display, "getRealSize", Point.class);
            if (grs != null) {
                hook(grs, new Hooker() {
                    @Override
                    public Object intercept(Chain chain) throws Throwable {
                        // Unlike getDisplayInfo, this is not limited to the ViewRootImpl call
                        // chain and uses the landscape flag. The caller's Point is overwritten
                        // after the original fills it.
                        Object r = chain.proceed();
                        try {
                            Object arg = chain.getArg(0);
                            if (arg instanceof Point) {
                                Point p = (Point) arg;
                                boolean land = landscape;
                                p.set(land ? longSide : shortSide, land ? shortSide : longSide);
                            }
                        } catch (Throwable ignore) {
                        }
                        return r;
                    }
                });
                log("✓ Display#getRealSize");
            }
        }

        // ── ③ ActivityThread#handleBindApplication：强制 fontScale 到 Configuration ──
        Class<?> at = findClass("android.app.ActivityThread");
        Class<?> bindData = findClass("android.app.ActivityThread$AppBindData");
        Method hba = findMethod(at, "handleBindApplication", bindData);
        if (hba != null) {
            hook(hba, new Hooker() {
                @Override
                public Object intercept(Chain chain) throws Throwable {
                    try {
                        // Changes the bind data's Configuration before the original runs, so the
                        // application starts with the forced fontScale.
                        Object bd = chain.getArg(0);
                        if (bd != null && finalFontScale > 0f) {
                            Object cfg = getObjectField(bd, "config");
                            if (cfg instanceof Configuration) {
                                ((Configuration) cfg).fontScale = finalFontScale;
                            }
                        }
                    } catch (Throwable ignore) {
                    }
                    return chain.proceed();
                }
            });
            log("✓ ActivityThread#handleBindApplication");
        }

        // ── ④ ActivityThread#handleConfigurationChanged（同时维护 landscape） ──
        Method hcc = findMethodByNameAndCount(at, "handleConfigurationChanged", 1);
        if (hcc == null) hcc = findMethod(at, "handleConfigurationChanged", Configuration.class);
        if (hcc != null) {
            hook(hcc, new Hooker() {
                @Override
                public Object intercept(Chain chain) throws Throwable {
                    try {
                        Object arg = chain.getArg(0);
                        if (arg instanceof Configuration) {
                            Configuration config = (Configuration) arg;
                            boolean newLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
                            // The flag is updated before proceeding, so size hooks triggered
                            // during this configuration change already see the new orientation.
                            if (newLandscape != landscape) landscape = newLandscape;
                            if (finalFontScale > 0f) config.fontScale = finalFontScale;
                        }
                    } catch (Throwable ignore) {
                    }
                    return chain.proceed();
                }
            });
            log("✓ ActivityThread#handleConfigurationChanged");
        }

        // ── ⑤ Resources#updateConfiguration(Configuration, DisplayMetrics)：维护 densityDpi + fontScale + 像素尺寸 ──
        Class<?> res = findClass("android.content.res.Resources");
        Method uc = findMethod(res, "updateConfiguration",
                Configuration.class, DisplayMetrics.class);
        if (uc != null) {
            hook(uc, new Hooker() {
                @Override
                public Object intercept(Chain chain) throws Throwable {
                    try {
                        Object cfgArg = chain.getArg(0);
                        Object dmArg = chain.getArg(1);
                        // The Configuration is handled before the DisplayMetrics, so widthPixels
                        // and heightPixels below use the orientation from this same update.
                        if (cfgArg instanceof Configuration) {
                            Configuration cfg = (Configuration) cfgArg;
                            boolean nl = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
                            if (nl != landscape) landscape = nl;
                            if (finalFontScale > 0f) cfg.fontScale = finalFontScale;
                        }
                        if (dmArg instanceof DisplayMetrics) {
                            DisplayMetrics dm = (DisplayMetrics) dmArg;
                            // ① 改 densityDpi / density / scaledDensity
                            if (finalDpi > 0) {
                                dm.densityDpi = finalDpi;
                                // Density is dpi divided by 160: 320 gives 2.0, and with font
                                // scale 1.15 scaledDensity becomes 2.3. Without a font scale,
                                // scaledDensity equals density.
                                dm.density = finalDpi / 160.0f;
                                dm.scaledDensity = dm.density * (finalFontScale > 0f ? finalFontScale : 1f);
                            }
                            // ② 改 widthPixels / heightPixels（像素尺寸）
                            if (targetWidth > 0 && targetHeight > 0) {
                                boolean land = landscape;
                                dm.widthPixels = land ? longSide : shortSide;
                                dm.heightPixels = land ? shortSide : longSide;
                            }
                            logOnce("⑥ updateConfiguration 已改写 densityDpi=" + dm.densityDpi
                                    + " density=" + dm.density + " scaledDensity=" + dm.scaledDensity);
                        }
                    } catch (Throwable ignore) {
                    }
                    return chain.proceed();
                }
            });
            log("✓ Resources#updateConfiguration");
        }

        // ── ⑥ Resources#getDisplayMetrics()：每次读取时改写 density ──
        Method gdm = findMethod(res, "getDisplayMetrics");
        if (gdm != null) {
            hook(gdm, new Hooker() {
                @Override
                public Object intercept(Chain chain) throws Throwable {
                    // Runs after the original and changes the returned object in place on every
                    // call. With only a font scale set, scaledDensity is built from the original
                    // density.
                    Object r = chain.proceed();
                    try {
                        if (r instanceof DisplayMetrics) {
                            DisplayMetrics dm = (DisplayMetrics) r;
                            if (finalDpi > 0) {
                                dm.densityDpi = finalDpi;
                                dm.density = finalDpi / 160.0f;
                            }
                            if (finalFontScale > 0f) {
                                dm.scaledDensity = dm.density * finalFontScale;
                            }
                            logOnce("⑦ getDisplayMetrics 已改写 densityDpi=" + dm.densityDpi
                                    + " density=" + dm.density);
                        }
                    } catch (Throwable ignore) {
                    }
                    return r;
                }
            });
            log("✓ Resources#getDisplayMetrics");
        }

        // ── ⑦ Resources#getConfiguration：强制 fontScale ──
        if (finalFontScale > 0f) {
            Method gc = findMethod(res, "getConfiguration");
            if (gc != null) {
                hook(gc, new Hooker() {
                    @Override
                    public Object intercept(Chain chain) throws Throwable {
                        Object r = chain.proceed();
                        try {
                            if (r instanceof Configuration) {
                                ((Configuration) r).fontScale = finalFontScale;
                            }
                            // 也改 mResourcesImpl.mConfiguration
                            Object self = chain.getThisObject();
                            Object impl = getObjectField(self, "mResourcesImpl");
                            if (impl != null) {
                                Object cfg = getObjectField(impl, "mConfiguration");
                                if (cfg instanceof Configuration)
                                    ((Configuration) cfg).fontScale = finalFontScale;
                            }
                        } catch (Throwable ignore) {
                        }
                        return r;
                    }
                });
                log("✓ Resources#getConfiguration");
            }

            // 字号兜底开关：true 才挂 TextView / Paint / TextPaint 的 setTextSize
            if (TEXT_SIZE_EXTRA_SCALE) {
                Class<?> tv = findClass("android.widget.TextView");
                // The size is argument 0 in setTextSize(float) and argument 1 in setTextSize(int
                // unit, float size).
                hookTextSize(tv, "setTextSize", 0, new Class<?>[]{float.class});
                hookTextSize(tv, "setTextSize", 1, new Class<?>[]{int.class, float.class});
                Class<?> paint = findClass("android.graphics.Paint");
                hookTextSize(paint, "setTextSize", 0, new Class<?>[]{float.class});
                Class<?> textPaint = findClass("android.text.TextPaint");
                hookTextSize(textPaint, "setTextSize", 0, new Class<?>[]{float.class});
            }
        }
    }

    /**
     * Multiplies the float size argument by finalFontScale before the original runs, for example
     * 14f times 1.2 gives 16.8f. Methods with other argument types are passed through unchanged.
     */
    private void hookTextSize(Class<?> clazz, String name, final int argIdx, Class<?>[] params) {
        if (clazz == null) return;
        Method m = findMethod(clazz, name, params);
        // 只挂 clazz 自己声明的：TextPaint 没有自己的 setTextSize，找上去是 Paint 的，再挂一次字号就乘两遍
        if (m == null || m.getDeclaringClass() != clazz) return;
        hook(m, new Hooker() {
            @Override
            public Object intercept(Chain chain) throws Throwable {
                // The thread-local flag is set before proceeding and removed in finally, so an
                // exception cannot leave the thread marked and block scaling on later calls.
                if (IN_TEXT_SIZE.get() != null) return chain.proceed();
                IN_TEXT_SIZE.set(Boolean.TRUE);
                try {
                    try {
                        Object a = chain.getArg(argIdx);
                        if (a instanceof Float) {
                            // Replaces the argument in the chain's argument list in place; a
                            // non-Float value at that index is left unchanged.
                            chain.getArgs().set(argIdx, ((Float) a) * finalFontScale);
                        }
                    } catch (Throwable ignore) {
                    }
                    return chain.proceed();
                } finally {
                    IN_TEXT_SIZE.remove();
                }
            }
        });
        log("✓ " + clazz.getSimpleName() + "#" + name + " (arg" + argIdx + ")");
    }

    /**
     * Only these four application window types qualify; system windows and sub-windows are never
     * resized.
     */
    private static boolean isAppWindow(int type) {
        return type == LayoutParams.TYPE_BASE_APPLICATION
                || type == LayoutParams.TYPE_APPLICATION
                || type == LayoutParams.TYPE_APPLICATION_STARTING
                || type == LayoutParams.TYPE_DRAWN_APPLICATION;
    }

    private static boolean isLandscapeRotation(int rotation) {
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /** 是否从 ViewRootImpl / WindowManagerGlobal 调用链路里来（白名单） */
    private static boolean isFromViewRootChain() {
        // Checks only the first 16 frames of the current stack, which include getStackTrace and
        // the hook's own frames. The match is a substring test on class names.
        try {
            java.lang.StackTraceElement[] stk = Thread.currentThread().getStackTrace();
            int n = Math.min(stk.length, 16);
            for (int i = 0; i < n; i++) {
                String c = stk[i].getClassName();
                if (c == null) continue;
                if (c.contains("ViewRootImpl") || c.contains("WindowManagerGlobal")) return true;
            }
        } catch (Throwable ignore) {
        }
        return false;
    }

    // ---- 反射助手 ----

    private Class<?> findClass(String name) {
        // Tries the app's loader first without initializing the class, then the loader of this
        // class; returns null if both fail.
        try {
            return Class.forName(name, false, cl);
        } catch (Throwable t) {
            try {
                return Class.forName(name);
            } catch (Throwable t2) {
                return null;
            }
        }
    }

    /**
     * Looks for the exact signature declared on cls itself. Otherwise it searches up the class
     * chain by name and parameter count only.
     */
    private static Method findMethod(Class<?> cls, String name, Class<?>... params) {
        if (cls == null) return null;
        try {
            Method m = cls.getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable ignore) {
            return findMethodByNameAndCount(cls, name, params.length);
        }
    }

    /**
     * Walks superclasses up to, not including, Object. The first class with exactly one match
     * wins, but two matches in the same class return null as ambiguous.
     */
    private static Method findMethodByNameAndCount(Class<?> cls, String name, int argCount) {
        if (cls == null) return null;
        Method best = null;
        Class<?> cur = cls;
        while (cur != null && cur != Object.class) {
            try {
                for (Method m : cur.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == argCount) {
                        if (best != null) return null; // 多个同名同参 → 不安全
                        best = m;
                    }
                }
                if (best != null) {
                    best.setAccessible(true);
                    return best;
                }
            } catch (Throwable ignore) {
            }
            cur = cur.getSuperclass();
        }
        if (best != null) best.setAccessible(true);
        return best;
    }

    /**
     * A missing field or wrong type is silently ignored, so the target keeps its value.
     */
    private static void setIntField(Object target, String name, int value) {
        try {
            Field f = findFieldUp(target.getClass(), name);
            if (f != null) f.setInt(target, value);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns 0 when the field is missing or unreadable, which callers treat as the default.
     */
    private static int getIntField(Object target, String name) {
        try {
            Field f = findFieldUp(target.getClass(), name);
            if (f != null) return f.getInt(target);
        } catch (Throwable ignore) {
        }
        return 0;
    }

    private static Object getObjectField(Object target, String name) {
        try {
            Field f = findFieldUp(target.getClass(), name);
            if (f != null) return f.get(target);
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Finds declared fields of any visibility, walking superclasses and stopping before Object;
     * returns null if the name is not found.
     */
    private static Field findFieldUp(Class<?> cls, String name) {
        Class<?> cur = cls;
        while (cur != null && cur != Object.class) {
            try {
                Field f = cur.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignore) {
                cur = cur.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Every hook in this class is installed through here, so all of them share the PROTECTIVE
     * exception mode.
     */
    private void hook(Method method, Hooker hooker) {
        module.hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(hooker);
    }

    /**
     * 同一消息只打印一次
     */
    private void logOnce(String msg) {
        // Dedupes on the exact text, so a message carrying different numbers is printed again.
        if (!logged.add(msg)) return;
        log(msg);
    }

    /**
     * Writes to both the module log and HookKit.funcLog under "dpi"; a failure in one does not
     * stop the other.
     */
    private void log(String msg) {
        try {
            module.log(Log.INFO, TAG, msg);
        } catch (Throwable ignore) {
        }
        try {
            HookKit.funcLog("dpi", msg);
        } catch (Throwable ignore) {
        }
    }
}
