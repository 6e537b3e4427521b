/*
 * Shared base for the plugin tests. start() rebuilds a server folder beside the built jar, copies
 * the plugin jars and any given StaffCore files into it, and starts StandinServer. run() and
 * expect() then drive the console and wait on its output by mark. One static server is used per
 * test class, usually started in @BeforeAll and ended by the inherited @AfterAll stopServer.
 * runtime(), platform() and player() reach the plugin through its registered StaffCore service.
 */
package de.sysabex.staffcore.bukkit;

import de.sysabex.standin.bukkit.StandinServer;
import de.sysabex.staffcore.api.StaffCore;
import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.PlatformPlayer;

import io.github.retrooper.packetevents.standin.PacketEventsPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import me.frep.vulcan.standin.VulcanPlugin;
import net.luckperms.standin.LuckPermsPlugin;
import net.milkbowl.vault.standin.VaultPlugin;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;

/** Starts the stand-in server with the built modern jar beside the Vault, anticheat and
 *  PacketEvents stand-ins (and the LuckPerms one where luckPerms is set); the server folder is
 *  target/standin/<name>. */
abstract class StandinTest {

    /**
     * The running server of the current test class, or null after stopServer.
     */
    static StandinServer server;
    static boolean luckPerms;

    static void start(String name, String version, boolean folia, String... files) throws Exception {
        // Path of the built plugin jar, read from the staffcore.jar system property. If the
        // property is missing, Path.of fails with a NullPointerException.
        Path jar = Path.of(System.getProperty("staffcore.jar"));
        Path folder = jar.getParent().resolve("standin").resolve(name);
        if (Files.exists(folder)) {
            try (Stream<Path> old = Files.walk(folder)) {
                // Deepest paths come first in reverse order, so files are deleted before their
                // folders. File.delete only returns false on failure, so failures are ignored.
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        List<Path> jars = new ArrayList<>(List.of(jar, jarOf(VaultPlugin.class), jarOf(VulcanPlugin.class),
                jarOf(PacketEventsPlugin.class)));
        if (luckPerms) {
            jars.add(jarOf(LuckPermsPlugin.class));
        }
        for (Path plugin : jars) {
            // Files.copy without options fails if the target exists, which the freshly cleared
            // folder rules out.
            Files.copy(plugin, plugins.resolve(plugin.getFileName()));
        }
        // Pairs of a path inside the StaffCore folder and its content, e.g. module settings.
        for (int i = 0; i < files.length; i += 2) {
            // An odd number of file arguments makes files[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            Path file = plugins.resolve("StaffCore").resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        server = StandinServer.start(folder, version, folia);
    }

    /**
     * Location of the jar or class folder a class was loaded from, used to find each companion
     * plugin on the test classpath.
     */
    private static Path jarOf(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs console lines; returns the output position before them for expect(). */
    static int run(String... lines) {
        // The mark is taken before the first line, so expect() sees the output of every given
        // line.
        int mark = server.mark();
        for (String line : lines) {
            server.run(line);
        }
        return mark;
    }

    /** The first line after the mark that contains the text; fails after 10 seconds. */
    static String expect(int mark, String text) {
        return server.await(mark, text);
    }

    static StaffCoreRuntime runtime() {
        // Casts the registered StaffCore provider to the core runtime. If no provider is
        // registered, getRegistration returns null and this throws.
        return (StaffCoreRuntime) Bukkit.getServicesManager().getRegistration(StaffCore.class).getProvider();
    }

    static Platform platform() {
        return runtime().platformAdapter();
    }

    static PlatformPlayer player(String name) {
        return platform().player(name);
    }
}
