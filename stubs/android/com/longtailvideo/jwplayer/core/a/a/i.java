/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.core.a.a;

import com.longtailvideo.jwplayer.core.a.b.f;

/** The bus of player events. */
public class i extends g<f> {

    public i() {
        super(f.class);
    }
}
