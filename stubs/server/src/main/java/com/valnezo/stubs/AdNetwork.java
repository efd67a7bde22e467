package com.valnezo.stubs;

// Stand-in for the ad network the SDK's GaiTracker talks to (the request_url of each ad slot):
// /gai/ad answers a creative in the format GaiTracker reads, /gai/exposure and /gai/click record
// each hit, /page/<id>.html is the landing page an ad opens. Served by StubServer on its port.

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AdNetwork {
    private final StubServer server;
    private final List<String> hits = new ArrayList<>();
    private long nextSckId = 1000;

    AdNetwork(StubServer server) {
        this.server = server;
    }

    synchronized List<String> hits() {
        return new ArrayList<>(hits);
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> q = StubServer.query(exchange);
        if (path.equals("/gai/ad")) {
            record(exchange);
            StubServer.sendJson(exchange, 200, creative(q));
        } else if (path.equals("/gai/exposure") || path.equals("/gai/click")) {
            record(exchange);
            StubServer.send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/page/") && path.endsWith(".html")) {
            String id = path.substring("/page/".length(), path.length() - ".html".length());
            String html = "<!DOCTYPE html><html><head><title>" + id + "</title></head>"
                    + "<body><h1>" + id + "</h1><p>Landing page of " + id + ".</p></body></html>";
            StubServer.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void record(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        hits.add(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
    }

    /** A creative for the slot when the request carries md, nonce and signature. */
    private String creative(Map<String, String> q) {
        Map<String, Object> reply = new LinkedHashMap<>();
        String slotId = q.get("slot");
        Catalogue.Slot slot = slotId == null ? null : server.catalogue().slot(slotId);
        if (slot == null || isEmpty(q.get("md")) || isEmpty(q.get("nonce")) || isEmpty(q.get("signature"))) {
            reply.put("code", "1");
            reply.put("desc", "bad request");
            return Json.write(reply);
        }
        long sckId;
        synchronized (this) {
            sckId = nextSckId++;
        }
        String base = server.baseUrl();
        String tail = "?slot=" + slot.id + "&sck_id=" + sckId;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("imageUrl", base + "/img/ad-" + slot.id + ".gif?w=300&h=300");
        data.put("activityUrl", base + "/page/" + slot.id + ".html");
        data.put("reportExposureUrl", base + "/gai/exposure" + tail);
        data.put("reportClickUrl", base + "/gai/click" + tail);
        data.put("sckId", sckId);
        data.put("extTitle", slot.title);
        data.put("extDesc", slot.desc);
        reply.put("code", "0");
        reply.put("desc", "ok");
        reply.put("data", data);
        return Json.write(reply);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
