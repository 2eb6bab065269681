/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): one progressive file (uri) read through the DataSource its factory makes. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ProgressiveMediaSource implements MediaSource {
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;
    private final Object tag;

    private ProgressiveMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Object tag) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.tag = tag;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;
        private Object tag;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * ExoPlayer throws IllegalStateException if this is called after createMediaSource, but
         * this stub allows it.
         */
        public Factory setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri, dataSourceFactory, tag);
        }
    }
}
