/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.c;

import com.longtailvideo.jwplayer.core.d.PlayerWebViewClient;

/** The player's listener for the end of a page load. */
public interface c extends PlayerWebViewClient.PageFinishedListener {
}
