/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the decoder counters type named in a listener method. */
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {}
