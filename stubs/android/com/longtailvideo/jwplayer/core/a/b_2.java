/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.core.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.longtailvideo.jwplayer.events.listeners.WindowOpenHandler;

/** The default window.open handler: opens the URL in the app that handles it. */
public class b_2 implements WindowOpenHandler {

    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    @Override
    public void openWindow(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
