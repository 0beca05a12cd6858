/* Stand-in for LibVLC's Media (see LibVLC.java): the URI and the ":name=value" options are held. */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;

public class Media {
    final LibVLC lib;
    final Uri uri;
    final ArrayList<String> options = new ArrayList<>();

    public Media(LibVLC lib, Uri uri) {
        this.lib = lib;
        this.uri = uri;
    }

    /**
     * Ignored here, while LibVLC turns this into decoder options.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void addOption(String option) {
        options.add(option);
    }

    /** The option's value, or null. */
    String option(String name) {
        for (String o : options) if (o.startsWith(":" + name + "=")) return o.substring(name.length() + 2);
        return null;
    }

    public void release() {}
}
