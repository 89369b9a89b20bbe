/*
 * Stand-in for the Xposed framework's io.github.libxposed.api.XposedModule: log() goes to the
 * console, hook() registers with the stand-in framework (XposedFramework).
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    @Override public void log(int priority, String tag, String msg) {
        // Prints to stdout, not to the framework's module log.
        System.out.println("[xposed " + priority + "] " + tag + ": " + msg);
    }

    @Override public HookBuilder hook(Executable origin) {
        return XposedFramework.builder(origin);
    }
}
