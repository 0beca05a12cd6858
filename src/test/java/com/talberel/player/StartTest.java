/*
 * Checks that the activity the manifest marks as launcher is LoginActivity, and that its spinner
 * fills with servers once the test portal runs with registry(true). It then draws the window's
 * decor view into a bitmap and saves it as a PNG, sized by the 640 by 400 dp landscape qualifiers.
 */
package com.talberel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: the launcher the manifest names opens, and its screen is written to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class StartTest {
    @Test public void launcherShowsLoginWithServers() throws Exception {
        TestPortal.get().registry(true);
        android.content.Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // Resolving the class from the launch intent tests what the manifest declares, not a class
        // named in code.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity a = Robolectric.buildActivity(type, launch).setup().get();
        assertTrue(a instanceof LoginActivity);
        final Spinner servers = Robo.all(a.getWindow().getDecorView(), Spinner.class).get(0);
        // Servers arrive asynchronously, so the test polls until the spinner has an entry.
        Robo.waitFor("servers", () -> servers.getCount() > 0);
        assertEquals("Local Portal", servers.getItemAtPosition(0).toString());

        View root = a.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup() having laid out
        // the window.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start.png");
        try (FileOutputStream f = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, f); }
        assertTrue(out.length() > 0);
    }
}
