/*
 * Tests what the module does inside a target app once loaded: HideStore saves rules and edits,
 * pushAndLoad writes the target's snapshot through the su queue and loads the modules for PKG, and
 * TestDevice.open starts SampleApp activities through the framework so the rules act at creation.
 * Later changes reach a running page only when it comes back to the front, done by resume after
 * drainSu has written the new snapshot. The tests cover hiding by desc, text, cls and compose
 * keys, text and colour edits, the in-app picking panel, restoring on an empty snapshot or master
 * off, and forcing AccessibilityManager.isEnabled.
 */
package com.taldedex.moshi.hide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.example.sample.SampleApp;
import com.taldedex.moshi.TestDevice;

import io.github.libxposed.api.XposedFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class HideCustomTest {
    private static final String PKG = "com.example.hidecustom";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        TestDevice.install(PKG);
        HideStore.addApp(ctx, PKG);
    }

    @After public void cleanUp() throws Exception {
        TestDevice.uninstall(PKG);
        HideStore.sp(ctx).edit().clear().commit();
        // Clears loaded modules so the next test loads from a clean start.
        XposedFramework.reset();
    }

    /** What the rules page does after a change, then the framework's part: the target loads with that snapshot. */
    private void pushAndLoad() throws Exception {
        // Both steps queue writes on the su queue; TestDevice.load drains it first, so the reload
        // reads what they wrote.
        HideStore.pushCfgFile(ctx, PKG);
        HideStore.syncSnapshots(ctx);
        TestDevice.load(PKG);
    }

    /** The page comes back to the front (callActivityOnResume through the framework). */
    private static void resume(Activity a) throws Throwable {
        XposedFramework.call(Instrumentation.class.getMethod("callActivityOnResume", Activity.class), new Instrumentation(), a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Once the page has laid out, a finger taps v near its left edge (the panel floats on the right). */
    private static void tap(Activity a, View v) {
        // Idle first so layout has given v its position on screen.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Taps 4 px inside v's left edge at half its height; down and up share time t and
            // position, so it counts as a tap with no movement.
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + 4, at[1] + v.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView find(View v, String text) {
        // Compares text with toString().equals, which for plain text gives the same matches as
        // contentEquals.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    @Test public void savedRulesActThePanelSendsARuleBackAndAnEmptySnapshotRestores() throws Throwable {
        HideStore.saveRules(ctx, PKG, Collections.singleton("desc:广告位"));
        HideStore.putEdit(ctx, PKG, "id:title", "text=新标题\ncolor=#FFFF0000");
        HideStore.setPanel(ctx, PKG, true);
        pushAndLoad();
        SampleApp.ViewsActivity a = TestDevice.open(SampleApp.ViewsActivity.class);
        // The default text colour of a fresh TextView, kept to check that the title's colour is
        // restored later.
        int color = new TextView(a).getCurrentTextColor();
        assertEquals(View.GONE, a.ad.getVisibility());
        assertEquals("新标题", a.title.getText().toString());
        // The edit spec's #FFFF0000 read back as the ARGB int 0xFFFF0000.
        assertEquals(0xFFFF0000, a.title.getCurrentTextColor());
        assertEquals(View.VISIBLE, a.third.getVisibility());

        // The panel: pick the third view, fill in its text key, hide it; the rule reaches the app's page.
        View decor = a.getWindow().getDecorView();
        find(decor, "挑控件").performClick();
        // The tap picks a.third; the panel then offers keys for it, and clicking the text key
        // selects that key.
        tap(a, a.third);
        find(decor, "text:第三个").performClick();
        assertNotNull(find(decor, "已选 text:第三个"));
        find(decor, "隐藏").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.third.getVisibility());
        // The new rule is appended after the saved one, keeping insertion order in both the store
        // and the snapshot.
        assertEquals(new LinkedHashSet<>(Arrays.asList("desc:广告位", "text:第三个")), HideStore.rules(ctx, PKG));
        assertEquals("[\"desc:广告位\",\"text:第三个\"]", TestDevice.snapshot(PKG).get("hiderules"));
        HideAppActivity page = Robolectric.buildActivity(HideAppActivity.class,
                new Intent(ctx, HideAppActivity.class).putExtra("pkg", PKG)).setup().get();
        assertNotNull(find(page.getWindow().getDecorView(), "text:第三个"));

        // An empty snapshot: when the page is back in front all three views are as they were, the panel is gone.
        HideStore.pushEmptySnapshots(ctx, Collections.singletonList(PKG));
        // Draining puts the empty snapshot in place before the resume hook runs and reads it.
        TestDevice.drainSu();
        resume(a);
        for (View v : new View[]{a.ad, a.title, a.third}) assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals("原标题", a.title.getText().toString());
        assertEquals(color, a.title.getCurrentTextColor());
        // The panel's title text is gone from the decor, so the panel has been removed.
        assertNull(find(decor, "编辑悬浮窗"));
    }

    @Test public void classAndComposeKeysThenMasterOffRestores() throws Throwable {
        HideStore.saveRules(ctx, PKG, new LinkedHashSet<>(Arrays.asList("cls:Badge", "cstext:横幅")));
        HideStore.putEdit(ctx, PKG, "cstag:buy", "text=买\nbg=#FF00FF00");
        pushAndLoad();
        SampleApp.ViewsActivity a = TestDevice.open(SampleApp.ViewsActivity.class);
        // third is hidden here while ad, which has no rule in this test, stays visible; setPanel
        // is never called, so no panel appears.
        assertEquals(View.GONE, a.third.getVisibility());
        assertEquals(View.VISIBLE, a.ad.getVisibility());
        assertNull(find(a.getWindow().getDecorView(), "编辑悬浮窗"));
        // Compose: the tagged node is covered by its new text on green, at its bounds; the text node by a plain block.
        SampleApp.ComposeActivity c = TestDevice.open(SampleApp.ComposeActivity.class);
        View decor = c.getWindow().getDecorView();
        TextView buy = find(decor, "买");
        int[] host = new int[2], at = new int[2];
        ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0).getLocationOnScreen(host);
        buy.getLocationOnScreen(at);
        // Expected cover: x equals host x, y is host y + 50, width 200 and height 40.
        assertEquals(Arrays.asList(host[0], host[1] + 50, 200, 40), Arrays.asList(at[0], at[1], buy.getWidth(), buy.getHeight()));
        assertEquals(0xFF00FF00, ((ColorDrawable) buy.getBackground()).getColor());
        // The cover's parent holds two children: the tagged node's cover and the plain block over
        // the text node.
        assertEquals(2, ((ViewGroup) buy.getParent()).getChildCount());

        // Master off: back in front, the badge shows again and the covers go.
        HideStore.setMaster(ctx, false);
        // The master-off state is written to the snapshots; each page must then be resumed through
        // the framework to reread it.
        HideStore.syncSnapshots(ctx);
        TestDevice.drainSu();
        resume(a);
        resume(c);
        assertEquals(View.VISIBLE, a.third.getVisibility());
        assertNull(find(decor, "买"));
    }

    @Test public void a11yForceMakesTheTargetSeeAccessibilityOn() throws Throwable {
        // isEnabled is called through XposedFramework.call so the module's hook on it applies.
        Method isEnabled = AccessibilityManager.class.getMethod("isEnabled");
        AccessibilityManager am = ctx.getSystemService(AccessibilityManager.class);
        HideStore.setA11yForce(ctx, true);
        // load drains the su queue and then reloads, so the hook sees the flag just set.
        TestDevice.load(PKG);
        assertEquals(true, XposedFramework.call(isEnabled, am));
        HideStore.setA11yForce(ctx, false);
        TestDevice.load(PKG);
        assertEquals(false, XposedFramework.call(isEnabled, am));
    }
}
