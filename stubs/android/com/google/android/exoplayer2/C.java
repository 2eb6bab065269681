/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): constants the audio engine uses. */
package com.google.android.exoplayer2;

public final class C {
    public static final int INDEX_UNSET = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
