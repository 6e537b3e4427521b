// Stand-in for the realtime channel of the StaffCore Cloud web service: a Pusher-protocol (v7)
// WebSocket server with private channels, only what the cloud module's RealtimeClient uses.
package de.sysabex.staffcore.stub.cloud;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Hands out socket ids, checks the channel auth, answers pings and pushes "command.queued". */
final class Realtime extends WebSocketServer {

    static final String KEY = "standin";

    private final String secret = StandInCloud.randomHex(16);
    private final AtomicInteger sockets = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);

    Realtime() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
    }

    /** Starts and waits until the port is bound. */
    void open() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("realtime server did not start");
        }
    }

    String url() {
        return "ws://127.0.0.1:" + getPort() + "/app/" + KEY;
    }

    /** What broadcasting/auth answers: key plus HMAC of "socket_id:channel". */
    String auth(final String socketId, final String channel) {
        return KEY + ":" + StandInCloud.hmac(secret, socketId + ":" + channel);
    }

    void push(final String channel) {
        for (final WebSocket socket : getConnections()) {
            final String[] state = socket.getAttachment();
            if (state != null && channel.equals(state[1])) {
                send(socket, "command.queued", channel, "{}");
            }
        }
    }

    @Override
    public void onOpen(final WebSocket socket, final ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/app/" + KEY)) {
            socket.close(4001, "unknown app key");
            return;
        }
        final String socketId = sockets.incrementAndGet() + "." + System.nanoTime() % 1_000_000;
        socket.setAttachment(new String[]{socketId, null});
        send(socket, "pusher:connection_established", null,
                "{\"socket_id\":\"" + socketId + "\",\"activity_timeout\":120}");
    }

    @Override
    public void onMessage(final WebSocket socket, final String text) {
        final String[] state = socket.getAttachment();
        final Map<String, Object> message = StandInCloud.parse(text);
        final Object event = message.get("event");
        // Any other event, pusher:unsubscribe included, gets no answer and changes nothing, unlike
        // Pusher, which drops the channel on unsubscribe.
        if ("pusher:ping".equals(event)) {
            send(socket, "pusher:pong", null, "{}");
        } else if ("pusher:subscribe".equals(event) && message.get("data") instanceof Map<?, ?>) {
            final Map<?, ?> data = (Map<?, ?>) message.get("data");
            final String channel = String.valueOf(data.get("channel"));
            // This stub asks for a matching auth on every channel, unlike Pusher, which lets
            // clients join public channels without one.
            if (state != null && auth(state[0], channel).equals(data.get("auth"))) {
                // Only one channel is kept per connection, so a second subscribe replaces the
                // first, unlike Pusher, which keeps every channel a connection has joined.
                state[1] = channel;
                send(socket, "pusher_internal:subscription_succeeded", channel, "{}");
            } else {
                send(socket, "pusher:error", null, "{\"code\":4009,\"message\":\"invalid auth for " + channel + "\"}");
            }
        }
    }

    private static void send(final WebSocket socket, final String event, final String channel, final String data) {
        final Map<String, Object> message = new LinkedHashMap<>();
        message.put("event", event);
        if (channel != null) {
            message.put("channel", channel);
        }
        // Pusher carries data as a JSON string.
        message.put("data", data);
        socket.send(StandInCloud.write(message));
    }

    @Override
    public void onClose(final WebSocket socket, final int code, final String reason, final boolean remote) {
    }

    @Override
    public void onError(final WebSocket socket, final Exception ex) {
        System.err.println("realtime: " + ex);
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
