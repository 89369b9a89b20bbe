/*
 * Exercises HideStore together with the sharing, DPI, skip and backup code: it drives their public
 * calls, then reads the per-package snapshot that TestDevice returns for the installed target.
 * Each test starts with PKG installed, a DPI sync from null and freshly loaded SightPrefs. Each
 * ends by uninstalling the target, clearing HideStore's preferences and re-running initSkin, so
 * stored rules, skin colours and the pushed-package list don't carry into the next test. The
 * assertions pin the snapshot keys each store adds, and how an empty snapshot, the DPI master
 * switch, a backup zip round trip and skin setup change them.
 */
package com.taldedex.moshi.hide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taldedex.moshi.Backup;
import com.taldedex.moshi.DpiConfig;
import com.taldedex.moshi.Share;
import com.taldedex.moshi.TestDevice;
import com.taldedex.moshi.Theme;
import com.taldedex.moshi.ThemeBg;
import com.taldedex.moshi.sight.SightPrefs;
import com.taldedex.moshi.skip.SkipStore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HideStoreTest {
    /**
     * Target package shared by setup, both tests and teardown; every snapshot assertion reads this
     * package's map.
     */
    private static final String PKG = "com.example.target";
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test: makes PKG known to TestDevice so its snapshot can be read, and resets
     * DpiConfig and SightPrefs so DPI state from an earlier test doesn't carry over.
     */
    @Before public void installTarget() {
        TestDevice.install(PKG);
        DpiConfig.syncFrom(null);
        SightPrefs.load(ctx);
    }

    /**
     * Order matters: uninstall, then wipe HideStore's preferences, then initSkin, so Theme's
     * colours are rebuilt from the now-empty store rather than from the last test's skin.
     */
    @After public void cleanUp() throws Exception {
        TestDevice.uninstall(PKG);
        HideStore.sp(ctx).edit().clear().commit();
        HideStore.initSkin(ctx);
    }

    /**
     * Feeds one value from each store into PKG and checks that all of them land together in one
     * snapshot, each under its own key: hide rules and edits through a shared JSON import, a DPI
     * entry and a skip rule.
     */
    @Test public void hideRuleDpiEntryAndSkipRuleReachTheTargetSnapshot() throws Exception {
        HideStore.addApp(ctx, PKG);
        // The rule text holds an escaped newline, so the later hiderules check proves a multi-line
        // rule survives import and JSON encoding as a single array element.
        Share.importAny(ctx, "{\"kind\":\"hide\",\"items\":[{\"pkg\":\"" + PKG
                + "\",\"hideRules\":[\"id:ad_banner\\nline 2\"],\"edits\":{\"id:title\":\"text=Hi\"}}]}");
        SightPrefs.putApp(ctx, PKG, new DpiConfig.Entry(320, 1080, 2400, 1.15f));
        SkipStore.addApp(ctx, PKG);
        SkipStore.addRule(ctx, PKG, PKG + ".Splash", PKG + ".Home", "首页");

        Map<String, String> m = TestDevice.snapshot(PKG);
        assertEquals(PKG, m.get("pkg"));
        assertEquals(320, Integer.parseInt(m.get("dpi")));
        assertEquals(1080, Integer.parseInt(m.get("dpiw")));
        assertEquals(2400, Integer.parseInt(m.get("dpih")));
        assertEquals(1.15f, Float.parseFloat(m.get("dpifont")), 0.001f);
        // dpimaster is "1" because nothing has turned the DPI master off; the next test shows it
        // becomes "0" after setMaster false.
        assertEquals("1", m.get("dpimaster"));
        // Skip rules are flattened as splash|home|note, so the note 首页 comes last, after the
        // second bar.
        assertEquals(PKG + ".Splash|" + PKG + ".Home|首页", m.get("skiprules"));
        assertEquals("id:ad_banner\nline 2", new JSONArray(m.get("hiderules")).getString(0));
        assertTrue(m.get("hideedits").contains("text=Hi"));
        // Writing the snapshot also records PKG among the pushed packages, which the next test
        // hands to pushEmptySnapshots.
        assertTrue(HideStore.pushedPkgs(ctx).contains(PKG));
    }

    @Test public void emptySnapshotMasterOffBackupAndSkin() throws Exception {
        HideStore.addApp(ctx, PKG);
        HideStore.saveRules(ctx, PKG, java.util.Collections.singleton("id:ad"));
        // Width, height and font are zero here, so only the dpi line is checked; zero fields are
        // left out of a snapshot.
        SightPrefs.putApp(ctx, PKG, new DpiConfig.Entry(400, 0, 0, 0f));
        assertEquals("400", TestDevice.snapshot(PKG).get("dpi"));

        // An empty snapshot carries no hide data; the next sync (here: DPI master off) brings the
        // rules back but leaves the DPI lines out.
        HideStore.pushEmptySnapshots(ctx, HideStore.pushedPkgs(ctx));
        // An empty snapshot holds nothing but the package name.
        assertEquals(java.util.Collections.singletonMap("pkg", PKG), TestDevice.snapshot(PKG));
        SightPrefs.setMaster(ctx, false);
        Map<String, String> m = TestDevice.snapshot(PKG);
        assertEquals("0", m.get("dpimaster"));
        assertFalse(m.containsKey("dpi"));
        assertTrue(m.containsKey("hiderules"));

        // Backup round trip: every HideStore value comes back readable (zip restore turns sets into
        // strings and whole floats into ints).
        HideStore.setCardAlphaPct(ctx, 50);
        HideStore.setFontScale(ctx, 1.3f);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Backup.export(ctx, zip);
        HideStore.sp(ctx).edit().clear().commit();
        Backup.importFrom(ctx, new ByteArrayInputStream(zip.toByteArray()));
        assertEquals(java.util.Collections.singleton("id:ad"), HideStore.rules(ctx, PKG));
        assertEquals(50, HideStore.cardAlphaPct(ctx));
        assertEquals(1.3f, HideStore.fontScale(ctx), 0f);

        // initSkin: the foreground mode changes the card base first, the picked card colour wins.
        HideStore.setSkin(ctx, Theme.SKIN_MACOS);
        ThemeBg.setFgMode(ctx, 0);
        ThemeBg.setCardColor(ctx, 0xFF112233);
        HideStore.initSkin(ctx);
        assertEquals(Theme.SKIN_MACOS, Theme.skin());
        // The expected card colour is the picked colour at the 50 percent alpha restored from the
        // backup above, so this check also depends on the restore step.
        assertEquals(Theme.withPct(0xFF112233, 50), Theme.CARD);
        assertEquals(0xFFFFFFFF, Theme.TEXT);
    }
}
