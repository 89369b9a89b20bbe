package com.taldedex.moshi;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.example.sample.SampleApp;
import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.sight.SightPrefs;
import com.taldedex.moshi.skip.SkipStore;

import io.github.libxposed.api.XposedFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Module start (README "Start the module"): mvn -q test -Dtest=ModuleStart
 *
 * The app's DPI page saves a sample target's DPI, size and font scale (SightPrefs.putApp, the su
 * stand-in writes the target's snapshot), then this plays the Xposed framework through the
 * stand-in: XposedFramework.loadModules reads META-INF/xposed/java_init.list, creates Main and
 * hands it the target package and class loader; the framework methods DpiHook hooked are called
 * through XposedFramework.call and what comes back is printed. The 移花接木 page has saved a rule for
 * the same target (splash → home, records on): the target starts its splash and SkipHook starts the
 * home page instead. The 控件 page has hidden the sample page's ad (HideCustom). Last come the app's
 * "dpi" and "skip" logs and the hit records.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    static final String PKG = "com.example.sample";

    @Test public void start() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        // install creates the target's data directory; the snapshot is written under its files/
        // folder.
        File dir = TestDevice.install(PKG);
        try {
            SightPrefs.load(app);
            SightPrefs.setLogDpi(app, true);
            SightPrefs.putApp(app, PKG, new DpiConfig.Entry(480, 1080, 2400, 1.15f));
            // The 移花接木 page: the sample target's splash goes to its home page, hits are recorded.
            SkipStore.addApp(app, PKG);
            SkipStore.addRule(app, PKG, SampleApp.SplashActivity.class.getName(), SampleApp.HomeActivity.class.getName(), "首页");
            // With records on, the hit ends up in SkipStore.records, which the last loop prints.
            SkipStore.setRecOn(app, PKG, true);
            // The 控件 page: the sample page's ad (by its description) is hidden.
            HideStore.addApp(app, PKG);
            // The rule desc:广告位 matches ViewsActivity's ad by its content description.
            HideStore.saveRules(app, PKG, Collections.singleton("desc:广告位"));
            HideStore.pushCfgFile(app, PKG);
            // The snapshot file is read right after this, so every pending su write, for DPI, skip
            // and hide alike, must be done first.
            TestDevice.drainSu();
            File snap = new File(dir, "files/sd_zs_hide.conf");
            System.out.println("== " + snap + "\n" + new String(Files.readAllBytes(snap.toPath()), StandardCharsets.UTF_8));

            Resources res = app.getResources();
            Method gdm = Resources.class.getMethod("getDisplayMetrics");
            Method uc = Resources.class.getMethod("updateConfiguration", Configuration.class, DisplayMetrics.class);
            Method gc = Resources.class.getMethod("getConfiguration");
            Method pts = Paint.class.getMethod("setTextSize", float.class);
            System.out.println("== before: " + show(res, gdm, uc, gc, pts));

            ClassLoader cl = ModuleStart.class.getClassLoader();
            System.out.println("== loaded: " + XposedFramework.loadModules(cl, PKG, cl));
            System.out.println("== after:  " + show(res, gdm, uc, gc, pts));

            // The target starts its splash (Instrumentation#callActivityOnCreate through the framework).
            for (Class<?> c : new Class<?>[]{SampleApp.SplashActivity.class, SampleApp.HomeActivity.class}) {
                ActivityInfo ai = new ActivityInfo();
                ai.name = c.getName();
                ai.packageName = app.getPackageName();
                Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(ai);
            }
            // get() is used without setup(), so the activity is created only by the hooked
            // callActivityOnCreate below, where the skip hook sees it.
            Activity splash = Robolectric.buildActivity(SampleApp.SplashActivity.class).get();
            Method create = Instrumentation.class.getMethod("callActivityOnCreate", Activity.class, Bundle.class);
            // The printout shows which activity the splash then started and whether the splash is
            // finishing.
            XposedFramework.call(create, new Instrumentation(), splash, null);
            System.out.println("== splash " + splash.getClass().getName() + " created: starts "
                    + Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName()
                    + ", finishing=" + splash.isFinishing());

            ActivityController<SampleApp.ViewsActivity> views = Robolectric.buildActivity(SampleApp.ViewsActivity.class);
            // Creation goes through the hooked method first. start, resume and visible then attach
            // the view tree, and idling runs any posted work, so the hide rule has acted before
            // the ad's state is printed.
            XposedFramework.call(create, new Instrumentation(), views.get(), null);
            views.start().resume().visible();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== 控件 desc:广告位 「" + views.get().ad.getText() + "」 visibility=" + views.get().ad.getVisibility() + " (8 = GONE)");
            System.out.println("== AppLog \"dpi\" in the app:\n" + AppLog.dump(app, AppLog.FUNC_DPI));
            System.out.println("== AppLog \"skip\" in the app:\n" + AppLog.dump(app, AppLog.FUNC_SKIP));
            for (SkipStore.Rec r : SkipStore.records(app, PKG)) System.out.println("== 命中记录: " + r.cls + " · " + r.res);
        } finally {
            TestDevice.uninstall(PKG);
            XposedFramework.reset();
        }
    }

    /** What the hooked framework methods give back, each called through the framework. */
    static String show(Resources res, Method gdm, Method uc, Method gc, Method pts) throws Throwable {
        // Every value is fetched through XposedFramework.call so that a hook, if one exists, runs.
        // Before loading, the same calls give the real values.
        DisplayMetrics dm = (DisplayMetrics) XposedFramework.call(gdm, res);
        String density = "densityDpi=" + dm.densityDpi + " density=" + dm.density + " scaledDensity=" + dm.scaledDensity;
        Configuration cfg = new Configuration(res.getConfiguration());
        DisplayMetrics out = new DisplayMetrics();
        // out starts as a copy of the current metrics, so a field that updateConfiguration leaves
        // alone prints its real value instead of zero.
        out.setTo(res.getDisplayMetrics());
        XposedFramework.call(uc, res, cfg, out);
        Paint p = new Paint();
        // The hook sees the 16 passed to setTextSize, and getTextSize then shows whether it was
        // scaled.
        XposedFramework.call(pts, p, 16f);
        return density + " | updateConfiguration: " + out.widthPixels + "x" + out.heightPixels
                + " fontScale=" + cfg.fontScale
                + " | getConfiguration().fontScale=" + ((Configuration) XposedFramework.call(gc, res)).fontScale
                + " | Paint.setTextSize(16) -> " + p.getTextSize();
    }
}
