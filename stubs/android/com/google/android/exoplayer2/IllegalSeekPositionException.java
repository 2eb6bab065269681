/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): thrown on a seek to a window the timeline does not have. */
package com.google.android.exoplayer2;

public final class IllegalSeekPositionException extends IllegalStateException {
    public IllegalSeekPositionException(int windowIndex, long positionMs) {
        super("Illegal seek to window " + windowIndex + " at " + positionMs + " ms");
    }
}
