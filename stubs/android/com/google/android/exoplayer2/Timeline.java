/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): a snapshot of the player's windows (one per media source). */
package com.google.android.exoplayer2;

import java.util.ArrayList;
import java.util.List;

public class Timeline {
    private final List<Window> windows;

    Timeline(List<Window> windows) {
        this.windows = new ArrayList<>(windows);
    }

    public int getWindowCount() {
        return windows.size();
    }

    public final Window getWindow(int windowIndex, Window window, boolean setTag) {
        Window w = windows.get(windowIndex);
        window.tag = setTag ? w.tag : null;
        window.durationMs = w.durationMs;
        return window;
    }

    public static final class Window {
        public Object tag;
        public long durationMs = C.TIME_UNSET;
    }
}
