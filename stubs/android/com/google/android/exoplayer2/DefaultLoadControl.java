/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the default load control (no settings). */
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {}
