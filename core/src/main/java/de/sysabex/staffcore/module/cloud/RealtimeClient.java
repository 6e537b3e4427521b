/*
 * Keeps one WebSocket open to the configured endpoint and calls onNotify whenever an application
 * event arrives on the channel. start schedules connect and a five-second keepAlive on a single
 * daemon timer thread. The socket's Listener feeds complete messages to handle, which subscribes
 * after the server's greeting, answers pings and fires notifications. Every loss path goes through
 * dropped, which clears the socket and schedules a reconnect with back-off. stop sets the stopped
 * flag, aborts the socket and shuts the timer down; the volatile fields are shared between the
 * timer thread and the WebSocket callback threads.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.util.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The realtime channel: one WebSocket speaking the Pusher channels protocol (version 7). It
 * subscribes to the server's private channel and treats any event on it as "poll now".
 *
 * <p>The heartbeat names the endpoint as {@code realtime: {url: "ws[s]://host:port/app/<key>"}}.
 * Channel auth comes from the {@link Authorizer} (the signed {@code broadcasting/auth} call).
 */
final class RealtimeClient {

    /** Where the socket connects; value-based so an unchanged heartbeat keeps the socket. */
    static final class Endpoint {
        final String url;

        private Endpoint(final String url) {
            this.url = url;
        }

        /** Null when the heartbeat carries no usable realtime endpoint. */
        static Endpoint from(final Object value) {
            if (!(value instanceof Map<?, ?>)) {
                return null;
            }
            final Object url = ((Map<?, ?>) value).get("url");
            return url instanceof String && ((String) url).matches("wss?://\\S+") ? new Endpoint((String) url) : null;
        }

        @Override
        public boolean equals(final Object other) {
            // Equal by URL string, so a heartbeat repeating the same URL compares equal to the
            // running client's endpoint.
            return other instanceof Endpoint && ((Endpoint) other).url.equals(url);
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }
    }

    /** Returns the auth string for a private channel, as handed out by the service. */
    interface Authorizer {
        /**
         * An IOException here reaches onText, which aborts the socket and reconnects.
         */
        String authorize(String socketId, String channel) throws IOException;
    }

    /**
     * Upper bound of the reconnect delay.
     */
    private static final long MAX_RECONNECT_MILLIS = 60_000L;
    /** How long a ping may go unanswered before the socket counts as dead (Pusher: 30 s). */
    private static final long PONG_TIMEOUT_MILLIS = 30_000L;

    private final Endpoint endpoint;
    private final String channel;
    private final Authorizer authorizer;
    private final Runnable onNotify;
    private final PluginLogger logger;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * One thread runs connect, reconnects and keepAlive, so these never overlap; it is a daemon
     * thread, so it does not hold the JVM open.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "StaffCore realtime");
        thread.setDaemon(true);
        return thread;
    });
    /** Guards stopped against the notify callback, so nothing is called back after stop(). */
    private final Object lock = new Object();

    private volatile boolean stopped;
    private volatile boolean subscribed;
    private volatile WebSocket socket;
    private volatile long lastActivity;
    /**
     * Used until the server's connection_established message supplies its own activity_timeout.
     */
    private volatile long activityTimeoutMillis = 120_000L;
    private volatile boolean pingSent;
    /**
     * Consecutive failed attempts since the last subscription; it picks the back-off delay.
     */
    private volatile int failures;
    /**
     * Tail of the chain of pending sends; replaced only inside the synchronized send.
     */
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    RealtimeClient(final Endpoint endpoint, final String channel, final Authorizer authorizer,
                   final Runnable onNotify, final PluginLogger logger) {
        this.endpoint = endpoint;
        this.channel = channel;
        this.authorizer = authorizer;
        this.onNotify = onNotify;
        this.logger = logger;
    }

    /** Connects in the background; returns at once. */
    void start() {
        timer.execute(this::connect);
        // The first keepAlive runs five seconds after start, then five seconds after each run
        // ends.
        timer.scheduleWithFixedDelay(this::keepAlive, 5, 5, TimeUnit.SECONDS);
    }

    void stop() {
        synchronized (lock) {
            // Set under the lock, so an onNotify already running finishes before stop goes on, and
            // none starts afterwards.
            stopped = true;
        }
        subscribed = false;
        final WebSocket current = socket;
        socket = null;
        if (current != null) {
            current.abort();
        }
        // Cancels pending reconnects and the keepAlive; a later schedule call is rejected, and
        // reconnectLater swallows that.
        timer.shutdownNow();
    }

    Endpoint endpoint() {
        return endpoint;
    }

    boolean isSubscribed() {
        return subscribed;
    }

    private void connect() {
        if (stopped) {
            return;
        }
        final String query = (endpoint.url.contains("?") ? "&" : "?") + "protocol=7&client=staffcore&version=1";
        http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(URI.create(endpoint.url + query), new Listener())
                .whenComplete((webSocket, error) -> {
                    // Only a failed connect is handled here; a successful one continues in
                    // Listener.onOpen.
                    if (error != null) {
                        logger.debug("Realtime connection failed: " + error.getMessage());
                        reconnectLater();
                    }
                });
    }

    /** Backs off from 1 s, doubling up to a minute; a successful subscription resets it. */
    private void reconnectLater() {
        if (stopped) {
            return;
        }
        // Delay for 0, 1, 2 … failures: 1 s, 2 s, 4 s … 32 s, then 64 s capped to 60 s. Capping
        // the shift at 6 keeps the value bounded however often it fails.
        final long delay = Math.min(MAX_RECONNECT_MILLIS, 1_000L << Math.min(failures++, 6));
        try {
            timer.schedule(this::connect, delay, TimeUnit.MILLISECONDS);
        } catch (final RuntimeException ex) {
            // stopped while scheduling
        }
    }

    private void dropped(final WebSocket webSocket) {
        // Late callbacks of an old socket change nothing.
        if (webSocket != socket || stopped) {
            return;
        }
        socket = null;
        subscribed = false;
        reconnectLater();
    }

    /** Pings after the activity timeout, drops the socket when the pong does not come. */
    private void keepAlive() {
        final WebSocket current = socket;
        if (current == null) {
            return;
        }
        // With the default 120 s timeout, a ping goes out after 120 s of silence and the socket is
        // dropped after 150 s.
        final long idle = System.currentTimeMillis() - lastActivity;
        if (idle > activityTimeoutMillis + PONG_TIMEOUT_MILLIS) {
            current.abort();
            // Called directly because the abort's own callbacks may come later; once socket has
            // been cleared, those callbacks are ignored.
            dropped(current);
        } else if (idle > activityTimeoutMillis && !pingSent) {
            pingSent = true;
            send(current, "pusher:ping", new LinkedHashMap<>());
        }
    }

    private void handle(final WebSocket webSocket, final String text) throws IOException {
        if (stopped) {
            return;
        }
        // Any incoming message proves the link alive and re-arms the ping.
        lastActivity = System.currentTimeMillis();
        pingSent = false;
        final Map<String, Object> message = Json.parseObject(text);
        // A missing event reads as "null" and falls to the default branch.
        final String event = String.valueOf(message.get("event"));
        switch (event) {
            case "pusher:connection_established" -> {
                // Pusher sends data as a JSON string inside the JSON message.
                final Map<String, Object> data = data(message.get("data"));
                if (data.get("activity_timeout") instanceof Number) {
                    // The server gives seconds, e.g. 120 becomes 120000 ms.
                    activityTimeoutMillis = ((Number) data.get("activity_timeout")).longValue() * 1000L;
                }
                final Map<String, Object> subscribe = new LinkedHashMap<>();
                subscribe.put("channel", channel);
                // Channel auth needs the socket_id from this message; the authorize call blocks
                // the listener until the service answers.
                subscribe.put("auth", authorizer.authorize(String.valueOf(data.get("socket_id")), channel));
                send(webSocket, "pusher:subscribe", subscribe);
            }
            case "pusher_internal:subscription_succeeded" -> {
                // Only the confirmation for this client's channel counts. Resetting failures here
                // means back-off restarts only after a full subscription, not after a bare
                // connect.
                if (channel.equals(message.get("channel"))) {
                    subscribed = true;
                    failures = 0;
                    logger.debug("Realtime channel " + channel + " subscribed");
                }
            }
            case "pusher:ping" -> send(webSocket, "pusher:pong", new LinkedHashMap<>());
            case "pusher:error" -> logger.warn("Realtime channel error: " + message.get("data"));
            default -> {
                // Event names starting with "pusher" (including pusher_internal) are protocol
                // traffic; any other event on the channel triggers the poll.
                if (channel.equals(message.get("channel")) && !event.startsWith("pusher")) {
                    synchronized (lock) {
                        // Rechecked under the lock because stop() may have run since the check at
                        // the top.
                        if (!stopped) {
                            onNotify.run();
                        }
                    }
                }
            }
        }
    }

    /**
     * The data field may be a map or a string holding JSON; anything else gives an empty map, so
     * lookups on it return null.
     */
    private static Map<String, Object> data(final Object data) {
        if (data instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked") final Map<String, Object> map = (Map<String, Object>) data;
            return map;
        }
        return data instanceof String ? Json.parseObject((String) data) : new LinkedHashMap<>();
    }

    /** Sends are chained: a WebSocket allows only one outstanding text send. */
    private synchronized void send(final WebSocket webSocket, final String event, final Map<String, Object> data) {
        final Map<String, Object> message = new LinkedHashMap<>();
        message.put("event", event);
        message.put("data", data);
        final String text = Json.write(message);
        // Each text waits for the previous send; handle turns an earlier failure into null, so one
        // failed send does not block all later ones.
        sending = sending.handle((result, error) -> null).thenCompose(ignored -> webSocket.sendText(text, true));
    }

    private final class Listener implements WebSocket.Listener {
        /**
         * Collects the parts of one text message until the part marked last arrives.
         */
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(final WebSocket webSocket) {
            // Set before the first message arrives, so a drop of this socket is noticed; checked
            // after setting, so a stop() running meanwhile cannot leave it open.
            socket = webSocket;
            if (stopped) {
                webSocket.abort();
                return;
            }
            lastActivity = System.currentTimeMillis();
            // The WebSocket delivers only as many messages as requested; here that is one at a
            // time, with onText asking for the next.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
            buffer.append(data);
            if (last) {
                final String text = buffer.toString();
                // Cleared so the next message starts empty.
                buffer.setLength(0);
                try {
                    handle(webSocket, text);
                } catch (final IOException | RuntimeException ex) {
                    // A failed channel auth or a garbled frame: start over on a fresh socket.
                    logger.warn("Realtime channel: " + ex.getMessage());
                    webSocket.abort();
                    dropped(webSocket);
                }
            }
            webSocket.request(1);
            // Null tells the WebSocket the passed data may be reused at once; it has already been
            // copied into buffer.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(final WebSocket webSocket, final int statusCode, final String reason) {
            // Close and error both go through dropped, whose identity check ignores sockets that
            // were already replaced.
            dropped(webSocket);
            return null;
        }

        @Override
        public void onError(final WebSocket webSocket, final Throwable error) {
            dropped(webSocket);
        }
    }
}
