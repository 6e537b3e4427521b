/*
 * Boots a StandinServer for a given Minecraft version, with the built plugin jar named by the
 * staffcore.jar system property in its plugins folder. The tests then check the server's console
 * output. Each version uses its own folder next to the jar, which is wiped before every start. The
 * server is stopped after every test.
 */
package de.sysabex.staffcore.bukkit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.sysabex.standin.bukkit.StandinServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The built legacy jar on the stand-in server. */
class LegacyJarTest {

    private StandinServer server;

    private void start(String version) throws Exception {
        Path jar = Path.of(System.getProperty("staffcore.jar"));
        Path folder = jar.getParent().resolve("standin").resolve(version);
        if (Files.exists(folder)) {
            try (Stream<Path> old = Files.walk(folder)) {
                // Sorting in reverse order puts children before their parents. Each directory is
                // then empty when it is deleted, and no data from an earlier run survives.
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.copy(jar, Files.createDirectories(folder.resolve("plugins")).resolve(jar.getFileName()));
        server = StandinServer.start(folder, version, false);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void runsOn1165AndEnforcesBans() throws Exception {
        start("1.16.5");
        server.await(0, "enabled on Paper stand-in (MC: 1.16.5)");
        // Only lines after this mark count, so the kick and the refusal must come after startup.
        int mark = server.mark();
        server.run("join Steve");
        server.run("ban Steve 1h test");
        server.await(mark, "[Steve] [kicked] You are banned");
        server.run("join Steve");
        server.await(mark, "[Steve] [login refused] You are banned");
        server.stop();
        assertFalse(server.getPluginManager().getPlugin("StaffCore").isEnabled());
    }

    @Test
    void refusesServersAfter1165() throws Exception {
        start("1.21.4");
        server.await(0, "supports Minecraft 1.7.10 to 1.16.5, this server runs 1.21.4. Please use StaffCore-bukkit.jar (1.17+)");
        // The server is expected to disable the plugin after it reports the version range it
        // supports and names the other jar.
        assertTrue(server.lines().stream().anyMatch(line -> line.contains("Disabling StaffCore")));
    }
}
