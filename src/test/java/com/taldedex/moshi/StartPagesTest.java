/*
 * Drives the app's pages through Robolectric as a user would. It boots from the launcher intent,
 * taps rows by their text, confirms dialogs and feeds results back to picker requests. The tap
 * helper finds a view by its text, climbs to the nearest clickable ancestor and idles the main
 * looper, so whatever the click posted has run before the next check. The three tests cover the
 * entries in both UI modes with the sponsor page, the theme page with a background image and a zip
 * backup round trip, and the sakura skin's petal drawing. HideStore, SkipStore and UiMode hold app
 * state that the tests change.
 */
package com.taldedex.moshi;

import static com.taldedex.moshi.WizardTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.skip.SkipStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class StartPagesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Taps the clickable row or card that holds the text. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Idling runs what the click posted, such as starting a page or showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog's positive button. */
    private static void ok() {
        // Clicks the positive button of the most recent dialog, then idles so that work posted by
        // its listener runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialogView() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }

    /** BootActivity started by the launcher intent; returns the page it opens, built and shown. */
    private Activity boot(Intent launch) {
        Activity boot = Robolectric.buildActivity(BootActivity.class, launch).setup().get();
        // BootActivity must finish itself after starting the next page and mark that page with
        // from_launcher set true.
        assertTrue(boot.isFinishing());
        Intent next = shadowOf(boot).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("from_launcher", false));
        try {
            // The page is built with the started intent itself, so it sees the extras BootActivity
            // put there.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    private static void waitToast(String prefix) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about five seconds, for a toast whose text starts
        // with the prefix. It idles the looper each round so that work ending in a posted toast
        // can finish. The error message includes the last toast, to show what came instead.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String t = ShadowToast.getTextOfLatestToast();
            if (t != null && t.startsWith(prefix)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no toast " + prefix + ", last: " + ShadowToast.getTextOfLatestToast());
    }

    @Test public void bootOpensEachModesRootAndEveryEntryOpensItsPage() {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity settings = boot(launch);
        assertEquals(SettingsActivity.class, settings.getClass());
        View root = settings.getWindow().getDecorView();
        // First start from the launcher: the guide is on top.
        assertNotNull(find(dialogView(), "启掌，入此乾坤"));

        // List mode: the feature pages open plainly (no bottom bar).
        String[][] features = {{"DPI & 分辨率", "sight.SightActivity"}, {"自定义应用控件", "hide.HideActivity"},
                {"移花接木", "skip.SkipActivity"}};
        // Each list-mode row must start its feature page without the sd_from_bottom_bar extra.
        for (String[] f : features) {
            tap(root, f[0]);
            Intent it = shadowOf(settings).getNextStartedActivity();
            assertEquals("com.taldedex.moshi." + f[1], it.getComponent().getClassName());
            assertFalse(it.hasExtra("sd_from_bottom_bar"));
        }
        tap(root, "全局主题");
        assertEquals(ThemeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap(root, "关于作者");
        // The about row starts an intent that only carries a link; just its data string is
        // checked.
        assertEquals("coolapk://user/100001", shadowOf(settings).getNextStartedActivity().getDataString());

        // 赞赏 → the sponsor page with both QR images; a tap enlarges one.
        tap(root, "赞赏");
        Intent sp = shadowOf(settings).getNextStartedActivity();
        assertEquals(SponsorActivity.class.getName(), sp.getComponent().getClassName());
        Activity sponsor = Robolectric.buildActivity(SponsorActivity.class, sp).setup().get();
        View sroot = sponsor.getWindow().getDecorView();
        for (String name : new String[]{"支付宝", "微信"}) {
            // Each QR image is the first child of the group holding its label, and a bitmap width
            // above zero shows that the image loaded.
            ImageView iv = (ImageView) ((ViewGroup) find(sroot, name).getParent()).getChildAt(0);
            assertTrue(((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() > 0);
        }
        tap(sroot, "微信");
        assertNotNull(find(dialogView(), "微信赞赏码"));

        // 界面模式: switch to the bottom bar and restart; the alarm reopens the launcher, which now
        // lands on the home tab.
        tap(root, "界面模式");
        // Confirms the mode switch, which stores the bottom mode and schedules the restart.
        ok();
        assertTrue(UiMode.isBottom(ctx));
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The restart is scheduled as an alarm. The intent saved in its PendingIntent is replayed
        // through boot, as the launcher would start it.
        Intent relaunch = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        Activity home = boot(relaunch);
        assertEquals(HomeActivity.class, home.getClass());
        View hroot = home.getWindow().getDecorView();
        assertNotNull(find(hroot, Health.INTRO));
        assertNotNull(find(hroot, "备份 / 恢复"));
        // Home's feature entries switch tabs: the page opens with the bottom bar.
        tap(hroot, "移花接木");
        Intent tab = shadowOf(home).getNextStartedActivity();
        assertEquals("com.taldedex.moshi.skip.SkipActivity", tab.getComponent().getClassName());
        // A home tab entry sets sd_from_bottom_bar to true, the opposite of the list-mode rows.
        assertTrue(tab.getBooleanExtra("sd_from_bottom_bar", false));
    }

    @Test public void themePageAndBackupFromSettings() throws Exception {
        // The controller is kept so the settings page can be paused and resumed later, to check
        // that it is recreated.
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = sc.get();
        tap(settings.getWindow().getDecorView(), "全局主题");
        Activity theme = Robolectric.buildActivity(ThemeActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        View troot = theme.getWindow().getDecorView();

        // The first "切换" belongs to the first skin that is not the current one.
        int cur = HideStore.skin(ctx), want = -1;
        // Works out the expected skin the same way the page orders its buttons: the first skin in
        // skinOrder that differs from the current one. If the current skin comes first in the
        // order, want is the second.
        for (int s : Theme.skinOrder()) if (s != cur) { want = s; break; }
        tap(troot, "切换");
        ok();
        assertEquals(want, HideStore.skin(ctx));

        // Background image: the picker's answer is saved and used.
        tap(troot, "自定义…");
        // The picker request is read from the started-for-result intents, and receiveResult
        // answers it with a file Uri.
        Intent pick = shadowOf(theme).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File png = File.createTempFile("sdzs-bg", ".png");
        // The sponsor PNG is copied to a temporary file so the picker's answer can be a plain file
        // Uri.
        Files.copy(getClass().getResourceAsStream("sponsor_alipay.png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(theme).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(ThemeBg.hasImage(ctx));
        assertEquals(1, ThemeBg.mode(ctx));

        // Back on Settings: the skin changed meanwhile, so the page is created anew in the new skin.
        sc.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The controller now holds a different activity instance, which shows that the page was
        // recreated rather than just resumed.
        assertNotSame(settings, sc.get());
        settings = sc.get();
        assertNotNull(find(settings.getWindow().getDecorView(), "当前：" + Theme.skinName(want) + " · 皮肤、背景图、卡片与按钮颜色"));

        // Backup: export a zip through the forwarded result, change a value, import it back.
        HideStore.setCardAlphaPct(ctx, 50);
        SkipStore.setHudScale(ctx, 1.0f);   // a whole float: the zip's JSON holds it as 1
        // 移花接木 with the master never set: clearing all turns it off, the restore brings back
        // the backup's 移花接木 part (master default on), not the current off.
        String target = "com.example.restore";
        // The target is installed so su can write its snapshot, where the restore's skipmaster
        // value is checked at the end.
        TestDevice.install(target);
        SkipStore.addApp(ctx, target);
        SkipStore.addRule(ctx, target, target + ".Splash", target + ".Home", "");
        File zip = File.createTempFile("backup", ".zip");
        tap(settings.getWindow().getDecorView(), "备份 / 恢复");
        tap(dialogView(), "导出全部配置（.zip）");
        // Export asks for a create-document target, and the result that is forwarded names the zip
        // file to write.
        Intent out = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, out.getAction());
        shadowOf(settings).receiveResult(out, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        waitToast("已导出");
        // Only checks that the zip has at least one entry; the values are checked after the
        // restore.
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) { assertNotNull(z.getNextEntry()); }

        // These changes after the export must all be undone by the restore: alpha goes from 70
        // back to 50, and the HUD scale from 1.3 back to 1.0.
        HideStore.setCardAlphaPct(ctx, 70);
        SkipStore.setHudScale(ctx, 1.3f);
        SkipStore.clearAll(ctx);
        assertFalse(SkipStore.masterOn(ctx));
        tap(settings.getWindow().getDecorView(), "备份 / 恢复");
        tap(dialogView(), "从 .zip 恢复配置");
        Intent in = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(in, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The restore asks for confirmation before it overwrites the current settings.
        ok();
        waitToast("已恢复");
        assertEquals(50, HideStore.cardAlphaPct(ctx));
        assertEquals(1.0f, SkipStore.hudScale(ctx), 0f);
        assertTrue(SkipStore.masterOn(ctx));
        // The restore rewrites the target's snapshot as well, where skipmaster reads "1" for the
        // master switch on.
        assertEquals("1", TestDevice.snapshot(target).get("skipmaster"));
        TestDevice.uninstall(target);
    }

    @Test public void sakuraSkinDrawsEachFlowersFivePetalsInItsColour() {
        HideStore.setSkin(ctx, Theme.SKIN_SAKURA);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The skin's background drawable sits on the first child of the content view.
        Drawable bg = ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0).getBackground();
        bg.setBounds(0, 0, 400, 400);
        List<Integer> petals = new ArrayList<>();
        // This Canvas subclass records each drawPath call's paint colour instead of drawing. The
        // bitmap only gives the canvas a drawing target.
        bg.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override public void drawPath(Path path, Paint paint) { petals.add(paint.getColor()); }
        });
        assertFalse(petals.isEmpty());
        // Colours come in runs of five, one flower's petals. Each run must be five copies of its
        // first colour; for example, 10 recorded paths make two flowers. A count that isn't a
        // multiple of five makes subList throw, which fails the test.
        for (int i = 0; i < petals.size(); i += 5) {
            assertEquals(Collections.nCopies(5, petals.get(i)), petals.subList(i, i + 5));
        }
    }
}
