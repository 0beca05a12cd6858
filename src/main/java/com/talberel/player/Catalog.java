/*
 * Keeps a per-account copy of a portal's catalogue on disk under the app's files directory. That
 * copy holds category lists, all live channels, and per-category VOD and series lists, and
 * browsing, counts and search are served from those files. Readers check the local file first and
 * only go to the network through XtreamClient on a miss, and only when they are allowed to. sync
 * fills the cache up front and prefetchRest fills in what is still missing. Every category view is
 * a slice of one live.json, while VOD and series keep one file per category. A separate
 * playlist.json plus the "plIndex" preference hold the current channel list and position.
 */
package com.talberel.player;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local catalogue: downloads the catalogue into internal storage, then browsing is
 * offline. A "playlist" cache stores the current channel list and position.
 * For very large line-ups the live list is downloaded category-by-category into one
 * file, so there's no single over-limit response.
 */
final class Catalog {

    // ---------- paths / status ----------

    static File dir(Context c) {
        // The folder name is the hex form of String.hashCode of "portal|user", so each account
        // gets its own folder; a negative hash becomes eight hex digits, e.g. -1 gives "ffffffff".
        String key = Integer.toHexString((Session.portal(c) + "|" + Session.user(c)).hashCode());
        File d = new File(c.getFilesDir(), "catalog/" + key);
        // The directory is created on every call, so callers can write into it straight away
        // without checking.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static File file(Context c, String name) { return new File(dir(c), name); }

    static boolean hasCats(Context c, String kind) {
        // A two-byte file such as an empty JSON array "[]" counts as no categories.
        File f = file(c, kind + "_cats.json"); return f.isFile() && f.length() > 2;
    }

    static boolean hasLive(Context c) {
        // Live uses a larger threshold: a live.json of eight bytes or fewer is treated as not
        // downloaded, and liveAll uses the same test.
        File f = file(c, "live.json"); return f.isFile() && f.length() > 8;
    }

    static boolean hasStreams(Context c, String kind, String categoryId) {
        // Live has no per-category files; any usable live.json covers every live category.
        if ("live".equals(kind) && hasLive(c)) return true;
        // The category id goes through safe(), the same mapping streams() uses when it saves, so
        // the file names match.
        File f = file(c, kind + "_" + safe(categoryId) + ".json");
        return f.isFile() && f.length() > 2;
    }

    static boolean ready(Context c, String kind) {
        if ("live".equals(kind)) return hasCats(c, "live") && hasLive(c);
        return hasCats(c, kind);
    }

    /** Last sync time in millis for a given kind, 0 if never. */
    static long updatedAt(Context c, String kind) {
        // Live freshness comes from the channel file, while other kinds use their category file,
        // which sync rewrites first.
        File f = "live".equals(kind) ? file(c, "live.json") : file(c, kind + "_cats.json");
        return f.isFile() ? f.lastModified() : 0;
    }

    /** Human "last updated" label. */
    static String ago(Context c, String kind) {
        long t = updatedAt(c, kind);
        if (t <= 0) return "Download";
        // The age is clamped to at least one second, so a timestamp in the future still reads
        // "just now"; e.g. 7,500 s old gives 7500/3600 = "2 h ago".
        long s = Math.max(1, (System.currentTimeMillis() - t) / 1000);
        if (s < 60) return "Last updated: just now";
        if (s < 3600) return "Last updated: " + (s / 60) + " min ago";
        if (s < 86400) return "Last updated: " + (s / 3600) + " h ago";
        return "Last updated: " + (s / 86400) + " d ago";
    }

    /** Number of locally cached live channels (0 before sync). */
    static int liveCount(Context c) {
        File f = file(c, "live.json");
        if (!f.isFile()) return 0;
        // Any read or parse failure is reported as zero channels rather than thrown.
        try { return XtreamClient.asArray(read(f)).length(); } catch (Exception e) { return 0; }
    }

    static int catCount(Context c, String kind) {
        try { return categories(c, kind).size(); } catch (Exception e) { return 0; }
    }

    // ---------- category trees (cached, fetched on miss) ----------

    static ArrayList<XtreamClient.Item> categories(Context c, String kind) throws Exception {
        File f = file(c, kind + "_cats.json");
        // A cache hit is parsed from disk; on a miss the list is fetched and saved, so the next
        // call reads the file.
        if (f.isFile() && f.length() > 2) return parseCats(read(f));
        ArrayList<XtreamClient.Item> list = XtreamClient.categories(
                Session.portal(c), Session.user(c), Session.pass(c), kind);
        saveCats(c, kind, list);
        return list;
    }

    /** Live categories for the sidebar, with a pinned Favourites row and real per-category counts. */
    static ArrayList<XtreamClient.Item> liveCategoriesWithCounts(Context c) throws Exception {
        ArrayList<XtreamClient.Item> cats = categories(c, "live");
        // fetchIfMissing is false, so building the sidebar never starts the big download; before a
        // sync every count is zero.
        ArrayList<XtreamClient.Item> live = liveAll(c, false);
        HashMap<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < live.size(); i++) {
            String cid = live.get(i).categoryId;
            if (cid == null || cid.length() == 0) continue;
            // A channel may list several categories separated by ",", ";" or "|"; count each one.
            String[] ids = cid.split("[,;|]");
            for (int w = 0; w < ids.length; w++) {
                String one = ids[w].trim(); if (one.length() == 0) continue;
                // A channel listing the same id twice is counted twice for that category.
                Integer n = counts.get(one); counts.put(one, n == null ? 1 : n + 1);
            }
        }
        XtreamClient.Item fav = new XtreamClient.Item();
        // These ids are the ones streams() recognises: "__fav__" selects favourites and "all"
        // selects everything.
        fav.id = "__fav__"; fav.name = "Favourites"; fav.count = favCount(c, "live");
        XtreamClient.Item all = new XtreamClient.Item();
        all.id = "all"; all.name = "ALL"; all.count = live.size();
        // Capacity leaves room for the two synthetic rows.
        ArrayList<XtreamClient.Item> out = new ArrayList<>(cats.size() + 2);
        // Favourites is always reachable; ALL hides until the catalogue is downloaded.
        out.add(fav);
        if (live.size() > 0) out.add(all);
        for (int i = 0; i < cats.size(); i++) {
            XtreamClient.Item it = cats.get(i);
            if (XtreamClient.isAllCategory(it)) continue; // we add our own Favourites + ALL
            // This overwrites the count stored in the category file with the count taken from
            // live.json; a category with no channels gets zero.
            Integer n = counts.get(it.id); it.count = n == null ? 0 : n;
            out.add(it);
        }
        return out;
    }

    // ---------- stream lists ----------

    /** All live channels (the one big file). fetchIfMissing controls whether it may download. */
    static ArrayList<XtreamClient.Item> liveAll(Context c, boolean fetchIfMissing) throws Exception {
        File f = file(c, "live.json");
        if (f.isFile() && f.length() > 8)
            return XtreamClient.parseStreams(read(f), "live");
        // Without permission to fetch, a missing file yields an empty list, so an empty result
        // does not tell uncached apart from empty.
        if (!fetchIfMissing) return new ArrayList<>();
        // One big response to disk (big cap), then parse from file.
        XtreamClient.fetchToFile(XtreamClient.url(Session.portal(c), Session.user(c),
                Session.pass(c), "&action=get_live_streams"), f, XtreamClient.MAX_BYTES);
        // The parse happens only after the whole response is on disk, under the
        // XtreamClient.MAX_BYTES cap.
        return XtreamClient.parseStreams(read(f), "live");
    }

    /** Streams for a category. Live: sliced from the big cache ("all" = everything, "__fav__" = favourites). */
    static ArrayList<XtreamClient.Item> streams(Context c, String kind, String categoryId, boolean fetchIfMissing) throws Exception {
        if ("live".equals(kind)) {
            ArrayList<XtreamClient.Item> all = liveAll(c, fetchIfMissing);
            // A null, empty or case-insensitive "all" id returns the full parsed list as it is.
            if (categoryId == null || categoryId.length() == 0 || "all".equalsIgnoreCase(categoryId)) return all;
            if ("__fav__".equals(categoryId)) return favItems(c, "live", all);
            ArrayList<XtreamClient.Item> out = new ArrayList<>();
            // XtreamClient.inCategory decides membership, so the rules for multi-category ids live
            // there.
            for (int i = 0; i < all.size(); i++) if (XtreamClient.inCategory(all.get(i), categoryId)) out.add(all.get(i));
            return out;
        }
        // vod / series: per-category file
        if (categoryId == null || categoryId.length() == 0 || "all".equalsIgnoreCase(categoryId) || "0".equals(categoryId))
            throw new Exception("Pick a category.");
        File f = file(c, kind + "_" + safe(categoryId) + ".json");
        if (f.isFile() && f.length() > 2)
            return XtreamClient.parseStreams(read(f), kind);
        if (!fetchIfMissing) return new ArrayList<>();
        String action = "vod".equals(kind) ? "get_vod_streams" : "get_series";
        String url = XtreamClient.url(Session.portal(c), Session.user(c), Session.pass(c),
                "&action=" + action + "&category_id=" + XtreamClient.enc(categoryId));
        // Each VOD or series category response is capped at 32 MiB while it is written to disk.
        XtreamClient.fetchToFile(url, f, 32 * 1024 * 1024);
        return XtreamClient.parseStreams(read(f), kind);
    }

    /** Channels with catch-up, from the local full cache. */
    static ArrayList<XtreamClient.Item> archive(Context c) throws Exception {
        // This passes fetchIfMissing as true, so opening the archive can trigger the full live
        // download.
        return XtreamClient.archiveFrom(liveAll(c, true));
    }

    /** Simple offline search across locally-cached live, vod and series lists. */
    static ArrayList<XtreamClient.Item> search(Context c, String query, int limit) {
        ArrayList<XtreamClient.Item> out = new ArrayList<>();
        // Queries shorter than two characters return nothing; matching is a case-insensitive
        // substring test on the name.
        if (query == null || query.length() < 2) return out;
        String q = query.toLowerCase();
        // Live search only reads the cache, and a failure there still lets the VOD and series
        // searches run.
        try { addHits(out, liveAll(c, false), "live", q, limit); } catch (Exception ignored) {}
        addHitsFromFiles(c, "vod", q, out, limit);
        addHitsFromFiles(c, "series", q, out, limit);
        return out;
    }

    // ---------- sync ----------

    interface Progress { void message(String m); }

    /**
     * Download the catalogue for one kind and save it locally.
     * Live: one request if it fits the cap, otherwise merged category-by-category.
     * VOD/Series: categories + first category lists cached now, the rest on demand.
     */
    static void sync(Context c, String kind, Progress p) throws Exception {
        String portal = Session.portal(c), user = Session.user(c), pass = Session.pass(c);

        if (p != null) p.message("Downloading categories…");
        ArrayList<XtreamClient.Item> cats = XtreamClient.categories(portal, user, pass, kind);
        // Categories are saved before any stream list, so the category view works even if the
        // channel download fails.
        saveCats(c, kind, cats);

        if ("live".equals(kind)) {
            if (p != null) p.message("Downloading live channels…");
            File f = file(c, "live.json");
            try {
                XtreamClient.fetchToFile(XtreamClient.url(portal, user, pass, "&action=get_live_streams"),
                        f, XtreamClient.MAX_BYTES);
            } catch (Exception tooBig) {
                // Only a failure whose message contains "too large" switches to the per-category
                // path; any other failure is rethrown to the caller.
                boolean big = tooBig.getMessage() != null && tooBig.getMessage().contains("too large");
                if (!big) throw tooBig;
                if (p != null) p.message("Line-up is large. Downloading by category…");
                mergeLiveByCategory(c, cats, p);
            }
            // The count is read back from the file that was written, so it covers both paths; a
            // parse failure reports 0.
            int n = 0; try { n = XtreamClient.asArray(read(f)).length(); } catch (Exception ignored) {}
            if (p != null) p.message(n + " live channels saved");
            return;
        }

        // VOD / Series: prefetch the first category lists; the rest cache on demand.
        int done = 0;
        for (int i = 0; i < cats.size(); i++) {
            XtreamClient.Item k = cats.get(i);
            // The portal's own "all" row and blank ids are skipped, since they have no
            // per-category file.
            if (XtreamClient.isAllCategory(k) || k.id == null || k.id.length() == 0) continue;
            if (p != null) p.message("Downloading " + k.name + "…");
            // Categories already cached also count as done; failed ones do not, so the loop keeps
            // going until ten succeed or the list runs out.
            try { streams(c, kind, k.id, true); done++; } catch (Exception ignored) {}
            if (done >= 10) break;
        }
        // This count includes the skipped rows, not just the categories that were downloaded.
        if (p != null) p.message(cats.size() + " categories ready");
    }

    /** Build one live.json by pulling live streams per category (one bounded request each). */
    private static void mergeLiveByCategory(Context c, ArrayList<XtreamClient.Item> cats, Progress p) throws Exception {
        // seen removes duplicates by stream id across categories, so a channel listed under
        // several categories is kept only from the first one.
        JSONArray all = new JSONArray();
        HashMap<String, Boolean> seen = new HashMap<>();
        String portal = Session.portal(c), user = Session.user(c), pass = Session.pass(c);
        int total = 0;
        for (int i = 0; i < cats.size(); i++) {
            XtreamClient.Item k = cats.get(i);
            if (XtreamClient.isAllCategory(k) || k.id == null || k.id.length() == 0) continue;
            if (p != null) p.message("Live · " + k.name + "…");
            try {
                ArrayList<XtreamClient.Item> part = XtreamClient.streams(portal, user, pass, "live", k.id);
                for (int j = 0; j < part.size(); j++) {
                    XtreamClient.Item s = part.get(j);
                    if (s.id == null || s.id.length() == 0 || seen.containsKey(s.id)) continue;
                    seen.put(s.id, Boolean.TRUE);
                    JSONObject o = new JSONObject();
                    // The merged file is later read by liveAll through XtreamClient.parseStreams,
                    // so these keys must remain ones that parser reads.
                    o.put("stream_id", s.id); o.put("name", s.name);
                    o.put("stream_icon", s.extra == null ? "" : s.extra);
                    o.put("cover", s.cover == null ? "" : s.cover);
                    o.put("num", s.num == null ? "" : s.num);
                    // A channel without its own category id is tagged with the category it was
                    // fetched under, so slicing by category still finds it.
                    o.put("category_id", s.categoryId != null && s.categoryId.length() != 0 ? s.categoryId : k.id);
                    o.put("tv_archive", s.archive ? 1 : 0);
                    o.put("tv_archive_duration", s.archiveDays);
                    // A missing container extension is stored as "ts".
                    o.put("container_extension", s.ext == null ? "ts" : s.ext);
                    all.put(o); total++;
                }
            } catch (Exception ignored) {}
        }
        // If every category failed, nothing is written and sync fails with this message.
        if (total == 0) throw new Exception("Could not download live channels.");
        write(file(c, "live.json"), all.toString());
    }

    /** Continue prefetching categories that aren't cached yet. */
    static void prefetchRest(Context c, String kind, Progress p) {
        try {
            // categories() itself may download the category list if it is not cached.
            ArrayList<XtreamClient.Item> cats = categories(c, kind);
            for (int i = 0; i < cats.size(); i++) {
                XtreamClient.Item k = cats.get(i);
                if (XtreamClient.isAllCategory(k) || k.id == null || k.id.length() == 0) continue;
                // For live, this is true once live.json exists, so the first uncached category
                // downloads the whole line-up and every later one is skipped.
                if (hasStreams(c, kind, k.id)) continue;
                if (p != null) p.message("Caching " + k.name + "…");
                // A failing category is skipped so the rest still get cached; the whole method
                // never throws.
                try { streams(c, kind, k.id, true); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    // ---------- playlist cache ----------

    static void savePlaylist(Context c, ArrayList<XtreamClient.Item> list, int index) {
        try {
            int n = list == null ? 0 : list.size();
            // An out-of-range index, including any index into an empty or null list, is reset to
            // 0.
            if (index < 0 || index >= n) index = 0;
            // Store a window of at most 500 items around the current channel for large lists.
            int start = 0, end = n;
            final int MAX = 500;
            // Example with 2,000 items: index 1200 gives start 950 and end 1450; index 1900 gives
            // start 1650 and end 2000, a window of only 350.
            if (n > MAX) { start = Math.max(0, index - MAX / 2); end = Math.min(n, start + MAX); }
            int count = end - start;
            JSONObject root = new JSONObject();
            // The window offset and the absolute index are written into the file next to the
            // items.
            root.put("offset", start);
            root.put("index", index);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < count; i++) {
                XtreamClient.Item s = list.get(start + i);
                JSONObject o = new JSONObject();
                o.put("id", s.id); o.put("name", s.name);
                o.put("icon", s.extra == null ? "" : s.extra);
                o.put("num", s.num == null ? "" : s.num);
                o.put("ext", s.ext == null ? "" : s.ext);
                arr.put(o);
            }
            root.put("items", arr);
            write(file(c, "playlist.json"), root.toString());
            // The preference stores the position inside the window: 1200 - 950 = 250 in the
            // example above.
            Session.prefs(c).edit().putInt("plIndex", index - start).apply();
        } catch (Exception ignored) {}
    }

    /** The cached playlist (may be a window for very large lists). */
    static ArrayList<XtreamClient.Item> loadPlaylist(Context c) {
        ArrayList<XtreamClient.Item> out = new ArrayList<>();
        try {
            File f = file(c, "playlist.json");
            if (!f.isFile()) return out;
            // A file without an "items" array loads as an empty playlist.
            JSONArray arr = new JSONObject(read(f)).optJSONArray("items");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                XtreamClient.Item s = new XtreamClient.Item();
                // Missing fields fall back to defaults, with "Channel" used as the name.
                s.id = o.optString("id", ""); s.name = o.optString("name", "Channel");
                s.extra = o.optString("icon", ""); s.num = o.optString("num", "");
                s.ext = o.optString("ext", "");
                // Entries with a blank id are dropped.
                if (s.id.length() > 0) out.add(s);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Index within the cached playlist. For windowed (large) playlists this is the window-local index. */
    static int playlistIndex(Context c) { return Session.prefs(c).getInt("plIndex", 0); }

    static void setPlaylistIndex(Context c, int i) {
        // Callers must pass a window-local index, matching what savePlaylist stores.
        Session.prefs(c).edit().putInt("plIndex", i).apply();
    }

    /** Delete the whole local catalogue (re-download). */
    static void clear(Context c) {
        // Only the current account's folder is removed; dir() recreates it empty before it is
        // deleted.
        deleteTree(dir(c));
    }

    // ---------- internals ----------

    private static void addHitsFromFiles(Context c, String kind, String q, ArrayList<XtreamClient.Item> out, int limit) {
        // A null listing, meaning the directory could not be read, adds no results.
        File d = dir(c); File[] fs = d.listFiles(); if (fs == null) return;
        String prefix = kind + "_";
        // File scanning stops once this kind has limit results; each file adds at most what is left,
        // so live, vod and series each get up to limit.
        int start = out.size();
        // Example with limit 20: if the first file yields 12 hits, the next file may add only 8.
        for (int i = 0; i < fs.length && out.size() - start < limit; i++) {
            File f = fs[i]; String n = f.getName();
            // Only per-category stream files of this kind are read; the category file and leftover
            // ".part" temp files are left out.
            if (!n.startsWith(prefix) || n.endsWith("_cats.json") || !n.endsWith(".json")) continue;
            try { addHits(out, XtreamClient.parseStreams(read(f), kind), kind, q, limit - (out.size() - start)); } catch (Exception ignored) {}
        }
    }

    private static void addHits(ArrayList<XtreamClient.Item> out, ArrayList<XtreamClient.Item> in,
                                String kind, String q, int limit) {
        int added = 0;
        for (int i = 0; i < in.size() && added < limit; i++) {
            XtreamClient.Item s = in.get(i);
            if (s.name != null && s.name.toLowerCase().contains(q)) {
                // ext is overwritten with the kind, so each result shows which list it came from.
                s.ext = kind; out.add(s); added++;
            }
        }
    }

    private static ArrayList<XtreamClient.Item> favItems(Context c, String kind, ArrayList<XtreamClient.Item> all) {
        ArrayList<XtreamClient.Item> out = new ArrayList<>();
        try {
            // The favourites are stored as a raw JSON array; if it cannot be parsed, the result is
            // an empty list.
            JSONArray fav = new JSONArray(Session.favsRaw(c));
            HashMap<String, XtreamClient.Item> map = new HashMap<>();
            // Looking items up by id keeps the matching linear; if ids repeat, the last item wins.
            for (int i = 0; i < all.size(); i++) map.put(all.get(i).id, all.get(i));
            for (int i = 0; i < fav.length(); i++) {
                JSONObject f = fav.optJSONObject(i); if (f == null) continue;
                // Entries with no "kind" are treated as live.
                if (!kind.equals(f.optString("kind", "live"))) continue;
                String id = f.optString("id", "");
                XtreamClient.Item s = map.get(id);
                // A favourite that is no longer in the catalogue is still shown, built from the
                // name and icon saved with it.
                if (s == null) {
                    s = new XtreamClient.Item(); s.id = id;
                    s.name = f.optString("name", "Favourite");
                    s.extra = f.optString("icon", ""); s.cover = s.extra;
                }
                out.add(s);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static int favCount(Context c, String kind) {
        try {
            JSONArray fav = new JSONArray(Session.favsRaw(c));
            int n = 0;
            for (int i = 0; i < fav.length(); i++) {
                JSONObject f = fav.optJSONObject(i);
                // The counting rule matches favItems, so the Favourites row count agrees with what
                // that row lists.
                if (f != null && kind.equals(f.optString("kind", "live"))) n++;
            }
            return n;
        } catch (Exception e) { return 0; }
    }

    private static ArrayList<XtreamClient.Item> parseCats(String body) throws Exception {
        JSONArray arr = XtreamClient.asArray(body);
        ArrayList<XtreamClient.Item> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            XtreamClient.Item k = new XtreamClient.Item();
            // Both key styles are accepted: saveCats writes "id"/"name", and
            // "category_id"/"category_name" are also read.
            k.id = o.optString("id", o.optString("category_id", ""));
            k.name = o.optString("name", o.optString("category_name", "Category"));
            k.count = o.optInt("count", 0);
            out.add(k);
        }
        return out;
    }

    private static void saveCats(Context c, String kind, ArrayList<XtreamClient.Item> cats) throws Exception {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < cats.size(); i++) {
            XtreamClient.Item k = cats.get(i);
            JSONObject o = new JSONObject();
            // Only id, name and count are stored, which is all parseCats reads back.
            o.put("id", k.id); o.put("name", k.name); o.put("count", k.count);
            arr.put(o);
        }
        write(file(c, kind + "_cats.json"), arr.toString());
    }

    static String read(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        // Every cache read is capped at XtreamClient.MAX_BYTES, and the stream is closed even when
        // the read fails.
        try { return XtreamClient.readUtf8(in, XtreamClient.MAX_BYTES); }
        finally { in.close(); }
    }

    static void write(File f, String body) throws Exception {
        // The data is written to a ".part" file first, so a failed write leaves the old cache file
        // untouched.
        File tmp = new File(f.getAbsolutePath() + ".part");
        FileOutputStream out = new FileOutputStream(tmp);
        try { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        finally { out.close(); }
        // The old file is deleted before the rename; if the rename then fails, the target is gone
        // and an exception is thrown.
        if (f.exists()) f.delete();
        if (!tmp.renameTo(f)) throw new Exception("Could not save cache.");
    }

    private static String safe(String s) {
        // A null or empty id maps to "all", so its file name is kind + "_all.json".
        if (s == null || s.length() == 0) return "all";
        // Any character outside letters, digits, dot, underscore and hyphen becomes "_", e.g.
        // "12/a b" becomes "12_a_b".
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        // Children are deleted first, because File.delete does not remove a directory that still
        // has entries.
        if (kids != null) for (int i = 0; i < kids.length; i++) deleteTree(kids[i]);
        f.delete();
    }
}
