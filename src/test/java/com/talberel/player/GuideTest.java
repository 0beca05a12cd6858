package com.talberel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J4-J7: the guide that sign-in opens, against the portal replacement. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private static final String NO_PROGRAMME = "No programme found. Tap to watch live.";
    private Activity guide;
    private ListView cats, chans, epg;
    private TextView status;
    private final ArrayList<String> statusLines = new ArrayList<>();

    @Before public void signIn() throws Exception {
        TestPortal.signIn(RuntimeEnvironment.getApplication());
    }

    /** Opens the guide; with wait, until the first category's channels and guide are listed. */
    private void open(boolean wait) {
        ActivityController<GuideActivity> c = Robolectric.buildActivity(GuideActivity.class).create();
        guide = c.get();
        status = Robo.all(guide.getWindow().getDecorView(), TextView.class).get(1);
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int d) {}
            public void onTextChanged(CharSequence s, int a, int b, int d) {}
            public void afterTextChanged(Editable s) { statusLines.add(s.toString()); }
        });
        c.start().resume().visible();
        ArrayList<ListView> lists = Robo.all(guide.getWindow().getDecorView(), ListView.class);
        cats = lists.get(0); chans = lists.get(1); epg = lists.get(2);
        if (wait) Robo.waitFor("first guide", () -> epg.getCount() > 0);
    }

    private static String labels(ListView list) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) out.add(Rows.catLabel((XtreamClient.Item) list.getItemAtPosition(i)));
        return out.toString();
    }

    /** Taps a row and waits until the list shows the given rows. */
    private void tap(ListView list, int position, ListView shows, String rows) {
        shadowOf(list).performItemClick(position);
        Robo.waitFor(rows, () -> labels(shows).equals(rows));
    }

    private static boolean highlighted(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).getBackground() instanceof GradientDrawable;
    }

    @Test public void firstOpenSyncsThenListsCategoriesAndTheFirstChannelsGuide() throws Exception {
        open(true);
        assertTrue(statusLines.toString(), statusLines.contains("4 live channels saved"));
        assertEquals("[Favourites, ALL   4, News   2, Sports   2, Movies   1, Radio]", labels(cats));
        assertTrue(highlighted(cats, 2));
        assertEquals("[News One, World Report]", labels(chans));
        assertTrue(labels(epg), labels(epg).matches("\\[\\d\\d:\\d\\d  (Morning Headlines|Business Today|Evening Debate|Weather Watch), .*"));

        // A second open reads the cache: the downloaded line-up is not written again.
        File live = Catalog.file(guide, "live.json");
        assertTrue(live.setLastModified(1000000000000L));
        statusLines.clear();
        open(true);
        assertTrue(statusLines.toString(), !statusLines.contains("4 live channels saved"));
        assertEquals(1000000000000L, live.lastModified());
    }

    @Test public void categoriesListTheirChannelsAndAChannelInTwoShowsInBoth() throws Exception {
        open(true);
        tap(cats, 3, chans, "[World Report, Sport Live]");
        // Each category's first guide is let in before the next tap: the guide fetch has no
        // cancellation, so a late reply would fill the empty category's guide.
        Robo.waitFor("World Report guide", () -> labels(epg).equals("[" + NO_PROGRAMME + "]"));
        tap(cats, 1, chans, "[News One, World Report, Sport Live, Cinema Classics]");
        Robo.waitFor("News One guide", () -> epg.getCount() > 0 && !labels(epg).contains(NO_PROGRAMME));
        tap(cats, 5, chans, "[]");
        assertEquals("0 channels · Radio", status.getText().toString());
        assertEquals(0, epg.getCount());
        Session.toggleFav(guide, "live", "201", "Sport Live", "", "");
        tap(cats, 0, chans, "[Sport Live]");
    }

    @Test public void aChannelShowsItsDecodedGuideOrTheWatchLiveRow() throws Exception {
        open(true);
        tap(chans, 1, epg, "[" + NO_PROGRAMME + "]");
        shadowOf(chans).performItemClick(0);
        Robo.waitFor("News One guide", () -> !labels(epg).contains(NO_PROGRAMME));
        for (int i = 0; i < epg.getCount(); i++) assertTrue(labels(epg), Rows.label((XtreamClient.Item) epg.getItemAtPosition(i)).matches("\\d\\d:\\d\\d  [A-Z][a-z]+ [A-Z][a-z]+"));
    }

    @Test public void aGuideRowSavesThePlaylistAndPlaysTheChannelAsHlsOrTs() throws Exception {
        open(true);
        tap(chans, 1, epg, "[" + NO_PROGRAMME + "]");
        shadowOf(epg).performItemClick(0);
        Intent play = shadowOf(guide).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(TestPortal.url() + "/live/demo/demo-pass/102.m3u8", play.getStringExtra("url"));
        assertEquals("World Report", play.getStringExtra("title"));
        assertEquals("live", play.getStringExtra("kind"));
        assertEquals("102", play.getStringExtra("id"));
        assertEquals(2, Catalog.loadPlaylist(guide).size());
        assertEquals(1, Catalog.playlistIndex(guide));
        try {
            Session.setFormat(guide, "ts");
            shadowOf(epg).performItemClick(0);
            assertEquals(TestPortal.url() + "/demo/demo-pass/102.ts", shadowOf(guide).getNextStartedActivity().getStringExtra("url"));
        } finally {
            Session.setFormat(guide, "hls");
        }
    }

    @Test public void aRefusedPasswordOrAPortalThatIsDownEndsInAReadableStatus() throws Exception {
        Session.save(RuntimeEnvironment.getApplication(), TestPortal.url(), TestPortal.USER, "wrong", "", "", "");
        open(false);
        Robo.waitFor("refusal", () -> status.getText().toString().equals("Username or password refused."));
        Session.save(RuntimeEnvironment.getApplication(), "http://localhost:1", TestPortal.USER, TestPortal.PASS, "", "", "");
        open(false);
        Robo.waitFor("unreachable", () -> status.getText().toString().equals(LoginActivity.friendly(new ConnectException())));
    }

    @Test public void channelRowsShowLogosOrThePlaceholderAndARecycledRowKeepsItsOwn() throws Exception {
        open(true);
        tap(cats, 3, chans, "[World Report, Sport Live]");
        View recycled = chans.getAdapter().getView(1, null, chans);
        chans.getAdapter().getView(0, recycled, chans);
        final ImageView logo = Robo.all(chans.getAdapter().getView(1, null, chans), ImageView.class).get(0);
        Robo.waitFor("logo", () -> logo.getDrawable() instanceof BitmapDrawable);
        assertEquals("Sport Live", logo.getContentDescription());
        ImageView none = Robo.all(recycled, ImageView.class).get(0);
        assertTrue(none.getDrawable() instanceof GradientDrawable);
        assertEquals("World Report", none.getContentDescription());
    }
}
