/*
 * Copies the built plugin jar, named by the staffcore.jar system property, into a fresh mods
 * folder, boots a StandInServer on it and drives it with console lines such as join, perm, chat
 * and as. Every line the server prints is collected into output. run records a mark before handing
 * lines over, and await polls only the lines after that mark, so each assertion sees only the
 * output its own step caused.
 */
package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.server.core.plugin.StandInServer;
import de.sysabex.staffcore.stub.cloud.StandInCloud;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the stand-in Hytale server with the packaged plugin jar and drives it with console lines.
 * The stand-in keeps permissions for the whole JVM, so every test uses its own player names.
 */
class StaffCoreHytalePluginTest {

    @TempDir
    Path folder;

    /**
     * The server's output callback adds to this list while the test reads it, so it is a
     * synchronized list; iterating over it below still takes its lock by hand.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    /** Output lines before this index came before the last {@link #run}. */
    private int mark;
    /**
     * Set in start(). A test that stops the server itself sets this to null so that stop() skips
     * it.
     */
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        final Path mods = Files.createDirectories(this.folder.resolve("mods"));
        Files.copy(Path.of(System.getProperty("staffcore.jar")), mods.resolve("staffcore-hytale.jar"));
        this.server = new StandInServer(this.folder, this.output::add);
        this.server.start();
        await("enabled on Hytale");
    }

    @AfterEach
    void stop() {
        if (this.server != null) {
            this.server.stop();
        }
    }

    private void run(final String... lines) {
        // The mark is set before the first line is handled, so output that handle produces
        // synchronously already counts as coming after it.
        this.mark = this.output.size();
        for (final String line : lines) {
            this.server.handle(line);
        }
    }

    /** Waits up to 15 s for a line since the last run that contains the text. */
    private String await(final String text) throws InterruptedException {
        final long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            // A synchronized list's own lock must be held while iterating over its subList, or a
            // concurrent add could throw ConcurrentModificationException.
            synchronized (this.output) {
                for (final String line : this.output.subList(this.mark, this.output.size())) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(20);
        }
        // fail is generic and never returns, which lets it stand as the String result; the message
        // dumps the whole output, not only the part after the mark.
        return fail("No line with \"" + text + "\" in:\n" + String.join("\n", this.output));
    }

    private boolean printed(final String text) {
        synchronized (this.output) {
            // Unlike await, this searches all output regardless of the mark, which suits checks
            // that something was never printed.
            return this.output.stream().anyMatch(line -> line.contains(text));
        }
    }

    @Test
    void startsAndShutsDown() throws Exception {
        run("join Sam");
        // The field is cleared before stopping so that the AfterEach hook does not stop the server
        // a second time.
        final StandInServer stopped = this.server;
        this.server = null;
        stopped.stop();
        await("Sam left");
        await("Server stopped");
        // Shutdown took StaffCore's commands off the server.
        stopped.handle("staffcore version");
        await("[CONSOLE] Unknown command: /staffcore");
    }

    @Test
    void runsCommandsFromConsoleAndPlayers() throws Exception {
        run("staffcore version");
        await("[CONSOLE] Platform: Hytale");
        run("join Cora", "as Cora staffcore version");
        // A command without a default permission is refused by the server itself.
        await("[Cora] You do not have permission to use /staffcore.");
        // The base node gets the command past the server, but the subcommand checks its own node,
        // so version is still refused, now with StaffCore's message.
        run("perm Cora staffcore.command true", "as Cora staffcore version");
        await("[Cora] [StaffCore] You do not have permission to do that.");
        run("perm Cora staffcore.command.version true", "as Cora /staffcore version");
        await("[Cora] Platform: Hytale");
        // A command open by default is checked by StaffCore, with its own message.
        run("perm Cora staffcore.report false", "as Cora report Nobody cheating");
        await("[Cora] [StaffCore] You do not have permission to do that.");
    }

    @Test
    void bansAndMaintenanceRefuseLogins() throws Exception {
        // The console ban removes the online player, seen as a leave line; the next join is then
        // refused with the ban reason.
        run("join Steve", "ban Steve 1h griefing");
        await("Steve left");
        run("join Steve");
        await("[Steve] Refused: You are banned from this server");
        run("maintenance on");
        await("Maintenance switched on");
        run("join Alex");
        await("[Alex] Refused: The server is under maintenance");
        // printed searches the whole output, so this proves the refused player never joined at any
        // point in this test.
        assertFalse(printed("Alex joined"));
    }

    @Test
    void mutesFilterAndStaffChatActOnChat() throws Exception {
        run("join Mia", "join Mod", "perm Mod staffcore.staffchat true", "chat Mia hello");
        await("[Mod] <Mia> hello");
        run("mute Mia 1h spam");
        await("[Mia] [StaffCore] You were muted");
        run("chat Mia hello again");
        await("[Mia] [StaffCore] You are muted");
        // A message starting with # goes as staff chat to the console and to staff holding the
        // node, not out as normal chat.
        run("chat Mod #secret plan");
        await("[CONSOLE] [staff]");
        assertTrue(await("[Mod] [staff]").endsWith("secret plan"));
        run("join Loud", "chat Loud HELLO EVERYBODY OUT THERE");
        await("[Loud] [StaffCore] Please do not use so many capital letters.");
        assertFalse(printed("<Mia> hello again") || printed("<Mod> #secret") || printed("<Loud> HELLO"));
    }

    /** The cloud module's web console, queued on a stand-in cloud service on 127.0.0.1. */
    @Test
    @SuppressWarnings("unchecked")
    void executesConsoleCommandsWithCapturedOutput() throws Exception {
        // Port 0 lets StandInCloud pick a free port, whose apiUrl is then written into cloud.yml;
        // its own log output is discarded.
        try (StandInCloud cloud = new StandInCloud(0, "LINK42", new PrintStream(OutputStream.nullOutputStream()))) {
            // Only reports and nosuchcommand may be run from the web console, and the reload makes
            // the running plugin read this file.
            Files.writeString(this.folder.resolve("mods/de.sysabex_StaffCore/config/cloud.yml"), "api-url: " + cloud.apiUrl()
                    + "\nweb-console:\n  enabled: true\n  allowed-commands: [reports, nosuchcommand]\n");
            run("staffcore reload");
            await("Reloaded in");
            run("staffcore cloud link LINK42");
            await("Linked with StaffCore Cloud");
            // input answers "queued <id>" for each queued command; the prefix is cut off to keep
            // the ids under which the plugin reports its results.
            final List<String> ids = List.of(
                    cloud.input("console.execute {\"command\":\"/reports nonsense\"}").substring("queued ".length()),
                    cloud.input("console.execute {\"command\":\"nosuchcommand\"}").substring("queued ".length()));
            // Results arrive asynchronously, so both ids are polled for up to 30 s before the
            // assertion names the ones that are missing.
            final long end = System.currentTimeMillis() + 30_000;
            while (!cloud.results().keySet().containsAll(ids) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue(cloud.results().keySet().containsAll(ids), () -> "no results for " + ids);
            final Map<String, Object> reports = (Map<String, Object>) cloud.results().get(ids.get(0)).get("result");
            assertEquals(true, reports.get("dispatched"));
            assertEquals(true, reports.get("captured"));
            // Colours are stripped from the captured text.
            assertEquals(List.of("[StaffCore] Usage: /reports [page] | /reports <info|claim> <id> | /reports <accept|deny> <id> [note]"),
                    reports.get("output"));
            // An unknown command is no failure; the server's answer is captured like any other.
            assertEquals(List.of("Unknown command: /nosuchcommand"), ((Map<String, Object>) cloud.results().get(ids.get(1)).get("result")).get("output"));
            // Nothing went to the console.
            assertFalse(printed("Unknown command") || printed("Usage: /reports"));
        }
    }

    @Test
    void readsOfflinePermissionsFromThePermissionsModule() throws Exception {
        // The console bypasses protection, so a player bans.
        run("join Carl", "quit Carl", "perm Carl staffcore.protected true", "join Kim", "perm Kim staffcore.ban true",
                "as Kim ban Carl 1h griefing");
        await("[Kim] [StaffCore] Carl is protected and cannot be punished.");
        run("maintenance on");
        await("Maintenance switched on");
        // The bypass is granted before this player ever joins, so the join check can only find it
        // in stored permissions.
        run("perm Bob staffcore.maintenance.bypass true", "join Bob");
        await("Bob joined");
    }
}
