package com.talberel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1-J3: the launcher against the portal and registry replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Activity login;
    private Spinner servers;
    private EditText portal, user, pass;

    @Before public void portalUp() throws Exception {
        TestPortal.get().registry(true);
    }

    private void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        servers = Robo.all(login.getWindow().getDecorView(), Spinner.class).get(0);
        ArrayList<EditText> fields = Robo.all(login.getWindow().getDecorView(), EditText.class);
        portal = fields.get(0); user = fields.get(1); pass = fields.get(2);
        Robo.waitFor("servers", () -> servers.getCount() > 0);
    }

    private String signIn(String portalUrl, String password) {
        if (portalUrl != null) portal.setText(portalUrl);
        user.setText(TestPortal.USER);
        pass.setText(password);
        final Button go = Robo.text(login.getWindow().getDecorView(), Button.class, "Sign in");
        go.performClick();
        Robo.waitFor("sign-in answer", () -> go.isEnabled());
        return Robo.all(login.getWindow().getDecorView(), TextView.class).stream().filter(t -> !(t instanceof EditText) && !(t instanceof Button))
                .reduce((a, b) -> b).get().getText().toString();
    }

    @Test public void registryRowsAreListedNormalisedWithTheLastServerPicked() throws Exception {
        Session.prefs(RuntimeEnvironment.getApplication()).edit().putString("lastServerId", "Backup Portal").apply();
        open();
        assertEquals(2, servers.getCount());
        assertEquals("Local Portal", servers.getItemAtPosition(0).toString());
        assertEquals(TestPortal.url(), ((Servers.Row) servers.getItemAtPosition(1)).url);
        assertEquals(1, servers.getSelectedItemPosition());
        assertEquals(TestPortal.url(), portal.getText().toString());
    }

    @Test public void registryDownGivesTheFallbackAndPickingARowSetsThePortal() throws Exception {
        TestPortal.get().registry(false);
        open();
        assertEquals(Servers.fallback().size(), servers.getCount());
        assertEquals("http://stream-one.example:8880", portal.getText().toString());
        servers.setSelection(1);
        Robo.waitFor("portal field", () -> portal.getText().toString().equals("http://stream-two.example"));
    }

    @Test public void signInSavesTheSessionWithThePickedServerAndOpensTheGuide() throws Exception {
        open();
        signIn(null, TestPortal.PASS);
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TestPortal.url(), Session.portal(login));
        assertEquals("local", Session.serverId(login));
        assertEquals("Local Portal", Session.serverName(login));
        assertEquals("1924992000", Session.expiry(login));
        assertEquals("2", Session.max(login));
    }

    @Test public void anEditedPortalIsSavedWithoutAServerAndKeepsTheLastOne() throws Exception {
        Session.prefs(RuntimeEnvironment.getApplication()).edit().putString("lastServerId", "local").apply();
        open();
        String other = "stream-one.example:" + TestPortal.get().port();
        signIn(other, TestPortal.PASS);
        assertTrue(login.isFinishing());
        assertEquals("http://" + other, Session.portal(login));
        assertEquals("", Session.serverId(login));
        assertEquals("local", Session.lastServerId(login));
    }

    @Test public void refusedUnreachableAndMalformedPortalsSayWhy() throws Exception {
        open();
        assertEquals("Username or password refused.", signIn(null, "wrong"));
        assertFalse(login.isFinishing());
        assertFalse(Session.signedIn(login));
        assertEquals(LoginActivity.friendly(new ConnectException()), signIn("http://localhost:1", TestPortal.PASS));
        assertEquals(LoginActivity.friendly(new UnknownHostException()), signIn("http://nowhere.invalid", TestPortal.PASS));
        assertEquals(LoginActivity.friendly(new MalformedURLException()), signIn("localhost:abc", TestPortal.PASS));
        assertFalse(login.isFinishing());
    }

    @Test public void friendlyKeepsTheClientsOwnMessagesAndNamesEachFailure() {
        assertEquals("Portal HTTP 500", LoginActivity.friendly(new Exception("Portal HTTP 500")));
        assertEquals("The portal took too long to answer. Try again.", LoginActivity.friendly(new SocketTimeoutException("Read timed out")));
        assertEquals("The portal sent a reply that could not be read.", LoginActivity.friendly(new JSONException("Value <html> cannot be converted")));
    }

    @Test public void aSignedInStartSkipsTheForm() throws Exception {
        TestPortal.signIn(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(GuideActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
