// Stand-in for the StaffCore Cloud web service (the product's own web panel), only the agent API
// calls the cloud module makes, plus a console to play the panel user.
package de.sysabex.staffcore.stub.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The agent API at {@code http://127.0.0.1:<port>/api/agent/v1/<endpoint>} (POST, JSON) and the
 * realtime WebSocket. Signed requests carry {@code X-Server-Id}, {@code X-Timestamp} and
 * {@code X-Signature} = hex HMAC-SHA256(secret, "timestamp\nendpoint\nbody"); a wrong one gets 401
 * with a reason. Licences, modules and updates are never handed out.
 *
 * <p>Start: {@code java -jar cloud-standin-all.jar <port> [pairing code]}; see {@link #HELP} for
 * the console lines.
 */
public final class StandInCloud implements AutoCloseable {

    static final String BASE = "/api/agent/v1/";
    static final String HELP = String.join("\n",
            "Console lines:",
            "  <type> <json payload>   queue a command for every linked server, e.g.",
            "                          maintenance.set {\"enabled\":true,\"minutes\":5}",
            "  global-bans <json>      replace the global ban list: {\"bans\":[{\"uuid\":..,\"name\":..,",
            "                          \"category\":\"cheating\",\"case_id\":..,\"expires_at\":null}],\"settings\":{\"cheating\":\"enforce\"}}",
            "  translations <json>     replace the translations: {\"<module>\":{\"<locale>\":{\"<key>\":\"<text>\"}}}",
            "  role-sync <json>        role nodes for the heartbeat: {\"nodes\":[\"group.admin\"]}",
            "  code <code>             set the pairing code",
            "  revoke                  give every linked server a new secret (its signatures fail: 401)");

    /** Event types this service stores; others are not accepted and stay in the server's outbox. */
    static final Set<String> EVENT_TYPES = new HashSet<>(Arrays.asList(
            "player.login", "punishment.created", "punishment.revoked", "report.created", "report.updated",
            "report.rewarded", "ticket.created", "ticket.message", "ticket.updated", "staffchat.message",
            "livechat.reply", "global_ban.blocked", "role_sync.player"));

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final Realtime realtime = new Realtime();
    private final PrintStream log;
    private final Map<String, Server> servers = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile String code;
    private volatile Map<String, Object> globalBans = banList(1L, new ArrayList<>(), new LinkedHashMap<>());
    private volatile Map<String, Object> translations = new LinkedHashMap<>();
    private volatile long translationsVersion = 1L;
    private volatile Object roleSync;

    /** What arrived, for the console and for tests. */
    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, Object>> results = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> links = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> heartbeats = Collections.synchronizedList(new ArrayList<>());
    private final List<String> replays = Collections.synchronizedList(new ArrayList<>());

    private static final class Server {
        final String id;
        final String ipHashKey = randomHex(16);
        final Queue<Map<String, Object>> commands = new ConcurrentLinkedQueue<>();
        final Set<String> handedOut = ConcurrentHashMap.newKeySet();
        volatile String secret = randomHex(32);

        Server(final String id) {
            this.id = id;
        }
    }

    /** Port 0 picks a free one; a null code makes one up. */
    public StandInCloud(final int port, final String code, final PrintStream log) throws IOException {
        this.code = code == null ? randomHex(4).toUpperCase(Locale.ROOT) : code;
        this.log = log;
        try {
            realtime.open();
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java -jar cloud-standin-all.jar <port> [pairing code]");
            System.exit(2);
        }
        final StandInCloud cloud = new StandInCloud(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, System.out);
        System.out.println("StaffCore Cloud stand-in: api-url " + cloud.apiUrl() + ", realtime " + cloud.realtime.url());
        System.out.println("Pairing code: " + cloud.code + "  (in game: /staffcore cloud link " + cloud.code + ")");
        System.out.println(HELP);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Without a console (stdin closed) the service keeps running until it is stopped.
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println(cloud.input(line.trim()));
            }
        }
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE.substring(0, BASE.length() - 1);
    }

    public String code() {
        return code;
    }

    /** One console line; returns the answer to print. */
    public String input(final String line) {
        final String[] parts = line.split("\\s+", 2);
        final String word = parts[0];
        try {
            switch (word) {
                case "code":
                    code = parts[1].trim();
                    return "pairing code: " + code;
                case "revoke":
                    servers.values().forEach(server -> server.secret = randomHex(32));
                    return "revoked " + servers.size() + " server(s)";
                case "global-bans": {
                    final Map<String, Object> list = parse(parts[1]);
                    globalBans = banList(((Number) globalBans.get("version")).longValue() + 1,
                            list.getOrDefault("bans", new ArrayList<>()), list.getOrDefault("settings", new LinkedHashMap<>()));
                    return "global bans version " + globalBans.get("version");
                }
                case "translations":
                    translations = parse(parts[1]);
                    return "translations version " + ++translationsVersion;
                case "role-sync":
                    roleSync = parse(parts[1]);
                    return "role sync " + write(roleSync);
                default:
                    if (!word.contains(".")) {
                        return HELP;
                    }
                    return queue(word, parts.length > 1 ? parse(parts[1]) : new LinkedHashMap<>());
            }
        } catch (final RuntimeException ex) {
            return "invalid line: " + ex.getMessage() + "\n" + HELP;
        }
    }

    private String queue(final String type, final Map<String, Object> payload) {
        final List<String> queued = new ArrayList<>();
        for (final Server server : servers.values()) {
            final Map<String, Object> command = new LinkedHashMap<>();
            command.put("id", String.format("cmd-%06d", ids.incrementAndGet()));
            command.put("type", type);
            command.put("payload", payload);
            command.put("issued_by", "Stand-in");
            server.commands.add(command);
            queued.add(String.valueOf(command.get("id")));
            realtime.push("private-server." + server.id);
        }
        return queued.isEmpty() ? "no linked server" : "queued " + String.join(" ", queued);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object[] answer;
            if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith(BASE)) {
                answer = fail(404, "not_found");
            } else {
                try {
                    answer = answer(exchange, path.substring(BASE.length()), body, parse(body));
                } catch (final RuntimeException ex) {
                    answer = fail(400, "invalid_body: " + ex.getMessage());
                }
            }
            final byte[] bytes = write(answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    /** {status, body} for one request. */
    private Object[] answer(final HttpExchange exchange, final String endpoint, final String raw,
                            final Map<String, Object> body) {
        if (endpoint.equals("pair")) {
            return pair(body);
        }
        final String id = exchange.getRequestHeaders().getFirst("X-Server-Id");
        final String timestamp = exchange.getRequestHeaders().getFirst("X-Timestamp");
        final String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        final Server server = id == null ? null : servers.get(id);
        if (timestamp == null || signature == null || server == null) {
            return fail(401, server == null ? "unknown_server" : "missing_signature");
        }
        if (!timestamp.matches("\\d{1,12}") || Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(timestamp)) > 300) {
            return fail(401, "stale_timestamp");
        }
        if (!MessageDigest.isEqual(hmac(server.secret, timestamp + "\n" + endpoint + "\n" + raw).getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8))) {
            return fail(401, "bad_signature");
        }
        final Map<String, Object> reply = new LinkedHashMap<>();
        switch (endpoint) {
            case "heartbeat":
                heartbeats.add(body);
                log.println("heartbeat " + server.id + ": " + body.get("online_players") + " online, modules " + body.get("modules"));
                reply.put("realtime", map("url", realtime.url()));
                reply.put("role_sync", roleSync);
                reply.put("global_bans", map("version", globalBans.get("version")));
                reply.put("translations", map("version", translationsVersion));
                reply.put("network", map("proxy_online", false));
                reply.put("update", map("available", false));
                return ok(reply);
            case "events": {
                final List<Object> accepted = new ArrayList<>();
                for (final Object item : list(body.get("events"))) {
                    final Map<?, ?> event = (Map<?, ?>) item;
                    if (EVENT_TYPES.contains(String.valueOf(event.get("type")))) {
                        accepted.add(event.get("id"));
                        events.add(map("type", event.get("type"), "payload", event.get("payload")));
                    }
                    log.println("event " + event.get("type") + (accepted.contains(event.get("id")) ? " " : " (not accepted) ")
                            + write(event.get("payload")));
                }
                return ok(map("accepted", accepted));
            }
            case "commands": {
                final List<Object> commands = new ArrayList<>();
                for (Map<String, Object> command; (command = server.commands.poll()) != null; ) {
                    server.handedOut.add(String.valueOf(command.get("id")));
                    commands.add(command);
                }
                return ok(map("commands", commands));
            }
            case "commands/result":
                if (!server.handedOut.contains(String.valueOf(body.get("id")))) {
                    return fail(404, "unknown_command");
                }
                results.put(String.valueOf(body.get("id")), body);
                log.println("result " + body.get("id") + " " + body.get("status") + " " + write(body.get("result")));
                return ok(reply);
            case "broadcasting/auth":
                if (!("private-server." + server.id).equals(body.get("channel_name"))) {
                    return fail(403, "forbidden_channel");
                }
                return ok(map("auth", realtime.auth(String.valueOf(body.get("socket_id")), String.valueOf(body.get("channel_name")))));
            case "global-bans":
                return ok(globalBans);
            case "translations":
                return ok(map("version", translationsVersion, "translations", translations));
            case "replays":
                Base64.getDecoder().decode(String.valueOf(body.get("data")));
                replays.add(String.valueOf(body.get("id")));
                log.println("replay " + body.get("id"));
                return ok(reply);
            case "link":
                if (links.stream().anyMatch(link -> link.get("uuid").equals(body.get("uuid")))) {
                    return fail(409, "already_linked");
                }
                links.add(body);
                log.println("web link " + body.get("code") + " -> " + body.get("name") + " " + body.get("uuid"));
                return ok(map("user", "web-" + String.valueOf(body.get("code")).toLowerCase(Locale.ROOT)));
            default:
                // modules/download and update/download included: no licences or releases here.
                return fail(404, "not_available");
        }
    }

    private Object[] pair(final Map<String, Object> body) {
        if (!Long.valueOf(1L).equals(body.get("protocol"))) {
            return fail(409, "outdated");
        }
        if (!code.equalsIgnoreCase(String.valueOf(body.get("code")))) {
            return fail(422, "invalid_code");
        }
        final Server server = new Server("srv-" + (servers.size() + 1) + "-" + randomHex(3));
        servers.put(server.id, server);
        log.println("paired " + server.id + " (" + body.get("platform_version") + ", " + body.get("plugin_version") + ")");
        return ok(map("server_id", server.id, "secret", server.secret, "ip_hash_key", server.ipHashKey,
                "server_name", "Server " + servers.size(), "team", "Stand-in team"));
    }

    public List<Map<String, Object>> events() {
        return events;
    }

    /** Command results by command id. */
    public Map<String, Map<String, Object>> results() {
        return results;
    }

    public List<Map<String, Object>> links() {
        return links;
    }

    public List<Map<String, Object>> heartbeats() {
        return heartbeats;
    }

    public List<String> replays() {
        return replays;
    }

    /** The key a paired server hashes IPs with. */
    public String ipHashKey(final String serverId) {
        return servers.get(serverId).ipHashKey;
    }

    @Override
    public void close() throws Exception {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        realtime.stop(1000);
    }

    private static Map<String, Object> banList(final long version, final Object bans, final Object settings) {
        return map("version", version, "full", true, "bans", bans, "settings", settings, "revoked", new ArrayList<>());
    }

    private static Object[] ok(final Map<String, Object> body) {
        return new Object[]{200, body};
    }

    private static Object[] fail(final int status, final String reason) {
        return new Object[]{status, map("reason", reason)};
    }

    private static Map<String, Object> map(final Object... pairs) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static List<?> list(final Object value) {
        return value instanceof List<?> ? (List<?>) value : new ArrayList<>();
    }

    static String hmac(final String key, final String message) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (final Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String randomHex(final int bytes) {
        final byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        final StringBuilder hex = new StringBuilder();
        for (final byte b : raw) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A JSON object as plain maps, lists, strings, booleans, Long or Double. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(final String text) {
        final Object value = plain(GSON.fromJson(text, JsonElement.class));
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return (Map<String, Object>) value;
    }

    private static Object plain(final JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            final Map<String, Object> map = new LinkedHashMap<>();
            for (final Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            final List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(item -> list.add(plain(item)));
            return list;
        }
        final JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            final String number = primitive.getAsString();
            return number.matches("-?\\d{1,18}") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }
        return primitive.getAsString();
    }

    static String write(final Object value) {
        return GSON.toJson(value);
    }
}
