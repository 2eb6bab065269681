/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the load control type; the stand-in buffers each source whole. */
package com.google.android.exoplayer2;

public interface LoadControl {}
