package com.talberel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/** J8-J14: the player that a guide row starts, on the player stand-ins and the portal replacement. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private StreamPlayer player;

    @Before public void signIn() throws Exception {
        TestPortal.signIn(RuntimeEnvironment.getApplication());
    }

    @After public void close() {
        if (controller != null) controller.pause().stop().destroy();
        Session.setEngine(RuntimeEnvironment.getApplication(), Session.ENGINE_AUTO);
    }

    /** Picks the channel in the guide as a user does and returns the intent that the guide starts. */
    private Intent fromGuide(int category, String channel) {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        final ArrayList<ListView> lists = Robo.all(guide.getWindow().getDecorView(), ListView.class);
        Robo.waitFor("guide", () -> lists.get(2).getCount() > 0);
        shadowOf(lists.get(0)).performItemClick(category);
        Robo.waitFor(channel, () -> position(lists.get(1), channel) >= 0 && lists.get(2).getCount() > 0);
        shadowOf(lists.get(1)).performItemClick(position(lists.get(1), channel));
        shadowOf(lists.get(2)).performItemClick(0);
        return shadowOf(guide).getNextStartedActivity();
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) if (name.equals(Rows.label((XtreamClient.Item) list.getItemAtPosition(i)))) return i;
        return -1;
    }

    /** Starts the player and creates its surface, the host's part that Robolectric leaves out. */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        player = Robo.field(activity, "player");
        hostSurface(true);
    }

    /** Tells the player's surface callbacks, as the host would, that its surface was created or destroyed. */
    private void hostSurface(boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(Robo.all(player.host, SurfaceView.class).get(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            if (created) cb.surfaceCreated(holder); else cb.surfaceDestroyed(holder);
        }
    }

    /** Until the engine plays the URL and its Playing event, posted to the main looper, has hidden the spinner. */
    private void waitPlaying(String url) {
        ProgressBar spinner = Robo.all(player.host, ProgressBar.class).get(0);
        Robo.waitFor("playing " + url, () -> player.isPlaying() && url.equals(Robo.field(player, "pendingUrl")) && spinner.getVisibility() == View.GONE);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    private String live(String id, String shape) throws Exception {
        return TestPortal.url() + shape.replace("ID", id);
    }

    private View decor() { return activity.getWindow().getDecorView(); }

    private Button button(String text) { return Robo.text(decor(), Button.class, text); }

    private TextView nowLine() {
        for (TextView t : Robo.all(decor(), TextView.class)) if (t.getText().toString().startsWith("Now:")) return t;
        throw new AssertionError("no Now line");
    }

    private View overlay() { return Robo.field(activity, "overlay"); }

    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test public void aLiveChannelPlaysItsFirstCandidateWithTheNowNextStrip() throws Exception {
        start(fromGuide(2, "News One"));
        waitPlaying(live("101", "/live/demo/demo-pass/ID.m3u8"));
        assertTrue(Robo.all(decor(), TextView.class).stream().anyMatch(t -> "News One".contentEquals(t.getText())));
        Robo.waitFor("now/next", () -> nowLine().getText().toString().matches("Now: \\d\\d:\\d\\d  .+"));
        TextView next = Robo.all(decor(), TextView.class).get(Robo.all(decor(), TextView.class).indexOf(nowLine()) + 1);
        assertTrue(next.getText().toString(), next.getText().toString().matches("Next: \\d\\d:\\d\\d  .+"));
    }

    @Test public void aChannelWithoutHlsFallsThroughTheEnginesToItsTsCandidate() throws Exception {
        start(fromGuide(3, "Sport Live"));
        Robo.waitFor("native step", () -> Robo.<Boolean>field(player, "usingNative"));
        // As on a device, the surface that the native step hides is destroyed, and only one shown again is created.
        SurfaceView surface = Robo.all(player.host, SurfaceView.class).get(0);
        assertEquals(View.GONE, surface.getVisibility());
        hostSurface(false);
        later(18);
        Robo.waitFor("surface shown", () -> surface.getVisibility() == View.VISIBLE);
        hostSurface(true);
        waitPlaying(live("201", "/live/demo/demo-pass/ID.ts"));
    }

    @Test public void whenNoCandidatePlaysTheErrorShowsInTheOverlayThatHides4sLater() throws Exception {
        Intent intent = fromGuide(2, "News One");
        intent.putExtra("id", "999");
        Catalog.savePlaylist(RuntimeEnvironment.getApplication(), new ArrayList<XtreamClient.Item>(), 0);
        start(intent);
        for (int url = 0; url < 4; url++) {
            final int step = url;
            Robo.waitFor("native step " + url, () -> Robo.<Boolean>field(player, "usingNative") && Robo.<Integer>field(player, "qIndex") == step);
            later(18);
        }
        Robo.waitFor("error", () -> Robo.<Integer>field(player, "qIndex") == 4);
        // The last failure's detail, not a step's internal reason, takes the Now line's place: ExoPlayer's bad HTTP status.
        assertEquals("exo 2004", Robo.<TextView>field(activity, "nowView").getText().toString());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        later(4);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test public void theEnginePreferenceAndDashUrlsPutExoPlayerFirst() throws Exception {
        Session.setEngine(RuntimeEnvironment.getApplication(), Session.ENGINE_EXO);
        start(fromGuide(2, "News One"));
        waitPlaying(live("101", "/live/demo/demo-pass/ID.m3u8"));
        assertTrue(Robo.<Boolean>field(player, "usingExo"));
        controller.pause().stop().destroy();

        Session.setEngine(RuntimeEnvironment.getApplication(), Session.ENGINE_VLC);
        Intent dash = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("kind", "catchup").putExtra("url", TestPortal.url() + "/dash/101/manifest.mpd").putExtra("title", "Catch-up");
        start(dash);
        assertTrue(Robo.<Boolean>field(player, "usingExo"));
        controller = null;
    }

    private void showsChannel(String name, String id, String now) throws Exception {
        waitPlaying(live(id, "/live/demo/demo-pass/ID.m3u8"));
        assertEquals(name, Robo.<TextView>field(activity, "titleView").getText().toString());
        Robo.waitFor(name + " guide", () -> nowLine().getText().toString().matches(now));
    }

    private void key(int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test public void zapsWrapAroundByButtonsKeysAndTheChannelsDrawer() throws Exception {
        start(fromGuide(1, "News One"));
        showsChannel("News One", "101", "Now: \\d\\d:\\d\\d  .+");
        button("Prev").performClick();
        showsChannel("Cinema Classics", "301", "Now: \\d\\d:\\d\\d  (The Silent Harbour|Night Train)");
        button("Next").performClick();
        showsChannel("News One", "101", "Now: \\d\\d:\\d\\d  .+");
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        showsChannel("World Report", "102", "Now: no programme found");
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        showsChannel("News One", "101", "Now: \\d\\d:\\d\\d  .+");
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, overlay().getVisibility());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        showsChannel("World Report", "102", "Now: no programme found");

        button("Channels").performClick();
        LinearLayout drawer = Robo.field(activity, "drawer");
        assertEquals(View.VISIBLE, drawer.getVisibility());
        later(5);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        shadowOf(Robo.all(drawer, ListView.class).get(0)).performItemClick(3);
        assertEquals(View.GONE, drawer.getVisibility());
        showsChannel("Cinema Classics", "301", "Now: \\d\\d:\\d\\d  (The Silent Harbour|Night Train)");
    }

    @Test public void pauseAudioSubtitlesAndAspectCycle() throws Exception {
        start(fromGuide(2, "News One"));
        waitPlaying(live("101", "/live/demo/demo-pass/ID.m3u8"));
        button("Pause").performClick();
        assertFalse(player.isPlaying());
        button("Pause").performClick();
        assertTrue(player.isPlaying());
        Button audio = button("Audio"), cc = button("CC"), aspect = button("Aspect: Fit");
        ArrayList<String> seen = new ArrayList<>();
        for (int i = 0; i < 2; i++) { audio.performClick(); seen.add(audio.getText().toString()); }
        for (int i = 0; i < 4; i++) { cc.performClick(); seen.add(cc.getText().toString()); }
        for (int i = 0; i < 3; i++) { aspect.performClick(); seen.add(aspect.getText().toString()); }
        assertEquals("[Deutsch, English, English, Fran\u00e7ais, CC off, English, Aspect: Fill, Aspect: Stretch, Aspect: Fit]", seen.toString());
    }

    @Test public void favouriteTogglesAndTheGuideListsIt() throws Exception {
        start(fromGuide(2, "News One"));
        button("Favourite").performClick();
        assertEquals("Favourited", Robo.<Button>field(activity, "favBtn").getText().toString());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        final ListView cats = Robo.all(guide.getWindow().getDecorView(), ListView.class).get(0);
        final ListView chans = Robo.all(guide.getWindow().getDecorView(), ListView.class).get(1);
        Robo.waitFor("categories", () -> cats.getCount() > 0);
        assertEquals("Favourites   1", Rows.catLabel((XtreamClient.Item) cats.getItemAtPosition(0)));
        shadowOf(cats).performItemClick(0);
        Robo.waitFor("favourites", () -> chans.getCount() == 1 && position(chans, "News One") == 0);
        button("Favourited").performClick();
        assertEquals("Favourite", Robo.<Button>field(activity, "favBtn").getText().toString());
        assertFalse(Session.isFav(activity, "live", "101"));
    }

    private LinearLayout side(String label) {
        for (LinearLayout l : Robo.all(decor(), LinearLayout.class)) {
            if (l.getChildCount() == 3 && l.getChildAt(0) instanceof TextView && label.contentEquals(((TextView) l.getChildAt(0)).getText())) return l;
        }
        throw new AssertionError(label);
    }

    @Test public void brightnessStaysWithinRangeAndVolumeMovesTheMusicStream() throws Exception {
        start(fromGuide(2, "News One"));
        LinearLayout bright = side("Bright"), vol = side("Vol");
        bright.getChildAt(1).performClick();
        assertEquals(0.85f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        for (int i = 0; i < 5; i++) bright.getChildAt(1).performClick();
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        for (int i = 0; i < 12; i++) bright.getChildAt(2).performClick();
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int before = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        vol.getChildAt(1).performClick();
        assertEquals(before + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        vol.getChildAt(2).performClick();
        vol.getChildAt(2).performClick();
        assertEquals(before - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test public void aMovieShowsTheBackBarAndFallsBackToTheContainerThePortalServes() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("kind", "vod").putExtra("id", "501").putExtra("ext", "mp4").putExtra("title", "The Long Road"));
        assertNull(overlay());
        String movie = TestPortal.url() + "/movie/demo/demo-pass/501.";
        assertEquals("[" + movie + "mp4, " + movie + "ts, " + movie + "mkv]", Robo.field(player, "queue").toString());
        for (int url = 0; url < 2; url++) {
            final int step = url;
            Robo.waitFor("native step " + url, () -> Robo.<Boolean>field(player, "usingNative") && Robo.<Integer>field(player, "qIndex") == step);
            later(18);
        }
        waitPlaying(movie + "mkv");
        button("Back").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test public void theOverlayHidesAfterPlayingStartsAndTapsAndBackToggleIt() throws Exception {
        start(fromGuide(2, "News One"));
        assertEquals(View.VISIBLE, overlay().getVisibility());
        waitPlaying(live("101", "/live/demo/demo-pass/ID.m3u8"));
        later(3);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        later(2);
        assertEquals(View.GONE, overlay().getVisibility());
        View picture = (View) overlay().getParent();
        picture.performClick();
        assertEquals(View.VISIBLE, overlay().getVisibility());
        picture.performClick();
        assertEquals(View.GONE, overlay().getVisibility());
        picture.performClick();
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test public void leavingPausesReturningResumesAndClosingReleases() throws Exception {
        start(fromGuide(2, "News One"));
        waitPlaying(live("101", "/live/demo/demo-pass/ID.m3u8"));
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        controller.pause().stop().destroy();
        controller = null;
        assertNull(Robo.field(player, "vlc"));
        assertNull(Robo.field(player, "lib"));
    }
}
