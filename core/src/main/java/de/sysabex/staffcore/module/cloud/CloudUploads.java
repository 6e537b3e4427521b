package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.staff.CloudAttachments;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Uploads replays, handed over as gzipped JSON, to StaffCore Cloud.
 *
 * <p>The upload is queue-like: a replay is first written to the upload directory as
 * {@code replay-<ULID>.gz} and then pushed to the {@code replays} endpoint. Only files named like
 * queue entries are touched. A successful answer removes the file; HTTP 409, 413 and 422 discard it;
 * any other failure keeps it and retries after a growing backoff. Nothing is queued while the server
 * is not paired.
 */
final class CloudUploads implements CloudAttachments {

    /** Largest replay that is queued and uploaded; larger payloads are discarded. */
    static final int MAX_BYTES = 4 * 1024 * 1024;

    /**
     * Uppercase ULID alphabet (26 chars, no I, L, O, U), which is why ids are upper-cased before
     * matching.
     */
    private static final Pattern ULID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
    private static final String PREFIX = "replay-";
    private static final String SUFFIX = ".gz";

    private static final int READ_TIMEOUT_MILLIS = 120_000;
    private static final long MAX_BACKOFF_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private final ModuleContext context;
    private final CloudConnection connection;
    private final Path directory;
    private final AtomicBoolean uploading = new AtomicBoolean();

    private volatile int failures;
    private volatile long nextAttemptAt;

    CloudUploads(ModuleContext context, CloudConnection connection, Path directory) {
        this.context = context;
        this.connection = connection;
        this.directory = directory;
    }

    @Override
    public boolean linked() {
        return connection.credentials() != null;
    }

    @Override
    public void uploadReplay(String id, byte[] gzippedJson) {
        // Null becomes "" and fails the match, so null and malformed ids throw; this happens even
        // when not paired.
        String replayId = id == null ? "" : id.toUpperCase(Locale.ROOT);
        if (!ULID.matcher(replayId).matches()) {
            throw new IllegalArgumentException("invalid replay id (ULID expected): " + id);
        }
        if (!linked()) {
            return; // not paired: nothing is queued
        }
        if (gzippedJson == null || gzippedJson.length == 0) {
            context.logger().warn("Replay " + replayId + " is empty, discarded");
            return;
        }
        if (gzippedJson.length > MAX_BYTES) {
            context.logger().warn("Replay " + replayId + " is too large to upload (" + gzippedJson.length
                    + " bytes, at most " + MAX_BYTES + "), discarded");
            return;
        }
        try {
            Files.createDirectories(directory);
            Path target = file(replayId);
            // The ".tmp" ending keeps the file out of the "replay-*.gz" listing, so a half-written
            // replay is never uploaded.
            Path temp = directory.resolve(PREFIX + replayId + SUFFIX + ".tmp");
            Files.write(temp, gzippedJson);
            // Queuing the same id again replaces the earlier file.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            context.logger().warn("Could not queue replay " + replayId + " for upload: " + ex);
            return;
        }
        // Only the wait is cleared; failures keeps its count, so the next failure backs off from
        // the old level.
        nextAttemptAt = 0L; // a new replay resets the backoff
        context.scheduler().runAsync(this::uploadSafely);
    }

    void uploadSafely() {
        try {
            upload();
        } catch (RuntimeException ex) {
            context.logger().warn("Replay upload failed: " + ex);
        }
    }

    /** Pushes the queue in id order. Returns the number of replays that left the queue. */
    int upload() {
        // One upload loop at a time. A concurrent call returns 0 at once; the running loop
        // re-lists and picks up the new file.
        if (!uploading.compareAndSet(false, true)) {
            return 0;
        }
        int done = 0;
        boolean empty = false;
        try {
            // Stops when unpaired, rejected, or still inside the backoff window.
            while (linked() && connection.state() != CloudConnection.State.REJECTED
                    && System.currentTimeMillis() >= nextAttemptAt) {
                List<Path> queued = queued();
                empty = queued.isEmpty();
                if (empty || !uploadOne(queued.get(0))) {
                    break;
                }
                done++;
            }
        } finally {
            uploading.set(false);
        }
        // A file queued after the empty listing, whose own call still found the loop running, is
        // picked up here.
        return empty && !queued().isEmpty() ? done + upload() : done;
    }

    /** True when the file left the queue (uploaded or discarded for good), false on a failure to retry. */
    private boolean uploadOne(Path path) {
        String name = path.getFileName().toString();
        // Safe because queued() only returns names matching PREFIX + ULID + SUFFIX.
        String id = name.substring(PREFIX.length(), name.length() - SUFFIX.length());

        byte[] gzipped;
        try {
            gzipped = Files.readAllBytes(path);
        } catch (IOException ex) {
            context.logger().warn("Could not read queued replay " + id + ", discarded: " + ex);
            // An unreadable file is dropped, not retried.
            delete(path);
            return true;
        }
        // Checked again since files in the directory need not have come through uploadReplay.
        if (gzipped.length > MAX_BYTES) {
            context.logger().warn("Queued replay " + id + " is too large, discarded");
            delete(path);
            return true;
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        // Base64 grows the payload by 4/3: a 4,194,304-byte replay becomes 5,592,408 characters.
        body.put("data", Base64.getEncoder().encodeToString(gzipped));

        AgentClient.Response response;
        try {
            response = connection.postSigned("replays", body, READ_TIMEOUT_MILLIS);
        } catch (IOException ex) {
            connection.unreachable(ex);
            backoff();
            return false;
        }
        // Every response goes through the connection before its status is judged here.
        connection.handleResponse(response);

        if (response.ok()) {
            delete(path);
            failures = 0;
            return true;
        }
        if (response.status == 409 || response.status == 413 || response.status == 422) {
            // these answers are final: the replay is dropped instead of retried
            context.logger().warn("StaffCore Cloud rejected replay " + id + " (HTTP " + response.status
                    + " " + response.body + "), discarded");
            delete(path);
            return true;
        }
        // any other status is retried after a backoff
        backoff();
        return false;
    }

    private void backoff() {
        int attempts = ++failures;
        // The first failure already waits 10 s (5 s << 1): then 20, 40, 80, 160, 320 s, and from
        // the 7th failure on the 10-minute cap. Capping the shift at 16 keeps 5000 << n far from
        // overflow.
        long wait = Math.min(MAX_BACKOFF_MILLIS, 5_000L << Math.min(attempts, 16));
        nextAttemptAt = System.currentTimeMillis() + wait;
    }

    /** Drops every queued upload and resets the backoff. */
    void clear() {
        // Only files named like queue entries are removed; .tmp and other files stay.
        for (Path path : queued()) {
            delete(path);
        }
        failures = 0;
        nextAttemptAt = 0L;
    }

    /** The upload queue as {@code replay-<ULID>.gz} files in id order. */
    List<Path> queued() {
        // A missing directory is an empty queue, not an error.
        if (!Files.isDirectory(directory)) {
            return Collections.emptyList();
        }
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, PREFIX + "*" + SUFFIX)) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                String id = name.substring(PREFIX.length(), name.length() - SUFFIX.length());
                // The glob also matches names like "replay-x.gz"; the ULID check filters those
                // out.
                if (ULID.matcher(id).matches() && Files.isRegularFile(path)) {
                    result.add(path);
                }
            }
        } catch (IOException ex) {
            // On a listing error, whatever was collected so far is still returned.
            context.logger().warn("Could not list queued uploads: " + ex);
        }
        // Same directory and fixed-length uppercase ids, so name order equals ULID order, which is
        // creation-time order.
        Collections.sort(result);
        return result;
    }

    Path file(String id) {
        return directory.resolve(PREFIX + id + SUFFIX);
    }

    private void delete(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ex) {
            context.logger().warn("Could not delete " + path + ": " + ex);
        }
    }
}
