/*
 * Starts a separate java process from the jar named by the standin.jar system property, after
 * copying the plugin jar into its plugins folder. It drives the process through stdin and reads
 * stdout. A daemon thread appends every output line to a shared list. run records a mark and
 * writes console lines, await scans the lines from that mark, and printed scans all of them. The
 * list is synchronized on itself because both the reader thread and the test thread use it.
 */
package de.sysabex.staffcore.bungee;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in proxy in its own JVM (the proxy instance is a JVM-wide singleton), with the
 * packaged plugin jar in plugins/, driven by console lines and read from its output.
 */
final class StandInProxyProcess implements AutoCloseable {

    private final Process process;
    private final PrintWriter console;
    private final List<String> output = new ArrayList<>();
    /** Output lines before this index were there before the last {@link #run}. */
    private int mark;

    /** Starts the proxy in the folder; config files written there beforehand are used. */
    StandInProxyProcess(Path folder) throws IOException {
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        // Files.copy throws if the target already exists, so each instance needs a folder without
        // an earlier copy of the jar.
        Files.copy(Path.of(System.getProperty("staffcore.jar")), plugins.resolve("staffcore-bungee.jar"));
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("standin.jar"))
                .directory(folder.toFile()).redirectErrorStream(true).start();
        // Autoflush on println makes each console line reach the process at once.
        console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        var reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (output) {
                        output.add(line);
                    }
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        // Daemon, so a reader blocked on a process that is still alive never keeps the test JVM
        // from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    void run(String... lines) {
        synchronized (output) {
            // The mark is set before writing, so any reply to these lines lies at or after it.
            mark = output.size();
        }
        for (String line : lines) console.println(line);
    }

    /** Waits up to 30 s for a line since the last run that contains the text, and returns it. */
    String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            synchronized (output) {
                // Only lines from the mark on are searched, so text printed before the last run
                // cannot satisfy this await.
                for (String line : output.subList(mark, output.size())) {
                    if (line.contains(text)) return line;
                }
            }
            Thread.sleep(20);
        }
        synchronized (output) {
            // fail throws, and its message carries the whole output to show what was printed
            // instead.
            return fail("No line with \"" + text + "\" in:\n" + String.join("\n", output));
        }
    }

    boolean printed(String text) {
        synchronized (output) {
            return output.stream().anyMatch(line -> line.contains(text));
        }
    }

    /** Sends stop and returns the exit code. */
    int stop() throws InterruptedException {
        run("stop");
        // The process is killed if it has not exited after 30 s, so a hung proxy does not outlive
        // the test.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return fail("The proxy did not stop");
        }
        return process.exitValue();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
