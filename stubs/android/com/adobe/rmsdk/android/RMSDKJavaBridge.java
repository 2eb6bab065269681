/*
 * Stand-in for the Java bridge of the native RMSDK library (not served by any registry): it keeps the
 * application context the native reader and DRM code would call back into. Only the member the code
 * calls.
 */
package com.adobe.rmsdk.android;

import android.content.Context;

public class RMSDKJavaBridge {
    private static Context context;

    public static synchronized void initialize(Context ctx) {
        context = ctx;
    }
}
