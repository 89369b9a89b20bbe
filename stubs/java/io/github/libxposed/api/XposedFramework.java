/*
 * Stand-in for the Xposed framework itself, which no registry serves and which is not rebuilt:
 * it loads the modules that META-INF/xposed/java_init.list names, hands them a target package,
 * keeps the hooks they register and lets the caller run a hooked method through them.
 */
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedFramework {
    private static final Map<Executable, List<XposedInterface.Hooker>> HOOKS = new ConcurrentHashMap<>();

    private XposedFramework() {}

    static XposedInterface.HookBuilder builder(Executable origin) {
        return new XposedInterface.HookBuilder() {
            @Override public XposedInterface.HookBuilder setExceptionMode(XposedInterface.ExceptionMode mode) {
                // The mode is ignored, so a hooker's exception reaches the caller of call(); the
                // framework's protective mode catches it and runs the original instead.
                return this;
            }
            @Override public void intercept(XposedInterface.Hooker hooker) {
                HOOKS.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>()).add(hooker);
            }
        };
    }

    /** Creates each module that java_init.list names and tells it that pkg has loaded. */
    public static List<XposedModule> loadModules(ClassLoader moduleLoader, String pkg, ClassLoader appLoader)
            throws Exception {
        List<XposedModule> modules = new ArrayList<>();
        try (InputStream in = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (in == null) return modules;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                XposedModule m = (XposedModule) Class.forName(line, true, moduleLoader)
                        .getDeclaredConstructor().newInstance();
                modules.add(m);
            }
        }
        XposedModuleInterface.PackageLoadedParam param = new XposedModuleInterface.PackageLoadedParam() {
            @Override public String getPackageName() { return pkg; }
            @Override public ClassLoader getClassLoader() { return appLoader; }
        };
        for (XposedModule m : modules) m.onPackageLoaded(param);
        return modules;
    }

    public static boolean isHooked(Executable m) {
        List<XposedInterface.Hooker> list = HOOKS.get(m);
        return list != null && !list.isEmpty();
    }

    /** Calls m on thiz through the hooks registered for it, last registered first. */
    public static Object call(Executable m, Object thiz, Object... args) throws Throwable {
        // Hooks run only through call(); a plain call of the method skips them, whereas the
        // framework intercepts every call.
        List<XposedInterface.Hooker> list = HOOKS.get(m);
        List<XposedInterface.Hooker> hookers = list == null ? new ArrayList<>() : new ArrayList<>(list);
        java.util.Collections.reverse(hookers);
        return new StandInChain(m, thiz, new ArrayList<>(Arrays.asList(args)), hookers, 0).proceed();
    }

    public static void reset() {
        HOOKS.clear();
    }

    private static final class StandInChain implements XposedInterface.Chain {
        private final Executable method;
        private final Object thiz;
        private final List<Object> args;
        private final List<XposedInterface.Hooker> hookers;
        private final int index;

        StandInChain(Executable method, Object thiz, List<Object> args, List<XposedInterface.Hooker> hookers, int index) {
            this.method = method;
            this.thiz = thiz;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        @Override public Object getThisObject() { return thiz; }
        @Override public List<Object> getArgs() { return args; }
        @Override public Object getArg(int i) { return args.get(i); }

        @Override public Object proceed() throws Throwable {
            if (index < hookers.size()) {
                return hookers.get(index).intercept(new StandInChain(method, thiz, args, hookers, index + 1));
            }
            try {
                method.setAccessible(true);
                if (method instanceof Method) return ((Method) method).invoke(thiz, args.toArray());
                return ((Constructor<?>) method).newInstance(args.toArray());
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
