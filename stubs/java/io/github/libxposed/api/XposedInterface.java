/*
 * Stand-in for the Xposed framework's io.github.libxposed.api.XposedInterface (no registry serves
 * it). Only the members that this project calls; hooks are kept by XposedFramework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    enum ExceptionMode { PROTECTIVE }

    /** Called in place of the hooked method; chain.proceed() goes on to the original. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();
        /** The arguments that proceed() passes on; a hooker may change them with set(i, v). */
        List<Object> getArgs();
        Object getArg(int index);
        Object proceed() throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);
        void intercept(Hooker hooker);
    }

    void log(int priority, String tag, String msg);

    HookBuilder hook(Executable origin);
}
