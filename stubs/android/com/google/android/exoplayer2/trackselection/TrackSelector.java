/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the track selector type; the stand-in plays the one audio track. */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelector {}
