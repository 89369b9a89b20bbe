/*
 * Drives the DPI settings page the way a user would under Robolectric: it opens the page from the
 * bottom bar, adds apps through the real app picker, fills the config dialog, flips switches and
 * clears entries. After each action the tests check two places: the "dpi_configs" JSON in Prefs
 * and the per-package snapshot TestDevice reads back. The helpers find views by text, hint or
 * content description. Every dialog button click is followed by idling the main looper, so queued
 * work finishes before the assertions run. Installed packages are tracked in a list, so teardown
 * uninstalls exactly what each test added.
 */
package com.taldedex.moshi.sight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldedex.moshi.DpiConfig;
import com.taldedex.moshi.Prefs;
import com.taldedex.moshi.TestDevice;
import com.taldedex.moshi.UiKit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SightActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Every package added through install, so cleanUp can uninstall them all in one call.
     */
    private final List<String> installed = new ArrayList<>();

    /** An installed app (label + package) whose data dir exists, so the su stand-in writes its snapshot. */
    private void install(String pkg, String label) {
        // Registers the package with Robolectric's package manager, so the picker can list it
        // under its label, and with TestDevice, so a snapshot for it can be read.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // This label is the text the picker row and the page's card show; the tests look it up by
        // exact match.
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        TestDevice.install(pkg);
        installed.add(pkg);
    }

    @After public void cleanUp() throws Exception {
        TestDevice.uninstall(installed.toArray(new String[0]));
    }

    /**
     * Reads the snapshot once, with no retry, and fails with the whole map in the message if done
     * doesn't hold; the write must already have happened when it is called.
     */
    private static Map<String, String> waitSnapshot(String pkg, Predicate<Map<String, String>> done) throws Exception {
        Map<String, String> m = TestDevice.snapshot(pkg);
        assertTrue(pkg + " snapshot: " + m, done.test(m));
        return m;
    }

    /** The app's entry in "dpi_configs" as {dpi, w, h, font}, or null when it has none. */
    private JSONObject stored(String pkg) throws Exception {
        // Throws if the stored JSON has no "apps" object; optJSONObject gives null for an app with
        // no entry, which the delete and import checks rely on.
        return new JSONObject(Prefs.get(ctx).getString(DpiConfig.KEY, "{}")).getJSONObject("apps").optJSONObject(pkg);
    }

    /**
     * Depth-first, pre-order search that returns the first match, so a parent matching the
     * predicate wins over its children.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    private static View text(View root, String s) {
        // contentEquals compares the CharSequence from getText directly, so styled text matches by
        // its characters alone.
        return find(root, v -> v instanceof TextView && s.contentEquals(((TextView) v).getText()));
    }

    /** A tap on this view lands on its nearest clickable ancestor (or itself). */
    private static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        // Walks up the parents until a clickable view is found, so tapping a label inside a row
        // fires the row's listener.
        v.performClick();
    }

    /**
     * Runs every task queued on the main looper, which is where result handlers and dialog actions
     * post their follow-up work.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Taps the page's 「＋ 添加应用」, picks the row labelled {@code label} in the real picker, hands its result back. */
    private static void addThroughPicker(SightActivity page, String label) {
        text(page.getWindow().getDecorView(), "＋ 添加应用").performClick();
        // The page starts the picker for a result; building the picker from that exact intent
        // gives it the same extras the page sent.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(AddAppActivity.class, pick).setup().get();
        tap(text(picker.getWindow().getDecorView(), label));
        // Picking a row must finish the picker at once; otherwise the result code and intent read
        // below would not be set.
        assertTrue(picker.isFinishing());
        // Hands the picker's real result back to the page, as the system would after the picker
        // finishes.
        shadowOf(page).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Fills the open config dialog (null = leave the field as it is) and taps 保存. */
    private static void fillAndSave(String dpi, String w, String h, String font) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        View root = d.getWindow().getDecorView();
        // Fields are found by hint, not position, so hints and vals must stay aligned: dpi, width,
        // height, font.
        String[] hints = {"如 320", "如 1200", "如 2133", "如 0.9 / 1.1"};
        String[] vals = {dpi, w, h, font};
        for (int i = 0; i < 4; i++) {
            String hint = hints[i];
            EditText e = (EditText) find(root, v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint()));
            // null leaves a field untouched, while an empty string clears it; the tests use both.
            if (vals[i] != null) e.setText(vals[i]);
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void confirm() {
        // Presses the positive button of whichever dialog opened last, so it must be called right
        // after the dialog it should confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test public void userAddsTwoAppsConfiguresTogglesClearsOneAndImports() throws Exception {
        String a = "com.example.alpha", b = "com.example.beta";
        install(a, "Alpha");
        install(b, "Beta");

        // From the start: bottom-bar tab 1 opens this page.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        home.setContentView(UiKit.bottomBar(home, 0));
        // The tab is found by its "DPI" content description; views without one are compared as an
        // empty string, so the predicate never sees null.
        find(home.getWindow().getDecorView(), v -> "DPI".contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())).performClick();
        Intent tab = shadowOf(home).getNextStartedActivity();
        SightActivity page = Robolectric.buildActivity(SightActivity.class, tab).setup().get();
        // The page was started from the intent the bar built, so fromBottomBar must report true.
        assertTrue(UiKit.fromBottomBar(page));

        addThroughPicker(page, "Alpha");
        fillAndSave("320", "1080", "2400", "1.15");
        addThroughPicker(page, "Beta");
        fillAndSave("480", "", "", "");   // empty = 0 = unchanged for that app

        JSONObject ea = stored(a), eb = stored(b);
        assertEquals(320, ea.getInt("dpi"));
        assertEquals(1080, ea.getInt("w"));
        assertEquals(2400, ea.getInt("h"));
        assertEquals(1.15, ea.getDouble("font"), 0.001);
        assertEquals(480, eb.getInt("dpi"));
        // Width and height are summed, so both have to be 0.
        assertEquals(0, eb.getInt("w") + eb.getInt("h"));
        assertEquals(0, eb.getDouble("font"), 0);
        // dpifont appears only for a non-zero font scale, so its presence shows Alpha's full entry
        // reached the snapshot.
        Map<String, String> sa = waitSnapshot(a, s -> s.containsKey("dpifont"));
        assertEquals("320", sa.get("dpi"));
        assertEquals("1080", sa.get("dpiw"));
        assertEquals("2400", sa.get("dpih"));
        assertEquals(1.15f, Float.parseFloat(sa.get("dpifont")), 0.001f);
        Map<String, String> sb = waitSnapshot(b, s -> "480".equals(s.get("dpi")));
        // Beta's zero width, height and font leave those keys out of its snapshot entirely.
        assertFalse(sb.containsKey("dpiw") || sb.containsKey("dpih") || sb.containsKey("dpifont"));
        View root = page.getWindow().getDecorView();
        // The card summary shows the package, DPI, width×height and the font scale with a trailing
        // x, built from the saved entry.
        assertNotNull(text(root, "com.example.alpha · DPI 320 · 1080×2400 · 字体 1.15x"));

        // Master off, then the log switch on: both are kept in sd_zs and reach the snapshots.
        tap(text(root, "启用 DPI 调整"));
        // Reading with a default of true means a missing key fails the check; only a stored false
        // passes.
        assertFalse(Prefs.get(ctx).getBoolean("dpi_master", true));
        Map<String, String> off = waitSnapshot(a, s -> "0".equals(s.get("dpimaster")));
        // With the master off, the per-app dpi line is dropped even though Alpha's entry is still
        // stored.
        assertFalse(off.containsKey("dpi"));
        tap(text(root, "启用 DPI 调整"));
        // AppLog's card: title row = [调试日志, switch] (the section header above has the same text).
        find(root, v -> v instanceof UiKit.MiniSwitch && text((View) v.getParent(), "调试日志") != null).performClick();
        assertTrue(Prefs.get(ctx).getBoolean("dpi_log", false));
        // Beta's snapshot must show three things at once: the log flag, the master back on after
        // the second tap, and dpi still 480.
        waitSnapshot(b, s -> "1".equals(s.get("logdpi")) && "1".equals(s.get("dpimaster")) && "480".equals(s.get("dpi")));

        // Clear Beta through its card's 🗑: gone from dpi_configs and from its snapshot; Alpha stays.
        ViewGroup betaHead = (ViewGroup) text(root, "Beta").getParent();
        find(betaHead, v -> "删除".contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())).performClick();
        confirm();
        assertNull(stored(b));
        assertNotNull(stored(a));
        // Beta still gets a snapshot after deletion, but without a dpi line.
        waitSnapshot(b, s -> "1".equals(s.get("dpimaster")) && !s.containsKey("dpi"));
        assertNull(text(page.getWindow().getDecorView(), "Beta"));

        // 「清空全部 DPI 配置」 imports "{}": no apps left, master off, Alpha's snapshot loses its DPI.
        text(page.getWindow().getDecorView(), "清空全部 DPI 配置").performClick();
        confirm();
        assertEquals(0, new JSONObject(Prefs.get(ctx).getString(DpiConfig.KEY, "{}")).getJSONObject("apps").length());
        // Clearing everything also stores the master as off, shown by a stored false here.
        assertFalse(Prefs.get(ctx).getBoolean("dpi_master", true));
        Map<String, String> cleared = waitSnapshot(a, s -> "0".equals(s.get("dpimaster")));
        assertFalse(cleared.containsKey("dpi"));
    }

    @Test public void fieldParsingPickerCancelAndImportRules() throws Exception {
        String g = "com.example.gamma";
        install(g, "Gamma");
        // Built without an intent, unlike the first test, which came in from the bottom bar.
        SightActivity page = Robolectric.buildActivity(SightActivity.class).setup().get();

        // Back in the picker = RESULT_CANCELED; the page opens no dialog for it nor for a blank "pkg".
        addThroughPicker(page, "Gamma");
        // The dialog opened by the first pick; it is dismissed so the later identity check can
        // tell whether any new dialog appeared.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.dismiss();
        // A separate picker shows that back sets RESULT_CANCELED; the page is then given that
        // result directly.
        Activity picker = Robolectric.buildActivity(AddAppActivity.class).setup().get();
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        View add = text(page.getWindow().getDecorView(), "＋ 添加应用");
        add.performClick();
        // A canceled result with a null intent must be ignored by the page.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        add.performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("pkg", "  "));
        idle();
        // The latest dialog is still the dismissed first one, which proves neither result opened a
        // new dialog.
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());

        // Percent font scale, then: blank keeps the stored value, junk and int overflow read as 0.
        addThroughPicker(page, "Gamma");
        // Font 125 is stored as 1.25, while 10 further down stays 10, so only some inputs are read
        // as a percentage.
        fillAndSave("400", "1200", "2600", "125");
        assertEquals(1.25, stored(g).getDouble("font"), 0.001);
        // Reopens the config dialog for the existing entry through the card's 配置 DPI button.
        text(page.getWindow().getDecorView(), "配置 DPI").performClick();
        idle();
        // Blank dpi keeps the stored 400; non-numeric width and a height beyond int range both
        // store 0; font 10 is kept as 10.
        fillAndSave("", "abc", "99999999999", "10");
        JSONObject e = stored(g);
        assertEquals(400, e.getInt("dpi"));
        assertEquals(0, e.getInt("w"));
        assertEquals(0, e.getInt("h"));
        assertEquals(10, e.getDouble("font"), 0.001);
        // The width of 0 from the bad input means no dpiw line in the snapshot.
        waitSnapshot(g, s -> "400".equals(s.get("dpi")) && !s.containsKey("dpiw"));

        // An import that still holds something (here only a global DPI) keeps the master on and
        // replaces the apps; "{}" empties everything and turns it off.
        SightPrefs.importJson(ctx, "{\"global\":{\"dpi\":360}}");
        assertTrue(SightPrefs.masterOn(ctx));
        assertNull(stored(g));
        SightPrefs.importJson(ctx, "{}");
        assertFalse(SightPrefs.masterOn(ctx));
        // DpiConfig.isMaster reports the same off state as the stored preference after the empty
        // import.
        assertFalse(DpiConfig.isMaster());
    }
}
