/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the media format type named in a listener method. */
package com.google.android.exoplayer2;

public final class Format {}
