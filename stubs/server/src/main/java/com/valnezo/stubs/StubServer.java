package com.valnezo.stubs;

// Stand-in for the SDK's own API server (the host EventUploader.apiHost() names): open ids, hot
// keywords, promotions, GIF search, whitelist deltas, event intake and ad slot config, all worked
// out from catalogue.tsv and what the server was told. The ad network stand-in (AdNetwork) and the
// image files (Images) are served on the same port. Run alone: StubServer <port>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final int PAGE_SIZE = 8;
    private static final int ACTION_INSERT = 0;
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_CLEAR = -1;

    /** One whitelist change; version is the server version it made. */
    private static final class Change {
        final int version;
        final String word;
        final int action;

        Change(int version, String word, int action) {
            this.version = version;
            this.word = word;
            this.action = action;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalogue catalogue;
    private final AdNetwork adNetwork;

    private final Map<String, String> openIds = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, String>> eventBatches = new ArrayList<>();
    private final List<String> adEvents = new ArrayList<>();
    private final List<Change> whitelist = new ArrayList<>();
    private int whitelistVersion;
    private int sessionCounter;
    private volatile boolean failEvents;
    private volatile boolean down;

    private StubServer(int port) throws IOException {
        catalogue = Catalogue.load();
        adNetwork = new AdNetwork(this);
        for (String word : catalogue.whitelist) {
            whitelistInsert(word);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    Catalogue catalogue() {
        return catalogue;
    }

    // ---- what tests read and set ----

    /** Each event object of every accepted event_list, as JSON text, in arrival order. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** One map per accepted event upload: "app_id", "openid", "count". */
    public synchronized List<Map<String, String>> eventBatches() {
        return new ArrayList<>(eventBatches);
    }

    /** While set, event intake answers status 1 and keeps nothing. */
    public void failEvents(boolean fail) {
        failEvents = fail;
    }

    /** While set, every path answers HTTP 503. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** Each /ad/platform/event/callback report: its raw query, a newline, its body. */
    public synchronized List<String> adEvents() {
        return new ArrayList<>(adEvents);
    }

    /** Each ad network hit (/gai/ad, /gai/exposure, /gai/click): path + "?" + raw query. */
    public List<String> adHits() {
        return adNetwork.hits();
    }

    public synchronized int whitelistVersion() {
        return whitelistVersion;
    }

    public synchronized void whitelistInsert(String word) {
        whitelist.add(new Change(++whitelistVersion, word, ACTION_INSERT));
    }

    public synchronized void whitelistDelete(String word) {
        whitelist.add(new Change(++whitelistVersion, word, ACTION_DELETE));
    }

    public synchronized void whitelistClear() {
        whitelist.add(new Change(++whitelistVersion, null, ACTION_CLEAR));
    }

    // ---- request handling ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (down) {
                send(exchange, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange);
            switch (path) {
                case "/user/openid":
                    sendJson(exchange, 200, openId(q.get("identity")));
                    break;
                case "/hot/keyword":
                    sendJson(exchange, 200, ok(catalogue.hotKeywords(), null));
                    break;
                case "/promotion/text":
                    sendJson(exchange, 200, promotions(catalogue.matchText(q.get("text")), q.get("position")));
                    break;
                case "/promotion/open":
                    sendJson(exchange, 200, promotions(catalogue.related(q.get("id")), q.get("position")));
                    break;
                case "/gif/search":
                    search(exchange, q.get("keyword"), q.get("page"));
                    break;
                case "/whitelist/sync":
                    sendJson(exchange, 200, whitelistSince(parseInt(q.get("version"), 0)));
                    break;
                case "/private/v2/event/callback":
                    sendJson(exchange, 200, intake(body(exchange)));
                    break;
                case "/ad/platform/promotion/config":
                    sendJson(exchange, 200, ok(slotConfig(), null));
                    break;
                case "/ad/platform/event/callback":
                    String report = (exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery())
                            + "\n" + body(exchange);
                    synchronized (this) {
                        adEvents.add(report);
                    }
                    sendJson(exchange, 200, ok(null, null));
                    break;
                default:
                    if (path.startsWith("/img/")) {
                        image(exchange, path.substring("/img/".length()), q);
                    } else if (path.startsWith("/gai/") || path.startsWith("/page/")) {
                        adNetwork.handle(exchange, path);
                    } else {
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String openId(String identity) {
        if (identity == null || identity.isEmpty()) {
            return failure(1, "identity missing");
        }
        String openId = openIds.computeIfAbsent(identity, k -> "oid-" + (openIds.size() + 1));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("openid", openId);
        return ok(data, null);
    }

    private String promotions(List<Catalogue.Entry> matches, String positionParam) {
        int position = Math.max(0, parseInt(positionParam, 0));
        List<Object> page = new ArrayList<>();
        for (int i = position; i < matches.size() && i < position + PAGE_SIZE; i++) {
            page.add(adInfo(matches.get(i)));
        }
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("page", position / PAGE_SIZE + 1);
        pagination.put("has_more", position + PAGE_SIZE < matches.size());
        return ok(page, pagination);
    }

    private Map<String, Object> adInfo(Catalogue.Entry e) {
        String base = baseUrl();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", e.id);
        info.put("type", e.type);
        info.put("primary_image_url", base + "/img/" + e.id + ".gif");
        info.put("secondary_image_url", base + "/img/" + e.id + ".png");
        info.put("fallback_image_url", base + "/img/" + e.id + "-fallback.png?w=" + e.width + "&h=" + e.height);
        String landing = e.extras.get("landing");
        info.put("landing_url", landing == null ? null : base + landing);
        info.put("width", e.width);
        info.put("height", e.height);
        if (e.type == Catalogue.TYPE_BANNER) {
            Map<String, Object> banner = new LinkedHashMap<>();
            banner.put("image_url", base + "/img/" + e.id + ".png");
            banner.put("display_mode", parseInt(e.extras.get("display_mode"), 0));
            banner.put("width", e.width);
            banner.put("height", e.height);
            info.put("banner", banner);
            Map<String, Object> placement = new LinkedHashMap<>();
            placement.put("pid", e.extras.get("pid"));
            info.put("placement", placement);
        }
        return info;
    }

    /** The page-th best match (page counts from 1), or status 404 without data. */
    private void search(HttpExchange exchange, String keyword, String pageParam) throws IOException {
        List<Catalogue.Entry> matches = catalogue.search(keyword);
        int index = Math.max(1, parseInt(pageParam, 1)) - 1;
        if (index >= matches.size()) {
            sendJson(exchange, 200, failure(404, "no image for " + keyword));
            return;
        }
        Catalogue.Entry e = matches.get(index);
        String base = baseUrl();
        String sessionId;
        synchronized (this) {
            sessionId = "sess-" + (++sessionCounter);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", e.id);
        info.put("session_id", sessionId);
        info.put("image_url", base + "/img/" + e.id + ".gif");
        info.put("width", e.width);
        info.put("height", e.height);
        info.put("type", e.type == Catalogue.TYPE_SPONSORED ? 1 : 0);
        if (e.type == Catalogue.TYPE_SPONSORED) {
            Map<String, Object> ad = new LinkedHashMap<>();
            ad.put("ad_info", adInfo(e));
            ad.put("ad_guid", "guid-" + e.id + "-" + sessionId);
            ad.put("image_url", base + "/img/" + e.id + "-icon.png?w=48&h=48");
            ad.put("labels", pair(e.extras.get("labels"), ""));
            ad.put("text_colors", pair(e.extras.get("colors"), null));
            Map<String, Object> caption = new LinkedHashMap<>();
            caption.put("text", e.extras.get("caption"));
            caption.put("background_color", e.extras.get("caption_bg"));
            caption.put("text_color", e.extras.get("caption_color"));
            caption.put("icons", new Object[]{base + "/img/" + e.id + "-badge.gif?w=32&h=32", null});
            ad.put("caption", caption);
            info.put("ad", ad);
        }
        sendJson(exchange, 200, ok(info, null));
    }

    /** "a|b" as a two-element array; an empty part becomes empty. */
    private static Object[] pair(String value, String empty) {
        String[] parts = (value == null ? "|" : value).split("\\|", -1);
        Object[] out = new Object[2];
        for (int i = 0; i < 2; i++) {
            out[i] = i < parts.length && !parts[i].isEmpty() ? parts[i] : empty;
        }
        return out;
    }

    /** Changes after version; after a clear, only the changes that follow the last clear. */
    private synchronized String whitelistSince(int version) {
        boolean clear = false;
        List<Object> entries = new ArrayList<>();
        for (Change c : whitelist) {
            if (c.version <= version) continue;
            if (c.action == ACTION_CLEAR) {
                clear = true;
                entries.clear();
            } else {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("word", c.word);
                entry.put("action", c.action);
                entries.add(entry);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version", whitelistVersion);
        data.put("clear", clear);
        data.put("entries", entries);
        return ok(data, null);
    }

    @SuppressWarnings("unchecked")
    private String intake(String body) {
        Map<String, Object> json;
        try {
            json = (Map<String, Object>) Json.parse(body);
        } catch (RuntimeException e) {
            return failure(2, "unreadable body: " + e.getMessage());
        }
        if (failEvents) {
            return failure(1, "event intake failing (test switch)");
        }
        List<Object> list = json.get("event_list") instanceof List ? (List<Object>) json.get("event_list") : List.of();
        synchronized (this) {
            for (Object event : list) {
                events.add(Json.write(event));
            }
            Map<String, String> batch = new LinkedHashMap<>();
            batch.put("app_id", String.valueOf(json.get("app_id")));
            batch.put("openid", String.valueOf(json.get("openid")));
            batch.put("count", String.valueOf(list.size()));
            eventBatches.add(batch);
        }
        return ok(null, null);
    }

    private Map<String, Object> slotConfig() {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Catalogue.Slot s : catalogue.slots) {
            Map<String, Object> slot = new LinkedHashMap<>();
            slot.put("ad_type", s.adType);
            slot.put("adslot_id", s.id);
            slot.put("ad_space", s.space);
            slot.put("platform", "gai");
            slot.put("request_url", baseUrl() + "/gai/ad?slot=" + s.id);
            data.put(s.adType, slot);
        }
        return data;
    }

    /** /img/<name>.gif|.png: size from the query (w, h), else the catalogue entry, else 100x100. */
    private void image(HttpExchange exchange, String file, Map<String, String> q) throws IOException {
        int dot = file.lastIndexOf('.');
        String format = dot < 0 ? "" : file.substring(dot + 1);
        if (!format.equals("gif") && !format.equals("png")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.substring(0, dot);
        Catalogue.Entry e = catalogue.find(name);
        int width = parseInt(q.get("w"), e != null ? e.width : 100);
        int height = parseInt(q.get("h"), e != null ? e.height : 100);
        send(exchange, 200, "image/" + format, Images.render(name, format, width, height));
    }

    // ---- helpers, shared with AdNetwork ----

    private static String ok(Object data, Object pagination) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", 0);
        reply.put("msg", "");
        reply.put("data", data);
        if (pagination != null) reply.put("pagination", pagination);
        return Json.write(reply);
    }

    private static String failure(int status, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("msg", msg);
        return Json.write(reply);
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
