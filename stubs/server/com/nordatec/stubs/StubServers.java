/*
 * Loads both JSON files once per server start and answers every request in one handler: the path
 * picks a route, game API routes wrap their data as status, meta.count and data, known stream ids
 * give meta.code and data.items, and other paths get an empty body.
 */
package com.nordatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the game's web API (account info and search, clan info, login page, logout) and
 * the news stream server: one local HTTP server answering from game.json and streams.json.
 * start() sets the system properties wot.api.url and meople.url that point the app at it.
 */
public class StubServers {

    /**
     * Starts the server once per JVM (the running one is found through wot.api.url, whichever
     * class loader asks) and returns its base URL.
     */
    public static synchronized String start() {
        String running = System.getProperty("wot.api.url");
        if (running != null && running.startsWith("http://127.0.0.1:")) {
            return running;
        }
        HttpServer server;
        try {
            final JsonObject game = load("/game.json");
            final JsonObject streams = load("/streams.json");
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange, game, streams);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("wot.api.url", url);
        System.setProperty("meople.url", url);
        return url;
    }

    private static JsonObject load(String resource) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(StubServers.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void answer(HttpExchange exchange, JsonObject game, JsonObject streams) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // The game API's first path segment is the region code, which is ignored.
        String route = path.startsWith("/stream/") ? "/stream/" : path.substring(Math.max(0, path.indexOf('/', 1)));
        JsonObject accounts = game.getAsJsonObject("accounts");
        JsonElement data;
        int count;
        switch (route) {
            case "/wot/account/info/": {
                JsonObject result = new JsonObject();
                for (String id : query.get("account_id").split(",")) {
                    JsonObject account = accounts.has(id) ? accounts.getAsJsonObject(id).deepCopy() : null;
                    if (account != null && account.has("private")) {
                        JsonObject priv = account.remove("private").getAsJsonObject();
                        // The private part stays only when access_token is "token-" plus this id,
                        // the form the login route hands out; grouped_contacts also needs extra to
                        // name private.grouped_contacts.
                        if (("token-" + id).equals(query.get("access_token"))) {
                            if (!String.valueOf(query.get("extra")).contains("private.grouped_contacts")) {
                                priv.remove("grouped_contacts");
                            }
                            account.add("private", priv);
                        }
                    }
                    result.add(id, account == null ? JsonNull.INSTANCE : account);
                }
                data = result;
                count = result.size();
                break;
            }
            case "/wot/account/list/": {
                JsonArray result = new JsonArray();
                String search = query.get("search").toLowerCase(Locale.ROOT);
                for (Map.Entry<String, JsonElement> entry : accounts.entrySet()) {
                    JsonObject account = entry.getValue().getAsJsonObject();
                    if (account.get("nickname").getAsString().toLowerCase(Locale.ROOT).startsWith(search)) {
                        JsonObject found = new JsonObject();
                        found.add("account_id", account.get("account_id"));
                        found.add("nickname", account.get("nickname"));
                        result.add(found);
                    }
                }
                data = result;
                count = result.size();
                break;
            }
            case "/wgn/clans/info/": {
                JsonObject clans = game.getAsJsonObject("clans");
                JsonObject result = new JsonObject();
                for (String id : query.get("clan_id").split(",")) {
                    result.add(id, clans.has(id) ? clans.get(id) : JsonNull.INSTANCE);
                }
                data = result;
                count = result.size();
                break;
            }
            case "/wot/auth/login/": {
                // Plain stand-in for the sign-in page: the data's login account signs in at once.
                String id = game.get("login_account").getAsString();
                String redirect = query.get("redirect_uri");
                exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                        + "status=ok&access_token=token-" + id
                        + "&nickname=" + URLEncoder.encode(accounts.getAsJsonObject(id).get("nickname").getAsString(), "UTF-8")
                        + "&account_id=" + id
                        + "&expires_at=" + (System.currentTimeMillis() / 1000 + 14 * 24 * 3600));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            case "/wot/auth/logout/":
                data = JsonNull.INSTANCE;
                count = 0;
                break;
            case "/stream/": {
                String id = path.substring("/stream/".length()).replace("/", "");
                if (!streams.has(id)) {
                    // An unknown feed id is an error, so that a test can make one feed fail.
                    send(exchange, 404, "");
                    return;
                }
                JsonObject meta = new JsonObject();
                meta.addProperty("code", 200);
                JsonObject items = new JsonObject();
                items.add("items", streams.get(id));
                JsonObject body = new JsonObject();
                body.add("meta", meta);
                body.add("data", items);
                send(exchange, 200, body.toString());
                return;
            }
            default:
                // The sign-in redirect target (/<region>/blank/) and anything else: an empty page.
                send(exchange, path.endsWith("/blank/") ? 200 : 404, "");
                return;
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("count", count);
        JsonObject body = new JsonObject();
        body.addProperty("status", "ok");
        body.add("meta", meta);
        body.add("data", data);
        send(exchange, 200, body.toString());
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // An empty body is sent with length -1 because, in the JDK server, 0 means a chunked body
        // of any length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
