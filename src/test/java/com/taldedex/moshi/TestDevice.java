package com.taldedex.moshi;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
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
        d.mkdirs();
        assertTrue(d.isDirectory());
        return d;
    }

    /** Waits for the su queue, then removes the targets' data dirs (only those: other runs may use /data too). */
    public static void uninstall(String... pkgs) throws Exception {
        drainSu();
        for (String p : pkgs) new ProcessBuilder("rm", "-rf", dir(p).getPath()).start().waitFor();
    }

    /** su runs one script at a time: once this one answers, every push queued before it is written. */
    public static void drainSu() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Shell.su("true", (ok, out) -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The target's snapshot once the su queue is done, parsed as DpiHook.readSelfSnapshot does. */
    public static Map<String, String> snapshot(String pkg) throws Exception {
        drainSu();
        Map<String, String> m = new HashMap<>();
        File f = new File(dir(pkg), "files/sd_zs_hide.conf");
        if (!f.exists()) return m;
        for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return m;
    }
}
