/*
 * Stand-in for the Xposed framework's io.github.libxposed.service.XposedService: the scope list
 * is kept here, in memory, and every request is approved.
 */
package io.github.libxposed.service;

import java.util.ArrayList;
import java.util.List;

public class XposedService {

    public interface OnScopeEventListener {
        default void onScopeRequestApproved(List<String> approved) {}
        default void onScopeRequestFailed(String message) {}
    }

    private final List<String> scope = new ArrayList<>();

    public String getFrameworkName() { return "stubs XposedService"; }

    public String getFrameworkVersion() { return "stand-in"; }

    public long getFrameworkVersionCode() { return 0; }

    public synchronized List<String> getScope() {
        return new ArrayList<>(scope);
    }

    /**
     * Approves every request at once, where the framework asks the user first.
     */
    public void requestScope(List<String> packages, OnScopeEventListener listener) {
        synchronized (this) {
            for (String p : packages) if (!scope.contains(p)) scope.add(p);
        }
        listener.onScopeRequestApproved(packages);
    }

    public synchronized void removeScope(List<String> packages) {
        scope.removeAll(packages);
    }
}
