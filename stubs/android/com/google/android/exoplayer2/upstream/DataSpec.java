/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): where to read: a uri, from its start. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long position;

    public DataSpec(Uri uri) {
        this.uri = uri;
        this.position = 0;
    }
}
