/*
 * Plays the chosen item full screen: it resolves an ordered list of candidate stream URLs for the
 * current playlist entry and hands them to StreamPlayer. Live and catchup get a translucent
 * overlay with brightness, transport, volume, a Now/Next guide and a channel drawer; other kinds
 * get only a top bar with Back. The playlist, the current index and the id/title/primaryUrl fields
 * are shared state: playAt and zap move the index, and playCurrent rebuilds everything from it. A
 * single hide runnable on the main handler hides the overlay after four seconds, and guide lookups
 * run on a worker thread whose replies are posted back to that handler and dropped if the channel
 * has changed.
 */
package com.talberel.player;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Live playback with sensible TV defaults: volume drives the device audio stream, brightness is per-window,
 * and an EPG line feeds the Now/Next strip using {@link XtreamClient#shortEpgList}.
 */
public class PlayerActivity extends Activity {

    private static final String[] ASPECTS = {"contain", "cover", "fill"};
    private static final String[] ASPECT_LABELS = {"Fit", "Fill", "Stretch"};

    /**
     * Carries both the pending overlay hide and the guide replies from the worker thread, so all
     * view updates happen on the main thread; onDestroy clears everything queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private StreamPlayer player;

    /**
     * Replaced in onCreate by the saved list, and given a one-item fallback when that list is
     * empty, so it is never empty once onCreate has run.
     */
    private ArrayList<XtreamClient.Item> playlist = new ArrayList<XtreamClient.Item>();
    /**
     * Position of the playing item, clamped into range in onCreate and checked again by playAt;
     * playCurrent saves it through Catalog.setPlaylistIndex each time.
     */
    private int index = 0;

    /**
     * id and title follow the current item once playCurrent runs, while kind comes from the intent
     * and stays the same across zaps. primaryUrl starts as the intent URL, is cleared by playAt
     * and is then set to the first resolved candidate, or left empty when there are none.
     */
    private String id, title, kind, primaryUrl;
    /**
     * True for live and catchup; it chooses the overlay layout, the StreamPlayer mode and what OK
     * does in onKeyDown.
     */
    private boolean liveLike;

    // overlay chrome
    private LinearLayout overlay, drawer;
    /**
     * Only titleView exists in both layouts; the other views and buttons are built by buildOverlay
     * alone and stay null otherwise, which is why every use checks for null.
     */
    private TextView titleView, nowView, nextView;
    private Button pauseBtn, favBtn, audioBtn, ccBtn, aspectBtn;
    private ChanAdapt chanAdapt;
    private boolean overlayOn = true;
    /**
     * Set in onDestroy so a hide that is already running does nothing once the activity is being
     * torn down.
     */
    private boolean finishing;

    /**
     * Window brightness from 0.1 to 1.0, starting at 0.75; it changes only this window's
     * attributes.
     */
    private float brightness = 0.75f;
    private int aspectIndex = 0;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hardware volume keys then act on the music stream, the same stream that nudgeVolume
        // adjusts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        primaryUrl = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        kind = getIntent().getStringExtra("kind");
        id = getIntent().getStringExtra("id");
        // A missing kind is treated as live, so a bare intent takes the live path and gets the
        // overlay.
        if (kind == null) kind = "live";
        liveLike = "live".equals(kind) || "catchup".equals(kind);

        // Load the saved channel list for zapping.
        playlist = Catalog.loadPlaylist(this);
        // Starts from the saved position, then lets a matching intent id override it: with a saved
        // index of 3 and the id found at position 7, playback starts at 7. If the id is not found,
        // the saved index stays.
        index = Catalog.playlistIndex(this);
        if (id != null && id.length() > 0 && playlist.size() > 0) {
            for (int i = 0; i < playlist.size(); i++) {
                if (id.equals(playlist.get(i).id)) { index = i; break; }
            }
        }
        // One item built from the intent extras gives playCurrent something to play; with a single
        // entry, zap returns without changing anything.
        if (playlist.size() == 0) { // single-stream fallback
            XtreamClient.Item one = new XtreamClient.Item();
            one.id = id == null ? "" : id;
            one.name = title == null ? "TeleTech TV" : title;
            one.ext = getIntent().getStringExtra("ext");
            playlist.add(one);
            index = 0;
        }
        // A saved index can be stale for a shorter list: a saved 12 against a 5-item list falls
        // back to 0.
        if (index < 0 || index >= playlist.size()) index = 0;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        // On start the hide timer begins; on error the message goes to the Now line, which exists
        // only in the live layout, and the overlay comes back.
        player = new StreamPlayer(this, liveLike);
        player.setListener(new StreamPlayer.Listener() {
            @Override public void onPlaying() { scheduleHide(); }
            @Override public void onError(String msg) {
                if (nowView != null) nowView.setText(msg == null ? "This title could not start." : msg);
                showOverlay();
            }
        });
        // The player surface is added first, so the overlay, the top bar and the drawer added
        // later draw above it.
        root.addView(player.host, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (liveLike) {
            buildOverlay(root);
            // Tap the picture to show or hide the overlay.
            root.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // When the drawer is open, a tap closes only the drawer and leaves the overlay
                    // up until the next tap.
                    if (drawer != null && drawer.getVisibility() == View.VISIBLE) { drawer.setVisibility(View.GONE); return; }
                    if (overlayOn) hideOverlay(); else showOverlay();
                }
            });
        } else {
            // Non-live layout: a fixed top bar with Back and the title. The hide timer still runs
            // here, but hideOverlay only touches views that are null in this layout, so the bar
            // stays visible.
            LinearLayout top = new LinearLayout(this);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setBackgroundColor(0x9906101C);
            top.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            Button back = Ui.ghost(this, "Back");
            back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
            titleView = Ui.label(this, title != null ? title : "TeleTech TV", 16, 0xFFFFFFFF, true);
            titleView.setPadding(Ui.dp(this, 12), 0, 0, 0);
            top.addView(back);
            top.addView(titleView);
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.gravity = Gravity.TOP;
            root.addView(top, tp);
        }

        setContentView(root);
        // The 0.75 default is applied before playback starts.
        applyBrightness();
        // Runs last because it writes into the views built above.
        playCurrent();
    }

    // --- overlay ----------------------------------------------------------

    private void buildOverlay(FrameLayout root) {
        overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(0x66000000); // translucent so video stays visible
        overlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Opaque to taps so they don't reach the surface behind the panel; tap it (or Back) to dismiss.
        overlay.setClickable(true);
        // The overlay itself takes no focus but its buttons can, so the DPAD moves between buttons
        // instead of stopping on the panel.
        overlay.setFocusable(false);
        overlay.setFocusableInTouchMode(false);
        overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { hideOverlay(); } });

        // top bar
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        Button back = Ui.ghost(this, "Back");
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        titleView = Ui.label(this, title == null ? "TeleTech TV" : title, 16, 0xFFFFFFFF, true);
        titleView.setPadding(Ui.dp(this, 10), 0, 0, 0);
        titleView.setMaxLines(1);
        // The label is read from Session when the overlay is built; playCurrent refreshes it for
        // each channel.
        favBtn = Ui.ghost(this, isFav() ? "Favourited" : "Favourite");
        favBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleFav(); } });
        top.addView(back);
        // Weight 1 lets the title take the spare width, which pushes the favourite button to the
        // right edge.
        top.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(favBtn);
        overlay.addView(top);

        // middle row: brightness (left) | playback (centre) | volume (right)
        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.HORIZONTAL);
        mid.setGravity(Gravity.CENTER_VERTICAL);
        // Zero height with weight 1 gives this row all the vertical space left between the top bar
        // and the bottom strip.
        mid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bright = sideCol("Bright");
        Button bDn = Ui.ghost(this, "\u2212"); // -
        Button bUp = Ui.ghost(this, "+");
        // Steps of 0.1; nudgeBrightness clamps the result.
        bDn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { nudgeBrightness(-0.1f); } });
        bUp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { nudgeBrightness(0.1f); } });
        bright.addView(bUp, Ui.fill(6, this));
        bright.addView(bDn, Ui.fill(6, this));
        mid.addView(bright);

        LinearLayout transport = new LinearLayout(this);
        transport.setOrientation(LinearLayout.HORIZONTAL);
        transport.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        Button prev = Ui.ghost(this, "Prev");
        pauseBtn = Ui.primary(this, "Pause");
        Button next = Ui.ghost(this, "Next");
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { zap(-1); } });
        // Toggles the player and restarts the hide timer; the button text stays Pause either way.
        pauseBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (player != null) player.togglePause(); showOverlay(); } });
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { zap(1); } });
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.leftMargin = Ui.dp(this, 8);
        transport.addView(prev);
        transport.addView(pauseBtn, pp);
        transport.addView(next, pp);
        mid.addView(transport, tlp);

        LinearLayout vol = sideCol("Vol");
        Button vUp = Ui.ghost(this, "+");
        Button vDn = Ui.ghost(this, "\u2212");
        // One step of the system music volume per press.
        vUp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { nudgeVolume(1); } });
        vDn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { nudgeVolume(-1); } });
        vol.addView(vUp, Ui.fill(6, this));
        vol.addView(vDn, Ui.fill(6, this));
        mid.addView(vol);
        overlay.addView(mid);

        // bottom strip: Now / Next + quick control row
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 12));
        // Placeholders that playCurrent resets on every channel change until the guide reply
        // arrives.
        nowView = Ui.label(this, "Now: loading\u2026", 13, 0xFFFFFFFF, false);
        nextView = Ui.label(this, "Next: \u2014", 13, Ui.MUTED, false);
        nextView.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 10));
        bottom.addView(nowView);
        bottom.addView(nextView);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button channels = Ui.ghost(this, "Channels");
        channels.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleDrawer(); } });
        audioBtn = Ui.ghost(this, "Audio");
        // The button shows whatever text the player returns after switching tracks.
        audioBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (player != null) audioBtn.setText(player.cycleAudio()); showOverlay(); } });
        ccBtn = Ui.ghost(this, "CC");
        ccBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (player != null) ccBtn.setText(player.cycleSubtitle()); showOverlay(); } });
        // The label starts at Fit and is replaced with the player's aspect label after each cycle.
        aspectBtn = Ui.ghost(this, "Aspect: Fit");
        aspectBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cycleAspect(); } });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        rp.rightMargin = Ui.dp(this, 8);
        row.addView(channels, rp);
        row.addView(audioBtn, rp);
        row.addView(ccBtn, rp);
        // The last button gets no right margin, so the row ends flush.
        row.addView(aspectBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(row);
        overlay.addView(bottom);

        // FocusNav.row pairs neighbouring buttons along each bar, and FocusNav.column chains Back,
        // Prev and Channels down the left side so DPAD moves between the three rows.
        FocusNav.row(back, favBtn);
        FocusNav.row(prev, pauseBtn);
        FocusNav.row(pauseBtn, next);
        FocusNav.column(back, prev, channels);
        FocusNav.row(channels, audioBtn);
        FocusNav.row(audioBtn, ccBtn);
        FocusNav.row(ccBtn, aspectBtn);

        // Added after the player and before the drawer, so the drawer draws on top of the overlay.
        root.addView(overlay);

        // channel drawer (docked left)
        drawer = new LinearLayout(this);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setBackgroundColor(0xEE06101C);
        // Starts hidden; it opens from the Channels button and closes on a tap, Back, a pick, or
        // hideOverlay.
        drawer.setVisibility(View.GONE);
        drawer.setClickable(true); // opaque to taps so they don't fall through to the backdrop
        TextView dt = Ui.label(this, "Channels", 16, Ui.TEXT, true);
        Ui.pad(dt, this, 12, 12);
        drawer.addView(dt);
        ListView lv = Rows.list(this);
        chanAdapt = new ChanAdapt();
        // The adapter gets the same playlist object, so list positions match index directly, and
        // the current entry is marked as selected.
        chanAdapt.setData(playlist);
        chanAdapt.setSelected(index);
        lv.setAdapter(chanAdapt);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // playAt leads to playCurrent, which shows the overlay again and restarts the hide
            // timer after the drawer closes.
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) { playAt(pos); drawer.setVisibility(View.GONE); }
        });
        // Width -1 is MATCH_PARENT; zero height with weight 1 gives the list all the space below
        // the heading.
        drawer.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1));
        // A 300 dp panel at full height docked to the left edge, over the overlay.
        FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(Ui.dp(this, 300), ViewGroup.LayoutParams.MATCH_PARENT);
        dp.gravity = Gravity.LEFT;
        root.addView(drawer, dp);
    }

    /**
     * Returns a padded vertical column headed by a small caption; the caller adds its buttons
     * below the caption.
     */
    private LinearLayout sideCol(String label) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        c.addView(Ui.label(this, label, 11, 0xCCFFFFFF, true));
        return c;
    }

    // --- playback ---------------------------------------------------------

    private void playCurrent() {
        // Leaves the current playback untouched if the index is out of range.
        if (index < 0 || index >= playlist.size()) return;
        XtreamClient.Item it = playlist.get(index);
        // id and title move to the new item, so favourites, the session record and the guide all
        // refer to it.
        id = it.id;
        title = Rows.label(it);
        // Saves the position so the next launch can resume at this entry.
        Catalog.setPlaylistIndex(this, index);
        if (titleView != null) titleView.setText(title);
        if (favBtn != null) favBtn.setText(isFav() ? "Favourited" : "Favourite");
        if (chanAdapt != null) chanAdapt.setSelected(index);
        if (nowView != null) nowView.setText("Now: loading\u2026");
        if (nextView != null) nextView.setText("Next: \u2014");

        // The stream-format preference is passed only to the live candidate builder.
        boolean ts = Session.useTs(this);
        ArrayList<String> urls = new ArrayList<String>();
        // Live with an id uses liveCandidates; catchup with a URL plays that URL alone; anything
        // else uses mediaCandidates with primaryUrl moved to the front and its duplicate dropped,
        // so a primary of B against [A, B, C] gives [B, A, C].
        if ("live".equals(kind) && it.id != null && it.id.length() > 0) {
            urls = XtreamClient.liveCandidates(Session.portal(this), Session.user(this), Session.pass(this), it.id, ts);
        } else if ("catchup".equals(kind) && primaryUrl != null && primaryUrl.length() > 0) {
            urls.add(primaryUrl);
        } else {
            urls = XtreamClient.mediaCandidates(Session.portal(this), Session.user(this), Session.pass(this), kind, it.id, it.ext);
            if (primaryUrl != null && primaryUrl.length() > 0) {
                ArrayList<String> pri = new ArrayList<String>();
                pri.add(primaryUrl);
                for (int i = 0; i < urls.size(); i++) if (!primaryUrl.equals(urls.get(i))) pri.add(urls.get(i));
                urls = pri;
            }
        }
        // Keeps the URL that will be tried first, or an empty value when no candidates were
        // produced.
        primaryUrl = urls.size() > 0 ? urls.get(0) : "";
        // Remember the item being played.
        Session.remember(this, kind, id, title, it.extra);

        // The player gets the whole ordered list, not a single URL.
        if (player != null) player.playUrls(urls, title, kind);

        // The guide is fetched only for the live kind; catchup gets the overlay but keeps the
        // placeholder lines.
        if (liveLike && "live".equals(kind)) loadEpg(it.id);
        // Brings the controls up so a channel change is visible.
        showOverlay();
    }

    private void playAt(int i) {
        if (i < 0 || i >= playlist.size()) return;
        index = i;
        // Without this, playCurrent would keep the previous channel's URL at the front of the new
        // list, and a catchup zap would replay the old URL.
        primaryUrl = null; // re-derive candidates for the new channel
        playCurrent();
    }

    private void zap(int delta) {
        // With fewer than two entries there is nowhere to move.
        if (playlist.size() < 2) return;
        // Adding the size before the modulo keeps the result non-negative and wraps at both ends:
        // with 5 items, index 0 and delta -1 give (−1+5)%5 = 4, and index 4 and delta +1 give
        // (5+5)%5 = 0.
        playAt(((index + delta) + playlist.size()) % playlist.size());
    }

    private void loadEpg(final String streamId) {
        // No stream id means no lookup, so the placeholders stay.
        if (streamId == null || streamId.length() == 0) return;
        // Credentials are read on the main thread before the worker starts.
        final String portal = Session.portal(this), user = Session.user(this), pass = Session.pass(this);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Network call on the worker thread; the first entry is shown as Now and the
                    // second as Next.
                    ArrayList<XtreamClient.Item> list = XtreamClient.shortEpgList(portal, user, pass, streamId);
                    final String nowText = list.size() > 0 ? "Now: " + Rows.label(list.get(0)) : "Now: no programme found";
                    final String nextText = list.size() > 1 ? "Next: " + Rows.label(list.get(1)) : "Next: \u2014";
                    main.post(new Runnable() {
                        public void run() {
                            // The id is compared when the reply runs, not when the request
                            // started: after zapping from A to B, A's late reply sees id B and is
                            // discarded.
                            if (!streamId.equals(id)) return; // a guide for a channel zapped away from
                            if (nowView != null) nowView.setText(nowText);
                            if (nextView != null) nextView.setText(nextText);
                        }
                    });
                } catch (Exception ignored) {
                    main.post(new Runnable() {
                        public void run() {
                            if (!streamId.equals(id)) return;
                            if (nowView != null) nowView.setText("Now: no programme found");
                        }
                    });
                }
            }
        }).start();
    }

    // --- favourites -------------------------------------------------------

    private boolean isFav() { return id != null && Session.isFav(this, favKind(), id); }

    /**
     * Maps the play kind to a favourites category: vod stays vod, episode and series become
     * series, and everything else, including catchup, counts as live.
     */
    private String favKind() {
        if ("vod".equals(kind)) return "vod";
        if ("episode".equals(kind) || "series".equals(kind)) return "series";
        return "live";
    }

    private void toggleFav() {
        if (id == null) return;
        // The ext and extra values come from the playlist item at index, the same item playCurrent
        // took id and title from.
        XtreamClient.Item it = playlist.get(index);
        Session.toggleFav(this, favKind(), id, title, it.ext, it.extra);
        // The label is read back from Session rather than flipped locally, so it always matches
        // the stored state.
        if (favBtn != null) favBtn.setText(isFav() ? "Favourited" : "Favourite");
    }

    // --- brightness / volume / aspect -------------------------------------

    private void nudgeBrightness(float delta) {
        // Clamped to 0.1–1.0: starting at 0.75, three presses of + give 0.85, 0.95 and then 1.0.
        brightness = Math.max(0.1f, Math.min(1f, brightness + delta));
        applyBrightness();
        showOverlay();
    }

    private void applyBrightness() {
        // Attributes are copied, changed and set back; the new brightness takes effect only
        // through setAttributes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    private void nudgeVolume(int delta) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        // Moves the volume one step per call and shows the system volume panel through
        // FLAG_SHOW_UI.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, delta > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
        showOverlay();
    }

    private void cycleAspect() {
        if (player != null) {
            player.cycleAspect();
            // Asks the player for its label after cycling, so the button always matches the
            // player's mode.
            if (aspectBtn != null) aspectBtn.setText("Aspect: " + player.aspectLabel());
        }
        showOverlay();
    }

    // --- overlay visibility ----------------------------------------------

    private void toggleDrawer() {
        if (drawer == null) return;
        // Toggling also restarts the hide timer; while the drawer is open the hider keeps
        // rescheduling instead of hiding.
        drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        showOverlay();
    }

    private void showOverlay() {
        overlayOn = true;
        if (overlay != null) overlay.setVisibility(View.VISIBLE);
        // Focus lands on Pause, so DPAD and OK start from the centre controls each time.
        if (pauseBtn != null) pauseBtn.requestFocus();
        scheduleHide();
    }

    private void hideOverlay() {
        overlayOn = false;
        if (drawer != null) drawer.setVisibility(View.GONE);
        if (overlay != null) overlay.setVisibility(View.GONE);
        // Only the pending hide is removed, so queued guide replies still arrive.
        main.removeCallbacks(hider);
    }

    // Only the pending hide is cancelled, never the guide replies posted to the same handler.
    // While the channel drawer is open the hide waits, so browsing the list is not cut short.
    private final Runnable hider = new Runnable() { public void run() { if (finishing) return; if (drawer != null && drawer.getVisibility() == View.VISIBLE) scheduleHide(); else hideOverlay(); } };

    private void scheduleHide() {
        // Removing the pending hide first keeps at most one queued, so each interaction restarts
        // the full 4000 ms.
        main.removeCallbacks(hider);
        main.postDelayed(hider, 4000);
    }

    // --- input ------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Remote CH+/- zaps channels; the overlay is also reachable via OK (and by tapping the picture).
        if (drawer != null && drawer.getVisibility() == View.VISIBLE) {
            // With the drawer open, channel-up moves to the previous playlist position and
            // channel-down to the next.
            if (FocusNav.isChannelUp(keyCode)) { zap(-1); return true; }
            if (FocusNav.isChannelDown(keyCode)) { zap(1); return true; }
            // Back closes only the drawer and leaves the overlay and playback alone.
            if (keyCode == KeyEvent.KEYCODE_BACK) { drawer.setVisibility(View.GONE); return true; }
            return super.onKeyDown(keyCode, e);
        }
        if (overlayOn && liveLike) {
            // While the overlay is up the DPAD drives its buttons; CH+/- zap and Back closes it.
            if (FocusNav.isChannelUp(keyCode)) { zap(-1); return true; }
            if (FocusNav.isChannelDown(keyCode)) { zap(1); return true; }
            // Back hides the overlay here instead of leaving the screen.
            if (keyCode == KeyEvent.KEYCODE_BACK) { hideOverlay(); return true; }
            return super.onKeyDown(keyCode, e);
        }
        // Otherwise: DPAD UD zaps channels, OK shows controls (or toggles pause off live), DPAD LR adjusts volume.
        if (FocusNav.isChannelUp(keyCode) || keyCode == KeyEvent.KEYCODE_DPAD_UP) { zap(-1); return true; }
        if (FocusNav.isChannelDown(keyCode) || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { zap(1); return true; }
        if (FocusNav.isOk(keyCode) || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // The non-live layout has no overlay, so OK and play/pause toggle playback directly.
            if (liveLike) showOverlay(); else if (player != null) player.togglePause();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { nudgeVolume(-1); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { nudgeVolume(1); return true; }
        // Any other key, including Back with nothing open, gets the default handling.
        return super.onKeyDown(keyCode, e);
    }

    /**
     * Playback follows the activity lifecycle, pausing when it leaves the foreground and resuming
     * when it returns.
     */
    @Override protected void onPause() { super.onPause(); if (player != null) player.pause(); }

    @Override protected void onResume() { super.onResume(); if (player != null) player.resume(); }

    /**
     * The flag is set and every queued hide and guide reply is cleared before the player is
     * destroyed, so nothing touches views or the player afterwards.
     */
    @Override protected void onDestroy() {
        finishing = true;
        main.removeCallbacksAndMessages(null);
        if (player != null) player.destroy();
        super.onDestroy();
    }

    /**
     * Draws each channel row through Rows.channelRow and marks the row whose position equals the
     * selected value set from index.
     */
    private class ChanAdapt extends Rows.Items {
        @Override
        public View getView(int pos, View cv, ViewGroup parent) {
            return Rows.channelRow(PlayerActivity.this, cv, getItem(pos), pos == selected);
        }
    }
}
