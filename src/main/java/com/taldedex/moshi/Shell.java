package com.taldedex.moshi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * root shell：命令写进 `su` 的标准输入，由 su 起的 sh 执行。
 *
 *  - su(cmd[, cb])：异步；所有命令排在同一条后台线程上，按提交顺序一条条跑
 *    （快照「先推空、再重推」这种先后关系靠它保证）。cb 在这条后台线程上回调，
 *    ok = 退出码 0；output = stdout（合并 stderr），退出码非 0 时也照给。
 *  - hasRootCached(fresh)：阻塞，跑一次 `id` 看是不是 uid=0，结果缓存。
 */
public final class Shell {

    /** su 的结果回调（在后台线程上）。 */
    public interface SuCallback {
        void onResult(boolean ok, String output);
    }

    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sd-zs-su");
        t.setDaemon(true);
        return t;
    });
    /** null = 还没测过。 */
    private static volatile Boolean sRoot;

    private Shell() {}

    /** 异步，不关心结果。 */
    public static void su(String cmd) {
        su(cmd, null);
    }

    public static void su(final String cmd, final SuCallback cb) {
        EXEC.execute(() -> {
            Object[] r = run(cmd);
            if (cb != null) {
                try { cb.onResult((Boolean) r[0], (String) r[1]); } catch (Throwable ignored) {}
            }
        });
    }

    /** 阻塞：fresh=true 或还没测过时重新探一次 su（`id` 输出 uid=0 才算有 root）。 */
    public static boolean hasRootCached(boolean fresh) {
        Boolean cur = sRoot;
        if (!fresh && cur != null) return cur;
        Object[] r = run("id");
        boolean has = (Boolean) r[0] && String.valueOf(r[1]).contains("uid=0");
        sRoot = has;
        return has;
    }

    public static void invalidateRootCache() {
        sRoot = null;
    }

    /** 同步跑一条命令：{Boolean ok, String output}。su 不存在 / 被拒 → ok=false，output 为原因。 */
    private static Object[] run(String cmd) {
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder("su");
            pb.redirectErrorStream(true);
            p = pb.start();
            OutputStream in = p.getOutputStream();
            try {
                in.write((cmd + "\n").getBytes("UTF-8"));
                in.flush();
            } catch (Throwable ignored) {
                // su 已经退出（被拒）时写不进去，照常读输出和退出码
            }
            try { in.close(); } catch (Throwable ignored) {}
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream out = p.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = out.read(buf)) > 0) bos.write(buf, 0, n);
            int code = p.waitFor();
            return new Object[]{code == 0, new String(bos.toByteArray(), "UTF-8")};
        } catch (Throwable t) {
            if (p != null) { try { p.destroy(); } catch (Throwable ignored) {} }
            return new Object[]{false, String.valueOf(t)};
        }
    }
}
