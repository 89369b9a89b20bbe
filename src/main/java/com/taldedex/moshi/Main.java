package com.taldedex.moshi;

import android.os.Bundle;
import android.util.Log;

import com.taldedex.moshi.hide.AdFilter;
import com.taldedex.moshi.hide.HideCustom;
import com.taldedex.moshi.hide.HideStore;
import com.taldedex.moshi.hide.HookKit;
import com.taldedex.moshi.skip.SkipHook;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * 模块入口（META-INF/xposed/java_init.list）。
 *
 * 目标应用加载时：记下包名（HideStore.hookPkg / HookKit）→ 用本应用的配置快照喂 DpiConfig
 * （该包的 DPI / 宽 / 高 / 字体 + dpimaster 总开关）→ 挂 DpiHook → 快照里 adfilter=1 时挂广告 SDK 钩子
 * → 在移花接木清单（skipapps）里的包挂 SkipHook → 在控件清单里的包（快照有 hidemaster 行）挂 HideCustom。
 */
public class Main extends XposedModule {

    private static final String TAG = "SDZS";
    private static final String SELF = "com.taldedex.moshi";

    private static volatile String sSource = "none";
    private static volatile String sDpiRaw = "";

    public Main() {}

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        String pkg = param.getPackageName();
        if (pkg == null || pkg.isEmpty() || SELF.equals(pkg)) return;
        try {
            Bundle cfg = HookKit.init(this, pkg);
            feedDpiConfig(pkg, cfg);
            // DpiHook 只用 cl 找框架类、给重试钩子造 Hooker 代理：用模块自己的类加载器（看得见 libxposed API）
            DpiHook.install(this, pkg, Main.class.getClassLoader());
            if (cfg != null && cfg.getBoolean("adfilter", false)) {
                AdFilter.installSdkHooks(param.getClassLoader(), null);
            }
            if (cfg != null && Arrays.asList(cfg.getString("skipapps", "").split(",")).contains(pkg)) {
                SkipHook.install(this, cfg);
            }
            if (cfg != null && cfg.containsKey("hidemaster")) HideCustom.install(this, cfg);
        } catch (Throwable t) {
            try { log(Log.WARN, TAG, "挂载失败 " + pkg + ": " + t); } catch (Throwable ignored) {}
        }
    }

    /** 本进程 DPI 配置从哪来（只给日志看）：snapshot / none。 */
    public static String cfgSource() { return sSource; }

    /** 喂给 DpiConfig 的 dpi_configs JSON；没读到为 ""。 */
    public static String cfgDpiRaw() { return sDpiRaw; }

    /** 重读本应用的快照，重新喂 DpiConfig（Application#onCreate 重试时走这里）。 */
    public static void refreshConfigForRetry() {
        String pkg = HideStore.hookPkg();
        feedDpiConfig(pkg, HookKit.hideConfig(pkg, true));
    }

    /** 用快照 b（null = 没读到）喂 DpiConfig：该包的 DPI / 宽 / 高 / 字体 + dpimaster 总开关。 */
    private static void feedDpiConfig(String pkg, Bundle b) {
        DpiConfig.Entry e = b == null ? null
                : new DpiConfig.Entry(b.getInt("dpiFor"), b.getInt("dpiW"), b.getInt("dpiH"), b.getFloat("dpiFont"));
        boolean any = e != null && !e.isEmpty();
        DpiConfig.syncFrom(null);
        if (any) DpiConfig.putApp(pkg, e);
        // 总开关按快照的 dpimaster；没读到快照时保持默认（开），DpiHook 才会挂 onCreate 重试
        DpiConfig.setMaster(b == null || !"0".equals(b.getString("dpimaster")));
        sDpiRaw = any ? DpiConfig.toJson() : "";
        sSource = b != null ? "snapshot" : "none";
    }

    /**
     * 挂 cls#method（各重载）的「之后」：原方法先跑完，再把结果包成 Chain 交给 h（h 调 proceed() 拿到这个结果），
     * 返回 h 的返回值。DpiHook 反射找它挂 Application#onCreate 重试。
     */
    public void hookAfter(Class<?> cls, String method, final XposedInterface.Hooker h) {
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(method)) continue;
            hook(m).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> h.intercept(new Done(chain, chain.proceed())));
        }
    }

    /** 原方法已跑完的 Chain：proceed() 只交回结果。public，好让反射调它。 */
    public static final class Done implements XposedInterface.Chain {
        private final XposedInterface.Chain chain;
        private final Object result;

        Done(XposedInterface.Chain chain, Object result) { this.chain = chain; this.result = result; }

        @Override public Object getThisObject() { return chain.getThisObject(); }
        @Override public List<Object> getArgs() { return chain.getArgs(); }
        @Override public Object getArg(int index) { return chain.getArg(index); }
        @Override public Object proceed() { return result; }
    }
}
