/*
 * End-to-end tests of the hide feature's screens: HideActivity lists apps, HideAppActivity edits
 * one app's hide rules, edit rules and control names, HideFloatActivity sets the floating panel's
 * look, and ShareUi exports and imports. Each step drives the UI through Robolectric and then
 * checks both HideStore and the key=value snapshot that TestDevice reads back from the target's
 * data dir after the su queue drains. The data dir is created before each test and removed after,
 * with HideStore's preferences cleared, so tests never see each other's state. Views are found by
 * text, hint, content description or type through small recursive searches.
 */
package com.taldedex.moshi.hide;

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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldedex.moshi.TestDevice;
import com.taldedex.moshi.ShareUi;
import com.taldedex.moshi.Theme;
import com.taldedex.moshi.sight.AddAppActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HideAppActivityTest {
    private static final String PKG = "com.example.hidepage";
    /**
     * The application context the activities also use, so HideStore reads here see what the pages
     * wrote.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void installTarget() { TestDevice.install(PKG); }

    @After public void cleanUp() throws Exception {
        TestDevice.uninstall(PKG);
        // commit rather than apply, so the clear is written before the next test starts.
        HideStore.sp(ctx).edit().clear().commit();
    }

    private static Map<String, String> snap() throws Exception { return TestDevice.snapshot(PKG); }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }
    private static View root(AlertDialog d) { return d.getWindow().getDecorView(); }
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void click(View v) {
        assertNotNull(v);
        v.performClick();
        // Idling after every click lets posted work (dialogs, list refreshes) run before the next
        // lookup or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * which is an AlertDialog BUTTON_* constant; a button that does not exist fails in click's
     * assertNotNull.
     */
    private static void press(AlertDialog d, int which) { click(d.getButton(which)); }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private static EditText field(View v, String hint) {
        // Same search as find, but matches an EditText by its hint, which is how dialog fields are
        // located.
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    private static void seekBars(View v, List<SeekBar> out) {
        // Collects SeekBars in pre-order; the float test relies on that order being text size,
        // window size, then alpha.
        if (v instanceof SeekBar) out.add((SeekBar) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) seekBars(((ViewGroup) v).getChildAt(i), out);
    }

    /** The row action ("改" / "转编辑" / ...) beside the row whose small text is sub. */
    private static View action(Activity a, String sub, int index) {
        // Goes from the text up to its column, then to the row holding it, and returns the row's
        // child at index; in these tests 1 opens the rule's editor and 2 its convert dialog.
        View texts = (View) find(root(a), sub).getParent();
        return ((ViewGroup) texts.getParent()).getChildAt(index);
    }

    @Test public void userManagesAnAppsRulesFromTheHidePage() throws Exception {
        // Registers PKG with a label in the shadow package manager so AddAppActivity has an entry
        // to list.
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.nonLocalizedLabel = "目标应用";
        shadowOf(ctx.getPackageManager()).installPackage(pi);

        // Add the app through the shared picker.
        ActivityController<HideActivity> hc = Robolectric.buildActivity(HideActivity.class).setup();
        HideActivity home = hc.get();
        click(find(root(home), "＋ 添加应用"));
        ShadowActivity.IntentForResult req = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AddAppActivity.class.getName(), req.intent.getComponent().getClassName());
        AddAppActivity pick = Robolectric.buildActivity(AddAppActivity.class, req.intent).setup().get();
        // The package name's TextView sits inside the clickable row, so its parent is clicked.
        click((View) find(root(pick), PKG).getParent());
        // Delivers the picker's result back to HideActivity as the system would after the picker
        // finishes.
        shadowOf(home).receiveResult(req.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertTrue(HideStore.apps(ctx).contains(PKG));
        // Adding the app already pushes a snapshot with hidemaster=1.
        assertEquals("1", snap().get("hidemaster"));

        // Open its rules page.
        click(find(root(home), "规则管理（0）"));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PKG, open.getStringExtra("pkg"));
        HideAppActivity page = Robolectric.buildActivity(HideAppActivity.class, open).setup().get();

        // Two hide rules: one by resource id (type prefilled), one by text.
        click(find(root(page), "＋ 添加隐藏规则"));
        // The type field comes prefilled with id, so only the value is typed; the second rule
        // overwrites the type with text.
        field(root(dialog()), "比如 ad_banner").setText("ad_banner");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(find(root(page), "＋ 添加隐藏规则"));
        field(root(dialog()), "id").setText("text");
        field(root(dialog()), "比如 ad_banner").setText("广告");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(find(root(page), "隐藏规则（2）"));
        // hiderules is a JSON array of type:value strings in the order they were added.
        assertEquals("[\"id:ad_banner\",\"text:广告\"]", snap().get("hiderules"));

        // An edit rule: saving with the key empty keeps the editor open and stores nothing.
        click(find(root(page), "＋ 新建编辑规则"));
        AlertDialog ed = dialog();
        field(root(ed), "新文字").setText("你好");
        field(root(ed), "文字颜色（#RRGGBB）").setText("#FF0000");
        press(ed, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ed.isShowing());
        // The toast names the missing key field by its hint.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("类型:值"));
        assertTrue(HideStore.editSpecs(ctx, PKG).isEmpty());
        field(root(ed), "类型:值").setText("id:title");
        press(ed, AlertDialog.BUTTON_POSITIVE);
        assertFalse(ed.isShowing());
        // The row shows the key, then the spec's fields joined by " · "; #FF0000 is stored with
        // full alpha as #FFFF0000.
        assertNotNull(find(root(page), "id:title\ntext=你好 · color=#FFFF0000"));
        // hideedits is a JSON object from key to spec, with the spec's lines joined by \n (escaped
        // inside the JSON).
        assertTrue(snap().get("hideedits").contains("\"id:title\":\"text=你好\\ncolor=#FFFF0000\""));

        // Rename a control through its hide rule's editor.
        click(action(page, "id:ad_banner", 1));
        field(root(dialog()), "给人看的名字").setText("横幅广告");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(find(root(page), "控件名（1）"));
        // hidenames is a JSON object from rule key to the name given to it.
        assertEquals("{\"id:ad_banner\":\"横幅广告\"}", snap().get("hidenames"));

        // Float settings: skin, text 125 %, window 90 %, alpha 80 %.
        click(find(root(home), "悬浮窗设置"));
        HideFloatActivity fl = Robolectric.buildActivity(HideFloatActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The skin button is located by the name GodVoice.text gives the pixel skin.
        click(find(root(fl), com.taldedex.moshi.GodVoice.text(Theme.skinNames()[Theme.SKIN_PIXEL])));
        List<SeekBar> bars = new ArrayList<>();
        seekBars(root(fl), bars);
        // Each bar's progress is the value minus that bar's minimum: 125 - 70 = 55 for text, 90 -
        // 70 = 20 for window, 80 - 30 = 50 for alpha.
        int[] to = {125, 90, 80}, min = {70, 70, 30};
        for (int i = 0; i < 3; i++) {
            bars.get(i).setProgress(to[i] - min[i]);
            // The listener's onStopTrackingTouch is invoked directly, as lifting a finger would.
            shadowOf(bars.get(i)).getOnSeekBarChangeListener().onStopTrackingTouch(bars.get(i));
        }
        Map<String, String> s = snap();
        assertEquals(String.valueOf(Theme.SKIN_PIXEL), s.get("hidefloatskin"));
        assertEquals("125", s.get("hidefloatfont"));
        assertEquals("90", s.get("hidefloatwin"));
        assertEquals("80", s.get("hidefloatalpha"));
        // Pausing and resuming HideActivity makes it rebuild its summary line, which must now show
        // the new skin and values.
        hc.pause().resume();
        home = hc.get();
        assertNotNull(find(root(home), "当前：" + Theme.skinName(Theme.SKIN_PIXEL) + " · 字125% · 窗90% · 透80%"));

        // Export to the clipboard, clear this app's rules, import the JSON back.
        click(find(root(home), "导出（多选）"));
        // Confirms the export dialog with its default selection; the JSON ends up on the
        // clipboard.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        String json = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // page is still the HideAppActivity built earlier; clearing removes its hide and edit
        // rules, and the snapshot drops both keys instead of writing empty values.
        click(find(root(page), "清空本应用的控件配置"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(find(root(page), "隐藏规则（0）"));
        s = snap();
        assertNull(s.get("hiderules"));
        assertNull(s.get("hideedits"));
        click(find(root(home), "导入（粘贴）"));
        field(root(dialog()), "粘贴到这里").setText(json);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The result dialog is the latest one, so its report is found there.
        assertNotNull(find(root(dialog()), "导入完成"));
        assertNotNull(find(root(home), "规则管理（3）"));
        s = snap();
        assertEquals(2, new JSONArray(s.get("hiderules")).length());
        assertTrue(s.get("hidenames").contains("横幅广告"));
        page = Robolectric.buildActivity(HideAppActivity.class, open).setup().get();   // a fresh page reads the store
        assertNotNull(find(root(page), "横幅广告"));
        assertNotNull(find(root(page), "编辑规则：改文字 / 颜色 / 图片（1）"));

        // Clear the app from the hide page: its snapshot goes empty.
        click(findDesc(root(home), "删除"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(HideStore.apps(ctx).contains(PKG));
        // Every hide* key is gone from the snapshot, not just emptied; k as the message names the
        // key that remains.
        for (String k : snap().keySet()) assertFalse(k, k.startsWith("hide"));
        assertNotNull(find(root(home), "已添加的应用（0）"));
    }

    @Test public void convertAskEditorChecksAndShareUiOwnRequests() throws Exception {
        // Seeds the store directly, without the picker, so the page opens with one hide rule.
        HideStore.addApp(ctx, PKG);
        HideStore.saveRules(ctx, PKG, java.util.Collections.singleton("id:ad"));
        HideAppActivity page = Robolectric.buildActivity(HideAppActivity.class,
                new Intent().putExtra("pkg", PKG)).setup().get();

        // Hide → edit: with no new text the ask stays open and nothing moves; with one, the rule moves.
        click(action(page, "id:ad", 2));
        AlertDialog ask = dialog();
        click(find(root(ask), "转成改文字"));
        assertTrue(ask.isShowing());
        assertEquals(java.util.Collections.singleton("id:ad"), HideStore.rules(ctx, PKG));
        field(root(ask), "新文字").setText("免费");
        click(find(root(ask), "转成改文字"));
        assertFalse(ask.isShowing());
        assertTrue(HideStore.rules(ctx, PKG).isEmpty());
        assertEquals("text=免费", HideStore.editSpecs(ctx, PKG).get("id:ad"));
        // Edit → hide, and the target's snapshot follows.
        click(action(page, "id:ad\ntext=免费", 2));
        click(find(root(dialog()), "转成隐藏"));
        assertTrue(HideStore.editSpecs(ctx, PKG).isEmpty());
        Map<String, String> s = snap();
        assertEquals("[\"id:ad\"]", s.get("hiderules"));
        assertNull(s.get("hideedits"));

        // A colour that doesn't parse keeps the new-rule editor open; a colour name is stored as #AARRGGBB.
        click(find(root(page), "＋ 新建编辑规则"));
        AlertDialog ed = dialog();
        field(root(ed), "类型:值").setText("desc:关闭");
        field(root(ed), "背景色（#RRGGBB）").setText("notacolor");
        press(ed, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ed.isShowing());
        // A colour name parses: "blue" is stored as opaque #FF0000FF (alpha FF, red 00, green 00,
        // blue FF).
        field(root(ed), "背景色（#RRGGBB）").setText("blue");
        press(ed, AlertDialog.BUTTON_POSITIVE);
        assertEquals("bg=#FF0000FF", HideStore.editSpecs(ctx, PKG).get("desc:关闭"));
        // Saving an existing edit rule with every field empty deletes it.
        click(action(page, "desc:关闭\nbg=#FF0000FF", 1));
        field(root(dialog()), "背景色（#RRGGBB）").setText("");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(HideStore.editSpecs(ctx, PKG).isEmpty());

        // ShareUi leaves other request codes (the add-app pick, BackupUi's) to the page, claims its own.
        assertFalse(ShareUi.onResult(page, 0x7BB2, Activity.RESULT_OK, new Intent().putExtra("pkg", "x")));
        assertFalse(ShareUi.onResult(page, 6095105, Activity.RESULT_OK, new Intent()));
        ShareUi.showExport(page, "hide", HideStore.apps(ctx));
        // The neutral button asks for a file: an ACTION_CREATE_DOCUMENT request started under
        // ShareUi's own request code.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult save = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        // ShareUi claims its own code even for a cancelled result with a null intent.
        assertTrue(ShareUi.onResult(page, save.requestCode, Activity.RESULT_CANCELED, null));
        // Text that holds no JSON imports nothing and does not run onDone.
        boolean[] done = {false};
        ShareUi.showImport(page, () -> done[0] = true);
        field(root(dialog()), "粘贴到这里").setText("hello");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(find(root(dialog()), "没有导入"));
        assertFalse(done[0]);
    }

    private static View findDesc(View v, String desc) {
        // String.valueOf turns a null description into "null", so views without a description
        // never match these tests' desc.
        if (desc.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = findDesc(((ViewGroup) v).getChildAt(i), desc);
            if (r != null) return r;
        }
        return null;
    }
}
