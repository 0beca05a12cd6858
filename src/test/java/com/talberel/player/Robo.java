/*
 * Helpers for Robolectric tests: waitFor drains the main looper in a loop until a condition holds
 * or 15 seconds pass, all and text search a view tree depth-first by class and by exact text, and
 * field reads a private field by reflection.
 */
package com.talberel.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Test helpers: run the main looper until a condition holds, and find views by type or text. */
final class Robo {
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Running the queued main-looper tasks first lets results posted from worker threads
            // land before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static <T extends View> ArrayList<T> all(View root, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        // Each parent is added before its children, in child order, so text returns the first
        // match in that order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    static <T extends TextView> T text(View root, Class<T> type, String text) {
        for (T t : all(root, type)) if (text.contentEquals(t.getText())) return t;
        throw new AssertionError("no view with text " + text);
    }

    /** A private field's value, for state that the screen does not show. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own class, so an inherited field fails
            // with an AssertionError.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
}
