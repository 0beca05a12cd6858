package com.talberel.player;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;

/** ExoPlayer buffer policy: live stays close to the edge, on demand buffers deeper. */
final class ExoBuffers {
    static LoadControl forKind(boolean live) {
        // min, max, to start, to restart after a stall (ms)
        if (live) return new DefaultLoadControl.Builder().setBufferDurationsMs(8000, 20000, 1500, 3000).build();
        return new DefaultLoadControl.Builder().setBufferDurationsMs(15000, 50000, 2500, 5000).build();
    }
}
