/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.events.ReadyEvent;
import com.longtailvideo.jwplayer.events.ViewableEvent;

public interface VideoPlayerEvents {

    interface OnViewableListener {
        void onViewable(ViewableEvent event);
    }

    interface OnReadyListener {
        void onReady(ReadyEvent event);
    }
}
