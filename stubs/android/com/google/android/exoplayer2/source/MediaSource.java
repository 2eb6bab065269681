/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): a source of media with the tag it was built with. */
package com.google.android.exoplayer2.source;

public interface MediaSource {
    Object getTag();
}
