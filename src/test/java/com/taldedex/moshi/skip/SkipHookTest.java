/*
 * Exercises the skip hook end to end under Robolectric. Each test writes its settings through
 * SkipStore and has TestDevice load the target package. It then opens the sample app's activities
 * and checks which page each one starts, whether it finishes, and what the records and log hold.
 * Every change of settings is followed by another TestDevice.load before the next page is opened.
 * cleanUp uninstalls the package, empties HideStore and drops all registered hooks, so nothing
 * carries into the next test.
 */
package com.taldedex.moshi.skip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.sample.SampleApp;
import com.taldedex.moshi.AppLog;
import com.taldedex.moshi.DpiConfig;
import com.taldedex.moshi.TestDevice;
import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.sight.SightPrefs;

import io.github.libxposed.api.XposedFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkipHookTest {
    private static final String PKG = "com.example.skiphook";
    private static final String SPLASH = SampleApp.SplashActivity.class.getName();
    private static final String HOME = SampleApp.HomeActivity.class.getName();
    private static final String AD = SampleApp.AdActivity.class.getName();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The target is "installed" (su writes its snapshot) and its pages are registered. */
    @Before public void setUp() {
        TestDevice.install(PKG);
        DpiConfig.syncFrom(null);
        SightPrefs.load(ctx);
        for (Class<?> c : SampleApp.class.getClasses()) {
            // Only nested classes that are activities are registered, each filed under the test
            // application's own package name rather than PKG (see info).
            if (Activity.class.isAssignableFrom(c)) shadowOf(ctx.getPackageManager()).addOrUpdateActivity(info(c));
        }
    }

    @After public void cleanUp() throws Exception {
        TestDevice.uninstall(PKG);
        // commit() writes synchronously, so the next test starts with no HideStore entries.
        HideStore.sp(ctx).edit().clear().commit();
        XposedFramework.reset();
    }

    private android.content.pm.ActivityInfo info(Class<?> c) {
        android.content.pm.ActivityInfo ai = new android.content.pm.ActivityInfo();
        ai.name = c.getName();
        ai.packageName = ctx.getPackageName();
        return ai;
    }

    private static String started(Activity a) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
        // what was started since the last one; null means the page started nothing.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static View banner(Activity a) {
        // The banner is expected as the second child (index 1) of the root view inside the content
        // frame.
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    private static TextView find(View v, String part) {
        // Depth-first in child order: the first TextView whose text contains part wins, and null
        // comes back if none does.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), part);
            if (t != null) return t;
        }
        return null;
    }

    @Test public void splashGoesHomeAdsCloseAndHitsReachThePage() throws Throwable {
        SkipStore.addApp(ctx, PKG);
        SkipStore.addRule(ctx, PKG, SPLASH, HOME, "首页");
        SkipStore.setRecOn(ctx, PKG, true);
        SkipStore.setHudOn(ctx, PKG, true);
        TestDevice.load(PKG);

        Activity splash = TestDevice.open(SampleApp.SplashActivity.class);
        assertEquals(HOME, started(splash));
        assertTrue(splash.isFinishing());
        // Home: the HUD says what was done, the full-size ad banner is hidden, the ad page closes.
        Activity home = TestDevice.open(SampleApp.HomeActivity.class);
        assertNull(started(home));
        // The HUD names classes without their package, e.g. SampleApp$HomeActivity.
        assertNotNull(find(home.getWindow().getDecorView(), "已跳过 SampleApp$SplashActivity → SampleApp$HomeActivity"));
        assertEquals(View.GONE, banner(home).getVisibility());
        assertTrue(TestDevice.open(SampleApp.AdActivity.class).isFinishing());

        // Runs what is queued on the main looper before the records are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<SkipStore.Rec> recs = SkipStore.records(ctx, PKG);
        // Records come newest first: the pages were opened splash, home, ad, so index 0 is the
        // closed ad page and index 2 the splash jump.
        assertEquals(3, recs.size());
        assertEquals(AD + "|" + SkipHook.RES_AD_PAGE, recs.get(0).cls + "|" + recs.get(0).res);
        assertEquals(HOME + "|" + SkipHook.RES_AD_VIEW, recs.get(1).cls + "|" + recs.get(1).res);
        assertEquals(SPLASH + "|" + SkipHook.RES_JUMP, recs.get(2).cls + "|" + recs.get(2).res);
        assertTrue(AppLog.dump(ctx, AppLog.FUNC_SKIP).contains("跳转 " + SPLASH + " → " + HOME));
        // The 移花接木 page lists them, the result in words.
        SkipActivity page = Robolectric.buildActivity(SkipActivity.class).setup().get();
        // The label carries the record count, 3 here, and clicking it opens a dialog of the
        // records.
        find(page.getWindow().getDecorView(), "命中记录（3）").performClick();
        // Each line shows the full class name and then the result in words, 跳转 for RES_JUMP.
        assertNotNull(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), SPLASH + "  · 跳转"));

        // Ad filter off: the ad page and the banner stay.
        SkipStore.setAdFilter(ctx, false);
        // setAdFilter takes no package, so the package is loaded again to pick up the change.
        TestDevice.load(PKG);
        assertFalse(TestDevice.open(SampleApp.AdActivity.class).isFinishing());
        assertEquals(View.VISIBLE, banner(TestDevice.open(SampleApp.HomeActivity.class)).getVisibility());
    }

    @Test public void masterAppDisabledRuleEmptySplashMarkedSplashAndSample() throws Throwable {
        SkipStore.addApp(ctx, PKG);
        SkipStore.addRule(ctx, PKG, SPLASH, HOME, "");
        SkipStore.setSampleOn(ctx, PKG, true);
        // Master, app and rule 0 each stop the jump on their own; master and app are switched back
        // on, but rule 0 stays off for the rest of the test.
        SkipStore.setMaster(ctx, false);
        TestDevice.load(PKG);
        assertNull(started(TestDevice.open(SampleApp.SplashActivity.class)));
        SkipStore.setMaster(ctx, true);
        SkipStore.setOn(ctx, PKG, false);
        TestDevice.load(PKG);
        assertNull(started(TestDevice.open(SampleApp.SplashActivity.class)));
        SkipStore.setOn(ctx, PKG, true);
        SkipStore.setRuleIdxOff(ctx, PKG, 0, true);
        TestDevice.load(PKG);
        assertNull(started(TestDevice.open(SampleApp.SplashActivity.class)));

        // A rule with no splash takes the first page the process starts, and only that one.
        SkipStore.addRule(ctx, PKG, "", HOME, "");
        TestDevice.load(PKG);
        // The ad page is the first page after this load, so the new rule sends it HOME; the splash
        // that follows is not sent, because rule 0 is still off.
        assertEquals(HOME, started(TestDevice.open(SampleApp.AdActivity.class)));
        assertNull(started(TestDevice.open(SampleApp.SplashActivity.class)));
        // The marked splash joins it (skipsplash|first home) wherever it starts.
        SkipStore.setSplash(ctx, PKG, SPLASH);
        TestDevice.load(PKG);
        assertNull(started(TestDevice.open(SampleApp.HomeActivity.class)));
        assertEquals(HOME, started(TestDevice.open(SampleApp.SplashActivity.class)));

        // Sampling on, records off: every page is recorded as seen, no hit and no "skip" log line.
        shadowOf(Looper.getMainLooper()).idle();
        // Sampling was switched on but records never were, so even the two jumps are kept only as
        // RES_SAMPLE.
        for (SkipStore.Rec r : SkipStore.records(ctx, PKG)) assertEquals(SkipHook.RES_SAMPLE, r.res);
        // Newest first, so index 0 is the splash opened last.
        assertEquals(SPLASH, SkipStore.records(ctx, PKG).get(0).cls);
        // Seven pages were opened after sampling was set, including those opened with master, app
        // or rule off: splash three times, then ad, splash, home and splash.
        assertEquals(7, SkipStore.records(ctx, PKG).size());
        assertFalse(AppLog.dump(ctx, AppLog.FUNC_SKIP).contains("跳转"));
    }
}
