/*
 * Keeps login details, device identity and app preferences in one private SharedPreferences file.
 * Every getter reads the file fresh, and writes go through apply, so they are queued rather than
 * finished when a setter returns. Favourites and watch history are stored as JSON array strings
 * and rewritten in full on each change. clear drops the login but copies back the keys that should
 * outlive it. A format chosen through setFormat is also cached in a static field.
 */
package com.talberel.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists Xtream login and app preferences. */
final class Session {
    /**
     * Name of the preferences file. Changing it would leave every stored value behind in the old
     * file.
     */
    private static final String PREF = "talberel_session";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static void save(Context c, String portal, String user, String pass, String expiry, String status, String max) {
        // The server fields are saved as empty, so the stored lastServerId keeps its previous
        // value.
        save(c, portal, user, pass, expiry, status, max, "", "");
    }

    static void save(Context c, String portal, String user, String pass, String expiry, String status, String max, String serverId, String serverName) {
        // lastServerId is overwritten only when a non-empty serverId is given; for example, a save
        // with serverId "" keeps the old value. The optional fields turn null into empty strings,
        // while portal, user and pass are stored as passed.
        prefs(c).edit()
                .putString("portal", portal)
                .putString("user", user)
                .putString("pass", pass)
                .putString("expiry", expiry == null ? "" : expiry)
                .putString("status", status == null ? "" : status)
                .putString("max", max == null ? "" : max)
                .putString("serverId", serverId == null ? "" : serverId)
                .putString("serverName", serverName == null ? "" : serverName)
                .putString("lastServerId", serverId == null || serverId.length()==0 ? prefs(c).getString("lastServerId", "") : serverId)
                .putString("lastUser", user == null ? "" : user)
                .apply();
    }

    static String portal(Context c) { return prefs(c).getString("portal", ""); }
    static String user(Context c) { return prefs(c).getString("user", ""); }
    static String pass(Context c) { return prefs(c).getString("pass", ""); }
    static String expiry(Context c) { return prefs(c).getString("expiry", ""); }
    static String status(Context c) { return prefs(c).getString("status", ""); }
    static String max(Context c) { return prefs(c).getString("max", ""); }
    static String serverId(Context c) { return prefs(c).getString("serverId", ""); }
    static String serverName(Context c) { return prefs(c).getString("serverName", ""); }
    static String lastServerId(Context c) {
        String last = prefs(c).getString("lastServerId", "");
        // When no last server is recorded, the current serverId is used.
        if (last.length()>0) return last;
        return serverId(c);
    }
    static String lastUser(Context c) {
        String last = prefs(c).getString("lastUser", "");
        return last.length()>0 ? last : user(c);
    }

    static boolean signedIn(Context c) {
        // Only the three login fields are checked; expiry and status play no part.
        return portal(c).length() > 0 && user(c).length() > 0 && pass(c).length() > 0;
    }

    static void clear(Context c) {
        // Keep app-level choices (favourites, format, MAC) but drop credentials.
        String favs = prefs(c).getString("favs", "[]");
        String fmt = prefs(c).getString("format", "hls");
        String mac = prefs(c).getString("mac", "");
        String dk = prefs(c).getString("dkey", "");
        String lastServerId = prefs(c).getString("lastServerId", "");
        String lastUser = prefs(c).getString("lastUser", "");
        String dmode = prefs(c).getString("deviceMode", "");
        String pinHash = prefs(c).getString("pinHash", "");
        String hist = prefs(c).getString("history", "[]");
        String eng = prefs(c).getString("engine", "auto");
        String drm = prefs(c).getString("drmLicense", "");
        prefs(c).edit()
                .clear()
                .putString("favs", favs)
                .putString("format", fmt)
                .putString("mac", mac)
                .putString("dkey", dk)
                .putString("lastServerId", lastServerId)
                .putString("lastUser", lastUser)
                .putString("deviceMode", dmode)
                .putString("pinHash", pinHash)
                .putString("history", hist)
                .putString("engine", eng)
                .putString("drmLicense", drm)
                .apply();
        Catalog.clear(c);
    }

    /** Stable Stalker-style MAC + device key derived from the Android ID. */
    static void ensureIdentity(Context c) {
        // Returns early once both values exist, so the identity is derived once and afterwards
        // comes only from storage.
        if (mac(c).length()>0 && deviceKey(c).length()>0) return;
        String seed = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an Android ID, the current time becomes the seed.
        if (seed == null || seed.length()==0) seed = String.valueOf(System.currentTimeMillis());
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dg = md.digest(seed.getBytes("UTF-8"));
            // The first three digest bytes become the last three MAC octets, written as two-digit
            // uppercase hex. The first three octets are fixed.
            String mac = String.format("00:1A:79:%02X:%02X:%02X", dg[0] & 0xff, dg[1] & 0xff, dg[2] & 0xff);
            // Digest bytes 3 to 5 form a 24-bit number k between 0 and 16777215. k % 900000 +
            // 100000 keeps the key at six digits; for example, k = 1234567 gives 334567 + 100000 =
            // 434567.
            int k = ((dg[3] & 0xff) << 16 | (dg[4] & 0xff) << 8 | (dg[5] & 0xff));
            String dkey = String.valueOf((k % 900000) + 100000);
            prefs(c).edit().putString("mac", mac).putString("dkey", dkey).apply();
        } catch (Exception e) {
            // If hashing fails, fixed MAC and key values are stored instead.
            prefs(c).edit().putString("mac", "00:1A:79:00:00:01").putString("dkey", "100000").apply();
        }
    }
    static String mac(Context c) { return prefs(c).getString("mac", ""); }
    static String deviceKey(Context c) { return prefs(c).getString("dkey", ""); }
    static String deviceMode(Context c) { return prefs(c).getString("deviceMode", ""); }
    static void setDeviceMode(Context c, String m) { prefs(c).edit().putString("deviceMode", m).apply(); }

    /** Favourites: JSON array of {kind,id,name,ext,icon}. */
    static String favsRaw(Context c) { return prefs(c).getString("favs", "[]"); }
    static void setFavsRaw(Context c, String json) { prefs(c).edit().putString("favs", json).apply(); }

    /**
     * The stored array is parsed on every call, and an unparseable value gives false.
     */
    static boolean isFav(Context c, String kind, String id) {
        try {
            JSONArray a = new JSONArray(favsRaw(c));
            for (int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i); if(o!=null && kind.equals(o.optString("kind")) && id.equals(o.optString("id"))) return true; }
        } catch(Exception ignored){}
        return false;
    }

    static void toggleFav(Context c, String kind, String id, String name, String ext, String icon) {
        try {
            // Any exception leaves the stored favourites unchanged.
            JSONArray a = new JSONArray(favsRaw(c));
            JSONArray next = new JSONArray(); boolean found=false;
            for (int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i); if(o==null) continue;
                // Every entry with the same kind and id is dropped, and non-object entries are
                // dropped as well. Only when no match was found is a new entry added at the end.
                if(kind.equals(o.optString("kind")) && id.equals(o.optString("id"))) found=true; else next.put(o); }
            if(!found){ JSONObject o=new JSONObject(); o.put("kind",kind); o.put("id",id); o.put("name",name==null?"":name); o.put("ext",ext==null?"":ext); o.put("icon",icon==null?"":icon); next.put(o); }
            setFavsRaw(c, next.toString());
        } catch(Exception ignored){}
    }

    // Stream format (HLS/TS). Once set, the chosen format overrides the stored
    // preference for the rest of the process.
    static boolean useTs(Context c) {
        // After setFormat has run in this process, the cached choice wins over the stored value
        // and no context is needed.
        if (tsOverride != null) return tsOverride.booleanValue();
        // With no context and no cached choice, the result is false, meaning HLS.
        if (c == null) return false;
        return "ts".equals(prefs(c).getString("format", "hls"));
    }
    private static Boolean tsOverride;
    static void setFormat(Context c, String f) {
        prefs(c).edit().putString("format", f).apply();
        // Caches the choice, so later useTs calls skip the preferences read.
        tsOverride = "ts".equals(f) ? Boolean.TRUE : Boolean.FALSE;
    }
    static String format(Context c) { return prefs(c).getString("format", "hls"); }

    // ── Player engine (Auto, VLC or ExoPlayer) ─────────────────────────────────
    static final String ENGINE_AUTO = "auto";
    static final String ENGINE_VLC   = "vlc";
    static final String ENGINE_EXO   = "exo";

    static String engine(Context c) {
        String e = prefs(c).getString("engine", ENGINE_AUTO);
        // A missing or unknown stored value reads back as auto.
        if (ENGINE_VLC.equals(e) || ENGINE_EXO.equals(e)) return e;
        return ENGINE_AUTO;
    }
    static void setEngine(Context c, String e) {
        // Any value other than the two named engines is stored as auto, so engine() sees only
        // known values.
        if (!(ENGINE_VLC.equals(e) || ENGINE_EXO.equals(e))) e = ENGINE_AUTO;
        prefs(c).edit().putString("engine", e).apply();
    }
    static String engineLabel(Context c) {
        String e = engine(c);
        if (ENGINE_EXO.equals(e)) return "ExoPlayer";
        if (ENGINE_VLC.equals(e)) return "VLC";
        return "Auto (VLC + ExoPlayer)";
    }

    // ── DRM license ─────────────────────────────────────────────────────────
    static String drmLicense(Context c) {
        String s = prefs(c).getString("drmLicense", "");
        return s == null ? "" : s.trim();
    }
    static void setDrmLicense(Context c, String mpdUrl) {
        // The value is stored trimmed, and null becomes an empty string.
        prefs(c).edit().putString("drmLicense", mpdUrl == null ? "" : mpdUrl.trim()).apply();
    }

    // ── Parental PIN; unlocking lasts 15 minutes ──────────────────────────────
    static String pinHash(Context c) { return prefs(c).getString("pinHash", ""); }
    static void setPinHash(Context c, String hash) {
        // Setting a hash also resets pinUntil to 0, which ends any current unlock, so the new PIN
        // must be entered.
        prefs(c).edit().putString("pinHash", hash == null ? "" : hash).putLong("pinUntil", 0L).apply();
    }
    /**
     * Time in epoch milliseconds until which the PIN stays unlocked; 0 means locked.
     */
    static long pinUntil(Context c) { return prefs(c).getLong("pinUntil", 0L); }
    static void unlockPin(Context c) {
        // 15 × 60 × 1000 = 900000 ms from now.
        prefs(c).edit().putLong("pinUntil", System.currentTimeMillis() + 15L*60L*1000L).apply();
    }

    // ── Watch history, newest first, up to 30 entries ────────────────────────
    static void remember(Context c, String kind, String id, String name, String icon) {
        // Any exception, such as stored history that cannot be parsed, leaves the stored history
        // as it was.
        try {
            JSONArray arr = new JSONArray(prefs(c).getString("history", "[]"));
            JSONArray next = new JSONArray();
            JSONObject e = new JSONObject();
            e.put("kind", kind == null ? "" : kind);
            e.put("id", id == null ? "" : id);
            e.put("name", name == null ? "" : name);
            e.put("icon", icon == null ? "" : icon);
            e.put("at", System.currentTimeMillis());
            next.put(e);
            // The new entry goes first, then older entries are copied in order until the array
            // holds 30, so entries past the cap are dropped. An older entry with the same kind and
            // id is skipped, which moves a rewatched item to the front instead of listing it
            // twice. With a null kind or id, nothing is skipped.
            for (int i = 0; i < arr.length() && next.length() < 30; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (kind != null && kind.equals(o.optString("kind")) && id != null && id.equals(o.optString("id"))) continue;
                next.put(o);
            }
            prefs(c).edit().putString("history", next.toString()).apply();
        } catch (Exception ignored) {}
    }
    static JSONArray history(Context c) {
        // Unparseable stored history gives an empty array instead of an exception.
        try { return new JSONArray(prefs(c).getString("history", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static String normalizePortal(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.endsWith("/")) s = s.substring(0, s.length()-1);
        if (s.length()>0 && !s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
        return s;
    }
}
