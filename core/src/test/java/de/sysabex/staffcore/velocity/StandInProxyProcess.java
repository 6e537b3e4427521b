/*
 * Runs the Velocity proxy test program in a child JVM and talks to it line by line. send writes
 * commands to its stdin, and a daemon thread copies each output line into output, where await
 * blocks until a matching line appears. Every match advances mark, so awaits consume the output in
 * order and never match the same line twice. start writes the given files, launches the process
 * and waits until it is ready. stop asks it to exit, and close kills it if a test failed first.
 */
package de.sysabex.staffcore.velocity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in Velocity proxy (stubs/velocity) in its own JVM with the built Velocity jar, so the
 * plug-in sees only what a proxy gives it. Lines go in through stdin; what comes out is awaited.
 */
final class StandInProxyProcess implements AutoCloseable {

    /**
     * The upper bound for each await and for stop, in milliseconds.
     */
    private static final long WAIT_MS = 30_000L;

    private final Process process;
    private final Writer input;
    /** Every output line so far; guarded by itself. */
    private final List<String> output = new ArrayList<>();
    /** Lines before this index were already matched by await. */
    private int mark;

    private StandInProxyProcess(final Path directory) throws IOException {
        // The proxy jar and the plug-in jar come from the velocity.proxy.jar and velocity.jar
        // system properties, which the build must set. Stderr is merged into stdout so error
        // output also reaches await, and stdout is set to UTF-8 to match the reader.
        this.process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dstdout.encoding=UTF-8", "-jar", System.getProperty("velocity.proxy.jar"), System.getProperty("velocity.jar"))
            .directory(directory.toFile())
            .redirectErrorStream(true)
            .start();
        this.input = new OutputStreamWriter(this.process.getOutputStream(), StandardCharsets.UTF_8);
        // The reader keeps draining the pipe so the child never blocks on a full buffer, and
        // notifyAll wakes any await waiting for a new line.
        final Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    synchronized (this.output) {
                        this.output.add(line);
                        this.output.notifyAll();
                    }
                }
            } catch (final IOException ignored) {
                // The process ended.
            }
        });
        // It is a daemon thread so that a child which never closes its output cannot keep the test
        // JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts a proxy in the directory; the pairs (path below plugins/staffcore, content) are
     * written first, e.g. "config.yml" or "config/reports.yml".
     */
    static StandInProxyProcess start(final Path directory, final String... files) throws IOException {
        for (int i = 0; i + 1 < files.length; i += 2) {
            // Paths are relative to plugins/staffcore, and parent directories are created so
            // nested paths such as config/reports.yml work.
            final Path file = directory.resolve("plugins/staffcore").resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        final StandInProxyProcess proxy = new StandInProxyProcess(directory);
        // Returns only after the ready line, which also moves mark past all startup output.
        proxy.await("[proxy] ready");
        return proxy;
    }

    void send(final String line) throws IOException {
        this.input.write(line + "\n");
        // Flushing at once makes the proxy receive the line before the caller starts awaiting its
        // answer.
        this.input.flush();
    }

    /** Sends the line, then awaits the fragment. */
    String run(final String line, final String expected) throws IOException {
        send(line);
        return await(expected);
    }

    /** Waits for a line after the last match that contains the fragment, and returns it. */
    String await(final String fragment) {
        // The deadline is fixed on entry, so wakeups from unrelated lines do not stretch the 30 s
        // limit.
        final long end = System.currentTimeMillis() + WAIT_MS;
        synchronized (this.output) {
            while (true) {
                // Only lines from mark onward are scanned, and the first match wins.
                for (int i = this.mark; i < this.output.size(); i++) {
                    if (this.output.get(i).contains(fragment)) {
                        this.mark = i + 1;
                        return this.output.get(i);
                    }
                }
                final long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws, which ends the loop and reports the whole output gathered so
                    // far.
                    fail("No line with '" + fragment + "' in:\n" + String.join("\n", this.output));
                }
                try {
                    // wait releases the lock so the reader can append. It returns on notifyAll or
                    // after left ms, and the loop then scans again.
                    this.output.wait(left);
                } catch (final InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    fail(ex);
                }
            }
        }
    }

    String output() {
        synchronized (this.output) {
            return String.join("\n", this.output);
        }
    }

    /** Sends stop and returns the exit code. */
    int stop() throws IOException, InterruptedException {
        send("stop");
        if (!this.process.waitFor(WAIT_MS, TimeUnit.MILLISECONDS)) {
            fail("The proxy did not stop:\n" + output());
        }
        // Reached only when waitFor returned true, because fail threw otherwise, so exitValue does
        // not throw here.
        return this.process.exitValue();
    }

    @Override
    public void close() {
        // Kills the process at once, and it has no effect when stop already ended it.
        this.process.destroyForcibly();
    }
}
