/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the renderers factory type; the stand-in renders no sound. */
package com.google.android.exoplayer2;

public interface RenderersFactory {}
