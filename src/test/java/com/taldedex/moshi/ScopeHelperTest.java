package com.taldedex.moshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScopeHelperTest {

    @Test public void requestReadAndRemoveScopeThroughTheService() throws Exception {
        ScopeHelper.init(RuntimeEnvironment.getApplication());
        assertTrue(ScopeHelper.available());
        List<String> approved = new ArrayList<>();
        // The callback arrives on another thread, so the latch makes the test wait up to five
        // seconds. onFailed counts down too, so a failure shows up as a wrong approved list rather
        // than a timeout.
        CountDownLatch done = new CountDownLatch(1);
        ScopeHelper.requestScope(Arrays.asList("com.example.a", "com.example.b"), new ScopeHelper.Callback() {
            @Override public void onScopes(List<String> s) {}
            @Override public void onApproved(List<String> a) { approved.addAll(a); done.countDown(); }
            @Override public void onFailed(String m) { done.countDown(); }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), approved);
        assertTrue(TestDevice.scope().containsAll(approved));

        ScopeHelper.removeScope(Collections.singletonList("com.example.a"));
        // Removal has no callback, so the loop polls up to 50 times, 20 ms apart, about one
        // second, for the package to leave the scope.
        for (int i = 0; i < 50 && TestDevice.scope().contains("com.example.a"); i++) Thread.sleep(20);
        assertEquals(Collections.singletonList("com.example.b"), TestDevice.scope());
    }

    @Test public void emptyRequestFailsWithoutTheService() {
        ScopeHelper.init(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous callback store the message, because a captured
        // local must be effectively final.
        String[] failed = {null};
        ScopeHelper.requestScope(Collections.<String>emptyList(), new ScopeHelper.Callback() {
            @Override public void onScopes(List<String> s) {}
            @Override public void onApproved(List<String> a) {}
            @Override public void onFailed(String m) { failed[0] = m; }
        });
        // No wait is needed: the assertion runs straight after requestScope returns, so onFailed
        // must already have been called by then.
        assertEquals("没有要申请的应用", failed[0]);
    }
}
