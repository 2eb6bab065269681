/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the track groups type named in a listener method. */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {}
