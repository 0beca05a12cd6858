/*
 * Stand-in for LibVLC: the real org.videolan.android:libvlc-all ships Android-only native
 * libraries and exits the JVM when they fail to load. Not the real library; it holds the options
 * and the HTTP user agent that MediaPlayer's stand-in requests with.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    public final List<String> options;
    String httpUserAgent;

    public LibVLC(Context context, List<String> options) {
        this.options = options == null ? new ArrayList<String>() : new ArrayList<>(options);
    }

    /**
     * The app name is ignored here; LibVLC applies both.
     */
    public void setUserAgent(String name, String http) {
        httpUserAgent = http;
    }

    public void release() {}
}
