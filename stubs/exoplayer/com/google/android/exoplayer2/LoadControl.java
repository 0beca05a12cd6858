/* Stand-in for ExoPlayer 2.15's LoadControl (not served by Maven Central). Not the real library. */
package com.google.android.exoplayer2;

/**
 * Empty here; ExoPlayer's declares the buffering callbacks.
 */
public interface LoadControl {
}
