/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the default renderers factory. */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    public DefaultRenderersFactory(Context context) {}
}
