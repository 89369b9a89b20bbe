/*
 * Robolectric tests for UiKit's building blocks: a page assembled from pageRoot, titleBar,
 * content, card, switchRow and an AppLog section, checking that switch rows report every flip and
 * that dialogs from ThemedBuilder, showThemed and themedDialog get Theme colours on their buttons.
 * The last test covers the bottom bar: tapping the current tab starts nothing, while another tab
 * starts HideActivity with an intent that marks the new page as opened from the bar. Views are
 * located by their text through WizardTest.find.
 */
package com.taldedex.moshi;

import static com.taldedex.moshi.WizardTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UiKitTest {

    @Test public void pageShowsTitleCardsSwitchesAndThemedDialog() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = UiKit.pageRoot(a);
        root.addView(UiKit.titleBar(a, "DPI & 分辨率"));
        LinearLayout content = UiKit.content(a);
        LinearLayout card = UiKit.card(a);
        // One-element arrays let the lambdas record the last value the callback received; null
        // means it never ran.
        Boolean[] got = {null};
        View row = UiKit.switchRow(a, "启用 DPI 调整", "改完重启目标应用", false, on -> got[0] = on);
        card.addView(row);
        content.addView(card);
        Boolean[] logOn = {null};
        // The () -> false supplier gives the log switch's starting state, so the first tap must
        // report true.
        content.addView(AppLog.section(a, "dpi", "调试日志", null, () -> false, on -> logOn[0] = on));
        root.addView(content);
        a.setContentView(root);
        assertNotNull(find(root, "DPI & 分辨率"));

        // The row flips its own switch, then reports the new state; a second tap flips it back.
        row.performClick();
        // The switch starts off (false), so the first click reports TRUE and the second FALSE.
        assertEquals(Boolean.TRUE, got[0]);
        row.performClick();
        assertEquals(Boolean.FALSE, got[0]);
        // AppLog's card holds a MiniSwitch: title row = [title, switch].
        ((ViewGroup) find(root, "调试日志").getParent()).getChildAt(1).performClick();
        assertEquals(Boolean.TRUE, logOn[0]);

        // "查看日志" opens AppLog's dialog through ThemedBuilder + showThemed.
        find(root, "查看日志").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // A negative button coloured Theme.HINT shows the dialog went through the themed path.
        assertEquals(Theme.HINT, d.getButton(AlertDialog.BUTTON_NEGATIVE).getCurrentTextColor());
    }

    @Test public void showThemedKeepsCallerSettingsAndThemedDialogButtons() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog d = new UiKit.ThemedBuilder(a).setMessage("m").setPositiveButton("好", null).create();
        boolean[] shown = {false};
        d.setOnShowListener(x -> shown[0] = true);
        // The show listener and cancelable flag are set by the caller before showThemed; the
        // asserts below check both still hold after it runs.
        d.setCancelable(false);
        UiKit.showThemed(d);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown[0]);
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(Theme.PRIMARY, d.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());

        // No negative text → no negative button; a null Runnable just closes.
        int[] ran = {0};
        AlertDialog t = UiKit.themedDialog(a, "设备信息", "x", "知道了", () -> ran[0]++, null, null);
        // Plain show() on a themedDialog result still gets Theme.PRIMARY on its positive button,
        // as the next assert checks.
        t.show();   // plain show(): themed too
        assertEquals(Theme.PRIMARY, t.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        // With no negative text the negative button exists but is GONE.
        assertEquals(View.GONE, t.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        t.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's dismiss and the Runnable run before ran is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran[0]);
        assertFalse(t.isShowing());
    }

    @Test public void bottomBarTabOpensPageMarkedAsFromBar() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(UiKit.fromBottomBar(a));
        assertFalse(UiKit.backToHomeTab(a));
        // Index 1 makes the second tab current; the bar's children are in tab order, so child 1 is
        // the current tab and child 2 the next one.
        ViewGroup bar = (ViewGroup) UiKit.bottomBar(a, 1);
        bar.getChildAt(1).performClick();   // current tab: nothing happens
        assertNull(shadowOf(a).getNextStartedActivity());
        bar.getChildAt(2).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals("com.taldedex.moshi.hide.HideActivity", it.getComponent().getClassName());
        // Building a page from the captured intent lets fromBottomBar and animDir read what the
        // tab click put into it; here animDir is 1.
        Activity page = Robolectric.buildActivity(Activity.class, it).setup().get();
        assertTrue(UiKit.fromBottomBar(page));
        assertEquals(1, UiKit.animDir(page));
    }
}
