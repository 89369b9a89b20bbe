/*
 * Runs inside the hooked app's process. init stores the Xposed module and reads this app's
 * key=value snapshot once into sStartCfg, and every later logging decision reads that cached
 * Bundle rather than the file. The hook helpers wrap Xposed interception so callback exceptions
 * never reach the host method. Log lines, skip records and hide rules all leave the process as
 * explicit broadcasts built by toApp, and funcLog holds lines in PENDING until ActivityThread
 * reports an Application. init must run first: hookBefore throws without a module, and funcLog
 * drops everything while sStartCfg is null.
 */
package com.taldedex.moshi.hide;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.taldedex.moshi.Main;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 目标应用进程里（模块侧）的小工具：读快照、挂钩子、写日志。Main 在包加载时先调 init。
 *
 *  - hideConfig：读本应用的配置快照 sd_zs_hide.conf（格式见 HideStore 类注释），每行原样 putString，
 *    另按钩子读的类型放 dpiFor / dpiW / dpiH(int)、dpiFont(float)、adfilter(boolean)；num 读其它数值行。
 *  - afterActivity：页面建好 / 回到前台之后（SkipHook、HideCustom）。
 *  - funcLog(tag, …)：快照里 log<tag>=1（logdpi / loghide；skip 看 skiplog，目标启动时读）才发给 App 的 AppLog，
 *    经 AppLogReceiver 广播；还没有 Application 时先攒着，下一条一起发。
 *  - skipRecord：移花接木的命中记录走同一条广播，App 那边交 SkipStore.appendRecord；
 *    hideRule：编辑悬浮窗挑出的规则 / 控件名也走它，App 那边存进 HideStore。
 *  - trace：模块日志 + 「控件」分区（hide）。
 */
public final class HookKit {

    private static final String TAG = "SDZS";
    private static final String APP = "com.taldedex.moshi";
    private static final String ACTION_LOG = APP + ".APPLOG";
    /**
     * Cap on queued log lines; when the queue grows past it the oldest entries are removed first,
     * so at most 100 lines wait for an Application.
     */
    private static final int MAX_PENDING = 100;

    /**
     * Set by init and read by hook callbacks that may run on other threads, hence volatile.
     */
    private static volatile XposedModule sModule;
    /**
     * Snapshot read at init; funcLog consults only this copy, so a log switch changed later takes
     * effect only after the target process starts again.
     */
    private static volatile Bundle sStartCfg;
    /**
     * Entries are {tag, msg} pairs; every access locks on the list itself.
     */
    private static final List<String[]> PENDING = new ArrayList<>();

    /** AdFilter 的回调：调了 skip() 就不跑原方法。 */
    public interface Before { void before(Param p) throws Throwable; }

    /**
     * A fresh instance is made for each intercepted call, so a skip requested in one call never
     * carries over to the next.
     */
    public static final class Param {
        private boolean skipped;
        public void skip() { skipped = true; }
    }

    private HookKit() {}

    /** 记下模块和本进程包名（HideStore.hookPkg），读一次快照（日志开关就用这一份）；返回读到的快照，可能为 null。 */
    public static Bundle init(XposedModule module, String pkg) {
        sModule = module;
        HideStore.setHookPkg(pkg);
        // withCfgCopy is true here, so at startup the copy under CFG_DIR is tried after all
        // data-dir paths.
        Bundle b = hideConfig(pkg, true);
        sStartCfg = b;
        return b;
    }

    /**
     * 读 pkg 的配置快照；读不到或 pkg= 是别的包时返回 null。
     * withCfgCopy：应用数据目录里的快照都读不到时，再读 /data/local/tmp 下的 cfg 副本。
     */
    public static Bundle hideConfig(String pkg, boolean withCfgCopy) {
        if (pkg == null || pkg.trim().isEmpty()) return null;
        List<String> paths = new ArrayList<>();
        // The same snapshot name is tried under several data roots in this order; the first file
        // that parses and matches pkg wins, so an earlier root shadows the later ones.
        for (String root : new String[]{"/data/data/", "/data/user/0/", "/data/user_de/0/", "/proc/self/root/data/data/"}) {
            paths.add(root + pkg + "/files/" + HideStore.SNAP_NAME);
        }
        if (withCfgCopy) paths.add(HideStore.CFG_DIR + "/" + pkg + ".conf");
        for (String p : paths) {
            Bundle b = parse(new File(p), pkg);
            if (b != null) return b;
        }
        return null;
    }

    private static Bundle parse(File f, String pkg) {
        try {
            // Missing, empty or larger-than-512 KiB files are rejected before allocating, which
            // also keeps the int cast below in range.
            if (!f.isFile() || f.length() <= 0L || f.length() > 512 * 1024L) return null;
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            try (FileInputStream in = new FileInputStream(f)) {
                // read may return fewer bytes than asked, so it loops; off ends at the bytes
                // actually read and is used for decoding instead of buf.length.
                for (int n; off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0; ) off += n;
            }
            Bundle b = new Bundle();
            for (String line : new String(buf, 0, off, "UTF-8").split("\n")) {
                int eq = line.indexOf('=');
                // Lines with no '=' or with '=' first (empty key) are skipped; only the first '='
                // splits, so a value may contain '='. A repeated key keeps its last value.
                if (eq <= 0) continue;
                b.putString(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            String own = b.getString("pkg");
            // A pkg line naming another package makes this path count as unreadable so the caller
            // tries the next one; a missing or empty pkg line is accepted and filled with the
            // requested package.
            if (own != null && !own.isEmpty() && !own.equals(pkg)) return null;
            if (own == null || own.isEmpty()) b.putString("pkg", pkg);
            // Typed copies for the hooks; absent or non-numeric values become 0, e.g. dpi=abc
            // gives dpiFor 0.
            b.putInt("dpiFor", toInt(b.getString("dpi")));
            b.putInt("dpiW", toInt(b.getString("dpiw")));
            b.putInt("dpiH", toInt(b.getString("dpih")));
            b.putFloat("dpiFont", num(b, "dpifont", 0f));
            // The string adfilter is replaced by a boolean: only exactly "1" is true, and if the
            // line is absent no adfilter key remains at all.
            String ad = b.getString("adfilter");
            b.remove("adfilter");
            if (ad != null) b.putBoolean("adfilter", "1".equals(ad));
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    private static int toInt(String s) {
        try { return Integer.parseInt(s); } catch (Throwable t) { return 0; }
    }

    /** 快照里的数值行；没有、不是数或没有快照时为 def。 */
    public static float num(Bundle c, String key, float def) {
        // Both a null bundle and a missing key end in an exception that is caught here, e.g.
        // dpifont=1.2 gives 1.2f while no line gives def.
        try { return Float.parseFloat(c.getString(key)); } catch (Throwable t) { return def; }
    }

    /** 经 Main.hookAfter 挂 Instrumentation#method（callActivityOnCreate / callActivityOnResume）之后：
     *  把那个页面交给 cb（出错不管），原方法的结果照常返回。 */
    public static void afterActivity(Main main, String method, Consumer<Activity> cb) {
        main.hookAfter(Instrumentation.class, method, chain -> {
            // Exceptions from cb are swallowed so a failing callback never keeps chain.proceed
            // from running; its return value is passed through unchanged.
            try { cb.accept((Activity) chain.getArg(0)); } catch (Throwable ignored) {}
            return chain.proceed();
        });
    }

    /** 找不到类返回 null，不抛。 */
    public static Class<?> loadClass(ClassLoader cl, String name) {
        // initialize is false, so the class is loaded without running its static initializers.
        try { return Class.forName(name, false, cl); } catch (Throwable t) { return null; }
    }

    /**
     * 经模块挂 c 上名为 method 的全部（非抽象）方法：先跑 cb，cb 调了 skip() 就返回该返回类型的默认值
     * （null / 0 / false），否则照常往下走。一个都没挂上时抛异常。
     */
    public static void hookBefore(Class<?> c, String method, final Before cb) throws NoSuchMethodException {
        XposedModule m = sModule;
        if (m == null) throw new IllegalStateException("HookKit 未初始化");
        int n = 0;
        // getDeclaredMethods covers only methods declared on c itself, so every overload with this
        // name is hooked but inherited ones are not.
        for (final Method x : c.getDeclaredMethods()) {
            if (!x.getName().equals(method) || Modifier.isAbstract(x.getModifiers())) continue;
            // Each hook uses PROTECTIVE exception mode, and the callback's own exceptions are also
            // swallowed so a failing cb lets the original method run.
            m.hook(x).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Param p = new Param();
                try { cb.before(p); } catch (Throwable ignored) {}
                if (!p.skipped) return chain.proceed();
                Class<?> rt = x.getReturnType();
                // The skip value comes from a fresh one-element array of the return type, e.g. int
                // yields 0 and boolean yields false; void and reference types yield null.
                return rt.isPrimitive() && rt != void.class ? Array.get(Array.newInstance(rt, 1), 0) : null;
            });
            n++;
        }
        // n counts hooked overloads; zero means the name matched nothing concrete on c.
        if (n == 0) throw new NoSuchMethodException(c.getName() + "#" + method);
    }

    /** 模块日志 + 「控件」分区。 */
    public static void trace(String msg) {
        try {
            XposedModule m = sModule;
            // The module log write is best effort; the message still goes to funcLog under tag
            // hide, where the loghide switch decides if it reaches the app.
            if (m != null) m.log(Log.INFO, TAG, msg);
        } catch (Throwable ignored) {}
        funcLog("hide", msg);
    }

    /** 功能日志：该功能的日志开关（快照 log&lt;tag&gt;=1）开着才发给 App。模块日志由调用方自己写。 */
    public static void funcLog(String tag, String msg) {
        try {
            Bundle cfg = sStartCfg;
            // The switch key is skiplog for tag skip and log+tag otherwise, e.g. tag dpi reads
            // logdpi; any value but "1", a missing startup snapshot or a null message drops the
            // line.
            if (cfg == null || !"1".equals(cfg.getString("skip".equals(tag) ? "skiplog" : "log" + tag)) || msg == null) return;
            Context ctx = appContext();
            List<String[]> out;
            synchronized (PENDING) {
                // The new line is queued before the context check, so when an Application appears
                // the older held lines are sent ahead of it in order.
                PENDING.add(new String[]{tag, msg});
                while (PENDING.size() > MAX_PENDING) PENDING.remove(0);
                // Without an Application the line stays queued and goes out with the next call
                // that finds one.
                if (ctx == null) return;
                // The queue is copied and cleared under the lock and the broadcasts are sent after
                // it is released, so other threads are not held up by sendBroadcast.
                out = new ArrayList<>(PENDING);
                PENDING.clear();
            }
            for (String[] l : out) ctx.sendBroadcast(toApp(l[0], l[1]));
        } catch (Throwable ignored) {}
    }

    /** 移花接木命中记录 "at|类名|结果码" 发给 App（AppLogReceiver → SkipStore.appendRecord）。 */
    public static void skipRecord(Context ctx, String line) {
        // The rec extra sets this broadcast apart from skip log lines sent by funcLog, which use
        // the same tag.
        try { ctx.sendBroadcast(toApp("skip", line).putExtra("rec", true)); } catch (Throwable ignored) {}
    }

    /** 编辑悬浮窗发回的一条：what = hide / edit / name，ctl = 控件键，value = spec / 名字（AppLogReceiver → HideStore）。 */
    public static void hideRule(Context ctx, String what, String ctl, String value) {
        try { ctx.sendBroadcast(toApp("hide", value).putExtra("rule", what).putExtra("ctl", ctl)); } catch (Throwable ignored) {}
    }

    private static Intent toApp(String tag, String line) {
        // The explicit component targets the companion app's receiver, and name carries this
        // process's hooked package so the app knows where the line came from.
        return new Intent(ACTION_LOG)
                .setComponent(new ComponentName(APP, APP + ".AppLogReceiver"))
                .putExtra("tag", tag).putExtra("name", HideStore.hookPkg()).putExtra("line", line);
    }

    /** 本进程的 Application；还没建好时为 null。 */
    private static Context appContext() {
        try {
            // Reflective call to ActivityThread.currentApplication; any failure yields null, which
            // keeps funcLog queuing.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
