/* Stand-in for ExoPlayer 2.15's AudioAttributes (not served by Maven Central): values are only held. */
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {
    public final int usage, contentType;

    private AudioAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public static final class Builder {
        /**
         * Usage defaults to 0 here; ExoPlayer's builder defaults to USAGE_MEDIA.
         */
        private int usage, contentType;

        public Builder setUsage(int usage) { this.usage = usage; return this; }

        public Builder setContentType(int type) { contentType = type; return this; }

        public AudioAttributes build() { return new AudioAttributes(usage, contentType); }
    }
}
