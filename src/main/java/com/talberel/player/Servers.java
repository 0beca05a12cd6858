/*
 * Supplies the list of player servers. load asks two registry URLs in turn for a JSON object
 * holding a servers array, and falls back to a fixed built-in list when neither gives a usable
 * entry. fetch performs the HTTP request and parsing, and normalizes each server URL through
 * Session.normalizePortal. indexOf maps a stored server id or portal address back to a position in
 * the loaded list. load does blocking network I/O, with up to 8 s to connect and 10 s to read for
 * each URL.
 */
package com.talberel.player;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Player server list: remote registry with a built-in fallback. */
final class Servers {
    static final class Row {
        String id,name,url;
        Row(String id,String name,String url){ this.id=id; this.name=name; this.url=url; }
        /**
         * toString returns the name, so adapters that show objects as text list the server names.
         */
        @Override public String toString(){ return name; }
    }

    /** Built-in fallback, used when no registry returns servers. */
    static ArrayList<Row> fallback() {
        ArrayList<Row> a = new ArrayList<>();
        a.add(new Row("dream", "Alpha Server", "http://stream-one.example:8880"));
        a.add(new Row("8k", "Beta Server", "http://stream-two.example"));
        a.add(new Row("sly", "Gamma Server", "http://stream-three.example"));
        return a;
    }

    static ArrayList<Row> load() {
        String[] urls = { "https://www.player-registry.example/api/player-servers", "https://player-registry.example/api/player-servers" };
        // The URLs are tried in order. A thrown exception or an empty list moves on to the next
        // URL, and the first non-empty list is returned.
        for (String u : urls) {
            try {
                ArrayList<Row> list = fetch(u);
                if (list.size()>0) return list;
            } catch (Exception ignored) {}
        }
        return fallback();
    }

    private static ArrayList<Row> fetch(String url) throws Exception {
        HttpURLConnection c=null; try {
            c=(HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setInstanceFollowRedirects(true);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "OrbitPlayer/5.1.0 (Android; official player)");
            // An error response is read from the error stream, so its body still reaches the JSON
            // parser. A body that is not a JSON object makes the constructor throw, and load then
            // treats that URL as failed.
            InputStream in = c.getResponseCode()>=400 ? c.getErrorStream() : c.getInputStream();
            if(in==null) throw new Exception("empty");
            BufferedReader r=new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder b=new StringBuilder(); char[] buf=new char[2048]; int n;
            while((n=r.read(buf))>=0) b.append(buf,0,n);
            JSONObject json=new JSONObject(b.toString());
            JSONArray arr=json.optJSONArray("servers");
            ArrayList<Row> list=new ArrayList<>();
            // A missing or non-array servers field gives an empty list, which load treats the same
            // as a failure.
            if(arr==null) return list;
            for(int i=0;i<arr.length();i++){
                JSONObject o=arr.optJSONObject(i); if(o==null) continue;
                String name=o.optString("name",""); String u=o.optString("url","");
                // The id falls back to the name. An entry without a name or url is skipped.
                String id=o.optString("id", name);
                if(name.length()==0 || u.length()==0) continue;
                list.add(new Row(id, name, Session.normalizePortal(u)));
            }
            return list;
        } finally { if(c!=null) c.disconnect(); }
    }

    /** Index of the configured server, or 0. */
    static int indexOf(ArrayList<Row> servers, String configured) {
        // A null setting, or no match below, gives index 0, so the first server is the default.
        if (configured == null) return 0;
        String cn = Session.normalizePortal(configured).toLowerCase();
        for (int i=0;i<servers.size();i++) {
            Row r=servers.get(i);
            if (configured.equals(r.id)) return i;
            if (cn.equals(Session.normalizePortal(r.url).toLowerCase())) return i;
        }
        return 0;
    }
}
