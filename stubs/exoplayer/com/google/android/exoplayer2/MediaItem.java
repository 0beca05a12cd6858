/*
 * Stand-in for ExoPlayer 2.15's MediaItem (not served by Maven Central): the URI and the DRM
 * settings are only held. Not the real library.
 */
package com.google.android.exoplayer2;

import java.util.UUID;

public final class MediaItem {
    public final String uri;
    public final UUID drmUuid;
    public final String drmLicenseUri;

    private MediaItem(String uri, UUID drmUuid, String drmLicenseUri) {
        this.uri = uri;
        this.drmUuid = drmUuid;
        this.drmLicenseUri = drmLicenseUri;
    }

    public static final class Builder {
        private String uri;
        private UUID drmUuid;
        private String drmLicenseUri;
        private boolean multiSession, clearWithoutKey;

        public Builder setUri(String uri) { this.uri = uri; return this; }

        public Builder setDrmUuid(UUID uuid) { drmUuid = uuid; return this; }

        public Builder setDrmLicenseUri(String uri) { drmLicenseUri = uri; return this; }

        public Builder setDrmMultiSession(boolean on) { multiSession = on; return this; }

        public Builder setDrmPlayClearContentWithoutKey(boolean on) { clearWithoutKey = on; return this; }

        /**
         * Drops the multi-session and clear-content flags, which ExoPlayer's MediaItem keeps.
         */
        public MediaItem build() { return new MediaItem(uri, drmUuid, drmLicenseUri); }
    }
}
