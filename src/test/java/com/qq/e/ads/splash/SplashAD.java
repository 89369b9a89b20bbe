/*
 * Counts each real run of the show method in a static counter, so a test can tell whether a hook
 * skipped the body.
 */
package com.qq.e.ads.splash;

/** Test data: a class by the name of an ad SDK's splash that AdFilter knows; counts real shows. */
public class SplashAD {
    public static int shown;

    public int fetchAndShowIn(Object container) {
        // The pre-increment returns the new count, so an unskipped first call returns 1.
        return ++shown;
    }
}
