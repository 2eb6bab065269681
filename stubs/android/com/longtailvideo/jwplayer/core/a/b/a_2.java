/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.core.a.b;

/** Ad event types. */
public enum a_2 {
    AD_BREAK_END, AD_COMPLETE, AD_PAUSE, AD_PLAY, AD_SKIPPED
}
