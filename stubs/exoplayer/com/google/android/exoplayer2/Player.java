/*
 * Stand-in for ExoPlayer 2.15's Player (not served by Maven Central): the playback states and
 * the listener that StreamPlayer implements. Not the real library.
 */
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        default void onPlaybackStateChanged(int state) {}

        default void onPlayerError(PlaybackException error) {}
    }
}
