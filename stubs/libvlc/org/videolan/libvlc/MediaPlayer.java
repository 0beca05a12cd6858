/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC.java). It decodes nothing: play() requests the
 * media URL on a worker thread with the media's user agent and referrer; a 2xx answer is
 * Event.Playing, sent from that thread as LibVLC sends its events, and isPlaying() stays true
 * until pause or stop; an HTTP error or I/O failure is Event.EncounteredError. An HLS playlist's
 * #EXT-X-MEDIA AUDIO and SUBTITLES renditions become the audio and subtitle tracks (audio on the
 * first, subtitles off). Video output and scaling are only held.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayer {
    private static final Pattern NAME = Pattern.compile("NAME=\"([^\"]*)\"");

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        /**
         * This stub never sends EndReached or Vout, which LibVLC sends when the media ends and
         * when video outputs change.
         */
        public static final int Vout = 0x114;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final LibVLC lib;
    private EventListener listener;
    private Media media;
    private volatile boolean playing, opened;
    /** Bumped by setMedia and stop, so a request still in flight reports nothing. */
    private volatile int generation;
    private TrackDescription[] audio = new TrackDescription[0], spu = new TrackDescription[0];
    private int audioTrack = -1, spuTrack = -1;
    public ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    public final Vout vout = new Vout();

    public MediaPlayer(LibVLC lib) {
        this.lib = lib;
    }

    public void setEventListener(EventListener l) { listener = l; }

    public IVLCVout getVLCVout() { return vout; }

    public void setVideoScale(ScaleType type) { scale = type; }

    public synchronized void setMedia(Media m) {
        generation++;
        media = m;
        playing = opened = false;
    }

    public boolean isPlaying() { return playing; }

    /**
     * No event is sent here, unlike LibVLC, which sends Event.Paused; stop below likewise sends no
     * Stopped event.
     */
    public void pause() {
        playing = false;
    }

    public void stop() {
        generation++;
        playing = opened = false;
    }

    public void release() {
        stop();
        listener = null;
    }

    public void play() {
        final Media m = media;
        if (m == null) return;
        final int gen = generation;
        if (opened) {
            playing = true;
            new Thread(new Runnable() { public void run() { fire(Event.Playing, gen); } }, "vlc-standin").start();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                boolean ok = open(m, gen);
                if (gen != generation) return;
                opened = playing = ok;
                fire(ok ? Event.Playing : Event.EncounteredError, gen);
            }
        }, "vlc-standin").start();
    }

    public synchronized TrackDescription[] getAudioTracks() { return audio.length == 0 ? null : audio; }

    public synchronized int getAudioTrack() { return audioTrack; }

    public synchronized boolean setAudioTrack(int id) { audioTrack = id; return true; }

    public synchronized TrackDescription[] getSpuTracks() { return spu.length == 0 ? null : spu; }

    public synchronized int getSpuTrack() { return spuTrack; }

    public synchronized boolean setSpuTrack(int id) { spuTrack = id; return true; }

    private void fire(int type, int gen) {
        EventListener l = listener;
        if (l != null && gen == generation) l.onEvent(new Event(type));
    }

    /** Requests the URL; reads an HLS playlist's renditions into the track lists. */
    private boolean open(Media m, int gen) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(m.uri.toString()).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            String ua = m.option("http-user-agent");
            if (ua == null) ua = lib.httpUserAgent;
            if (ua != null) c.setRequestProperty("User-Agent", ua);
            String referrer = m.option("http-referrer");
            if (referrer != null) c.setRequestProperty("Referer", referrer);
            int code = c.getResponseCode();
            if (code < 200 || code > 299) return false;
            ArrayList<TrackDescription> a = new ArrayList<>(), s = new ArrayList<>();
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            String line = r.readLine();
            if (line != null && line.trim().startsWith("#EXTM3U")) {
                while ((line = r.readLine()) != null) {
                    if (!line.startsWith("#EXT-X-MEDIA:")) continue;
                    Matcher name = NAME.matcher(line);
                    if (!name.find()) continue;
                    String label = name.group(1);
                    if (line.contains("TYPE=AUDIO")) a.add(new TrackDescription(a.size(), label));
                    else if (line.contains("TYPE=SUBTITLES")) s.add(new TrackDescription(s.size(), label));
                }
            }
            synchronized (this) {
                if (gen != generation) return false;
                audio = a.toArray(new TrackDescription[0]);
                spu = s.toArray(new TrackDescription[0]);
                audioTrack = audio.length > 0 ? audio[0].id : -1;
                spuTrack = -1;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** The video output: holds the view, its size and whether it is attached. */
    public static final class Vout implements IVLCVout {
        public SurfaceView view;
        public boolean attached;
        public int width, height;

        /**
         * Views are only held and nothing is drawn, whereas LibVLC renders video onto the attached
         * surface.
         */
        public void setVideoView(SurfaceView v) { view = v; }

        public void attachViews() { attached = true; }

        public void detachViews() { attached = false; }

        public void setWindowSize(int w, int h) { width = w; height = h; }
    }
}
