/*
 * Stand-in for the Xposed framework's io.github.libxposed.service.XposedServiceHelper: it keeps
 * one listener and binds it at once to the one stand-in service.
 */
package io.github.libxposed.service;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);
        void onServiceDied(XposedService service);
    }

    private static final XposedService SERVICE = new XposedService();

    private XposedServiceHelper() {}

    public static void registerListener(OnServiceListener listener) {
        // Binds at once, not when the framework's service connects.
        listener.onServiceBind(SERVICE);
    }
}
