package com.talberel.player;

import portal.Portal;

/** The portal and registry replacement from stubs/portal, started once for the test JVM. */
final class TestPortal {
    static final String USER = "demo", PASS = "demo-pass";
    private static Portal portal;

    /**
     * Synchronized so concurrent callers start at most one portal per JVM; later calls reuse it.
     */
    static synchronized Portal get() throws Exception {
        if (portal == null) portal = Portal.start(0, "stubs/portal/portal.txt", "target/registry.p12", "changeit", 443);
        return portal;
    }

    static String url() throws Exception {
        return "http://localhost:" + get().port();
    }

    /** Signs in as the app does after a successful login. */
    static void signIn(android.content.Context c) throws Exception {
        Session.save(c, url(), USER, PASS, "", "Active", "2");
    }
}
