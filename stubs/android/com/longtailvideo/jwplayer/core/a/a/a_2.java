/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.core.a.a;

/** The bus of ad events. */
public class a_2 extends g<com.longtailvideo.jwplayer.core.a.b.a_2> {

    public a_2() {
        super(com.longtailvideo.jwplayer.core.a.b.a_2.class);
    }
}
