/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.g;

import android.webkit.WebView;

/** Runs a script in the player's WebView. */
public final class t {

    private t() {
    }

    public static void a(WebView view, String script) {
        view.evaluateJavascript(script, null);
    }
}
