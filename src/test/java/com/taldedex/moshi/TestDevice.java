/*
 * Models target apps on this machine for tests: a package counts as installed when
 * /data/data/<pkg> exists, and the helpers create and remove that directory, wait for Shell.su's
 * queue, read the key=value snapshot written into it, reload the XposedFramework modules for a
 * package, open an activity through the framework's Instrumentation call, and read the framework's
 * scope list. Every reader (snapshot, load, uninstall) calls drainSu first, because pushes go
 * through the su queue asynchronously and a read could otherwise run before they are written.
 */
package com.taldedex.moshi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;

import io.github.libxposed.api.XposedFramework;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Target apps on the stand-in device (this machine): an app is "installed" when its data dir
 * /data/data/&lt;pkg&gt; exists, which is where the su stand-in writes its snapshot.
 */
public final class TestDevice {
    private TestDevice() {}

    public static File dir(String pkg) { return new File("/data/data/" + pkg); }

    public static File install(String pkg) {
        File d = dir(pkg);
        // mkdirs returns false when the directory already exists, so the assert checks isDirectory
        // instead of that result; installing the same package twice is harmless.
        d.mkdirs();
        assertTrue(d.isDirectory());
        return d;
    }

    /** Waits for the su queue, then removes the targets' data dirs (only those: other runs may use /data too). */
    public static void uninstall(String... pkgs) throws Exception {
        drainSu();
        // Each rm runs as its own process and is waited on, so the directory is gone before the
        // next test starts; the exit code is not checked.
        for (String p : pkgs) new ProcessBuilder("rm", "-rf", dir(p).getPath()).start().waitFor();
    }

    /** su runs one script at a time: once this one answers, every push queued before it is written. */
    public static void drainSu() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A no-op script queued behind any pending pushes; its callback releases the latch whether
        // ok is true or false, and the assert fails the test if that takes more than ten seconds.
        Shell.su("true", (ok, out) -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The target's snapshot once the su queue is done, parsed as DpiHook.readSelfSnapshot does. */
    public static Map<String, String> snapshot(String pkg) throws Exception {
        drainSu();
        Map<String, String> m = new HashMap<>();
        File f = new File(dir(pkg), "files/sd_zs_hide.conf");
        // A snapshot that was never pushed, or was removed, gives an empty map rather than an
        // exception.
        if (!f.exists()) return m;
        for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            // Lines with no '=' or starting with '=' are skipped; only the first '=' splits, so
            // "a=b=c" maps a to "b=c", and trimming both sides also drops a trailing \r.
            if (eq > 0) m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return m;
    }

    /** The framework's part: the target (re)loads with the snapshot the app last pushed. */
    public static void load(String pkg) throws Exception {
        drainSu();
        // reset clears earlier loads so the targets see only the latest snapshot; the test class
        // loader serves as both module and target loader.
        XposedFramework.reset();
        ClassLoader cl = TestDevice.class.getClassLoader();
        XposedFramework.loadModules(cl, pkg, cl);
    }

    /** The target starts a page: Instrumentation#callActivityOnCreate through the framework, then it shows. */
    public static <T extends Activity> T open(Class<T> cls) throws Throwable {
        ActivityController<T> c = Robolectric.buildActivity(cls);
        // onCreate goes through XposedFramework.call so module hooks on callActivityOnCreate run;
        // the activity is then started, resumed and shown only if onCreate did not finish it, and
        // the main looper is idled so posted work has run before returning.
        XposedFramework.call(Instrumentation.class.getMethod("callActivityOnCreate", Activity.class, Bundle.class),
                new Instrumentation(), c.get(), null);
        if (!c.get().isFinishing()) c.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The scope list the framework's service holds now. */
    public static List<String> scope() throws Exception {
        List<String> out = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        ScopeHelper.getScope(new ScopeHelper.Callback() {
            @Override public void onScopes(List<String> s) { out.addAll(s); done.countDown(); }
            @Override public void onApproved(List<String> a) {}
            // onFailed also releases the latch, so a failure returns an empty list instead of
            // timing out; onApproved is not expected here.
            @Override public void onFailed(String m) { done.countDown(); }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return out;
    }
}
