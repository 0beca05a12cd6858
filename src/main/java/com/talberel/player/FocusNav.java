package com.talberel.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

/** D-pad and remote helpers: list selectors, next-focus chains and key classes. */
final class FocusNav {
    /** Focused or pressed rows get a primary outline; otherwise the selector draws nothing. */
    static StateListDrawable listSelector(Context c) {
        StateListDrawable s = new StateListDrawable();
        GradientDrawable on = Ui.round(Ui.ELEVATED, Ui.dp(c, 8), Ui.PRIMARY, Ui.dp(c, 2));
        s.addState(new int[]{android.R.attr.state_focused}, on);
        s.addState(new int[]{android.R.attr.state_pressed}, on);
        s.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return s;
    }

    /** Lets the list take D-pad focus, so its rows can be walked with the remote. */
    static void apply(AbsListView list, Context c) {
        list.setFocusable(true);
    }

    /** a and b side by side: right from a goes to b, left from b back to a. */
    static void row(View a, View b) {
        a.setNextFocusRightId(id(b));
        b.setNextFocusLeftId(id(a));
    }

    /** Views stacked top to bottom: down and up move along them. */
    static void column(View... views) {
        for (int i = 0; i + 1 < views.length; i++) {
            views[i].setNextFocusDownId(id(views[i + 1]));
            views[i + 1].setNextFocusUpId(id(views[i]));
        }
    }

    static boolean isChannelUp(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP;
    }

    static boolean isChannelDown(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN;
    }

    static boolean isOk(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /** Next-focus links need ids; views built in code get one on first use. */
    private static int id(View v) {
        if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
        return v.getId();
    }
}
