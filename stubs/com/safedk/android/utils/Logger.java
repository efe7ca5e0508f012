/*
 * Stand-in for SafeDK's instrumentation logger (ad-review tooling, not served here).
 * Calls are accepted and nothing else happens.
 */
package com.safedk.android.utils;

public class Logger {

    private Logger() {
    }

    public static void d(String message) {
    }
}
