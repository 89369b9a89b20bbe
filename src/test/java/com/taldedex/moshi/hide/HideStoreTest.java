package com.taldedex.moshi.hide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taldedex.moshi.Backup;
import com.taldedex.moshi.DpiConfig;
import com.taldedex.moshi.Share;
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
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class HideStoreTest {
    private static final String PKG = "com.example.target";
    // The target's data dir on the stand-in device (this machine); created here, removed after.
    private final File appDir = new File("/data/data/" + PKG);
    private final File snap = new File(appDir, "files/sd_zs_hide.conf");
    private File firstMade;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void installTarget() {
        for (File f = appDir; f != null && !f.exists(); f = f.getParentFile()) firstMade = f;
        assertTrue(appDir.mkdirs());
        DpiConfig.syncFrom(null);
        SightPrefs.load(ctx);
    }

    @After public void cleanUp() throws Exception {
        // su runs one command at a time: once this one answers, every push before it is done.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        com.taldedex.moshi.Shell.su("true", (ok, out) -> drained.countDown());
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS);
        new ProcessBuilder("rm", "-rf", (firstMade != null ? firstMade : appDir).getPath()).start().waitFor();
        HideStore.sp(ctx).edit().clear().commit();
        HideStore.initSkin(ctx);
    }

    /** The snapshot parsed as DpiHook.readSelfSnapshot does: split on \n, key before the first '=', trimmed. */
    private Map<String, String> waitSnapshot(Predicate<Map<String, String>> done) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < 200; i++) {
            m.clear();
            if (snap.exists()) {
                for (String line : new String(Files.readAllBytes(snap.toPath()), StandardCharsets.UTF_8).split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                if (done.test(m)) return m;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("snapshot never got there: " + m);
    }

    @Test public void hideRuleDpiEntryAndSkipRuleReachTheTargetSnapshot() throws Exception {
        HideStore.addApp(ctx, PKG);
        Share.importAny(ctx, "{\"kind\":\"hide\",\"items\":[{\"pkg\":\"" + PKG
                + "\",\"hideRules\":[\"id/ad_banner\\nline 2\"],\"edits\":{\"id/title\":\"text=Hi\"}}]}");
        SightPrefs.putApp(ctx, PKG, new DpiConfig.Entry(320, 1080, 2400, 1.15f));
        SkipStore.addApp(ctx, PKG);
        SkipStore.addRule(ctx, PKG, PKG + ".Splash", PKG + ".Home", "首页");

        Map<String, String> m = waitSnapshot(s -> s.containsKey("hiderules") && s.containsKey("dpi")
                && s.containsKey("skiprules"));
        assertEquals(PKG, m.get("pkg"));
        assertEquals(320, Integer.parseInt(m.get("dpi")));
        assertEquals(1080, Integer.parseInt(m.get("dpiw")));
        assertEquals(2400, Integer.parseInt(m.get("dpih")));
        assertEquals(1.15f, Float.parseFloat(m.get("dpifont")), 0.001f);
        assertEquals("1", m.get("dpimaster"));
        assertEquals(PKG + ".Splash|" + PKG + ".Home|首页", m.get("skiprules"));
        assertEquals("id/ad_banner\nline 2", new JSONArray(m.get("hiderules")).getString(0));
        assertTrue(m.get("hideedits").contains("text=Hi"));
        assertTrue(HideStore.pushedPkgs(ctx).contains(PKG));
    }

    @Test public void emptySnapshotMasterOffBackupAndSkin() throws Exception {
        HideStore.addApp(ctx, PKG);
        HideStore.saveRules(ctx, PKG, java.util.Collections.singleton("id/ad"));
        SightPrefs.putApp(ctx, PKG, new DpiConfig.Entry(400, 0, 0, 0f));
        waitSnapshot(s -> s.containsKey("hiderules") && "400".equals(s.get("dpi")));

        // An empty snapshot carries no hide data; the next sync (here: DPI master off) brings the
        // rules back but leaves the DPI lines out.
        HideStore.pushEmptySnapshots(ctx, HideStore.pushedPkgs(ctx));
        waitSnapshot(s -> s.size() == 1 && PKG.equals(s.get("pkg")));
        SightPrefs.setMaster(ctx, false);
        Map<String, String> m = waitSnapshot(s -> "0".equals(s.get("dpimaster")));
        assertFalse(m.containsKey("dpi"));
        assertTrue(m.containsKey("hiderules"));

        // Backup round trip: every HideStore value comes back readable (zip restore turns sets into
        // strings and whole floats into ints).
        HideStore.setCardAlphaPct(ctx, 50);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Backup.export(ctx, zip);
        HideStore.sp(ctx).edit().clear().commit();
        Backup.importFrom(ctx, new ByteArrayInputStream(zip.toByteArray()));
        assertEquals(java.util.Collections.singleton("id/ad"), HideStore.rules(ctx, PKG));
        assertEquals(50, HideStore.cardAlphaPct(ctx));
        assertEquals(1f, HideStore.fontScale(ctx), 0f);

        // initSkin: the foreground mode changes the card base first, the picked card colour wins.
        HideStore.setSkin(ctx, Theme.SKIN_MACOS);
        ThemeBg.setFgMode(ctx, 0);
        ThemeBg.setCardColor(ctx, 0xFF112233);
        HideStore.initSkin(ctx);
        assertEquals(Theme.SKIN_MACOS, Theme.skin());
        assertEquals(Theme.withPct(0xFF112233, 50), Theme.CARD);
        assertEquals(0xFFFFFFFF, Theme.TEXT);
    }
}
