package com.talberel.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Channel logos: a plain placeholder, then the picture loaded on a worker thread. */
final class ImageLoader {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);

    /**
     * The view's tag holds the URL it waits for, so a recycled row that now shows another item
     * drops a picture that arrives late. A failed load leaves the placeholder.
     */
    static void bind(final ImageView view, final String url, String label) {
        view.setContentDescription(label);
        view.setTag(url);
        Bitmap hit = url == null || url.length() == 0 ? null : cache.get(url);
        if (hit != null) { view.setImageBitmap(hit); return; }
        view.setImageDrawable(Ui.round(Ui.ELEVATED, Ui.dp(view.getContext(), 6), Ui.BORDER, Ui.dp(view.getContext(), 1)));
        if (url == null || url.length() == 0) return;
        new Thread(new Runnable() { public void run() {
            final Bitmap b = fetch(url);
            if (b == null) return;
            cache.put(url, b);
            main.post(new Runnable() { public void run() { if (url.equals(view.getTag())) view.setImageBitmap(b); } });
        } }).start();
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", XtreamClient.UA);
            if (c.getResponseCode() >= 400) return null;
            InputStream in = c.getInputStream();
            try { return BitmapFactory.decodeStream(in); } finally { in.close(); }
        } catch (Exception e) {
            return null;
        } finally { if (c != null) c.disconnect(); }
    }
}
