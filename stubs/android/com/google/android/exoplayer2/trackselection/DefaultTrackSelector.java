/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the default track selector. */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector implements TrackSelector {}
