/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the transfer listener type. */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {}
