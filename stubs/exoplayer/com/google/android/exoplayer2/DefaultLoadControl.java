/*
 * Stand-in for ExoPlayer 2.15's DefaultLoadControl (not served by Maven Central): the buffer
 * durations are only held. Not the real library.
 */
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
    public final int minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs;

    DefaultLoadControl(int min, int max, int playback, int rebuffer) {
        minBufferMs = min;
        maxBufferMs = max;
        bufferForPlaybackMs = playback;
        bufferForPlaybackAfterRebufferMs = rebuffer;
    }

    public static final class Builder {
        private int min = 50000, max = 50000, playback = 2500, rebuffer = 5000;

        /**
         * Stores any values, unlike ExoPlayer, which rejects inconsistent ones such as max below
         * min.
         */
        public Builder setBufferDurationsMs(int min, int max, int playback, int rebuffer) {
            this.min = min;
            this.max = max;
            this.playback = playback;
            this.rebuffer = rebuffer;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(min, max, playback, rebuffer);
        }
    }
}
