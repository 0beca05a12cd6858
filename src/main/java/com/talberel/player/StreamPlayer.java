/*
 * Plays one channel's list of stream URLs on a single full-screen view tree, trying an ordered
 * list of engines (LibVLC, ExoPlayer, the platform VideoView) for each URL before moving on to the
 * next URL. play or playUrls resets the per-channel state and calls startCurrent. startCurrent
 * builds the plan, arms an 18-second stall timer and hands off to playVlc, playExo or playNative.
 * Engine errors, live end-of-stream and the timer all lead to tryNext, which advances engineStep,
 * then qIndex, and calls startCurrent again. The flags usingExo and usingNative, the paused and
 * destroyed flags and the playGen counter are shared by the surface callbacks, the engine
 * listeners and the timers.
 */
package com.talberel.player;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Full-screen stream host: SurfaceView + LibVLC (opensles audio, HW decode,
 * live-buffer tuned), DRM DASH via ExoPlayer on the same surface,
 * native VideoView last resort.
 * <p>
 * One engine owns the surface at a time; failures walk a per-URL engine
 * plan before moving to the next URL.
 * Playback generation (playGen) cancels stale prepare timers.
 */
final class StreamPlayer {
    /**
     * Sent as the HTTP user agent by all three engines: through lib.setUserAgent and the per-media
     * option for VLC, the ExoPlayer data source and DRM requests, and the header map for
     * VideoView.
     */
    private static final String VLC_UA = "VLC/3.0.21 LibVLC/3.0.21";
    /**
     * Engine identifiers stored in enginePlan and compared in startCurrent to pick playNative,
     * playExo or playVlc.
     */
    private static final String ENG_VLC = "vlc";
    private static final String ENG_EXO = "exo";
    private static final String ENG_NATIVE = "native";
    /**
     * The order here is the rotation used by cycleAspect: contain, then cover, then fill, then
     * back to contain.
     */
    private static final String[] ASPECT_MODES = {"contain", "cover", "fill"};

    /**
     * onPlaying can fire more than once for one attempt, for example when VLC reports both Playing
     * and Vout. onError fires only when the URL list is empty or every engine of every URL has
     * failed.
     */
    interface Listener {
        void onPlaying();

        void onError(String msg);
    }

    private final Activity activity;
    /**
     * Carries the VLC event relays and the stall timers, so removeCallbacksAndMessages(null) in
     * stopHard and destroy drops both at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Package-visible so the caller can add it to its layout. Children are added as surface,
     * video, spinner, so the spinner draws on top.
     */
    final FrameLayout host;
    private final SurfaceView surface;
    private final VideoView video;
    private final ProgressBar spinner;

    private Listener listener;
    private LibVLC lib;
    private MediaPlayer vlc;
    /**
     * vlcReady and vlcFailed are both one-way per instance: ensureVlc never retries once either is
     * set.
     */
    private boolean vlcReady;
    private boolean vlcFailed;
    /**
     * Guards against attaching the VLC video output twice. Cleared by detachVout even when
     * detaching throws.
     */
    private boolean voutAttached;
    /**
     * Mirrors the SurfaceHolder lifecycle. VLC and ExoPlayer attempts wait for it before starting.
     */
    private boolean surfaceReady;

    private SimpleExoPlayer exo;
    /**
     * Once set, ensureExo never builds a player again, and every later exo step fails through to
     * the next engine.
     */
    private boolean exoFailed;
    /**
     * Records which buffer profile (live or VOD) the current ExoPlayer was built with, so a change
     * of kind forces a rebuild.
     */
    private boolean exoLiveProfile;

    /**
     * Owned copy of the caller's URLs, tried in order. qIndex is past the end once every URL is
     * exhausted.
     */
    private ArrayList<String> queue = new ArrayList<>();
    private int qIndex = 0;
    /** Bumped on each engine attempt; stale timers compare and no-op. */
    private int playGen = 0;
    /**
     * Index into enginePlan for the current URL. A value of 0 makes startCurrent rebuild the plan
     * for that URL.
     */
    private int engineStep = 0;
    private String[] enginePlan;
    private String pendingTitle = "";
    /**
     * "live" and "catchup" both count as live in isLiveKind. Any other string is treated as
     * on-demand.
     */
    private String pendingKind = "live";
    private String pendingUrl = "";
    private String aspect = "contain";
    /**
     * Failure detail kept for the final onError message. It is reset only when playUrls starts a
     * new channel.
     */
    private String lastError = "";
    /**
     * While true, both startCurrent and tryNext return at once, so pausing also stops automatic
     * failover and surface-triggered restarts.
     */
    private boolean paused;
    private boolean destroyed;
    /** true while ExoPlayer owns the surface. */
    private boolean usingExo;
    /** true while native VideoView is the active sink. */
    private boolean usingNative;

    /**
     * Builds only the view tree. No engine is created until playUrls calls ensureVlc.
     */
    StreamPlayer(Activity act, boolean tvUi) {
        activity = act;
        host = new FrameLayout(act);
        host.setBackgroundColor(0xFF000000);
        host.setKeepScreenOn(true);
        host.setFocusable(false);
        host.setFocusableInTouchMode(false);

        surface = new SurfaceView(act);
        surface.setZOrderMediaOverlay(false);
        surface.setFocusable(false);
        surface.getHolder().setFormat(PixelFormat.RGBX_8888);
        surface.getHolder().setKeepScreenOn(true);
        // The callbacks keep whichever engine owns the surface bound to it across surface creation
        // and destruction, for example when the activity goes to the background and comes back.
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Set before attaching because attachVout refuses to run while the surface is not
                // ready.
                surfaceReady = true;
                if (usingExo && exo != null) {
                    try {
                        exo.setVideoSurfaceView(surface);
                    } catch (Exception ignored) {
                    }
                } else {
                    attachVout();
                }
                // Restarts only when an attempt is pending and nothing is playing, for example
                // after startCurrent returned early to wait for the surface. A surface that is
                // recreated mid-playback does not restart the stream. The restart bumps playGen,
                // which invalidates the stall timer of the attempt that was waiting.
                if (queue.size() > 0 && qIndex < queue.size() && !paused && !isPlaying()) {
                    startCurrent();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                // Keeps VLC's scaling in step with the real surface size. Zero sizes are skipped.
                if (vlc != null && voutAttached && w > 0 && h > 0) {
                    try {
                        vlc.getVLCVout().setWindowSize(w, h);
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The VLC output is detached and ExoPlayer is unbound here so that neither renders
                // into a surface that no longer exists.
                surfaceReady = false;
                detachVout();
                if (exo != null) {
                    try {
                        exo.clearVideoSurfaceView(surface);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        host.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        video = new VideoView(act);
        video.setVisibility(View.GONE);
        video.setFocusable(false);
        video.setFocusableInTouchMode(false);
        video.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vlp.gravity = Gravity.CENTER;
        host.addView(video, vlp);
        // setVideoURI only starts preparing, so the native engine actually starts here. Hiding the
        // spinner also makes the pending stall timer a no-op.
        video.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                spinner.setVisibility(View.GONE);
                try {
                    mp.setVolume(1f, 1f);
                } catch (Exception ignored) {
                }
                video.start();
                if (listener != null) {
                    listener.onPlaying();
                }
            }
        });
        video.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView skips its own error
                // handling while the next engine is tried.
                tryNext(ENG_NATIVE);
                return true;
            }
        });

        // Its visibility doubles as the "still loading" flag that the stall timer in startCurrent
        // reads.
        spinner = new ProgressBar(act, null, android.R.attr.progressBarStyleLarge);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.gravity = Gravity.CENTER;
        host.addView(spinner, sp);
    }

    void setListener(Listener l) {
        listener = l;
    }

    /**
     * Null, empty and duplicate URLs are dropped. For example, a url equal to its fallback gives a
     * one-entry queue.
     */
    void play(String url, String fallback, String title, String kind) {
        ArrayList<String> list = new ArrayList<>();
        addUniq(list, url);
        addUniq(list, fallback);
        playUrls(list, title, kind);
    }

    /**
     * Resets all per-channel state, so a call during playback replaces the current channel. After
     * destroy it does nothing.
     */
    void playUrls(ArrayList<String> urls, String title, String kind) {
        if (destroyed) {
            return;
        }
        queue = urls == null ? new ArrayList<String>() : new ArrayList<>(urls);
        qIndex = 0;
        engineStep = 0;
        enginePlan = null;
        pendingTitle = title == null ? "" : title;
        pendingKind = kind == null ? "live" : kind;
        lastError = "";
        paused = false;
        if (queue.size() == 0) {
            spinner.setVisibility(View.GONE);
            if (listener != null) {
                listener.onError("No stream URL.");
            }
            return;
        }
        // Creates VLC up front even when the plan starts with ExoPlayer. If creation fails,
        // lastError holds the reason and any VLC step later fails through tryNext.
        ensureVlc();
        startCurrent();
    }

    void setAspect(String mode) {
        // An unrecognised mode is still stored. applyAspect then treats it like contain, and
        // cycleAspect treats it as position 0.
        aspect = mode == null || mode.length() == 0 ? "contain" : mode;
        applyAspect();
    }

    /**
     * Example: with aspect "fill" at position 2, (2 + 1) % 3 = 0 gives "contain". With an unknown
     * aspect, i stays 0 and the result is "cover".
     */
    void cycleAspect() {
        int i = 0;
        for (int k = 0; k < ASPECT_MODES.length; k++) {
            if (ASPECT_MODES[k].equals(aspect)) {
                i = k;
                break;
            }
        }
        i = (i + 1) % ASPECT_MODES.length;
        setAspect(ASPECT_MODES[i]);
    }

    String aspectLabel() {
        if ("cover".equals(aspect)) {
            return "Fill";
        }
        if ("fill".equals(aspect)) {
            return "Stretch";
        }
        return "Fit";
    }

    /**
     * Works only with VLC and needs at least two tracks. If the current id is not found, idx stays
     * 0 and the first track is chosen. Example: with three tracks and the current one at position
     * 2, (2 + 1) % 3 = 0 wraps back to the first. The returned text is meant as a label for the
     * user.
     */
    String cycleAudio() {
        if (usingExo || vlc == null) {
            return "Audio";
        }
        try {
            MediaPlayer.TrackDescription[] tracks = vlc.getAudioTracks();
            if (tracks == null || tracks.length < 2) {
                return "Audio";
            }
            int cur = vlc.getAudioTrack();
            int idx = 0;
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].id == cur) {
                    idx = (i + 1) % tracks.length;
                    break;
                }
            }
            vlc.setAudioTrack(tracks[idx].id);
            return tracks[idx].name != null ? tracks[idx].name : "Audio";
        } catch (Exception e) {
            return "Audio";
        }
    }

    /**
     * Steps through the subtitle tracks and then off: an unmatched current id selects the first
     * track, each track is followed by the next one, and the last is followed by off (-1).
     * Example: with two tracks and the current one at position 1, idx becomes 2, which is at least
     * 2, so subtitles turn off.
     */
    String cycleSubtitle() {
        if (usingExo || vlc == null) {
            return "CC";
        }
        try {
            MediaPlayer.TrackDescription[] tracks = vlc.getSpuTracks();
            if (tracks == null || tracks.length == 0) {
                vlc.setSpuTrack(-1);
                return "CC off";
            }
            int cur = vlc.getSpuTrack();
            int idx = -1;
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].id == cur) {
                    idx = i + 1;
                    break;
                }
            }
            if (idx < 0) {
                vlc.setSpuTrack(tracks[0].id);
                return tracks[0].name != null ? tracks[0].name : "CC";
            }
            if (idx >= tracks.length) {
                vlc.setSpuTrack(-1);
                return "CC off";
            }
            vlc.setSpuTrack(tracks[idx].id);
            return tracks[idx].name != null ? tracks[idx].name : "CC";
        } catch (Exception e) {
            return "CC";
        }
    }

    /**
     * Acts only on the active engine and leaves the paused flag alone, so stall timers and
     * failover stay active. pause() differs on both points.
     */
    void togglePause() {
        if (usingExo) {
            try {
                if (exo != null) {
                    if (exo.isPlaying()) {
                        exo.pause();
                    } else {
                        exo.play();
                    }
                }
            } catch (Exception ignored) {
            }
            return;
        }
        if (usingNative) {
            try {
                if (video.isPlaying()) {
                    video.pause();
                } else {
                    video.start();
                }
            } catch (Exception ignored) {
            }
            return;
        }
        if (vlc == null) {
            return;
        }
        try {
            if (vlc.isPlaying()) {
                vlc.pause();
            } else {
                vlc.play();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports the engine that currently owns output. Any exception counts as not playing.
     */
    boolean isPlaying() {
        try {
            if (usingExo) {
                return exo != null && exo.isPlaying();
            }
            if (usingNative) {
                return video.isPlaying();
            }
            return vlc != null && vlc.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /** Full stop: invalidates pending timers and stops every engine. */
    void stopHard() {
        // Bumping playGen makes any pending stall timer a no-op. paused = true blocks tryNext and
        // the restart in surfaceCreated.
        playGen++;
        paused = true;
        // Also drops VLC events that were posted but not yet handled.
        main.removeCallbacksAndMessages(null);
        // The ExoPlayer instance is kept for reuse, while VLC is only stopped and the VideoView's
        // playback is ended.
        stopExoSoft();
        try {
            if (vlc != null) {
                vlc.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            video.stopPlayback();
        } catch (Exception ignored) {
        }
        spinner.setVisibility(View.GONE);
    }

    /**
     * Pauses all three engines whatever their state, and sets paused so that errors or stalls that
     * arrive while paused do not start failover.
     */
    void pause() {
        paused = true;
        try {
            if (exo != null) {
                exo.pause();
            }
        } catch (Exception ignored) {
        }
        try {
            if (vlc != null) {
                vlc.pause();
            }
        } catch (Exception ignored) {
        }
        try {
            video.pause();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears paused and resumes only the active engine. It does not call startCurrent again.
     */
    void resume() {
        if (destroyed) {
            return;
        }
        paused = false;
        try {
            if (usingExo) {
                if (exo != null) {
                    exo.play();
                }
            } else if (usingNative) {
                if (!video.isPlaying()) {
                    video.start();
                }
            } else if (vlc != null) {
                vlc.play();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Terminal: destroyed makes every public entry point and engine callback return early. The VLC
     * output is detached before the player is released, and the player is released before the
     * LibVLC instance it was created from.
     */
    void destroy() {
        destroyed = true;
        playGen++;
        main.removeCallbacksAndMessages(null);
        detachVout();
        releaseExo();
        try {
            if (vlc != null) {
                vlc.stop();
                vlc.release();
            }
        } catch (Exception ignored) {
        }
        vlc = null;
        try {
            if (lib != null) {
                lib.release();
            }
        } catch (Exception ignored) {
        }
        lib = null;
        try {
            video.stopPlayback();
        } catch (Exception ignored) {
        }
    }

    /* ── internals ───────────────────────────────────────────── */

    private boolean isLiveKind() {
        // Used for caching values, the ExoPlayer buffer profile, and whether an end-of-stream
        // counts as a failure.
        return "live".equals(pendingKind) || "catchup".equals(pendingKind);
    }

    static boolean isDashUrl(String url) {
        if (url == null) {
            return false;
        }
        String u = url.toLowerCase();
        return u.contains(".mpd") || u.contains("/dash/") || u.contains("mpd?")
                || u.contains("format=mpd");
    }

    /**
     * True only when a license URL is configured and the URL looks like DASH.
     */
    private boolean wantsDrm(String url) {
        return Session.drmLicense(activity).length() > 0 && isDashUrl(url);
    }

    /** Build a fresh per-URL engine plan based on current prefs + URL shape. */
    private void buildPlan(String url) {
        // Because wantsDrm already requires a DASH URL, the first branch depends on URL shape
        // alone. A DASH URL gets ExoPlayer first even when the preference is "vlc". A preference
        // of "vlc" removes ExoPlayer for other URLs, and any value other than "exo" or "vlc" falls
        // to the auto order.
        String pref = Session.engine(activity);
        boolean dash = isDashUrl(url);
        if (wantsDrm(url) || dash) {
            enginePlan = new String[]{ENG_EXO, ENG_VLC, ENG_NATIVE};
        } else if (ENG_EXO.equals(pref)) {
            enginePlan = new String[]{ENG_EXO, ENG_VLC, ENG_NATIVE};
        } else if (ENG_VLC.equals(pref)) {
            enginePlan = new String[]{ENG_VLC, ENG_NATIVE};
        } else {
            // auto: VLC first, then ExoPlayer, then native
            enginePlan = new String[]{ENG_VLC, ENG_EXO, ENG_NATIVE};
        }
    }

    /** Lazy-init LibVLC with live-latency tuning. */
    private void ensureVlc() {
        // Runs at most once successfully. A failure is permanent for this instance.
        if (vlcReady || vlcFailed) {
            return;
        }
        try {
            ArrayList<String> opts = new ArrayList<>();
            opts.add("--aout=opensles");
            opts.add("--audio-time-stretch");
            // Values are in milliseconds. playVlc overrides the network and live caching per
            // media.
            opts.add("--network-caching=1500");
            opts.add("--live-caching=1500");
            opts.add("--http-reconnect");
            opts.add("--clock-jitter=0");
            opts.add("--clock-synchro=0");
            // Stay close to live edge — drop stale frames instead of lagging.
            opts.add("--drop-late-frames");
            opts.add("--skip-frames");
            opts.add("--no-osd");
            opts.add("--no-video-title-show");
            // Skip the decoder loop filter to save CPU.
            opts.add("--avcodec-skiploopfilter=4");
            // Catching Throwable below also covers Errors, such as a native library failing to
            // load, and turns them into vlcFailed instead of a crash.
            lib = new LibVLC(activity, opts);
            lib.setUserAgent("TeleTech TV", VLC_UA);
            vlc = new MediaPlayer(lib);
            // Only the event type is copied, and it is handled on the main thread through post, so
            // handleVlc reads state and touches views on one thread.
            vlc.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event evt) {
                    if (destroyed || evt == null) {
                        return;
                    }
                    final int type = evt.type;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            handleVlc(type);
                        }
                    });
                }
            });
            // Set before attachVout, which requires it, so that the output attaches now if the
            // surface already exists.
            vlcReady = true;
            attachVout();
        } catch (Throwable t) {
            vlcFailed = true;
            vlcReady = false;
            lastError = t.getMessage() == null ? "vlc" : t.getMessage();
        }
    }

    /** Lazy-init ExoPlayer with live or VOD buffer policy. */
    private void ensureExo() {
        boolean live = isLiveKind();
        // Reuses the player only when its buffer profile matches the current kind. Otherwise the
        // old one is released and a new one is built.
        if (exo != null && exoLiveProfile == live) {
            return;
        }
        releaseExo();
        if (exoFailed) {
            return;
        }
        try {
            HashMap<String, String> hdrs = new HashMap<>();
            hdrs.put("Accept", "*/*");
            // Referer gets a trailing slash and Origin does not. Both are skipped when no portal
            // is configured.
            String portal = Session.normalizePortal(Session.portal(activity));
            if (portal.length() > 0) {
                hdrs.put("Referer", portal + "/");
                hdrs.put("Origin", portal);
            }
            // Connect timeout 15 s and read timeout 20 s. Cross-protocol redirects (http to https
            // and back) are followed.
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(VLC_UA)
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(20000)
                    .setDefaultRequestProperties(hdrs);
            DefaultMediaSourceFactory msf = new DefaultMediaSourceFactory(httpFactory);
            // License requests use the same factory, so they carry the same user agent and headers
            // as media requests.
            msf.setDrmHttpDataSourceFactory(httpFactory);
            msf.setDrmUserAgent(VLC_UA);
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MOVIE)
                    .build();
            // The true flag lets ExoPlayer manage audio focus, audio-becoming-noisy pauses on
            // headphone unplug, and the network wake mode holds wake and Wi-Fi locks while
            // playing.
            exo = new SimpleExoPlayer.Builder(activity)
                    .setLoadControl(ExoBuffers.forKind(live))
                    .setMediaSourceFactory(msf)
                    .setHandleAudioBecomingNoisy(true)
                    .setWakeMode(C.WAKE_MODE_NETWORK)
                    .setAudioAttributes(aa, true)
                    .build();
            exo.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Late callbacks are ignored once another engine has taken over, so they
                    // cannot trigger a second failover.
                    if (destroyed || !usingExo) {
                        return;
                    }
                    if (state == Player.STATE_READY) {
                        spinner.setVisibility(View.GONE);
                        if (listener != null) {
                            listener.onPlaying();
                        }
                    } else if (state == Player.STATE_ENDED && isLiveKind()) {
                        // For live content an end means the stream dropped, so it fails over.
                        // On-demand content simply stops at the end.
                        tryNext("ended");
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (destroyed || !usingExo) {
                        return;
                    }
                    lastError = error == null ? "exo-error" : "exo " + error.errorCode;
                    tryNext("exo-error");
                }
            });
            // Recorded only after a successful build, so a failed build leaves no stale profile
            // behind.
            exoLiveProfile = live;
        } catch (Throwable t) {
            exoFailed = true;
            exo = null;
            lastError = t.getMessage() == null ? "exo" : t.getMessage();
        }
    }

    /**
     * Frees the player entirely, so the next ensureExo builds a new one. usingExo is cleared even
     * when there is no player.
     */
    private void releaseExo() {
        usingExo = false;
        if (exo == null) {
            return;
        }
        try {
            exo.stop(true);
        } catch (Exception ignored) {
        }
        try {
            exo.clearVideoSurface();
        } catch (Exception ignored) {
        }
        try {
            exo.release();
        } catch (Exception ignored) {
        }
        exo = null;
    }

    /**
     * Unlike releaseExo, keeps the instance for reuse and only resets it and unbinds the surface.
     */
    private void stopExoSoft() {
        usingExo = false;
        if (exo == null) {
            return;
        }
        try {
            exo.stop(true);
        } catch (Exception ignored) {
        }
        try {
            exo.clearVideoSurfaceView(surface);
        } catch (Exception ignored) {
        }
        try {
            exo.setPlayWhenReady(false);
        } catch (Exception ignored) {
        }
    }

    private void attachVout() {
        // Called from surfaceCreated, ensureVlc and playVlc. Only the call made after both VLC and
        // the surface are ready attaches, and nothing attaches while ExoPlayer owns the surface.
        if (!vlcReady || vlc == null || !surfaceReady || voutAttached || usingExo) {
            return;
        }
        try {
            IVLCVout vout = vlc.getVLCVout();
            vout.setVideoView(surface);
            vout.attachViews();
            voutAttached = true;
            int w = surface.getWidth();
            int h = surface.getHeight();
            if (w > 0 && h > 0) {
                // Initial size only. Later changes arrive through surfaceChanged.
                vout.setWindowSize(w, h);
            }
        } catch (Exception ignored) {
        }
    }

    private void detachVout() {
        if (vlc != null && voutAttached) {
            try {
                vlc.getVLCVout().detachViews();
            } catch (Exception ignored) {
            }
        }
        voutAttached = false;
    }

    /**
     * Recursive only on plan exhaustion, which advances qIndex each time, so the depth is bounded
     * by the number of URLs.
     */
    private void startCurrent() {
        if (destroyed || paused) {
            return;
        }
        // qIndex is past the end once every engine of every URL has failed; lastError then holds
        // the last failure detail recorded for this channel, if there is one.
        if (qIndex < 0 || qIndex >= queue.size()) {
            // Exhausted every engine × URL for this channel.
            spinner.setVisibility(View.GONE);
            if (listener != null) {
                listener.onError(lastError.length() > 0 ? lastError
                        : "This title could not start. Try MPEG-TS in Settings or another channel.");
            }
            return;
        }
        String url = queue.get(qIndex);
        pendingUrl = url;
        // Each URL gets its own plan on its first step, so a DASH fallback can use a different
        // order from an HLS primary.
        if (enginePlan == null || engineStep == 0) {
            buildPlan(url);
        }
        // Reached when engineStep points past the plan. The next URL then starts from step 0.
        if (enginePlan == null || engineStep >= enginePlan.length) {
            // Plan exhausted for this URL: move on to the next one.
            enginePlan = null;
            engineStep = 0;
            qIndex++;
            startCurrent();
            return;
        }
        String engine = enginePlan[engineStep];
        spinner.setVisibility(View.VISIBLE);
        // Every attempt takes a new generation. Example: attempt A arms gen 5 and fails fast, and
        // attempt B takes gen 6. When A's timer fires after 18 s it sees 5 != 6 and does nothing.
        final int gen = ++playGen;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destroyed || gen != playGen) {
                    return;
                }
                // Still spinning after the timeout → treat as stall, try next.
                if (spinner.getVisibility() == View.VISIBLE) {
                    // The engines hide the spinner once playback starts, so a visible spinner here
                    // means the attempt never reached playing.
                    tryNext("timeout");
                }
            }
        }, 18000);

        // The native engine uses the VideoView's own surface, so it does not wait for
        // surfaceReady.
        if (ENG_NATIVE.equals(engine)) {
            playNative(url);
            return;
        }
        // Exo and VLC need the surface; when it is not ready the timer is already armed, the surface
        // is shown (the native step hides it) and surfaceCreated calls startCurrent again once the
        // surface exists.
        if (!surfaceReady) {
            // Wait for surfaceCreated to kick attaches.
            surface.setVisibility(View.VISIBLE);
            return;
        }
        if (ENG_EXO.equals(engine)) {
            playExo(url);
        } else {
            playVlc(url);
        }
    }

    private void playVlc(String url) {
        // Stopping ExoPlayer and the VideoView first keeps one engine on the surface, and usingExo
        // must be false before attachVout will bind VLC.
        usingExo = false;
        usingNative = false;
        stopExoSoft();
        video.setVisibility(View.GONE);
        try {
            video.stopPlayback();
        } catch (Exception ignored) {
        }
        surface.setVisibility(View.VISIBLE);
        ensureVlc();
        attachVout();
        if (vlc == null) {
            tryNext("vlc-missing");
            return;
        }
        try {
            // Stops the previous media before the new one is set.
            vlc.stop();
        } catch (Exception ignored) {
        }
        try {
            Media m = new Media(lib, Uri.parse(url));
            m.setHWDecoderEnabled(true, false);
            boolean live = isLiveKind();
            // Per-media caching in milliseconds: 1200 for live, 3000 for on-demand, overriding the
            // library-wide 1500.
            m.addOption(":network-caching=" + (live ? "1200" : "3000"));
            if (live) {
                m.addOption(":live-caching=1200");
            }
            m.addOption(":http-user-agent=" + VLC_UA);
            m.addOption(":http-reconnect");
            m.addOption(":clock-jitter=0");
            m.addOption(":clock-synchro=0");
            String portal = Session.normalizePortal(Session.portal(activity));
            if (portal.length() > 0) {
                m.addOption(":http-referrer=" + portal + "/");
            }
            vlc.setMedia(m);
            // The player keeps its own reference after setMedia, so the local one is released
            // here.
            m.release();
            // Applied before play so that the first frame uses the chosen scaling.
            applyAspect();
            vlc.play();
        } catch (Exception e) {
            lastError = e.getMessage() == null ? "vlc-open" : e.getMessage();
            tryNext("vlc-open");
        }
    }

    private void playExo(String url) {
        // VLC is stopped and its output detached before ExoPlayer binds the surface, so two
        // engines never render to it at once.
        usingNative = false;
        video.setVisibility(View.GONE);
        try {
            video.stopPlayback();
        } catch (Exception ignored) {
        }
        try {
            if (vlc != null) {
                vlc.stop();
            }
        } catch (Exception ignored) {
        }
        detachVout();
        surface.setVisibility(View.VISIBLE);
        ensureExo();
        if (exo == null) {
            tryNext("exo-missing");
            return;
        }
        // Set before the surface is bound so that applyAspect and surfaceCreated route to
        // ExoPlayer.
        usingExo = true;
        try {
            exo.stop(true);
        } catch (Exception ignored) {
        }
        try {
            MediaItem.Builder mb = new MediaItem.Builder().setUri(url);
            String lic = Session.drmLicense(activity);
            // Widevine with multi-session support. Clear content may play before keys arrive.
            if (wantsDrm(url) && lic.length() > 0) {
                mb.setDrmUuid(C.WIDEVINE_UUID)
                        .setDrmLicenseUri(lic)
                        .setDrmMultiSession(true)
                        .setDrmPlayClearContentWithoutKey(true);
            }
            exo.setVideoSurfaceView(surface);
            applyAspect();
            exo.setMediaItem(mb.build());
            exo.prepare();
            exo.setPlayWhenReady(true);
        } catch (Exception e) {
            lastError = e.getMessage() == null ? "exo-open" : e.getMessage();
            usingExo = false;
            tryNext("exo-open");
        }
    }

    private void playNative(String url) {
        // Hiding the SurfaceView releases its surface, so surfaceDestroyed then detaches VLC, and
        // the VideoView's own surface shows instead.
        usingNative = true;
        usingExo = false;
        stopExoSoft();
        try {
            if (vlc != null) {
                vlc.stop();
            }
        } catch (Exception ignored) {
        }
        detachVout();
        surface.setVisibility(View.GONE);
        video.setVisibility(View.VISIBLE);
        try {
            video.stopPlayback();
        } catch (Exception ignored) {
        }
        try {
            Uri uri = Uri.parse(url);
            HashMap<String, String> hdrs = new HashMap<>();
            hdrs.put("User-Agent", VLC_UA);
            hdrs.put("Accept", "*/*");
            String portal = Session.normalizePortal(Session.portal(activity));
            if (portal.length() > 0) {
                hdrs.put("Referer", portal + "/");
                hdrs.put("Origin", portal);
            }
            // The overload that takes headers is used only from Lollipop on. Older versions get
            // the bare URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                video.setVideoURI(uri, hdrs);
            } else {
                video.setVideoURI(uri);
            }
        } catch (Exception e) {
            tryNext("native-open");
        }
    }

    private void handleVlc(int type) {
        // Ignored while another engine owns output, so late VLC events after a switch cannot cause
        // failover.
        if (destroyed || usingNative || usingExo) {
            return;
        }
        // Either event counts as started. Both hide the spinner and so stop the stall timer from
        // acting.
        if (type == MediaPlayer.Event.Playing || type == MediaPlayer.Event.Vout) {
            spinner.setVisibility(View.GONE);
            if (listener != null) {
                listener.onPlaying();
            }
        } else if (type == MediaPlayer.Event.EncounteredError) {
            lastError = "Stream error";
            tryNext("vlc-error");
        } else if (type == MediaPlayer.Event.EndReached) {
            // Only live content fails over at end of stream. On-demand playback just stops.
            if (isLiveKind()) {
                tryNext("ended");
            }
        }
    }

    /** Advance engine plan, then queue order. */
    private void tryNext(String reason) {
        // Example: with plan [vlc, exo, native] and step 2 failing, engineStep becomes 3, which is
        // at least 3, so qIndex advances and startCurrent either builds a plan for the next URL or
        // reports the final error.
        if (destroyed || paused) {
            return;
        }
        engineStep++;
        if (enginePlan == null || engineStep >= enginePlan.length) {
            engineStep = 0;
            enginePlan = null;
            qIndex++;
        }
        startCurrent();
    }

    private void applyAspect() {
        // ExoPlayer has only fit and crop scaling here, so cover and fill both crop. VLC maps
        // cover to fit-screen, fill to fill, and anything else to best fit.
        if (usingExo && exo != null) {
            try {
                if ("cover".equals(aspect) || "fill".equals(aspect)) {
                    exo.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                } else {
                    exo.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                }
            } catch (Exception ignored) {
            }
            return;
        }
        if (vlc == null) {
            return;
        }
        try {
            if ("cover".equals(aspect)) {
                vlc.setVideoScale(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN);
            } else if ("fill".equals(aspect)) {
                vlc.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
            } else {
                vlc.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Linear scan, which is enough for the short lists built by play.
     */
    private static void addUniq(ArrayList<String> list, String u) {
        if (u == null || u.length() == 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            if (u.equals(list.get(i))) {
                return;
            }
        }
        list.add(u);
    }
}
