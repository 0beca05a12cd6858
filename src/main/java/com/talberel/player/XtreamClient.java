/*
 * Talks to an IPTV portal over HTTP: each data call builds a player_api.php query with url(),
 * downloads text with fetch() under a byte cap, and turns the JSON into Auth or lists of Item
 * records for categories, streams, series episodes, movie details and programme guides. Separate
 * helpers build playback addresses for live, movie, series and timeshift streams, including
 * ordered fallback lists a player can try one after another. heartbeat posts the device identity
 * as JSON to two fixed endpoints and maps the reply into Device. XtreamClient keeps no shared
 * state: its own methods are static and receive the portal and credentials on every call.
 */
package com.talberel.player;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plain HTTP Xtream Codes client driven by the portal URL you enter. */
final class XtreamClient {
  /**
   * Sent as the User-Agent header on every request made by fetch, fetchToFile and postJson.
   */
  static final String UA = "Vistaline/5.1.0 (Android; official player)";
  /**
   * Default cap of 64 MiB used by fetch(url); a body larger than this throws instead of being cut
   * short.
   */
  static final int MAX_BYTES = 64 * 1024 * 1024;

  /**
   * Result of login; ok is true only when user_info.auth is 1, and the other fields are copied as
   * text, empty when the portal leaves them out.
   */
  static final class Auth {
    boolean ok;
    String status;
    String expiry;
    String maxConnections;
    String activeCons;
    String message;
  }

  /**
   * One record shared by categories, streams, episodes, movie details and guide rows; which fields
   * are filled depends on the producing method, e.g. startTs and stopTs only come from parseEpg
   * and archive only from fromStream.
   */
  static final class Item {
    String id;
    String name;
    String ext;
    String cover;
    String extra;
    String plot;
    String rating;
    String num;
    String categoryId;
    /**
     * Raw epoch text, accepted by clock, durationMin and formatStart in either seconds or
     * milliseconds.
     */
    String startTs;
    String stopTs;
    boolean archive;
    int archiveDays;
    int count;
  }

  /**
   * Reply of heartbeat; status defaults to "waiting" when absent, so ready() is true only when the
   * server explicitly sends "ready".
   */
  static final class Device {
    String status;
    String message;
    String portal;
    String user;
    String pass;
    String expiry;
    boolean ready() { return "ready".equals(status); }
  }

  /**
   * Calls player_api.php with no action. A reply without a user_info object, including a top-level
   * array that get wraps under "list", yields ok false with a hint about the URL rather than an
   * exception; network and HTTP errors from fetch still propagate.
   */
  static Auth login(String portal, String user, String pass) throws Exception {
    JSONObject json = get(portal, user, pass, "");
    Auth auth = new Auth();
    JSONObject info = json.optJSONObject("user_info");
    if (info == null) {
      auth.ok = false;
      auth.message = "The portal did not return a login. Check the URL.";
      return auth;
    }
    // Accepts auth as the number 1 or the string "1"; anything else, including a missing key,
    // means refused.
    auth.ok = info.optInt("auth", 0) == 1 || "1".equals(info.optString("auth", "0"));
    auth.status = info.optString("status", "");
    auth.expiry = info.optString("exp_date", "");
    auth.maxConnections = info.optString("max_connections", "");
    auth.activeCons = info.optString("active_cons", "");
    // optString returns its default only when the key is missing, so a present but empty message
    // stays empty; the next line replaces that with the refusal text only for a failed login.
    auth.message = info.optString("message", auth.ok ? "Signed in" : "Username or password refused.");
    if (!auth.ok && auth.message.length() == 0) auth.message = "Username or password refused.";
    return auth;
  }

  static ArrayList<Item> categories(String portal, String user, String pass, String type) throws Exception {
    // "vod" and "series" select their own action; any other value, including null, falls through
    // to live categories.
    String action = "vod".equals(type) ? "get_vod_categories"
        : "series".equals(type) ? "get_series_categories" : "get_live_categories";
    JSONArray array = getArray(portal, user, pass, "&action=" + action);
    ArrayList<Item> out = new ArrayList<Item>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject obj = array.optJSONObject(i);
      if (obj == null) continue;
      Item item = new Item();
      item.id = obj.optString("category_id", "");
      item.name = obj.optString("category_name", "Category");
      // Since category_name defaults to "Category", only a row whose id is empty and whose name is
      // present but empty is dropped.
      if (item.id.length() > 0 || item.name.length() > 0) out.add(item);
    }
    return out;
  }

  static ArrayList<Item> streams(String portal, String user, String pass,
                                 String type, String categoryId) throws Exception {
    String action = "vod".equals(type) ? "get_vod_streams"
        : "series".equals(type) ? "get_series" : "get_live_streams";
    String query = "&action=" + action;
    // A null or empty categoryId omits the filter, so the portal returns the whole list for that
    // type.
    if (categoryId != null && categoryId.length() > 0) {
      query += "&category_id=" + enc(categoryId);
    }
    // Fetches the raw text and hands it to parseStreams, the same parser that callers can use on a
    // body they already hold.
    String raw = fetch(url(portal, user, pass, query));
    return parseStreams(raw, type);
  }

  /** Parse a portal stream-list body without re-downloading it. */
  static ArrayList<Item> parseStreams(String raw, String type) throws Exception {
    // Accepts a top-level array or an object carrying "list"; any other object gives an empty
    // list, while text that is not JSON throws.
    JSONArray array = asArray(raw);
    ArrayList<Item> out = new ArrayList<Item>(Math.max(16, array.length()));
    for (int i = 0; i < array.length(); i++) {
      JSONObject obj = array.optJSONObject(i);
      if (obj == null) continue;
      Item item = fromStream(obj, type);
      // Rows that yield no id from stream_id, series_id or id are dropped.
      if (item.id.length() > 0) out.add(item);
    }
    return out;
  }

  /** Items that expose Xtream catch-up/archive, in the source order. */
  static ArrayList<Item> archiveFrom(ArrayList<Item> all) {
    ArrayList<Item> out = new ArrayList<Item>();
    // A null input yields an empty list; matching items are added as the same objects, not copies.
    if (all == null) return out;
    for (int i = 0; i < all.size(); i++) {
      if (all.get(i).archive) out.add(all.get(i));
    }
    return out;
  }

  static ArrayList<Item> episodes(String portal, String user, String pass,
                                  String seriesId) throws Exception {
    // The series-level cover and plot are copied onto every episode, because the episode entries
    // are not read for those fields.
    JSONObject json = get(portal, user, pass,
        "&action=get_series_info&series_id=" + enc(seriesId));
    JSONObject info = json.optJSONObject("info");
    JSONObject episodes = json.optJSONObject("episodes");
    ArrayList<Item> out = new ArrayList<Item>();
    if (episodes == null) return out;
    JSONArray names = episodes.names();
    if (names == null) return out;
    String cover = info != null ? info.optString("cover", "") : "";
    String plot = info != null ? info.optString("plot", "") : "";
    for (int season = 0; season < names.length(); season++) {
      String seasonNo = names.optString(season);
      // Each key of the episodes object is a season label whose value is an array of episodes;
      // keys whose value is not an array are skipped.
      JSONArray list = episodes.optJSONArray(seasonNo);
      if (list == null) continue;
      for (int i = 0; i < list.length(); i++) {
        JSONObject ep = list.optJSONObject(i);
        if (ep == null) continue;
        Item item = new Item();
        item.id = ep.optString("id", "");
        String title = ep.optString("title", ep.optString("name", "Episode"));
        // Example: season key "2" and title "Pilot" give "S2 · Pilot"; the title falls back to
        // name, then to "Episode".
        item.name = "S" + seasonNo + " · " + title;
        item.ext = ep.optString("container_extension", "mp4");
        item.cover = cover;
        item.plot = plot;
        if (item.id.length() > 0) out.add(item);
      }
    }
    return out;
  }

  /**
   * The id starts as the requested vodId and is replaced by movie_data.stream_id when that block
   * exists; without movie_data, name and ext stay null.
   */
  static Item vodInfo(String portal, String user, String pass, String vodId) throws Exception {
    JSONObject json = get(portal, user, pass, "&action=get_vod_info&vod_id=" + enc(vodId));
    JSONObject info = json.optJSONObject("info");
    JSONObject data = json.optJSONObject("movie_data");
    Item item = new Item();
    item.id = vodId;
    if (data != null) {
      item.name = data.optString("name", "Movie");
      item.ext = data.optString("container_extension", "mp4");
      item.id = data.optString("stream_id", vodId);
    }
    if (info != null) {
      item.plot = info.optString("plot", "");
      item.rating = info.optString("rating", "");
      item.cover = info.optString("movie_image", "");
      String genre = info.optString("genre", "");
      String duration = info.optString("duration", "");
      if (genre.length() > 0 || duration.length() > 0) {
        // Joins genre and duration, and the regex removes a dangling separator: genre "Drama" with
        // empty duration gives "Drama · ", which becomes "Drama".
        item.extra = (genre + " · " + duration).replaceAll("^ · | · $", "");
      }
    }
    return item;
  }

  static ArrayList<Item> shortEpgList(String portal, String user, String pass,
                                      String streamId) throws Exception {
    // Asks the portal for at most 8 entries; epgTable requests the full table, and both go through
    // parseEpg.
    JSONObject json = get(portal, user, pass,
        "&action=get_short_epg&stream_id=" + enc(streamId) + "&limit=8");
    return parseEpg(json, streamId);
  }

  static ArrayList<Item> epgTable(String portal, String user, String pass,
                                  String streamId) throws Exception {
    JSONObject json = get(portal, user, pass,
        "&action=get_simple_data_table&stream_id=" + enc(streamId));
    return parseEpg(json, streamId);
  }

  static String shortEpg(String portal, String user, String pass, String streamId) throws Exception {
    ArrayList<Item> rows = shortEpgList(portal, user, pass, streamId);
    // The first row's name already carries the "HH:mm  " prefix when its start time parses; an
    // empty list gives an empty string.
    return rows.size() == 0 ? "" : rows.get(0).name;
  }

  static String playUrl(String portal, String user, String pass, String type,
                        String id, String ext) {
    // User and password are URL-encoded as path segments while id is inserted as given. "episode"
    // shares the /series/ path, and any other type, including "live" or null, produces the /live/
    // .m3u8 form and ignores ext.
    String host = Session.normalizePortal(portal);
    String u = enc(user), p = enc(pass);
    if ("vod".equals(type)) {
      String extension = ext == null || ext.length() == 0 ? "mp4" : ext;
      return host + "/movie/" + u + "/" + p + "/" + id + "." + extension;
    }
    if ("series".equals(type) || "episode".equals(type)) {
      String extension = ext == null || ext.length() == 0 ? "mp4" : ext;
      return host + "/series/" + u + "/" + p + "/" + id + "." + extension;
    }
    return host + "/live/" + u + "/" + p + "/" + id + ".m3u8";
  }

  static String liveTsUrl(String portal, String user, String pass, String streamId) {
    String host = Session.normalizePortal(portal);
    // Root-level form with no /live/ segment and a .ts suffix.
    return host + "/" + enc(user) + "/" + enc(pass) + "/" + streamId + ".ts";
  }

  static String liveUrl(String portal, String user, String pass, String streamId, boolean ts) {
    String host = Session.normalizePortal(portal);
    if (ts) return liveTsUrl(portal, user, pass, streamId);
    return host + "/live/" + enc(user) + "/" + enc(pass) + "/" + streamId + ".m3u8";
  }

  /** Ordered live URL shapes to try for one stream. */
  static ArrayList<String> liveCandidates(String portal, String user, String pass,
                                          String streamId, boolean tsFirst) {
    ArrayList<String> out = new ArrayList<String>();
    String host = Session.normalizePortal(portal);
    String u = enc(user), p = enc(pass);
    // Returns an empty list when the stream id or the normalised host is empty, so callers must
    // handle having no candidates.
    if (streamId == null || streamId.length() == 0 || host.length() == 0) return out;
    String hls = host + "/live/" + u + "/" + p + "/" + streamId + ".m3u8";
    String tsLive = host + "/live/" + u + "/" + p + "/" + streamId + ".ts";
    String tsRoot = host + "/" + u + "/" + p + "/" + streamId + ".ts";
    String bare = host + "/" + u + "/" + p + "/" + streamId;
    // With tsFirst the order is root .ts, /live/ .ts, bare path, then HLS; otherwise HLS comes
    // first. The four shapes always differ, so a non-empty list holds all four.
    if (tsFirst) {
      addUniq(out, tsRoot);
      addUniq(out, tsLive);
      addUniq(out, bare);
      addUniq(out, hls);
    } else {
      addUniq(out, hls);
      addUniq(out, tsLive);
      addUniq(out, tsRoot);
      addUniq(out, bare);
    }
    return out;
  }

  static ArrayList<String> mediaCandidates(String portal, String user, String pass,
                                           String type, String id, String ext) {
    ArrayList<String> out = new ArrayList<String>();
    // Live streams delegate with HLS first. Other types start with the requested container, then
    // add mp4, ts and mkv, skipping whichever matches ext case-insensitively: ext "mkv" gives
    // .mkv, .mp4, .ts.
    if ("live".equals(type)) return liveCandidates(portal, user, pass, id, false);
    // playUrl keeps ext as given, so "MP4" yields ".MP4" first and no separate ".mp4" entry; for a
    // type playUrl treats as live, every call returns the same .m3u8 and addUniq leaves one entry.
    addUniq(out, playUrl(portal, user, pass, type, id, ext));
    String extension = ext == null || ext.length() == 0 ? "mp4" : ext;
    // Fall back to the other common containers.
    if (!"mp4".equalsIgnoreCase(extension)) addUniq(out, playUrl(portal, user, pass, type, id, "mp4"));
    if (!"ts".equalsIgnoreCase(extension)) addUniq(out, playUrl(portal, user, pass, type, id, "ts"));
    if (!"mkv".equalsIgnoreCase(extension)) addUniq(out, playUrl(portal, user, pass, type, id, "mkv"));
    return out;
  }

  private static void addUniq(ArrayList<String> out, String url) {
    // Ignores null or empty URLs and compares by exact string equality with a linear scan over the
    // short list.
    if (url == null || url.length() == 0) return;
    for (int i = 0; i < out.size(); i++) if (url.equals(out.get(i))) return;
    out.add(url);
  }

  static String timeshiftUrl(String portal, String user, String pass, String streamId,
                             String startTs, int durationMin) {
    // The path holds the duration in minutes, a duration of zero or less becoming 120, then the
    // start formatted by formatStart; an unparseable startTs is inserted unchanged.
    String host = Session.normalizePortal(portal);
    String start = formatStart(startTs);
    return host + "/timeshift/" + enc(user) + "/" + enc(pass) + "/"
        + (durationMin <= 0 ? 120 : durationMin) + "/" + start + "/" + streamId + ".ts";
  }

  static Device heartbeat(String mac, String key, String label) throws Exception {
    JSONObject body = new JSONObject();
    body.put("mac", mac);
    body.put("key", key);
    // A null label is sent as "Android".
    body.put("label", label == null ? "Android" : label);
    Exception last = null;
    String[] candidates = { "https://www.vistaline.example/api/device", "https://vistaline.example/api/device" };
    // Tries the endpoints in order and returns the first reply that parses as a JSON object;
    // postJson also reads error bodies, so a 4xx reply carrying JSON counts as an answer. If every
    // endpoint fails, the last error is rethrown.
    for (int i = 0; i < candidates.length; i++) {
      try {
        JSONObject json = postJson(candidates[i], body);
        Device device = new Device();
        device.status = json.optString("status", "waiting");
        device.message = json.optString("message", "Waiting for this TV to be linked.");
        device.portal = json.optString("portal", "");
        device.user = json.optString("username", "");
        device.pass = json.optString("password", "");
        device.expiry = json.optString("expiry", "");
        return device;
      } catch (Exception error) {
        last = error;
      }
    }
    throw last == null ? new Exception("Could not reach Vistaline.") : last;
  }

  /**
   * Example: start "1000" and stop "4600" give 3600 seconds, so 60 minutes. Values above 10^12 are
   * divided by 1000 first, and a result under one minute, a negative span or unparseable text
   * gives 120.
   */
  static int durationMin(String startTs, String stopTs) {
    try {
      long start = Long.parseLong(startTs), stop = Long.parseLong(stopTs);
      if (start > 1000000000000L) start /= 1000;
      if (stop > 1000000000000L) stop /= 1000;
      int minutes = (int) ((stop - start) / 60);
      return minutes < 1 ? 120 : minutes;
    } catch (Exception ignored) {
    }
    return 120;
  }

  static String clock(String timestamp) {
    try {
      long value = Long.parseLong(timestamp);
      // A value such as 1700000000000 is treated as milliseconds and becomes 1700000000 seconds
      // before formatting.
      if (value > 1000000000000L) value /= 1000;
      // Formats in the device's default time zone; unparseable input returns "", which parseEpg
      // uses to skip the time prefix.
      return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(value * 1000L));
    } catch (Exception ignored) {
      return "";
    }
  }

  static boolean inCategory(Item item, String categoryId) {
    if (item == null) return false;
    // A null, empty or "all" filter matches every non-null item.
    if (categoryId == null || categoryId.length() == 0 || "all".equalsIgnoreCase(categoryId)) return true;
    if (item.categoryId == null || item.categoryId.length() == 0) return false;
    if (categoryId.equals(item.categoryId)) return true;
    // An item may list several ids joined by ",", ";" or "|", as categoryIds builds: "12,7"
    // matches filter "7" after splitting and trimming.
    String[] ids = item.categoryId.split("[,;|]");
    for (int i = 0; i < ids.length; i++) if (categoryId.equals(ids[i].trim())) return true;
    return false;
  }

  static boolean isAllCategory(Item category) {
    // A null category, an empty, "0" or "all" id, an empty name or one of the fixed "all …" names
    // (case-insensitive) counts as an All row.
    if (category == null) return true;
    String id = category.id == null ? "" : category.id.trim();
    if (id.length() == 0 || "0".equals(id) || "all".equalsIgnoreCase(id)) return true;
    String name = category.name == null ? "" : category.name.trim();
    if (name.length() == 0) return true;
    name = name.toLowerCase(Locale.US);
    return name.equals("all") || name.equals("all channels") || name.equals("all live")
        || name.equals("all movies") || name.equals("all series");
  }

  /** Index of the first real category, skipping the Favourites row and "All" rows. */
  static int firstWatchable(ArrayList<Item> categories) {
    // Example: [__fav__, All, Sports] gives 2. With no real category the second pass returns the
    // first non-favourite row, so [__fav__, All] gives 1; a null, empty or favourites-only list
    // gives 0.
    if (categories == null || categories.size() == 0) return 0;
    for (int i = 0; i < categories.size(); i++) {
      Item category = categories.get(i);
      if ("__fav__".equals(category.id) || isAllCategory(category)) continue;
      return i;
    }
    for (int i = 0; i < categories.size(); i++) {
      if (!"__fav__".equals(categories.get(i).id)) return i;
    }
    return 0;
  }

  private static ArrayList<Item> parseEpg(JSONObject json, String streamId) {
    ArrayList<Item> out = new ArrayList<Item>();
    JSONArray listings = json.optJSONArray("epg_listings");
    // A reply without epg_listings gives an empty list; every row produced carries the stream id
    // as its id.
    if (listings == null) return out;
    for (int i = 0; i < listings.length(); i++) {
      JSONObject obj = listings.optJSONObject(i);
      if (obj == null) continue;
      Item item = new Item();
      item.id = streamId;
      // Title falls back to description, then "Programme"; both go through decodeMaybe, which
      // base64-decodes only when the result contains a word character.
      item.name = decodeMaybe(obj.optString("title", obj.optString("description", "Programme")));
      item.plot = decodeMaybe(obj.optString("description", ""));
      item.startTs = obj.optString("start_timestamp", obj.optString("start", ""));
      item.stopTs = obj.optString("stop_timestamp", obj.optString("end", ""));
      String clock = clock(item.startTs);
      // Final name reads "HH:mm  Title" with two spaces when the start time parses.
      if (clock.length() > 0) item.name = clock + "  " + item.name;
      out.add(item);
    }
    return out;
  }

  static Item fromStream(JSONObject obj, String type) {
    Item item = new Item();
    if ("series".equals(type)) {
      // Series rows use series_id and other types stream_id, each falling back to id and then to
      // "".
      item.id = obj.optString("series_id", obj.optString("id", ""));
    } else {
      item.id = obj.optString("stream_id", obj.optString("id", ""));
    }
    item.name = obj.optString("name", "Untitled");
    item.ext = obj.optString("container_extension", "mp4");
    // extra prefers stream_icon and cover prefers cover, each falling back to the other, so both
    // are set whenever either field exists.
    item.extra = cleanUrl(obj.optString("stream_icon", obj.optString("cover", "")));
    item.cover = cleanUrl(obj.optString("cover", obj.optString("stream_icon", "")));
    item.plot = obj.optString("plot", "");
    item.rating = obj.optString("rating", obj.optString("rating_5based", ""));
    item.num = obj.optString("num", "");
    item.categoryId = categoryIds(obj);
    int archive = obj.optInt("tv_archive", 0);
    // Archive is on when tv_archive is a positive number or the string "1"; archiveDays falls back
    // to tv_archive's numeric value when tv_archive_duration is missing.
    item.archive = archive > 0 || "1".equals(obj.optString("tv_archive"));
    item.archiveDays = obj.optInt("tv_archive_duration", archive);
    return item;
  }

  private static String categoryIds(JSONObject obj) {
    Object value = obj.opt("category_id");
    // A missing key or JSON null gives "". An array is joined with commas, skipping empty entries,
    // so [3, "", 9] gives "3,9"; any other value goes through String.valueOf, so the number 5
    // becomes "5".
    if (value == null || JSONObject.NULL.equals(value)) return "";
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < array.length(); i++) {
        String id = array.optString(i, "");
        if (id.length() == 0) continue;
        if (out.length() > 0) out.append(",");
        out.append(id);
      }
      return out.toString();
    }
    return String.valueOf(value);
  }

  static String cleanUrl(String raw) {
    if (raw == null) return "";
    raw = raw.trim();
    // Placeholder texts "null", "undefined" and "-" count as no image.
    if (raw.length() == 0 || "null".equalsIgnoreCase(raw)
        || "undefined".equalsIgnoreCase(raw) || "-".equals(raw)) return "";
    if (raw.startsWith("//")) return "http:" + raw;
    return raw;
  }

  static String decodeMaybe(String s) {
    if (s == null || s.length() == 0) return "";
    try {
      byte[] data = Base64.decode(s, Base64.DEFAULT);
      String decoded = new String(data, StandardCharsets.UTF_8).trim();
      // Decoded text is accepted only if non-empty and containing a word character, with
      // whitespace runs collapsed to single spaces; a decode exception or no word character
      // returns the trimmed input.
      if (decoded.length() > 0 && decoded.matches(".*[\\w].*")) {
        return decoded.replaceAll("\\s+", " ");
      }
    } catch (Exception ignored) {
    }
    return s.trim();
  }

  private static JSONObject postJson(String url, JSONObject body) throws Exception {
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(url).openConnection();
      // Connect timeout 15 s and read timeout 20 s; the body is written as UTF-8 JSON.
      con.setConnectTimeout(15000);
      con.setReadTimeout(20000);
      con.setInstanceFollowRedirects(true);
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      con.setRequestProperty("Accept", "application/json");
      con.setRequestProperty("User-Agent", UA);
      byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
      con.getOutputStream().write(data);
      int code = con.getResponseCode();
      // Error statuses read the error stream, so a JSON error reply is parsed and returned like a
      // success; replies are capped at 2 MiB, an empty reply throws, and non-JSON text throws from
      // the parser.
      InputStream stream = code >= 400 ? con.getErrorStream() : con.getInputStream();
      if (stream == null) throw new Exception("Vistaline returned HTTP " + code + " with no body.");
      String raw = readUtf8(stream, 2 * 1024 * 1024).trim();
      if (raw.length() == 0) throw new Exception("Empty reply from Vistaline.");
      return new JSONObject(raw);
    } finally {
      if (con != null) con.disconnect();
    }
  }

  /**
   * Normalises milliseconds like clock and formats as yyyy-MM-dd:HH-mm in the default zone;
   * unparseable input is returned unchanged so timeshiftUrl still produces a URL.
   */
  private static String formatStart(String timestamp) {
    try {
      long value = Long.parseLong(timestamp);
      if (value > 1000000000000L) value /= 1000;
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
      format.setTimeZone(TimeZone.getDefault());
      return format.format(new Date(value * 1000L));
    } catch (Exception ignored) {
      return timestamp;
    }
  }

  private static JSONObject get(String portal, String user, String pass, String query) throws Exception {
    String raw = fetch(url(portal, user, pass, query));
    // A top-level array is wrapped under "list" so callers that expect an object still get one;
    // asArray unwraps the same key.
    if (raw.startsWith("[")) {
      JSONObject wrapper = new JSONObject();
      wrapper.put("list", new JSONArray(raw));
      return wrapper;
    }
    return new JSONObject(raw);
  }

  private static JSONArray getArray(String portal, String user, String pass, String query) throws Exception {
    return asArray(fetch(url(portal, user, pass, query)));
  }

  static JSONArray asArray(String raw) throws Exception {
    // Null is treated as empty; an empty or non-JSON body then throws from the JSONObject parse.
    raw = raw == null ? "" : raw.trim();
    if (raw.startsWith("[")) return new JSONArray(raw);
    JSONObject wrapper = new JSONObject(raw);
    if (wrapper.has("list")) {
      JSONArray list = wrapper.optJSONArray("list");
      return list == null ? new JSONArray() : list;
    }
    return new JSONArray();
  }

  static String url(String portal, String user, String pass, String query) {
    String host = Session.normalizePortal(portal);
    // The query is appended verbatim, so it must start with "&" with its values already encoded
    // through enc; null adds nothing.
    return host + "/player_api.php?username=" + enc(user)
        + "&password=" + enc(pass) + (query == null ? "" : query);
  }

  static String fetch(String url) throws Exception {
    return fetch(url, MAX_BYTES);
  }

  /** GET a portal body as text, reading at most maxBytes. */
  static String fetch(String url, int maxBytes) throws Exception {
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(url).openConnection();
      con.setConnectTimeout(20000);
      // Read timeout of 120 s applies to each blocking read, not to the whole transfer.
      con.setReadTimeout(120000);
      con.setInstanceFollowRedirects(true);
      con.setRequestMethod("GET");
      con.setRequestProperty("User-Agent", UA);
      con.setRequestProperty("Accept", "application/json,text/plain,*/*");
      try {
        URL parsed = new URL(url);
        String referer = parsed.getProtocol() + "://" + parsed.getAuthority();
        con.setRequestProperty("Referer", referer + "/");
        con.setRequestProperty("Origin", referer);
      } catch (Exception ignored) {
      }
      int code = con.getResponseCode();
      // These statuses are reported as refused credentials before any body is read.
      if (code == 401 || code == 403 || code == 511 || code == 512 || code == 513) {
        throw new Exception("Username or password refused.");
      }
      InputStream stream = code >= 400 ? con.getErrorStream() : con.getInputStream();
      if (stream == null) {
        if (code >= 400) throw new Exception("Portal HTTP " + code);
        throw new Exception("Portal returned HTTP " + code + " with no body.");
      }
      // For other statuses of 400 or above the error body is still read under the cap, then
      // discarded; the exception carries only the code.
      String raw = readUtf8(stream, maxBytes).trim();
      if (code >= 400) throw new Exception("Portal HTTP " + code);
      // A body that is empty after trimming is reported as refused credentials.
      if (raw.length() == 0) throw new Exception("Username or password refused.");
      return raw;
    } finally {
      if (con != null) con.disconnect();
    }
  }

  /** Stream a portal body to a ".part" file, then move it over the destination. */
  static void fetchToFile(String url, File destination, int maxBytes) throws Exception {
    HttpURLConnection con = null;
    FileOutputStream out = null;
    // The download goes to destination plus ".part", so an existing destination is left untouched
    // until the whole body has arrived.
    File temp = new File(destination.getAbsolutePath() + ".part");
    try {
      con = (HttpURLConnection) new URL(url).openConnection();
      con.setConnectTimeout(20000);
      // Read timeout of 180 s per blocking read, longer than fetch.
      con.setReadTimeout(180000);
      con.setInstanceFollowRedirects(true);
      con.setRequestMethod("GET");
      con.setRequestProperty("User-Agent", UA);
      con.setRequestProperty("Accept", "application/json,text/plain,*/*");
      try {
        URL parsed = new URL(url);
        String referer = parsed.getProtocol() + "://" + parsed.getAuthority();
        con.setRequestProperty("Referer", referer + "/");
        con.setRequestProperty("Origin", referer);
      } catch (Exception ignored) {
      }
      int code = con.getResponseCode();
      if (code == 401 || code == 403 || code == 511 || code == 512 || code == 513) {
        throw new Exception("Username or password refused.");
      }
      InputStream stream = code >= 400 ? con.getErrorStream() : con.getInputStream();
      if (stream == null) throw new Exception("Portal returned HTTP " + code + " with no body.");
      out = new FileOutputStream(temp);
      byte[] buffer = new byte[16384];
      int total = 0, read;
      while ((read = stream.read(buffer)) >= 0) {
        total += read;
        // The size check runs before the chunk is written, so the temp file never exceeds
        // maxBytes; the partial file is removed in the finally block.
        if (total > maxBytes) throw new Exception("Portal response was too large.");
        out.write(buffer, 0, read);
      }
      // Closed and set to null before the status checks and rename, so the finally block does not
      // close it twice.
      out.close(); out = null;
      // An error status is still streamed into the temp file and then thrown, leaving the temp
      // file for cleanup.
      if (code >= 400) throw new Exception("Portal HTTP " + code);
      if (total == 0) throw new Exception("Username or password refused.");
      // The old destination is removed first so the rename has nothing in its way; if the rename
      // still fails, the exception is thrown and the temp file is deleted.
      if (destination.exists()) destination.delete();
      if (!temp.renameTo(destination)) throw new Exception("Could not save the line-up on this device.");
    } finally {
      if (out != null) { try { out.close(); } catch (Exception ignored) {} }
      // After a successful rename no temp file is left, so this removes only a failed download.
      if (temp.exists()) temp.delete();
      if (con != null) con.disconnect();
    }
  }

  static String readUtf8(InputStream stream, int cap) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    int total = 0;
    // Bytes are buffered and decoded as UTF-8 only at the end, so a multi-byte character split
    // across reads stays intact; the stream itself is not closed here.
    while ((read = stream.read(buffer)) >= 0) {
      total += read;
      // Checked before writing, so reading stops once the running total passes the cap.
      if (total > cap) throw new Exception("Portal response was too large.");
      out.write(buffer, 0, read);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  static String enc(String value) {
    try {
      // Form encoding turns null into "" and spaces into "+": "a b&c" becomes "a+b%26c".
      return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    } catch (Exception ignored) {
      return value;
    }
  }
}
