/*
 * Stand-in for ExoPlayer 2.15's DefaultHttpDataSource (not served by Maven Central): the factory
 * holds the user agent, headers and time-outs that SimpleExoPlayer's stand-in requests with.
 * Not the real library.
 */
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    public static final class Factory {
        public String userAgent;
        public boolean crossProtocolRedirects;
        public int connectTimeoutMs = 8000, readTimeoutMs = 8000;
        public final Map<String, String> requestProperties = new HashMap<>();

        public Factory setUserAgent(String ua) { userAgent = ua; return this; }

        /**
         * Held only. Requests follow HttpURLConnection's same-protocol redirects whatever this is
         * set to.
         */
        public Factory setAllowCrossProtocolRedirects(boolean allow) { crossProtocolRedirects = allow; return this; }

        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }

        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }

        public Factory setDefaultRequestProperties(Map<String, String> props) {
            requestProperties.clear();
            requestProperties.putAll(props);
            return this;
        }
    }
}
