package com.eltetor.stubs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad network's server (an ad service is not rebuilt here), on localhost. It
 * answers the adapter's init and ad requests the plain way: init may continue only for the API key
 * it was started with, an ad request fills only the ad units it was started with, and each fill
 * points at a small VAST document that it serves. It keeps every request it received.
 */
public class AdServer {

    /** One request as it reached the server. */
    public static class Received {
        public final String path;
        public final String apiKey;
        public final String body;

        Received(String path, String apiKey, String body) {
            this.path = path;
            this.apiKey = apiKey;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " [X-Api-Key: " + apiKey + "] " + body;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final String apiKey;
    private final List<String> adUnits;
    private final HttpServer server;
    private int adRequests = 0;

    public AdServer(String apiKey, String... adUnits) throws IOException {
        this.apiKey = apiKey;
        this.adUnits = Arrays.asList(adUnits);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ironsource-adapter/init", this::init);
        server.createContext("/vast/ad", this::ad);
        server.createContext("/vast/", this::vast);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private Received receive(HttpExchange exchange) throws IOException {
        Received r = new Received(exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("X-Api-Key"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        received.add(r);
        return r;
    }

    private void init(HttpExchange exchange) throws IOException {
        Received r = receive(exchange);
        answer(exchange, 200, "application/json", "{\"can_continue\":" + apiKey.equals(r.apiKey) + "}");
    }

    private void ad(HttpExchange exchange) throws IOException {
        Received r = receive(exchange);
        String adUnit = JsonParser.parseString(r.body).getAsJsonObject().get("ad_unit_id").getAsString();
        if (!adUnits.contains(adUnit)) {
            answer(exchange, 204, null, null);
            return;
        }
        int id;
        synchronized (this) {
            id = ++adRequests;
        }
        answer(exchange, 200, "application/json",
                "{\"ad_request_id\":\"" + id + "\",\"vast_url\":\"" + url() + "vast/" + id + ".xml\"}");
    }

    private void vast(HttpExchange exchange) throws IOException {
        receive(exchange);
        answer(exchange, 200, "application/xml", "<VAST version=\"3.0\"><Ad id=\"1\"><InLine>"
                + "<AdSystem>stand-in</AdSystem><AdTitle>stand-in</AdTitle>"
                + "<Impression><![CDATA[" + url() + "impression]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:05</Duration>"
                + "<VideoClicks><ClickThrough><![CDATA[" + url() + "click]]></ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + "<![CDATA[" + url() + "media/ad.mp4]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
