// Stand-in for the Lorrino backend (<apiKey>.backend.example/prod/api/client/*.php and its image host):
// a JDK HTTP server on 127.0.0.1 answering from stubs/server/lorrino/lorrino.json and serving its images/.
package com.lorrino.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LorrinoServer {

    private static final String API = "/prod/api/client/";
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final String[] DENSITIES = {"mdpi", "hdpi", "xhdpi", "xxhdpi"};

    private final Gson gson = new Gson();
    private final File images;
    private final Map<String, Map<String, Object>> apps;
    private final HttpServer http;
    // what clients defined, per API key: "cases" name -> states, "dObjs" name -> default, "actions"/"moments" name -> body
    private final Map<String, Map<String, Map<String, Object>>> defined = new HashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>();   // sessionID -> {apiKey, UUID}
    private final Map<String, List<Map<String, Object>>> records = new HashMap<>();
    private final Map<String, Object> assigned = new HashMap<>();

    public static LorrinoServer start() throws IOException {
        return new LorrinoServer(new File("stubs/server/lorrino"));
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Lorrino stand-in at " + start().baseUrl());
    }

    @SuppressWarnings("unchecked")
    public LorrinoServer(File dataDir) throws IOException {
        images = new File(dataDir, "images");
        Map<String, Object> data = gson.fromJson(new String(Files.readAllBytes(new File(dataDir, "lorrino.json").toPath()), "UTF-8"),
                new TypeToken<Map<String, Object>>() { }.getType());
        apps = (Map<String, Map<String, Object>>) data.get("apps");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Closes every connection: given a delay, the server first takes in one it was accepting, which with none would stay open unanswered. */
    public void stop() {
        http.stop(1);
    }

    /** Request bodies received on an endpoint ("visit.php", ...), oldest first. */
    public synchronized List<Map<String, Object>> requests(String endpoint) {
        return records.containsKey(endpoint) ? new ArrayList<>(records.get(endpoint)) : new ArrayList<Map<String, Object>>();
    }

    /** The state index (case) or value (dynamic object) last assigned under this name. */
    public synchronized Object assigned(String name) {
        return assigned.get(name);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (path.startsWith("/images/")) {
            File image = new File(images, path.substring("/images/".length()));
            send(exchange, image.isFile() ? 200 : 404, image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0], "image/png");
            return;
        }
        if (!path.startsWith(API)) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        String endpoint = path.substring(API.length());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> request = type != null && type.startsWith("multipart/") ? parts(body, type)
                : gson.<Map<String, Object>>fromJson(new String(body, "UTF-8"), new TypeToken<Map<String, Object>>() { }.getType());
        if (!records.containsKey(endpoint)) {
            records.put(endpoint, new ArrayList<Map<String, Object>>());
        }
        records.get(endpoint).add(request);
        send(exchange, 200, gson.toJson(reply(endpoint, request)).getBytes("UTF-8"), "application/json");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> reply(String endpoint, Map<String, Object> request) {
        Map<String, Object> reply = new LinkedHashMap<>();
        if (endpoint.equals("getExperience.php") || endpoint.equals("getFAQ.php") || endpoint.equals("visitExp.php")) {
            Map<String, Object> app = apps.get((String) request.get("apiKey"));
            if (app == null) {
                reply.put("e", "Unknown API key");
            } else if (endpoint.equals("getExperience.php")) {
                return experience(app, request);
            } else if (endpoint.equals("getFAQ.php")) {
                Map<String, Object> faqs = (Map<String, Object>) app.get("faqs");
                if (faqs.containsKey((String) request.get("faqCode"))) {
                    return (Map<String, Object>) faqs.get((String) request.get("faqCode"));
                }
            }
            return reply;
        }
        if (endpoint.equals("sync.php")) {
            String apiKey = (String) request.get("appoveAPIKey");
            if (!apps.containsKey(apiKey)) {
                reply.put("error", "Unknown API key");
                return reply;
            }
            String sessionId = "s" + (sessions.size() + 1);
            sessions.put(sessionId, new String[]{apiKey, (String) request.get("UUID")});
            return state(sessionId);
        }
        String sessionId = String.valueOf(request.get("sessionID"));
        if (!sessions.containsKey(sessionId)) {
            reply.put("error", "Unknown session");
            return reply;
        }
        Map<String, Map<String, Object>> kept = defined(sessions.get(sessionId)[0]);
        if (endpoint.equals("defineCase.php")) {
            kept.get("cases").put((String) request.get("caseName"), Integer.valueOf((String) request.get("numOfStates")));
        } else if (endpoint.equals("defineDObj.php")) {
            kept.get("dObjs").put((String) request.get("dObjName"), request.get("defaultValue"));
        } else if (endpoint.equals("defineActions.php") || endpoint.equals("defineMoments.php")) {
            String what = endpoint.equals("defineActions.php") ? "actions" : "moments";
            for (Map<String, Object> item : (List<Map<String, Object>>) request.get(what)) {
                kept.get(what).put((String) item.get("name"), item);
            }
        } else if (endpoint.equals("subSync.php") || endpoint.equals("visit.php") || endpoint.equals("event.php")
                || endpoint.equals("userInfo.php")) {
            return state(sessionId);
        }
        return reply;
    }

    private Map<String, Map<String, Object>> defined(String apiKey) {
        if (!defined.containsKey(apiKey)) {
            Map<String, Map<String, Object>> kept = new HashMap<>();
            for (String what : Arrays.asList("cases", "dObjs", "actions", "moments")) {
                kept.put(what, new LinkedHashMap<String, Object>());
            }
            defined.put(apiKey, kept);
        }
        return defined.get(apiKey);
    }

    /** The session's full state: case states and dynamic-object values for what the app defined, moments, known images (if any). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> state(String sessionId) {
        String apiKey = sessions.get(sessionId)[0];
        String user = sessions.get(sessionId)[1] != null ? sessions.get(sessionId)[1] : sessionId;
        Map<String, Object> app = apps.get(apiKey);
        Map<String, Object> cases = new LinkedHashMap<>();
        for (Map.Entry<String, Object> c : defined(apiKey).get("cases").entrySet()) {
            String index = String.valueOf(Math.abs((user + c.getKey()).hashCode()) % (Integer) c.getValue());
            cases.put(c.getKey(), index);
            assigned.put(c.getKey(), index);
        }
        Map<String, Object> dObjs = new LinkedHashMap<>();
        Map<String, Object> variants = (Map<String, Object>) app.get("dynamicObjects");
        for (Map.Entry<String, Object> d : defined(apiKey).get("dObjs").entrySet()) {
            List<Object> values = variants.containsKey(d.getKey()) ? (List<Object>) variants.get(d.getKey()) : Arrays.asList(d.getValue());
            int index = Math.abs((user + d.getKey()).hashCode()) % values.size();
            dObjs.put(d.getKey(), Arrays.asList(String.valueOf(index), values.get(index)));
            assigned.put(d.getKey(), values.get(index));
        }
        List<String> known = new ArrayList<>();
        List<Map<String, Object>> moments = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) app.get("moments")) {
            Map<String, Object> moment = new LinkedHashMap<>(m);
            moment.put("subObjects", screens(app, (String) m.get("screens"), known));
            moment.remove("screens");
            moments.add(moment);
        }
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("sessionID", sessionId);
        state.put("selectedStatePerCase", cases);
        state.put("selectedValuePerDObj", dObjs);
        state.put("moments", moments);
        if (!known.isEmpty()) {
            state.put("serverKnownUserImages", map("baseURL", baseUrl() + "/images",
                    "knownImages", map("cn", map("url", "", "fileNames", known))));
        }
        return state;
    }

    /** An onboarding (1), what's new (4, only when the app version changed) or coded (-1) experience, or "e". */
    @SuppressWarnings("unchecked")
    private Map<String, Object> experience(Map<String, Object> app, Map<String, Object> request) {
        int type = ((Number) request.get("expType")).intValue();
        boolean updated = !String.valueOf(request.get("appVersion")).equals(request.get("userLastAppVersion"));
        for (Map<String, Object> e : (List<Map<String, Object>>) app.get("experiences")) {
            int eType = ((Number) e.get("type")).intValue();
            if (type == -1 ? e.get("code").equals(request.get("expID")) : eType == type && (type != 4 || updated)) {
                List<String> names = new ArrayList<>();
                Map<String, Object> exp = map("n", e.get("n"), "c", e.get("code"), "values", screens(app, (String) e.get("screens"), names));
                if (!names.isEmpty()) {
                    Map<String, Object> perDevice = new LinkedHashMap<>();
                    for (int d = 0; d < DENSITIES.length; d++) {
                        List<List<String>> files = new ArrayList<>();
                        for (int i = d; i < names.size(); i += DENSITIES.length) {
                            files.add(Arrays.asList(String.valueOf(files.size()), names.get(i)));
                        }
                        perDevice.put(DENSITIES[d], files);
                    }
                    exp.put("images", map("baseURL", baseUrl() + "/images", "perDevice", perDevice));
                }
                return exp;
            }
        }
        return map("e", "No experience");
    }

    /** The named screens' elements; adds the per-density file names of their images that this server has to known. */
    @SuppressWarnings("unchecked")
    private List<Object> screens(Map<String, Object> app, String name, List<String> known) {
        List<Object> elements = (List<Object>) ((Map<String, Object>) app.get("screens")).get(name);
        for (Object element : elements) {
            Map<String, Object> e = (Map<String, Object>) element;
            if (String.valueOf(e.get("name")).startsWith("Image")) {
                for (Object urls : (List<Object>) e.get("")) {
                    for (Object file : gson.fromJson((String) urls, List.class)) {
                        if (new File(images, (String) file).isFile()) {
                            known.add((String) file);
                        }
                    }
                }
            }
        }
        return elements;
    }

    /** multipart/form-data parts: text parts as strings, file parts as their size in bytes. */
    private Map<String, Object> parts(byte[] body, String contentType) {
        Map<String, Object> parts = new LinkedHashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, LATIN1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String content = part.substring(split + 4, part.length() - 2);
                parts.put(name.group(1), part.substring(0, split).contains("filename=") ? (Object) content.length() : content);
            }
        }
        return parts;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
