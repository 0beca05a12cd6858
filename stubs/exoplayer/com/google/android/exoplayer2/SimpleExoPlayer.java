/*
 * Stand-in for ExoPlayer 2.15's SimpleExoPlayer, which Maven Central does not serve. Not the real
 * library, and it decodes nothing: prepare() requests the media URL on a worker thread with the
 * data source factory's user agent and headers; a 2xx answer is STATE_READY, an HTTP error or
 * I/O failure is onPlayerError. Listeners hear it on the main looper. Surface, scaling, load
 * control and audio settings are only held.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class SimpleExoPlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<Player.EventListener> listeners = new ArrayList<>();
    private final DefaultHttpDataSource.Factory http;
    public final LoadControl loadControl;
    public SurfaceView surfaceView;
    public int videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    private MediaItem item;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    /** Bumped by stop and release, so a request still in flight reports nothing. */
    private volatile int generation;

    private SimpleExoPlayer(Builder b) {
        loadControl = b.loadControl;
        http = b.sources == null ? new DefaultHttpDataSource.Factory() : b.sources.dataSourceFactory;
    }

    public void addListener(Player.EventListener l) { listeners.add(l); }

    public void setVideoSurfaceView(SurfaceView v) { surfaceView = v; }

    public void clearVideoSurfaceView(SurfaceView v) { if (surfaceView == v) surfaceView = null; }

    public void clearVideoSurface() { surfaceView = null; }

    public void setVideoScalingMode(int mode) { videoScalingMode = mode; }

    public void setMediaItem(MediaItem m) { item = m; }

    public void setPlayWhenReady(boolean on) { playWhenReady = on; }

    public void play() { playWhenReady = true; }

    public void pause() { playWhenReady = false; }

    public boolean isPlaying() { return state == STATE_READY && playWhenReady; }

    public void stop(boolean reset) {
        generation++;
        state = STATE_IDLE;
        if (reset) item = null;
    }

    public void release() {
        stop(true);
        listeners.clear();
    }

    public void prepare() {
        if (item == null || item.uri == null) return;
        final int gen = ++generation;
        final String uri = item.uri;
        // Listeners are never told of this buffering state, unlike ExoPlayer, which reports
        // STATE_BUFFERING on prepare.
        state = STATE_BUFFERING;
        new Thread(new Runnable() {
            public void run() {
                final PlaybackException error = open(uri);
                main.post(new Runnable() {
                    public void run() {
                        if (gen != generation) return;
                        if (error == null) state = STATE_READY; else state = STATE_IDLE;
                        for (Player.EventListener l : new ArrayList<>(listeners)) {
                            if (error == null) l.onPlaybackStateChanged(STATE_READY); else l.onPlayerError(error);
                        }
                    }
                });
            }
        }, "exo-standin").start();
    }

    private PlaybackException open(String uri) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(uri).openConnection();
            c.setConnectTimeout(http.connectTimeoutMs);
            c.setReadTimeout(http.readTimeoutMs);
            if (http.userAgent != null) c.setRequestProperty("User-Agent", http.userAgent);
            for (Map.Entry<String, String> h : http.requestProperties.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            int code = c.getResponseCode();
            if (code < 200 || code > 299) {
                return new PlaybackException("Response code: " + code, null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            }
            // Only one byte is read and nothing is decoded, whereas ExoPlayer keeps loading and
            // rendering the stream.
            c.getInputStream().read();
            return null;
        } catch (IOException e) {
            return new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public static final class Builder {
        private LoadControl loadControl;
        private DefaultMediaSourceFactory sources;

        /**
         * The context is ignored, and setHandleAudioBecomingNoisy, setWakeMode and
         * setAudioAttributes below keep nothing, whereas ExoPlayer pauses on noisy audio, holds
         * wake locks and manages audio focus.
         */
        public Builder(Context context) {}

        public Builder setLoadControl(LoadControl l) { loadControl = l; return this; }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory f) { sources = f; return this; }

        public Builder setHandleAudioBecomingNoisy(boolean on) { return this; }

        public Builder setWakeMode(int mode) { return this; }

        public Builder setAudioAttributes(AudioAttributes a, boolean handleFocus) { return this; }

        public SimpleExoPlayer build() { return new SimpleExoPlayer(this); }
    }
}
