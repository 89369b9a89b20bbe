/*
 * Drives the skip-rule page under Robolectric: adding apps from picker results; writing, editing,
 * disabling and deleting rules in dialogs; importing and exporting rule text; and clearing
 * everything. The checks read SkipStore's stored rules and disabled indexes, the per-package
 * snapshot returned by TestDevice, and the scope list kept by ScopeHelper. Setup installs both
 * targets and resets DPI state. Teardown uninstalls them, removes them from the scope and waits
 * for that removal when the scope service is available, then clears HideStore and rebuilds the
 * skin, because scope and hide data are shared with other pages and outlive a single test.
 */
package com.taldedex.moshi.skip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldedex.moshi.DpiConfig;
import com.taldedex.moshi.ScopeHelper;
import com.taldedex.moshi.TestDevice;
import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.sight.AddAppActivity;
import com.taldedex.moshi.sight.SightPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SkipActivityTest {
    /**
     * Two targets, so the tests can show that one app's rules don't reach the other's snapshot or
     * scope.
     */
    private static final String A = "com.example.skipa", B = "com.example.skipb";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by open; every helper that searches the page uses root, so open must run before them.
     */
    private SkipActivity page;
    private View root;

    @Before public void installTargets() {
        TestDevice.install(A);
        TestDevice.install(B);
        DpiConfig.syncFrom(null);
        SightPrefs.load(ctx);
    }

    @After public void cleanUp() throws Exception {
        TestDevice.uninstall(A, B);
        // The scope service outlives the test: leave it as found.
        ScopeHelper.removeScope(java.util.Arrays.asList(A, B));
        // Scope removal runs on other threads, so teardown polls until both packages are gone
        // before the next test starts.
        if (ScopeHelper.available()) waitScope(s -> !s.contains(A) && !s.contains(B));
        HideStore.sp(ctx).edit().clear().commit();
        HideStore.initSkin(ctx);
    }

    private void open() {
        page = Robolectric.buildActivity(SkipActivity.class).setup().get();
        root = page.getWindow().getDecorView();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Matches a TextView by exact text, or by leading text when prefix is true; the search is
     * depth-first, so the first match in layout order is returned.
     */
    private static TextView find(View v, String text, boolean prefix) {
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            if (prefix ? s.startsWith(text) : s.equals(text)) return (TextView) v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text, prefix);
            if (t != null) return t;
        }
        return null;
    }
    private static TextView find(View v, String text) { return find(v, text, false); }

    /**
     * Collects EditTexts in tree order; ruleDialog and the import steps rely on that order
     * (splash, home, note) to pick fields by index.
     */
    private static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
    }

    /** The app's card: the parent of its "pkg · N 条规则" line. */
    private ViewGroup card(String pkg) { return (ViewGroup) find(root, pkg + " · ", true).getParent(); }

    /** Opens editRule from {@code opener}, fills the non-null fields and taps 保存; returns the dialog. */
    private AlertDialog ruleDialog(View opener, String splash, String home, String note) {
        // The dialog is returned so callers can check isShowing: closed means the save was
        // accepted, still open means it was rejected.
        opener.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> e = new ArrayList<>();
        edits(d.getWindow().getDecorView(), e);
        String[] vals = {splash, home, note};
        for (int i = 0; i < 3; i++) if (vals[i] != null) e.get(i).setText(vals[i]);
        // Saves through the button found by its 保存 text rather than through the positive-button
        // slot.
        find(d.getWindow().getDecorView(), "保存").performClick();
        idle();
        return d;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The target's snapshot, parsed as DpiHook.readSelfSnapshot does; {@code done} must hold. */
    private static Map<String, String> waitSnapshot(String pkg, Predicate<Map<String, String>> done) throws Exception {
        Map<String, String> m = TestDevice.snapshot(pkg);
        // A single read with no retry; asserts on the snapshot as it is at call time.
        assertTrue("snapshot: " + m, done.test(m));
        return m;
    }

    /** The scope list once {@code done} holds (the scope calls run on their own threads). */
    private static List<String> waitScope(Predicate<List<String>> done) throws Exception {
        List<String> s = TestDevice.scope();
        // Polls up to 100 times, 20 ms apart, for roughly two seconds, then returns the last list
        // even if done still fails, so callers assert on the result themselves.
        for (int i = 0; i < 100 && !done.test(s); i++) { Thread.sleep(20); s = TestDevice.scope(); }
        return s;
    }

    @Test public void userAddsAppsEditsRulesSwitchesAndClears() throws Exception {
        open();
        for (String p : new String[]{A, B}) {
            find(root, "＋ 添加应用").performClick();
            Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
            // Adding an app opens AddAppActivity for a result; that result is faked here with the
            // chosen package.
            assertEquals(AddAppActivity.class.getName(), pick.getComponent().getClassName());
            shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("pkg", p));
            idle();
        }
        // The count header reflects both picker results once they are handled.
        assertNotNull(find(root, "已添加的应用（2）"));

        // A rule with splash and home, then edited.
        AlertDialog d = ruleDialog(find(card(A), "＋ 添加规则"), A + ".Splash", A + ".Home", "首页");
        assertFalse(d.isShowing());
        // Tapping a rule row opens the same dialog with its values filled in; only home changes,
        // and splash and note are kept.
        d = ruleDialog(find(root, "1. Splash → Home · 首页"), null, A + ".ui.Main", null);
        assertFalse(d.isShowing());
        // Rows show the class names after the last dot, so A.ui.Main appears as Main.
        assertNotNull(find(root, "1. Splash → Main · 首页"));

        // Another one: disabled (left out of the snapshot), then deleted from its edit dialog.
        ruleDialog(find(card(A), "＋ 添加规则"), "", A + ".Other", "");
        find((View) find(root, "2. （任意启动页） → Other").getParent(), "停用").performClick();
        assertNotNull(find(root, "2. （任意启动页） → Other  [已停用]"));
        // The disabled rule is left out of skiprules, so only rule 1 remains; skipapps lists both
        // added apps, comma-separated, in the order they were added.
        waitSnapshot(A, s -> (A + ".Splash|" + A + ".ui.Main|首页").equals(s.get("skiprules"))
                && s.get("skipapps").equals(A + "," + B));
        find(root, "2. （任意启动页） → Other  [已停用]").performClick();
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "删除").performClick();
        idle();
        assertNull(find(root, "2. ", true));
        // Deleting the disabled rule also drops its index from the disabled set.
        assertTrue(SkipStore.offRuleIdx(ctx, A).isEmpty());

        // An empty home class: SkipStore.addRule ignores it and the dialog stays open.
        d = ruleDialog(find(card(A), "＋ 添加规则"), A + ".Splash3", "  ", "");
        // A home class of only spaces is rejected: the dialog stays open and the rule count stays
        // at 1.
        assertTrue(d.isShowing());
        assertEquals(1, SkipStore.rules(ctx, A).size());
        d.dismiss();

        // Pasted rule text.
        find(card(A), "导入规则").performClick();
        AlertDialog imp = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> e = new ArrayList<>();
        edits(imp.getWindow().getDecorView(), e);
        // The pasted text gives splash → home as full class names with no note, so the snapshot
        // gets an empty note field for it.
        e.get(0).setText(A + ".S4 → " + A + ".Home4");
        confirm();
        assertNotNull(find(root, "2. S4 → Home4"));

        // HUD and records switches (a switch row is title → texts → row).
        ((View) find(card(A), "悬浮状态栏").getParent().getParent()).performClick();
        ((View) find(card(A), "命中记录").getParent().getParent()).performClick();
        Map<String, String> m = waitSnapshot(A, s -> "1".equals(s.get("skiphud")) && "1".equals(s.get("skiplog")));
        // Rules are joined with ; in order, each as splash|home|note; the imported one ends with
        // an empty note.
        assertEquals(A + ".Splash|" + A + ".ui.Main|首页;" + A + ".S4|" + A + ".Home4|", m.get("skiprules"));
        assertEquals("1", m.get("skipon"));
        // B has skip on but no rules, so its snapshot carries skipon without skiprules.
        assertFalse(waitSnapshot(B, s -> s.containsKey("skipon")).containsKey("skiprules"));

        ((View) find(root, "悬浮窗设置").getParent()).performClick();
        assertEquals(SkipFloatActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        find(root, "清空全部移花接木配置").performClick();
        confirm();
        assertNotNull(find(root, "已添加的应用（0）"));
        // After clearing everything, the master is 0 and the app list is empty, and the per-app
        // rule and HUD keys are gone.
        m = waitSnapshot(A, s -> "0".equals(s.get("skipmaster")) && "".equals(s.get("skipapps")));
        assertFalse(m.containsKey("skiprules"));
        assertFalse(m.containsKey("skiphud"));
    }

    @Test public void deleteShiftsTheDisabledRuleAndClearingKeepsScopeOtherPagesUse() throws Exception {
        SkipStore.addApp(ctx, A);
        // Three rules with empty splash and note and home classes R0, R1 and R2; index 2, which is
        // R2, is then marked disabled.
        for (String c : new String[]{"R0", "R1", "R2"}) SkipStore.addRule(ctx, A, "", A + "." + c, "");
        SkipStore.setRuleIdxOff(ctx, A, 2, true);
        SkipStore.addApp(ctx, B);
        HideStore.addApp(ctx, A);   // the hide page still uses A
        open();
        // Both packages are put into scope first, so the later steps can show which removals
        // actually happen.
        ScopeHelper.requestScope(java.util.Arrays.asList(A, B), null);
        waitScope(s -> s.contains(A) && s.contains(B));

        // Deleting rule 1 moves the disabled mark with R2 (now index 1); the snapshot keeps R1 only.
        find(root, "1. （任意启动页） → R0").performClick();
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "删除").performClick();
        idle();
        // Removing index 0 shifts later indexes down by one: the disabled mark moves from 2 to 1
        // and stays with R2.
        assertEquals(Collections.singleton(1), SkipStore.offRuleIdx(ctx, A));
        assertNotNull(find(root, "2. （任意启动页） → R2  [已停用]"));
        // skiprules holds only R1, because R0 is deleted and R2 is disabled; the empty splash and
        // note give |A.R1|.
        waitSnapshot(A, s -> ("|" + A + ".R1|").equals(s.get("skiprules")));

        // Deleting B (used nowhere else) drops its scope; clearing all keeps A's, and its disabled marks go too.
        find(card(B), "🗑").performClick();
        confirm();
        // B is used nowhere else, so deleting it removes it from the scope.
        assertFalse(waitScope(s -> !s.contains(B)).contains(B));
        find(root, "清空全部移花接木配置").performClick();
        confirm();
        Thread.sleep(200);   // a wrong removeScope would have landed by now
        // A stays in scope because HideStore still lists it.
        assertTrue(TestDevice.scope().contains(A));
        // Clearing everything also empties A's disabled rule indexes.
        assertTrue(SkipStore.offRuleIdx(ctx, A).isEmpty());
        assertTrue(HideStore.apps(ctx).contains(A));
    }

    /**
     * Round trip: the exported JSON is read from the clipboard, the rules are cleared, and
     * importing the same text on A's card must give back both rules in order, with empty fields
     * kept empty.
     */
    @Test public void exportedRulesImportBackUnchangedIntoTheirApp() {
        SkipStore.addApp(ctx, A);
        SkipStore.addRule(ctx, A, "", A + ".Home", "");
        SkipStore.addRule(ctx, A, A + ".Splash", A + ".ui.Main", "首页");
        open();
        find(card(A), "导出 JSON").performClick();
        idle();
        // Export places the JSON on the clipboard; the first item's text is read back.
        String json = ctx.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();

        // Only the rules are cleared; A stays added, as the apps check at the end confirms.
        SkipStore.clearRules(ctx, A);
        find(card(A), "导入规则").performClick();
        List<EditText> e = new ArrayList<>();
        edits(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), e);
        e.get(0).setText(json);
        confirm();
        List<String> rules = new ArrayList<>();
        for (SkipStore.Rule r : SkipStore.rules(ctx, A)) rules.add(r.splash + "|" + r.home + "|" + r.note);
        assertEquals(java.util.Arrays.asList("|" + A + ".Home|", A + ".Splash|" + A + ".ui.Main|首页"), rules);
        assertEquals(Collections.singleton(A), SkipStore.apps(ctx));
    }
}
