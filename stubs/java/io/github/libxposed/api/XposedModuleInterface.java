/*
 * Stand-in for the Xposed framework's io.github.libxposed.api.XposedModuleInterface: the
 * callbacks the framework makes on a module when a target package loads.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface PackageLoadedParam {
        String getPackageName();
        ClassLoader getClassLoader();
    }

    default void onPackageLoaded(PackageLoadedParam param) {}
}
