/*
 * Stand-in for ExoPlayer 2.15, which Maven Central does not serve: the constants StreamPlayer
 * uses. Not the real library; the values are only passed back to this stand-in.
 */
package com.google.android.exoplayer2;

import java.util.UUID;

public final class C {
    public static final int USAGE_MEDIA = 1;
    public static final int CONTENT_TYPE_MOVIE = 3;
    public static final int WAKE_MODE_NETWORK = 2;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;
    /** The Widevine DRM system id. */
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private C() {}
}
