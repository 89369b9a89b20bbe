/*
 * Checks Wizard's first-run guide: maybeShow shows a welcome dialog, its confirm label records
 * wizard_seen_v1 in Prefs and leads to a second, risk dialog, and a later maybeShow on a new
 * activity shows nothing. find does a depth-first search of a view tree and is reused by
 * UiKitTest.
 */
package com.taldedex.moshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    /**
     * Returns the first TextView in pre-order (v itself before its children) whose text equals the
     * given string, or null; contentEquals compares any CharSequence, so spanned text matches as
     * well.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    @Test public void firstRunShowsTheGuideOnceAndRemembersIt() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Wizard.maybeShow(a);
        // Idles the main looper so the dialog is showing even if it was posted rather than shown
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        View root = welcome.getWindow().getDecorView();
        assertNotNull(find(root, "启掌，入此乾坤"));

        find(root, "领旨启用").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming stores the seen flag immediately, before the risk dialog is dealt with.
        assertTrue(Prefs.get(a).getBoolean("wizard_seen_v1", false));
        AlertDialog risk = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(risk.getWindow().getDecorView(), "慎行权柄"));

        // Counting all dialogs ever shown, not just the latest, proves the second call showed
        // none.
        int shown = ShadowDialog.getShownDialogs().size();
        Wizard.maybeShow(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
