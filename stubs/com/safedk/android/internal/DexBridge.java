/*
 * Stand-in for SafeDK's instrumentation bridge (ad-review tooling, not served here).
 * Calls are accepted and nothing else happens.
 */
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {

    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Context context) {
    }
}
