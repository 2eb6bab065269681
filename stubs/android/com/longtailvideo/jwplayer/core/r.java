/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.core;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;

/** The player as the SDK's controllers see it. */
public interface r {
    /** The configuration the player runs with. */
    PlayerConfig n();

    /** Shows or hides the controls. */
    void a(boolean controls);

    /** Stops the player (before a reload). */
    void g();

    /** Loads the player again. */
    void f();
}
