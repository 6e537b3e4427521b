/*
 * Sends JSON POSTs to the agent API and returns the status plus the parsed body. post and both
 * postSigned variants serialize the body once and funnel into send. send builds the URL, adds the
 * fixed and any extra headers, waits for the reply and parses it. One HttpClient is built per
 * instance and reused for every request. Signing needs the secret, server id and API URL from
 * CloudCredentials, plus the current clock.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.util.Json;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON POSTs to the agent API at {@code <api url>/<endpoint>}.
 *
 * <p>Signed requests carry {@code X-Server-Id}, {@code X-Timestamp} (Unix seconds) and
 * {@code X-Signature} = hex HMAC-SHA256 with the pairing secret over
 * {@code <timestamp>\n<endpoint>\n<body>}. Every HTTP answer comes back as a {@link Response};
 * only transport failures throw.
 */
final class AgentClient {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Applied per request through HttpRequest.timeout, so it bounds the wait for the response,
     * separately from the connect timeout.
     */
    private static final int READ_TIMEOUT_MILLIS = 15_000;

    private final String userAgent;
    private final HttpClient http;

    AgentClient(final String userAgent) {
        this.userAgent = userAgent;
        // HTTP/1.1 without redirects: the agent API answers directly, and a redirect must not
        // carry a signed body somewhere else.
        this.http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /** Unsigned POST, used for pairing before any secret exists. */
    Response post(final String apiUrl, final String endpoint, final Map<String, ?> body) throws IOException {
        // Null headers: no X-Server-Id, timestamp or signature is added.
        return send(apiUrl, endpoint, Json.write(body), null, READ_TIMEOUT_MILLIS);
    }

    Response postSigned(final CloudCredentials credentials, final String endpoint,
                        final Map<String, ?> body) throws IOException {
        return postSigned(credentials, endpoint, body, READ_TIMEOUT_MILLIS);
    }

    Response postSigned(final CloudCredentials credentials, final String endpoint,
                        final Map<String, ?> body, final int readTimeoutMillis) throws IOException {
        // The JSON is written once, and that same string is signed and sent, so the signature
        // covers exactly the bytes of the body.
        final String json = Json.write(body);
        // Whole seconds, e.g. 12345678 ms becomes "12345".
        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // A null secret is signed with the empty key rather than failing here.
        final String signature = AgentSigner.hmacHex(credentials.secret == null ? "" : credentials.secret,
                timestamp + "\n" + endpoint + "\n" + json);
        // Extra headers travel as a flat array of name, value pairs.
        return send(credentials.apiUrl, endpoint, json, new String[]{
                "X-Server-Id", String.valueOf(credentials.serverId),
                "X-Timestamp", timestamp,
                "X-Signature", signature}, readTimeoutMillis);
    }

    private Response send(final String apiUrl, final String endpoint, final String json,
                          final String[] headers, final int readTimeoutMillis) throws IOException {
        if (apiUrl == null) {
            // Thrown as IOException so callers handle a missing URL like any transport failure.
            throw new IOException("no api url");
        }
        final HttpRequest.Builder request;
        try {
            request = HttpRequest.newBuilder(URI.create(stripSlash(apiUrl) + "/" + endpoint));
        } catch (final IllegalArgumentException ex) {
            // URI.create rejects malformed syntax with IllegalArgumentException; wrapping it keeps
            // IOException as the only failure callers see.
            throw new IOException("invalid api url: " + apiUrl, ex);
        }
        request.timeout(Duration.ofMillis(readTimeoutMillis))
                .header("User-Agent", userAgent)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        if (headers != null) {
            for (int i = 0; i < headers.length; i += 2) {
                // headers[i] is the name and headers[i + 1] its value, so the array must have even
                // length.
                request.header(headers[i], headers[i + 1]);
            }
        }
        final HttpResponse<String> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (final InterruptedException ex) {
            // Restores the interrupt flag, so the caller's thread still sees the interrupt, then
            // throws InterruptedIOException, an IOException subtype.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted");
        }
        Map<String, Object> parsed;
        try {
            parsed = Json.parseObject(response.body());
        } catch (final RuntimeException ex) {
            // Error pages and empty bodies read as an empty map: callers read the body unguarded
            // and branch on the status.
            parsed = new LinkedHashMap<>();
        }
        // Any status, including 4xx and 5xx, is returned rather than thrown.
        return new Response(response.statusCode(), parsed);
    }

    private static String stripSlash(final String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Result of one call: the HTTP status and the parsed JSON object, or an empty map when the
     * body did not parse.
     */
    static final class Response {
        final int status;
        final Map<String, Object> body;

        Response(final int status, final Map<String, Object> body) {
            this.status = status;
            this.body = body;
        }

        boolean ok() {
            // Any 2xx counts as success, e.g. 200 and 204; 301 or 401 does not.
            return status >= 200 && status < 300;
        }
    }
}
