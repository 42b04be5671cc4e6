// A stand-in for the Modrinth API, written for this project so the updater can run without the
// internet. It serves only a project's version list, read from <dataDir>/<id>.json.
package stubs.modrinth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModrinthServer {
    private static final Gson GSON = new Gson();
    private static final Pattern VERSIONS = Pattern.compile("/v2/project/([^/]+)/version/?");

    private final HttpServer server;
    private final Path dataDir;

    private ModrinthServer(HttpServer server, Path dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    public static ModrinthServer start(Path dataDir, int port) throws IOException {
        // Bound by address rather than by name, so it is 127.0.0.1 and nothing else.
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        ModrinthServer stub = new ModrinthServer(HttpServer.create(new InetSocketAddress(loopback, port), 0), dataDir);
        stub.server.createContext("/", exchange -> {
            try (exchange) {
                stub.handle(exchange);
            }
        });
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/v2";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher m = VERSIONS.matcher(exchange.getRequestURI().getPath());
        if (!exchange.getRequestMethod().equals("GET") || !m.matches() || !Files.isRegularFile(dataDir.resolve(m.group(1) + ".json"))) {
            send(exchange, 404, error("not_found", "the requested project was not found"));
        } else {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Set<String> loaders = jsonSet(query.get("loaders"));
            Set<String> games = jsonSet(query.get("game_versions"));
            // Read on every request, so edits to the data show up without a restart.
            JsonArray result = new JsonArray();
            for (JsonElement v : JsonParser.parseString(Files.readString(dataDir.resolve(m.group(1) + ".json"))).getAsJsonArray()) {
                if (matches(v.getAsJsonObject(), "loaders", loaders) && matches(v.getAsJsonObject(), "game_versions", games)) {
                    result.add(v);
                }
            }
            send(exchange, 200, result);
        }
    }

    // A null filter means the parameter was absent, so every version passes it.
    private static boolean matches(JsonObject version, String field, Set<String> wanted) {
        if (wanted == null) return true;
        for (JsonElement value : version.has(field) ? version.getAsJsonArray(field) : new JsonArray()) {
            if (wanted.contains(value.getAsString())) return true;
        }
        return false;
    }

    private static Set<String> jsonSet(String json) {
        if (json == null) return null;
        Set<String> set = new HashSet<>();
        JsonParser.parseString(json).getAsJsonArray().forEach(e -> set.add(e.getAsString()));
        return set;
    }

    // Split before decoding, so an encoded '&' or '=' inside a value stays part of it.
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JsonElement error(String code, String description) {
        return GSON.toJsonTree(Map.of("error", code, "description", description));
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ModrinthServer stub = start(Path.of(args[0]), args.length == 2 ? Integer.parseInt(args[1]) : 25585);
        // The server's dispatcher thread is not a daemon, so the JVM keeps serving after main returns.
        System.out.println("Modrinth stand-in serving " + stub.apiUrl());
    }
}
