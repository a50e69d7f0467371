/*
 * ApiStub: a small stand-in for the app's PHP JSON API (auth.php, bayi.php, cekici.php,
 * musteri.php, talepler.php, ortak.php), for tests and the local start. It is not the real
 * server and has no hardening.
 *
 * - Serves GET /api/<file>.php?action=...&k=v and POST /api/<file>.php with a JSON body on
 *   127.0.0.1 only, answering {"success", "data", "message"} as UTF-8 JSON.
 * - State comes from the class-path resource /stub-data.json (see StubActions for the shape).
 *   Every answer is computed from the live data() object on each request.
 * - Tokens come as "Authorization: Bearer <token>" and are kept in memory.
 */
package com.example.atakasistans.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStub {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /** "@N" or "@N HH:mm" in the data file: today plus N days. */
    private static final Pattern REL_DATE = Pattern.compile("^@([+-]?\\d+)( \\d{2}:\\d{2})?$");

    private final int port;
    private HttpServer server;
    private JsonObject data;
    /** token -> {rol, user id}. */
    final Map<String, String[]> tokens = new HashMap<>();
    /** bayi id -> last issued one-time code. */
    final Map<String, String> otps = new HashMap<>();
    private final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<>());
    final SecureRandom random = new SecureRandom();
    private final StubActions actions = new StubActions(this);

    public ApiStub(int port) {
        this.port = port;
        reset();
    }

    public static int defaultPort() { return Integer.getInteger("atak.stub.port", 8089); }

    public synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("ApiStub: port " + port + " kullanılamıyor", e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        HttpServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) s.stop(0);
    }

    /** The bound port (useful when constructed with port 0). */
    public synchronized int port() { return server != null ? server.getAddress().getPort() : port; }

    public synchronized void reset() {
        try (InputStream in = ApiStub.class.getResourceAsStream("/stub-data.json")) {
            if (in == null) throw new IllegalStateException("stub-data.json sınıf yolunda yok");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            data = resolveDates(root, LocalDate.now()).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        tokens.clear();
        otps.clear();
        requests.clear();
    }

    /** The live, mutable data root. Changes made here show in every later answer. */
    public JsonObject data() { return data; }

    /** Snapshot of the request log: {"method","file","action","auth"} per request. */
    public List<JsonObject> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ApiStub stub = new ApiStub(defaultPort());
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("ApiStub http://127.0.0.1:" + stub.port() + "/api/ üzerinde çalışıyor");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ HTTP

    /** An answer with success=false and the given HTTP status. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject env;
        try {
            String path = ex.getRequestURI().getPath(), file = path.substring(path.lastIndexOf('/') + 1);
            String auth = ex.getRequestHeaders().getFirst("Authorization"), query = ex.getRequestURI().getRawQuery();
            JsonObject params = new JsonObject();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) params.addProperty(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed;
            try {
                parsed = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
            } catch (RuntimeException e) {
                parsed = JsonNull.INSTANCE;
            }
            if (parsed.isJsonObject()) parsed.getAsJsonObject().entrySet().forEach(e -> params.add(e.getKey(), e.getValue()));
            JsonObject log = StubActions.jo("method", ex.getRequestMethod(), "file", file);
            log.add("action", params.has("action") ? params.get("action") : JsonNull.INSTANCE);
            log.add("auth", auth == null ? JsonNull.INSTANCE : new JsonPrimitive(auth));
            requests.add(log);
            if (!parsed.isJsonObject()) throw new ApiError(400, "Geçersiz JSON gövdesi.");
            synchronized (this) {
                StubActions.Req r = new StubActions.Req(file, StubActions.str(params, "action"), params, auth);
                JsonElement out = actions.dispatch(r);
                env = envelope(true, out, r.message);
            }
        } catch (ApiError e) {
            status = e.status;
            env = envelope(false, null, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            env = envelope(false, null, "Sunucu hatası: " + e);
        }
        byte[] bytes = GSON.toJson(env).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static JsonObject envelope(boolean success, JsonElement data, String message) {
        JsonObject env = StubActions.jo("success", success);
        env.add("data", data == null ? JsonNull.INSTANCE : data);
        env.addProperty("message", message);
        return env;
    }

    /** Replaces "@N" / "@N HH:mm" strings with today+N days. */
    private static JsonElement resolveDates(JsonElement e, LocalDate today) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : new ArrayList<>(o.keySet())) o.add(k, resolveDates(o.get(k), today));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i), today));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = REL_DATE.matcher(e.getAsString());
            if (m.matches()) {
                String time = m.group(2) == null ? "" : m.group(2);
                return new JsonPrimitive(today.plusDays(Long.parseLong(m.group(1))) + time);
            }
        }
        return e;
    }
}
