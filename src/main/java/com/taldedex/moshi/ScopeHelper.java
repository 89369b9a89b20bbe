/*
 * Keeps one bound XposedService, delivered through XposedServiceHelper's listener, and uses it to
 * query, request and remove scope packages and to read framework details. init registers the
 * listener once; onServiceBind stores the service in a shared volatile field and fires the ready
 * listener, and onServiceDied clears that field. Every public call reads the field first, so
 * before init or before binding they report that the service is unavailable. Scope work runs on
 * new named threads and reports back through Callback, while framework name and version are read
 * by reflection, with any failure turned into null.
 */
package com.taldedex.moshi;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Obtains the running XposedService via libxposed/service {@link XposedServiceHelper}
 * and calls its scope APIs if available. Framework name and version are read
 * via reflection on the returned service object.
 */
public final class ScopeHelper {
    /**
     * Checked and set while holding the class lock, so repeated init calls never register a second
     * listener.
     */
    private static volatile boolean sRegistered = false;
    /**
     * Null until the service binds and again after it dies; volatile so a write from the binding
     * thread is seen by callers on other threads.
     */
    private static volatile XposedService sService = null;
    private static volatile Runnable sReadyListener = null;

    private ScopeHelper() {}

    public static synchronized void init(@NonNull Context app) {
        if (sRegistered) return;
        // Set before registering, so if registration throws (the error is swallowed), later init
        // calls do not retry.
        sRegistered = true;
        try {
            XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
                @Override public void onServiceBind(@NonNull XposedService service) {
                    sService = service;
                    notifyServiceReady();
                }
                @Override public void onServiceDied(@NonNull XposedService service) {
                    sService = null;
                }
            });
        } catch (Throwable ignored) {}
    }

    public static boolean available() { return sService != null; }

    /**
     * 哪个框架在提供作用域服务（如 "LSPosed" / "Vector"）。
     * 服务没连上时返回 null。
     */
    @androidx.annotation.Nullable
    public static String frameworkName() {
        // Returns null both when nothing is bound and when the method is missing or throws.
        Object v = callService("getFrameworkName");
        return v == null ? null : String.valueOf(v);
    }

    /** 框架版本，拿不到时退回版本号；不可用时返回 null。 */
    @androidx.annotation.Nullable
    public static String frameworkVersion() {
        Object v = callService("getFrameworkVersion");
        // Falls back to the version code only when the version string is null; for example, a code
        // of 93 returns "93".
        if (v == null) {
            Object code = callService("getFrameworkVersionCode");
            if (code != null) return String.valueOf(code);
        }
        return v == null ? null : String.valueOf(v);
    }

    private static Object callService(String method) {
        try {
            XposedService svc = sService;
            if (svc == null) return null;
            // getMethod finds only public no-argument methods, including inherited ones.
            Method m = svc.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(svc);
        } catch (Throwable ignored) { return null; }
    }

    @NonNull
    public static String unavailableReason() {
        return "当前框架没提供作用域申请服务（LSPosed/Vector 版本偏旧）。\n"
                + "请到 LSPosed 管理器里手动给「天帝模式」勾上这个应用。";
    }

    /** Register a listener fired whenever the framework service binds. */
    public static void setOnServiceReady(@Nullable Runnable r) {
        // Only one listener is held, so each call replaces the previous one; passing null stops
        // later bind notifications.
        sReadyListener = r;
        // Fire immediately if already bound.
        if (sService != null && r != null) {
            try { r.run(); } catch (Throwable ignored) {}
        }
    }

    private static void notifyServiceReady() {
        // Copied into a local so a concurrent replacement cannot null the field between the check
        // and the run; it runs on whichever thread delivers onServiceBind.
        Runnable r = sReadyListener;
        if (r != null) {
            try { r.run(); } catch (Throwable ignored) {}
        }
    }

    /** Query currently granted target scope. Runs on background thread. */
    public static void getScope(@Nullable Callback cb) {
        final XposedService svc = sService;
        // When nothing is bound, the failure is reported at once on the caller's thread; other
        // results arrive on the worker thread.
        if (svc == null) { if (cb != null) cb.onFailed(unavailableReason()); return; }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    List<String> scope = svc.getScope();
                    // A null result becomes an empty list, so onScopes always receives a non-null
                    // list.
                    if (cb != null) cb.onScopes(scope == null ? Collections.<String>emptyList() : scope);
                } catch (Throwable t) {
                    if (cb != null) cb.onFailed(String.valueOf(t));
                }
            }
        }, "sd-zs-scope-get").start();
    }

    /** Request additional packages into scope. Runs on background thread. */
    public static void requestScope(@Nullable final List<String> pkgs, @Nullable final Callback cb) {
        final XposedService svc = sService;
        if (svc == null) { if (cb != null) cb.onFailed(unavailableReason()); return; }
        // A null or empty package list is rejected before any thread starts.
        if (pkgs == null || pkgs.isEmpty()) { if (cb != null) cb.onFailed("没有要申请的应用"); return; }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Passes a copy of the list, so later changes to the caller's list do not
                    // affect the request. The outcome arrives through this listener on whatever
                    // thread the service uses.
                    svc.requestScope(new ArrayList<String>(pkgs), new XposedService.OnScopeEventListener() {
                        @Override public void onScopeRequestApproved(@NonNull List<String> approved) {
                            if (cb != null) cb.onApproved(approved);
                        }
                        @Override public void onScopeRequestFailed(@NonNull String message) {
                            if (cb != null) cb.onFailed(message);
                        }
                    });
                } catch (Throwable t) {
                    if (cb != null) cb.onFailed(String.valueOf(t));
                }
            }
        }, "sd-zs-scope-request").start();
    }

    /** Remove packages from scope. Runs on background thread. */
    public static void removeScope(@Nullable final List<String> pkgs) {
        final XposedService svc = sService;
        // Does nothing when unbound or given no packages; there is no callback to report success
        // or failure.
        if (svc == null || pkgs == null || pkgs.isEmpty()) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try { svc.removeScope(new ArrayList<String>(pkgs)); } catch (Throwable ignored) {}
            }
        }, "sd-zs-scope-remove").start();
    }

    /**
     * onScopes is called only by getScope and onApproved only by requestScope, while onFailed is
     * called by both.
     */
    public interface Callback {
        void onScopes(@NonNull List<String> scopes);
        void onApproved(@NonNull List<String> approved);
        void onFailed(@NonNull String message);
    }
}
