/*
 * Stand-in for ExoPlayer 2.15's DefaultMediaSourceFactory (not served by Maven Central): it hands
 * its HTTP factory to SimpleExoPlayer's stand-in; the DRM settings are only held. Not the real
 * library.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public final class DefaultMediaSourceFactory {
    public final DefaultHttpDataSource.Factory dataSourceFactory;
    public DefaultHttpDataSource.Factory drmHttpDataSourceFactory;
    public String drmUserAgent;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setDrmHttpDataSourceFactory(DefaultHttpDataSource.Factory f) {
        drmHttpDataSourceFactory = f;
        return this;
    }

    public DefaultMediaSourceFactory setDrmUserAgent(String ua) {
        drmUserAgent = ua;
        return this;
    }
}
