/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the track selections type named in a listener method. */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {}
