// Stand-in for the station's server: answers the app's requests from stubs/station/station.json and serves its media.
package com.sollavo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StationServer {

    private static File sDir;
    private static final Map<String, List<JSONObject>> RECORDED = new HashMap<>();
    private static HttpServer sServer;
    private static JSONObject sData;

    public static synchronized String start(int port) throws IOException {
        if (sServer == null) {
            sDir = new File(System.getProperty("sollavo.station.dir", "stubs/station"));
            try {
                sData = new JSONObject(new String(Files.readAllBytes(new File(sDir, "station.json").toPath()), "UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Bad station.json", e);
            }
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            sServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    StationServer.handle(exchange);
                }
            });
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.start();
        }
        return baseUrl();
    }

    // stops outside the lock: a request being answered may still ask for baseUrl(). Given a delay, the server
    // first takes in a connection it was accepting, which with none would stay open unanswered, and closes it too
    public static void stop() {
        HttpServer server;
        synchronized (StationServer.class) {
            server = sServer;
            sServer = null;
        }
        if (server != null) {
            server.stop(1);
        }
    }

    public static synchronized String baseUrl() {
        return "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
    }

    // What the app sent of one kind ("onPlay", "onEnd", "event", "purchasedItem"), oldest first
    public static List<JSONObject> recorded(String type) {
        synchronized (RECORDED) {
            List<JSONObject> list = RECORDED.get(type);
            return list != null ? new ArrayList<>(list) : Collections.<JSONObject>emptyList();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        byte[] body;
        try {
            if (path.startsWith("media/")) {
                File file = new File(sDir, path);
                if (!file.isFile() || path.contains("..")) {
                    throw new IllegalArgumentException("404 no such media " + path);
                }
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", mediaType(path));
                if (path.startsWith("media/live.")) {
                    live(exchange, body);
                    return;
                }
            } else {
                JSONObject args = new JSONObject(read(exchange.getRequestBody()));
                Object answer = answer(path, args);
                body = answer.toString().replace("{base}", baseUrl()).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (IllegalArgumentException | JSONException e) {
            String message = String.valueOf(e.getMessage());
            status = message.startsWith("404") ? 404 : 400;
            body = message.getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // A live stream does not end: its file again every second, until the listener goes or the server stops
    private static void live(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            while (true) {
                out.write(body);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            exchange.close();
        }
    }

    private static Object answer(String type, JSONObject args) throws JSONException {
        JSONObject station = station(args.optString("stationId", null));
        String source = args.isNull("source") || "null".equals(args.optString("source")) ? null : args.optString("source");
        switch (type) {
            case "stations":
                JSONArray stations = new JSONArray();
                JSONArray all = sData.getJSONArray("stations");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject info = new JSONObject();
                    for (String key : new String[]{"id", "name", "strapline", "logo"}) {
                        info.put(key, all.getJSONObject(i).opt(key));
                    }
                    stations.put(info);
                }
                return new JSONObject().put("stations", stations);
            case "clientFeatures":
                return get(station, "features");
            case "currentShow":
                return currentShow(station, ZonedDateTime.now());
            case "playingSongs":
                return playingSongs(station);
            case "homeTiles":
                JSONObject feeds = get(station, "feeds");
                JSONObject feed = feeds.optJSONObject(source != null ? source : "home");
                if (feed == null) {
                    throw new IllegalArgumentException("404 no feed " + source);
                }
                JSONObject answer = new JSONObject(feed.toString());
                JSONArray tiles = new JSONArray();
                for (int i = 0; i < feed.getJSONArray("tiles").length(); i++) {
                    JSONObject tile = tile(feed.getJSONArray("tiles").getString(i));
                    tiles.put(new JSONObject().put("id", tile.get("id"))
                            .put("item", new JSONObject().put("type", tile.getJSONObject("item").get("type"))));
                }
                return answer.put("tiles", tiles);
            case "homeTile":
                return tile(args.getString("id"));
            case "posts":
                String kind = args.getString("type");
                JSONArray posts = new JSONArray();
                JSONArray stationPosts = get(station, "posts");
                for (int i = 0; i < stationPosts.length(); i++) {
                    JSONObject post = stationPosts.getJSONObject(i);
                    if (kind.equals(post.getString("kind")) && (source == null || source.equals(post.optString("source")))) {
                        posts.put(post);
                    }
                }
                return new JSONObject().put("posts", posts);
            case "shows":
                return new JSONObject().put("shows", shows(station, ZonedDateTime.now(), "listen-again".equals(source)));
            case "onPlay":
                record(type, args);
                return station.has("preroll") ? station.get("preroll") : new JSONObject();
            case "registerPush":
                args.getString("regId");
                record(type, args);
                return new JSONObject();
            case "purchasedItem":
                args.getString("token");
                record(type, args);
                return new JSONObject();
            case "onEnd":
            case "event":
                record(type, args);
                return new JSONObject();
            default:
                throw new IllegalArgumentException("404 unknown request type " + type);
        }
    }

    // A station without its own value of a key shares the first station's
    private static <T> T get(JSONObject station, String key) throws JSONException {
        JSONObject owner = station.has(key) ? station : sData.getJSONArray("stations").getJSONObject(0);
        return (T) owner.get(key);
    }

    private static JSONObject station(String id) throws JSONException {
        JSONArray stations = sData.getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            if (id == null || id.equals(stations.getJSONObject(i).getString("id"))) {
                return stations.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no station " + id);
    }

    private static JSONObject tile(String id) throws JSONException {
        JSONArray tiles = sData.getJSONArray("tiles");
        for (int i = 0; i < tiles.length(); i++) {
            if (id.equals(tiles.getJSONObject(i).getString("id"))) {
                return tiles.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("404 no tile " + id);
    }

    // The show of the schedule on air now, else the station's non-stop show between the shows around now, on the live stream
    private static JSONObject currentShow(JSONObject station, ZonedDateTime now) throws JSONException {
        ZonedDateTime from = now.toLocalDate().atStartOfDay(now.getZone());
        ZonedDateTime to = from.plusDays(1);
        JSONArray episodes = episodes(station, now.toLocalDate(), now);
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.getJSONObject(i);
            ZonedDateTime start = ZonedDateTime.parse(episode.getString("startTime"));
            ZonedDateTime end = ZonedDateTime.parse(episode.getString("endTime"));
            if (!now.isBefore(start) && now.isBefore(end)) {
                return episode;
            }
            from = !end.isAfter(now) && end.isAfter(from) ? end : from;
            to = start.isAfter(now) && start.isBefore(to) ? start : to;
        }
        JSONObject show = new JSONObject(get(station, "nonStopShow").toString());
        return onLive(station, show).put("id", show.getString("id") + "-" + now.toLocalDate())
                .put("startTime", iso(from)).put("endTime", iso(to));
    }

    // Past episodes with their recordings for listen-again, else this week's schedule from today
    private static JSONArray shows(JSONObject station, ZonedDateTime now, boolean past) throws JSONException {
        JSONArray shows = new JSONArray();
        for (int day = past ? -7 : 0; day <= (past ? 0 : 6); day++) {
            JSONArray episodes = episodes(station, now.toLocalDate().plusDays(day), now);
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject episode = episodes.getJSONObject(i);
                if (!past || (!ZonedDateTime.parse(episode.getString("endTime")).isAfter(now) && episode.has("onDemandUrl"))) {
                    if (past) {
                        episode.put("streamUrl", episode.get("onDemandUrl")).put("streamType", episode.get("onDemandType"));
                    }
                    shows.put(episode);
                }
            }
        }
        return shows;
    }

    // The schedule's slots on that day ("days": ISO weekdays 1..7, all days when absent), with times and the live stream
    private static JSONArray episodes(JSONObject station, LocalDate date, ZonedDateTime now) throws JSONException {
        JSONArray slots = get(station, "schedule");
        JSONArray episodes = new JSONArray();
        DayOfWeek weekday = date.getDayOfWeek();
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            JSONArray days = slot.optJSONArray("days");
            boolean onAir = days == null;
            for (int d = 0; days != null && d < days.length(); d++) {
                onAir |= days.getInt(d) == weekday.getValue();
            }
            if (onAir) {
                ZonedDateTime start = date.atTime(LocalTime.parse(slot.getString("start"))).atZone(now.getZone());
                ZonedDateTime end = "24:00".equals(slot.getString("end")) ? date.plusDays(1).atStartOfDay(now.getZone())
                        : date.atTime(LocalTime.parse(slot.getString("end"))).atZone(now.getZone());
                JSONObject episode = onLive(station, new JSONObject(slot.toString()));
                episode.remove("days");
                episode.remove("start");
                episode.remove("end");
                episode.put("id", slot.getString("id") + "-" + date).put("startTime", iso(start)).put("endTime", iso(end));
                episodes.put(episode);
            }
        }
        return episodes;
    }

    private static JSONObject onLive(JSONObject station, JSONObject show) throws JSONException {
        JSONObject live = get(station, "liveStream");
        return show.put("streamUrl", live.get("streamUrl")).put("streamType", live.get("streamType"));
    }

    private static String iso(ZonedDateTime time) {
        return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    // The songs follow each other by their durations since midnight UTC, over and over: the one playing now first
    private static JSONObject playingSongs(JSONObject station) throws JSONException {
        JSONArray songs = get(station, "songs");
        long total = 0;
        for (int i = 0; i < songs.length(); i++) {
            total += songs.getJSONObject(i).getLong("duration");
        }
        long second = (System.currentTimeMillis() / 1000) % 86400 % total;
        int current = 0;
        while (second >= songs.getJSONObject(current).getLong("duration")) {
            second -= songs.getJSONObject(current).getLong("duration");
            current++;
        }
        JSONArray played = new JSONArray();
        for (int i = 0; i < songs.length(); i++) {
            played.put(songs.get((current - i + songs.length()) % songs.length()));
        }
        return new JSONObject().put("songs", played).put("isLive", true);
    }

    private static void record(String type, JSONObject args) {
        synchronized (RECORDED) {
            if (!RECORDED.containsKey(type)) {
                RECORDED.put(type, new ArrayList<JSONObject>());
            }
            RECORDED.get(type).add(args);
        }
    }

    private static String mediaType(String path) {
        if (path.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        }
        if (path.endsWith(".aac")) {
            return "audio/aac";
        }
        if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return path.endsWith(".png") ? "image/png" : "audio/mpeg";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        String text = bytes.toString("UTF-8");
        return text.isEmpty() ? "{}" : text;
    }
}
