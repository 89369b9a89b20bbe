package com.taldedex.moshi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {
    private static final String PKG = "com.example.sample";
    // The stand-in device (stubs/bin am / pm), SDZS_DEVICE set by surefire.
    private final File dev = new File(System.getenv("SDZS_DEVICE"));
    /**
     * The test judges "running" by this file: it must exist and hold the pid of a live process.
     */
    private final File pid = new File(dev, "run/" + PKG + ".pid");

    /**
     * Idles the main looper before each check so that posted toasts and dialogs are delivered. 200
     * tries 50 ms apart give about ten seconds before it fails.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private boolean running() {
        try {
            // Any failure here, such as no file, text that doesn't parse or an unknown pid, counts
            // as not running instead of failing the test.
            long p = Long.parseLong(new String(Files.readAllBytes(pid.toPath())).trim());
            return ProcessHandle.of(p).map(ProcessHandle::isAlive).orElse(false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers pkg.MainActivity with a MAIN/LAUNCHER intent filter, so the package manager offers
     * a launch intent for the package.
     */
    private static void launchable(Activity a, String pkg) {
        ComponentName cn = new ComponentName(pkg, pkg + ".MainActivity");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    @After public void stopAndRemove() throws Exception {
        // Runs through sh so that "$SDZS_DEVICE" expands. The force-stop comes first, so no target
        // process outlives the removed directory.
        new ProcessBuilder("sh", "-c", "am force-stop " + PKG + "; rm -rf \"$SDZS_DEVICE\"").start().waitFor();
    }

    @Test public void startStopRestartRunThroughSu() throws Exception {
        File held = new File(dev, "packages/" + PKG);
        assertTrue(held.mkdirs());
        Files.write(new File(held, "activities").toPath(), (PKG + ".MainActivity\n").getBytes());
        Files.write(new File(held, "launcher").toPath(), (PKG + ".MainActivity\n").getBytes());
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        launchable(a, PKG);
        // com.example.gone can be launched as far as Robolectric knows, but it has no folder on
        // the device; the last check relies on this.
        launchable(a, "com.example.gone");

        AppActions.start(a, PKG);
        waitFor(this::running);
        AppActions.stop(a, PKG);
        // Stop is judged by the pid file vanishing, not by the process ending.
        waitFor(() -> !pid.exists());
        AppActions.restart(a, PKG);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已重启"));
        assertTrue(running());
        // All three actions went through su, so the cached root answer must report root
        // afterwards.
        assertTrue(Shell.hasRootCached(true));

        // The device doesn't hold it: launchCmd prints the tag and exits 3, and that stdout still
        // reaches AppActions, which explains instead of blaming root.
        AppActions.start(a, "com.example.gone");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("没有桌面入口"));
    }
}
