/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.events;

import com.longtailvideo.jwplayer.media.ads.AdSource;

public class AdBreakEndEvent {

    private final AdSource client;

    public AdBreakEndEvent(AdSource client) {
        this.client = client;
    }

    public AdSource getClient() {
        return client;
    }
}
