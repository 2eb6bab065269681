/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): makes data sources that read a uri over HTTP
 * (HttpURLConnection) with the given user agent. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new HttpDataSource(userAgent);
    }

    private static final class HttpDataSource implements DataSource {
        private final String userAgent;
        private HttpURLConnection connection;
        private InputStream input;
        private Uri uri;

        HttpDataSource(String userAgent) {
            this.userAgent = userAgent;
        }

        /**
         * This stub ignores the listener, whereas ExoPlayer's data source reports each transfer to
         * it.
         */
        @Override
        public void addTransferListener(TransferListener transferListener) {
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            // ExoPlayer throws HttpDataSource.InvalidResponseCodeException here, but this stub
            // throws a plain IOException.
            if (code < 200 || code > 299) {
                connection.disconnect();
                throw new IOException("Response code: " + code);
            }
            input = connection.getInputStream();
            return connection.getContentLengthLong();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return input.read(buffer, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return connection == null ? java.util.Collections.emptyMap() : connection.getHeaderFields();
        }

        @Override
        public void close() throws IOException {
            if (input != null) input.close();
            if (connection != null) connection.disconnect();
            input = null;
            connection = null;
        }
    }
}
