package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on this machine that
 * keeps what it issued in memory. POST /login {name}, /token {user_id}, /token/replace {token},
 * /vip/pay {series_id, series_identifier, ...}; a refused call answers 400 or 403 with {"error"}.
 */
public class BackendServer {
    private static HttpServer server;
    private static final Map<String, String> users = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger lastId = new AtomicInteger();

    /** Starts the server on localhost at the given port, once. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JsonObject request = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        JsonObject answer = new JsonObject();
        int code = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/login":
                String name = text(request, "name");
                if (name.isEmpty()) {
                    code = 400;
                    answer.addProperty("error", "name is empty");
                } else {
                    String userId = "u" + lastId.incrementAndGet();
                    users.put(userId, name);
                    answer.addProperty("user_id", userId);
                }
                break;
            case "/token":
                if (users.containsKey(text(request, "user_id"))) {
                    issueToken(answer);
                } else {
                    code = 403;
                    answer.addProperty("error", "user is not signed in");
                }
                break;
            case "/token/replace":
                if (tokens.remove(text(request, "token"))) {
                    issueToken(answer);
                } else {
                    code = 403;
                    answer.addProperty("error", "token was not issued here");
                }
                break;
            case "/vip/pay":
                if (request.has("series_id") && request.get("series_id").getAsInt() > 0) {
                    JsonObject popup = new JsonObject();
                    popup.addProperty("id", lastId.incrementAndGet());
                    popup.addProperty("title", "VIP " + text(request, "series_identifier"));
                    answer.add("popup", popup);
                } else {
                    code = 400;
                    answer.addProperty("error", "no series");
                }
                break;
            default:
                code = 404;
                answer.addProperty("error", "no such call");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void issueToken(JsonObject answer) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        answer.addProperty("token", token);
        answer.addProperty("token_time", (int) (System.currentTimeMillis() / 1000));
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
