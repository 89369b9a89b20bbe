package com.taldedex.moshi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/** Start / stop / restart ANY package, root-style (force-stop / start-activity). */
public final class AppActions {

    /**
     * This is written by start/stop/restart and later read on the UI thread by showNoLauncher. The
     * dialog names whichever package was set last.
     */
    private static volatile String lastPkg = "";
    private AppActions() {}

    /** True iff this package has a launchable entry activity (a home-screen icon). Some
     *  WebView/background-service-only apps have NONE — there is nothing to launch, so root
     *  "start" cannot work regardless of permissions. Checked before running any root command
     *  so those apps get an honest explanation instead of a generic "no root" hint. Without a
     *  context or package, or on a lookup error, we return true. */
    private static boolean hasLauncher(Activity ctx, String pkg) {
        // Returning true on unknown lets the root command run. launchCmd repeats the check in the
        // shell and reports the no-launcher tag, so nothing is lost.
        if (ctx == null || pkg == null || pkg.isEmpty()) return true;
        try {
            return ctx.getPackageManager().getLaunchIntentForPackage(pkg) != null;
        } catch (Throwable t) {
            return true;
        }
    }

    public static void start(final Activity ctx, final String pkg) {
        lastPkg = pkg;
        if (!hasLauncher(ctx, pkg)) {                    // no icon to launch — say so honestly
            showNoLauncher(ctx, "启动失败");
            return;
        }
        toast(ctx, "正在启动 " + label(ctx, pkg));
        Command.launch(pkg, (ok, output) -> onResult(ctx, ok, output, "启动失败"));
    }

    /**
     * No launcher check here, because force-stop does not need an entry activity.
     */
    public static void stop(final Activity ctx, final String pkg) {
        lastPkg = pkg;
        toast(ctx, "正在停止 " + label(ctx, pkg));
        Command.forceStop(pkg, (ok, output) -> onResult(ctx, ok, output, "停止失败"));
    }

    public static void restart(final Activity ctx, final String pkg) {
        lastPkg = pkg;
        if (!hasLauncher(ctx, pkg)) {                    // no icon to launch after the stop
            showNoLauncher(ctx, "重启失败");
            return;
        }
        toast(ctx, "正在重启 " + label(ctx, pkg));
        // The launch is attempted even when the stop failed. Only the combined result decides
        // success.
        Command.forceStop(pkg, (stopOk, stopOut) -> {
            try { Thread.sleep(1200L); } catch (Throwable ignored) {}
            Command.launch(pkg, (startOk, startOut) ->
                    onResult(ctx, stopOk && startOk, stopOk ? startOut : stopOut,
                            "重启失败", (stopOk && startOk) ? "已重启 " + label(ctx, pkg) : null));
        });
    }

    /** Show a confirmation toast on success, or the appropriate FAILURE dialog otherwise. */
    private static void onResult(final Activity ctx, final boolean ok,
                                 final String output, final String failTitle) {
        // With no okToast, success stays silent. The earlier "正在…" toast is the only feedback.
        onResult(ctx, ok, output, failTitle, null);
    }

    private static void onResult(final Activity ctx, final boolean ok, final String output,
                                 final String failTitle, final String okToast) {
        if (ctx == null) return;
        // The shell callback may arrive off the UI thread, and toasts and dialogs must be shown on
        // it.
        ctx.runOnUiThread(() -> {
            if (ok) {
                if (okToast != null) {
                    Toast.makeText(ctx, GodVoice.text(okToast), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The no-launcher case is recognised by the tag in stdout, not by the exit code.
            if (isNoLauncher(output)) showNoLauncher(ctx, failTitle);
            else showRootHint(ctx, failTitle, output);
        });
    }

    private static boolean isNoLauncher(String output) {
        return output != null && output.contains(Command.NO_LAUNCHER_TAG);
    }

    /** Honest explanation for apps with no launchable activity. This is app-side, not permission:
     *  there is no entry to start. We still name the consequence (config applies when the process
     *  starts again) so it never reads like a failure. */
    public static void showNoLauncher(Activity ctx, String failTitle) {
        if (ctx == null) return;
        AlertDialog d = new UiKit.ThemedBuilder(ctx)
                .setCustomTitle(title(ctx, GodVoice.text("这个应用没有可启动的界面")))
                .setMessage(GodVoice.desc(
                        "「" + label(ctx, lastPkg) + "」本身没有桌面入口 —— 系统里找不到任何可以打开的 Activity（常见于 WebView、后台服务类的应用）。\n\n"
                                + "所以「" + actionName(failTitle) + "」对它做不到，这不是故障，也跟 root 权限无关。\n\n"
                                + "这类应用的配置照样生效：它们会在被别的应用拉起、进程重新起来时自己读一次配置，不需要你手动重启。"))
                .setPositiveButton(GodVoice.text("知道了"), null)
                .create();
        UiKit.sizeDialogBeforeShow(d, 0.92f);
        UiKit.showThemed(d);
    }

    /** "重启失败" → "重启"，方便拼进说明文。 */
    private static String actionName(String failTitle) {
        if (failTitle == null) return "这个操作";
        // For example, "重启失败" becomes "重启". A title that is only "失败" leaves an empty string, so
        // the generic phrase is used.
        String s = failTitle.replace("失败", "").trim();
        return s.isEmpty() ? "这个操作" : s;
    }

    /** The usual reason root-ops fail: the module is not authorized in the active root manager.
     *  Offers a re-check that probes su again and toasts the result. */
    public static void showRootHint(Activity ctx, String failTitle, String output) {
        StringBuilder msg = new StringBuilder()
            .append(failTitle).append("。\n\n")
            .append("最常见的原因：模块没有被授予 root 权限。\n")
            .append("su 的授权框如果被划掉 / 拒绝，命令根本不会执行，但界面已经提示了「正在启动」。\n\n")
            .append("请到 root 管理器（Magisk / KernelSU / APatch）里给「天帝模式」允许 root，")
            .append("然后点下面的「重新检测」。");
        if (output != null && !output.trim().isEmpty()) {
            String o = output.trim();
            // Long command output is cut to 300 characters plus "…" to keep the dialog readable.
            msg.append("\n\n命令输出：\n").append(o.length() > 300 ? o.substring(0, 300) + "…" : o);
        }
        new UiKit.ThemedBuilder(ctx)
            .setCustomTitle(title(ctx, GodVoice.text(failTitle)))
            .setMessage(GodVoice.desc(msg.toString()))
            .setPositiveButton(GodVoice.text("重新检测"), (d, w) -> {
                // The cache is cleared first so the forced probe below cannot return a stale
                // answer.
                Shell.invalidateRootCache();
                // The su probe runs on its own thread so the dialog's button handler does not
                // block the UI while waiting for su.
                new Thread(() -> {
                    boolean has = Shell.hasRootCached(true);   // fresh su probe
                    ctx.runOnUiThread(() -> Toast.makeText(ctx,
                        GodVoice.text(has ? "root 已可用 ✓ 再试一次就行" : "仍然没有 root 权限，请到 root 管理器里授权"),
                        Toast.LENGTH_LONG).show());
                }, "sd-zs-root-check").start();
            })
            .setNegativeButton(GodVoice.text("知道了"), null)
            .show();
    }

    /** A centred, bold dialog title view. */
    private static TextView title(Activity ctx, String text) {
        float d = ctx.getResources().getDisplayMetrics().density;
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(16f);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Theme.TEXT);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, (int)(18 * d), 0, (int)(6 * d));
        return tv;
    }

    /** Root command builders + runner, run asynchronously through Shell.su. */
    public static final class Command {
        private Command() {}

        /** Marker AND the distinct exit code for "this package has no launchable activity".
         *  Emitted by {@link #launchCmd} when `pm resolve-activity --brief -c LAUNCHER` yields
         *  no component, so the caller can show the "no interface" reason instead of a
         *  generic root hint. */
        public static final String NO_LAUNCHER_TAG = "SDZS_NO_LAUNCHER";
        public static final int NO_LAUNCHER_EXIT = 3;

        /** Async: force-stop a package via Shell.su. */
        public static void forceStop(String pkg) {
            // /system/bin is put first on PATH so am and pm resolve to the system binaries under
            // su.
            Shell.su("export PATH=/system/bin:$PATH; am force-stop " + shellQuote(pkg));
        }
        public static void forceStop(String pkg, Shell.SuCallback cb) {
            Shell.su("export PATH=/system/bin:$PATH; am force-stop " + shellQuote(pkg), cb);
        }
        /** Async: resolve the package's LAUNCHER activity with `pm resolve-activity --brief`,
         *  then `am start -n <component>`. When no component resolves, prints
         *  {@link #NO_LAUNCHER_TAG} to stdout and exits with {@link #NO_LAUNCHER_EXIT}. */
        public static void launch(String pkg) {
            Shell.su(launchCmd(pkg));
        }
        public static void launch(String pkg, Shell.SuCallback cb) {
            Shell.su(launchCmd(pkg), cb);
        }
        /** The launch command as a single shell line. */
        public static String launchCmd(String pkg) {
            // --brief prints the component on its last line, which tail -1 takes. Only a value
            // containing "/" (pkg/Activity) is started. Empty output or a "not found" message
            // falls to the tag and NO_LAUNCHER_EXIT, and stderr is discarded.
            return "export PATH=/system/bin:$PATH; "
                + "CMP=$(pm resolve-activity --brief -c android.intent.category.LAUNCHER "
                +     shellQuote(pkg) + " 2>/dev/null | tail -1); "
                + "case \"$CMP\" in */*) am start -n \"$CMP\" ;; "
                + "*) printf " + NO_LAUNCHER_TAG + "; exit " + NO_LAUNCHER_EXIT + " ;; esac";
        }

        /** Single-quotes a value so the shell treats it as one literal word. */
        private static String shellQuote(String s) {
            // For example, a'b becomes 'a'\''b'. A null package becomes the literal word 'null'.
            return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
        }
    }

    /** App label for the toast/title; package name on failure. */
    private static String label(Activity ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (Throwable t) { return pkg; }
    }
    private static void toast(Activity ctx, String s) {
        // A null context is ignored, so toasts never throw here.
        if (ctx == null) return;
        ctx.runOnUiThread(() -> Toast.makeText(ctx, GodVoice.text(s), Toast.LENGTH_SHORT).show());
    }
}
