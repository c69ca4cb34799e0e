// Stand-in for the HQ SDK's back end (the server at the SDK's base URL), which cannot be had.
// Runs and tests start it on 127.0.0.1 and point the SDK at baseUrl(). It does the work of each
// endpoint the SDK calls: it checks the Signature header (HMAC-SHA1, Base64), issues secrets,
// decrypts silo uploads (AES/ECB/PKCS5Padding, key = the hex secret's 16 bytes) and counts the
// events it stores, and answers groups and statistics from what it holds. The age model behind
// gather_features is not rebuilt: its answer is a plain value computed from the request.
package io.teldano.hqserver;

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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HqBackEnd {
    static final String INVALID_SIGNATURE = "access denied: invalid signature";

    private final String appKey;
    private final HttpServer server;
    private final ExecutorService threads;
    private final SecureRandom random = new SecureRandom();
    // All state below is guarded by this object's lock.
    private final Map<String, String> secrets = new HashMap<>();
    /** uuid -> event name -> history of {silo request seq, running total after it}. */
    private final Map<String, Map<String, List<int[]>>> stored = new HashMap<>();
    private final Map<String, Integer> siloSeq = new HashMap<>();
    private final Map<String, Integer> requests = new HashMap<>();
    private final Map<String, Integer> nextCodes = new HashMap<>();
    private String lastAuthorization;

    private HqBackEnd(String appKey) throws IOException {
        this.appKey = appKey;
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "hq-back-end");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 on a free port; registrations must be signed with appKey. */
    public static HqBackEnd start(String appKey) throws IOException {
        HqBackEnd backEnd = new HqBackEnd(appKey);
        backEnd.server.start();
        return backEnd;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    public synchronized int eventCount(String eventName) {
        Integer n = eventCounts().get(eventName);
        return n == null ? 0 : n;
    }

    public synchronized Map<String, Integer> eventCounts() {
        Map<String, Integer> counts = new TreeMap<>();
        for (Map<String, List<int[]>> events : stored.values()) {
            events.forEach((name, history) -> counts.merge(name, last(history), Integer::sum));
        }
        return counts;
    }

    /** Requests that reached a path such as "sdk/silo" (no leading slash). */
    public synchronized int requestCount(String path) {
        return requests.getOrDefault(path, 0);
    }

    /** The Authorization header of the last request. */
    public synchronized String lastAuthorization() {
        return lastAuthorization;
    }

    public synchronized String secretOf(String uuid) {
        return secrets.get(uuid);
    }

    /** The next request to that path gets that HTTP code and a bare failure body. */
    public synchronized void answerNext(String path, int httpCode) {
        nextCodes.put(path, httpCode);
    }

    /** Issues a new secret to uuid without telling the client, so its next signed request fails. */
    public synchronized void rotateSecret(String uuid) {
        secrets.put(uuid, newSecret());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            String signature = ex.getRequestHeaders().getFirst("Signature");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Integer forced;
            synchronized (this) {
                requests.merge(path, 1, Integer::sum);
                forced = nextCodes.remove(path);
                lastAuthorization = auth;
            }
            if (forced != null) {
                reply(ex, forced, fail("HTTP " + forced));
            } else if (auth == null || !auth.startsWith("Basic ")) {
                reply(ex, 401, fail("basic authorization required"));
            } else if (!ex.getRequestMethod().equals(path.startsWith("sdk/") ? "POST" : "GET")) {
                reply(ex, 405, fail("method not allowed"));
            } else {
                String text = new String(body, StandardCharsets.UTF_8);
                switch (path) {
                    case "sdk/register": register(ex, text, body, signature); break;
                    case "sdk/silo": silo(ex, text, body, signature); break;
                    case "sdk/user_groups": userGroups(ex, text, body, signature); break;
                    case "sdk/raw_event_statistics": statistics(ex, text, body, signature); break;
                    case "hq_model_wrapper/gather_features": age(ex, body, signature); break;
                    default: reply(ex, 404, fail("not found: " + path));
                }
            }
        } catch (RuntimeException e) {
            reply(ex, 400, fail("bad request: " + e));
        } finally {
            ex.close();
        }
    }

    private void register(HttpExchange ex, String text, byte[] body, String signature) throws IOException {
        if (!signatureMatches(body, appKey, signature)) {
            reply(ex, 403, fail(INVALID_SIGNATURE));
            return;
        }
        String uuid = string(JsonParser.parseString(text).getAsJsonObject(), "uuid");
        if (uuid == null || uuid.isEmpty()) {
            reply(ex, 400, fail("fail to create user token"));
            return;
        }
        String secret;
        synchronized (this) {
            // A registered uuid keeps its current secret, so apps sharing one uuid agree on it.
            secret = secrets.computeIfAbsent(uuid, u -> newSecret());
        }
        reply(ex, 200, obj("status", "ok", "secret", secret));
    }

    private void silo(HttpExchange ex, String text, byte[] body, String signature) throws IOException {
        JsonObject request = JsonParser.parseString(text).getAsJsonObject();
        String uuid = string(request, "uuid");
        String secret = checkedSecret(ex, uuid, body, signature);
        if (secret == null) return;
        JsonObject data;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(secret), "AES"));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(string(request, "body")));
            data = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            reply(ex, 400, fail("cannot decrypt body: " + e));
            return;
        }
        if (!uuid.equals(string(data, "uuid"))) {
            reply(ex, 400, fail("uuid mismatch"));
            return;
        }
        // Each row is one event, serialized as a JSON object; anything else is rejected.
        Map<String, int[]> counted = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> table : data.getAsJsonObject("data").entrySet()) {
            int[] insertedRejected = new int[2];
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                insertedRejected[row.isJsonObject() ? 0 : 1]++;
            }
            counted.put(table.getKey(), insertedRejected);
        }
        JsonArray insertions = new JsonArray();
        synchronized (this) {
            int seq = siloSeq.merge(uuid, 1, Integer::sum);
            Map<String, List<int[]>> events = stored.computeIfAbsent(uuid, u -> new HashMap<>());
            counted.forEach((name, n) -> {
                if (n[0] > 0) {
                    List<int[]> history = events.computeIfAbsent(name, k -> new ArrayList<>());
                    history.add(new int[] {seq, last(history) + n[0]});
                }
                insertions.add(obj("event", name, "inserted", n[0], "rejected", n[1]));
            });
        }
        reply(ex, 200, obj("status", "ok", "uuid", uuid, "data_insertions", insertions));
    }

    /** One group per distinct event name the uuid has uploaded. */
    private void userGroups(HttpExchange ex, String text, byte[] body, String signature) throws IOException {
        String uuid = string(JsonParser.parseString(text).getAsJsonObject(), "uuid");
        if (checkedSecret(ex, uuid, body, signature) == null) return;
        JsonArray groups = new JsonArray();
        synchronized (this) {
            for (String name : new TreeMap<>(stored.getOrDefault(uuid, Map.of())).keySet()) {
                groups.add(obj("segment_id", "event:" + name, "segment_name", "sent " + name));
            }
        }
        reply(ex, 200, groups);
    }

    /** For each event asked for, the running totals after each silo request that carried it. */
    private void statistics(HttpExchange ex, String text, byte[] body, String signature) throws IOException {
        JsonObject request = JsonParser.parseString(text).getAsJsonObject();
        String uuid = string(request, "uuid");
        if (checkedSecret(ex, uuid, body, signature) == null) return;
        JsonArray answer = new JsonArray();
        synchronized (this) {
            Map<String, List<int[]>> events = stored.getOrDefault(uuid, Map.of());
            for (JsonElement item : request.getAsJsonArray("events")) {
                String name = string(item.getAsJsonObject(), "name");
                List<int[]> history = events.getOrDefault(name, List.of(new int[] {0, 0}));
                JsonArray items = new JsonArray();
                for (int[] h : history) items.add(obj("request_id_seq", h[0], "server_count", h[1]));
                answer.add(obj("event", name, "history", items));
            }
        }
        reply(ex, 200, answer);
    }

    /** No model: each requested feature gets 18 + (sum of the uuid's chars) mod 48, fixed per uuid. */
    private void age(HttpExchange ex, byte[] body, String signature) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String uuid = query.get("uuid");
        if (checkedSecret(ex, uuid, body, signature) == null) return;
        int sum = uuid.chars().sum();
        JsonObject age = new JsonObject();
        for (String feature : query.getOrDefault("features", "age").split(",")) {
            age.addProperty(feature, 18.0 + sum % 48);
        }
        reply(ex, 200, obj("age", age));
    }

    /** The uuid's secret if the signature matches it; otherwise answers 403 and returns null. */
    private String checkedSecret(HttpExchange ex, String uuid, byte[] body, String signature)
            throws IOException {
        String secret;
        synchronized (this) {
            secret = uuid == null ? null : secrets.get(uuid);
        }
        if (secret != null && signatureMatches(body, secret, signature)) return secret;
        reply(ex, 403, fail(INVALID_SIGNATURE));
        return null;
    }

    /** Signature = Base64 of HMAC-SHA1 over the raw body, keyed with the key string's UTF-8 bytes. */
    private static boolean signatureMatches(byte[] body, String key, String signature) {
        if (signature == null || key.isEmpty()) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = Base64.getEncoder().encode(mac.doFinal(body));
            return MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return false;
        }
    }

    /** 16 random bytes as 32 lowercase hex characters. */
    private String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static int last(List<int[]> history) {
        return history.isEmpty() ? 0 : history.get(history.size() - 1)[1];
    }

    private static String string(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A JSON object from alternating field names and values. */
    private static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            o.add((String) namesAndValues[i], new Gson().toJsonTree(namesAndValues[i + 1]));
        }
        return o;
    }

    /** The SDK parses a failure as ApiResponse and compares each entry of "errors" (parse403). */
    private static JsonObject fail(String message) {
        return obj("status", "fail", "message", message, "errors", List.of(message));
    }

    private static void reply(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
