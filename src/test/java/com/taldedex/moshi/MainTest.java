package com.taldedex.moshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.qq.e.ads.splash.SplashAD;
import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.hide.HookKit;
import com.taldedex.moshi.sight.SightPrefs;
import com.taldedex.moshi.skip.SkipStore;

import io.github.libxposed.api.XposedFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Resources res = ctx.getResources();
    /**
     * install records every package here, so cleanUp can uninstall them even after a failed
     * assertion.
     */
    private final List<String> installed = new ArrayList<>();
    private Method gdm;

    @Before public void setUp() throws Exception {
        // getDisplayMetrics is the method whose hook state and result most of the checks read.
        gdm = Resources.class.getMethod("getDisplayMetrics");
        XposedFramework.reset();
        DpiConfig.syncFrom(null);
        SightPrefs.load(ctx);
    }

    @After public void cleanUp() throws Exception {
        TestDevice.uninstall(installed.toArray(new String[0]));
        HideStore.sp(ctx).edit().clear().commit();
        Prefs.get(ctx).edit().clear().commit();
        XposedFramework.reset();
    }

    /** The target is "installed": its data dir exists, so su writes its snapshot. */
    private File install(String pkg) {
        installed.add(pkg);
        return TestDevice.install(pkg);
    }

    /** The framework's part: the target loads, Main runs; then the app's main looper takes the broadcasts. */
    private void load(String pkg) throws Exception {
        // Pending su writes must finish first, because Main reads the target's snapshot when it
        // loads.
        TestDevice.drainSu();
        ClassLoader cl = getClass().getClassLoader();
        // The test's class loader serves as both the module's and the target's loader, so the
        // module and the sample classes resolve through the same loader.
        XposedFramework.loadModules(cl, pkg, cl);
    }

    private String dpiLog() {
        // Idling first lets log lines that the hooks posted to the main looper reach AppLog before
        // the dump.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return AppLog.dump(ctx, AppLog.FUNC_DPI);
    }

    @Test public void dpiPageConfigChangesTheTargetAndLogsReachTheApp() throws Throwable {
        String on = "com.example.logon", off = "com.example.logoff";
        install(on);
        install(off);
        SightPrefs.setLogDpi(ctx, true);
        SightPrefs.putApp(ctx, on, new DpiConfig.Entry(480, 1080, 2400, 1.15f));
        load(on);
        // 480 is the dpi in the saved entry for the on package; the hooked getDisplayMetrics
        // returns it instead of the value Robolectric would give.
        assertEquals(480, ((DisplayMetrics) XposedFramework.call(gdm, res)).densityDpi);
        Configuration cfg = new Configuration(res.getConfiguration());
        DisplayMetrics dm = new DisplayMetrics();
        // The hooked updateConfiguration fills the passed objects from the entry: width 1080 and
        // height 2400 go into dm, and font scale 1.15 goes into cfg.
        XposedFramework.call(Resources.class.getMethod("updateConfiguration", Configuration.class,
                DisplayMetrics.class), res, cfg, dm);
        assertEquals(1080, dm.widthPixels);
        assertEquals(2400, dm.heightPixels);
        assertEquals(1.15f, cfg.fontScale, 0.001f);
        // The app's DPI log groups each target's lines under a header line of five equals signs
        // and the package name on each side.
        assertTrue(dpiLog().contains("===== " + on + " =====\n"));
        assertTrue(dpiLog().contains("已挂 DPI hook"));

        // DPI log off: the next target is changed too, but its lines stay out of the app.
        SightPrefs.pushLogFlag(ctx, false);
        SightPrefs.putApp(ctx, off, new DpiConfig.Entry(320, 0, 0, 0f));
        // The reset drops the first target's hooks, so the second load starts from nothing.
        XposedFramework.reset();
        load(off);
        assertEquals(320, ((DisplayMetrics) XposedFramework.call(gdm, res)).densityDpi);
        // The second target still gets 320 dpi, yet no line naming it reaches the app's log.
        assertFalse(dpiLog().contains(off));
    }

    @Test public void unchangedTargetsRetrySnapshotRulesAdSdkAndLogKey() throws Throwable {
        // No config: nothing hooked, but a retry waits on Application#onCreate (Main.hookAfter);
        // a snapshot that arrives before it is read then (refreshConfigForRetry).
        String late = "com.example.late";
        install(late);
        load(late);
        // No DPI entry exists when the target loads, so getDisplayMetrics stays unhooked.
        assertFalse(XposedFramework.isHooked(gdm));
        SightPrefs.putApp(ctx, late, new DpiConfig.Entry(240, 0, 0, 0f));
        // The snapshot saved after the load must be on disk before onCreate runs, because the
        // retry reads it then.
        TestDevice.drainSu();
        // Calling Application#onCreate through the framework fires the after-hook that Main
        // registered; it rereads the snapshot and hooks with 240.
        XposedFramework.call(Application.class.getMethod("onCreate"), ctx);
        assertEquals(240, ((DisplayMetrics) XposedFramework.call(gdm, res)).densityDpi);

        // DPI master off: the target keeps its own values.
        XposedFramework.reset();
        String master = "com.example.masteroff";
        install(master);
        SightPrefs.putApp(ctx, master, new DpiConfig.Entry(400, 0, 0, 0f));
        SightPrefs.setMaster(ctx, false);
        load(master);
        // With the master switch off, the saved 400 dpi entry is ignored and getDisplayMetrics
        // stays unhooked.
        assertFalse(XposedFramework.isHooked(gdm));

        // A snapshot naming another package is not this target's; one without pkg= is.
        File conf = new File(install("com.example.foreign"), "files/sd_zs_hide.conf");
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), "pkg=com.example.other\ndpi=300\n".getBytes(StandardCharsets.UTF_8));
        // The snapshot's pkg= line names a different package, so hideConfig returns null for this
        // target.
        assertNull(HookKit.hideConfig("com.example.foreign", true));
        Files.write(conf.toPath(), "dpi=300\nadfilter=0\n".getBytes(StandardCharsets.UTF_8));
        Bundle b = HookKit.hideConfig("com.example.foreign", true);
        // dpi=300 comes back under the key dpiFor. adfilter=0 reads as false even though the
        // default passed to getBoolean is true, which shows the key was present.
        assertEquals(300, b.getInt("dpiFor"));
        assertFalse(b.getBoolean("adfilter", true));

        // Ad filter on: the SDK's show is skipped and gives its type's default; off: no SDK hooks.
        Method show = SplashAD.class.getMethod("fetchAndShowIn", Object.class);
        String ads = "com.example.ads", noAds = "com.example.noads";
        install(ads);
        install(noAds);
        HideStore.addApp(ctx, ads);
        // syncSnapshots writes the snapshot of each added app, and load reads it.
        HideStore.syncSnapshots(ctx);
        load(ads);
        // With the ad filter on, the call returns 0, the default for int, and the counter stays at
        // 0, so the original body never ran.
        assertEquals(0, XposedFramework.call(show, new SplashAD(), (Object) null));
        assertEquals(0, SplashAD.shown);
        XposedFramework.reset();
        // The filter is turned off before noAds is added and synced, so that app's snapshot
        // carries the off setting.
        SkipStore.setAdFilter(ctx, false);
        HideStore.addApp(ctx, noAds);
        HideStore.syncSnapshots(ctx);
        load(noAds);
        assertFalse(XposedFramework.isHooked(show));
    }
}
