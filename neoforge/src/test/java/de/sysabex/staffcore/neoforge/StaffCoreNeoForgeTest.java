/*
 * Starts StaffCore as a NeoForge mod inside one in-process NeoForgeServer for the whole class.
 * Each test drives it with console commands such as join, perm, as, ban, mute and chat, then
 * checks the lines the server prints. All tests share that server and one ConsoleOutput, so each
 * takes a mark (an index into the printed lines) before acting, searches only from there, and uses
 * its own player name.
 */
package de.sysabex.staffcore.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.sysabex.staffcore.api.StaffCoreProvider;
import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.standin.ConsoleOutput;
import de.sysabex.staffcore.standin.neoforge.NeoForgeServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.UUID;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** StaffCore as a NeoForge mod on the stand-in NeoForge server, loaded from this part's classes. */
class StaffCoreNeoForgeTest {

    /**
     * Static, so JUnit creates this one directory for the whole class before start runs, and it
     * can be handed to NeoForgeServer.start.
     */
    @TempDir
    static Path dir;
    /**
     * Every printed line is appended here in order; marks and the from index of await are
     * positions in this list.
     */
    static ConsoleOutput out;
    static NeoForgeServer server;

    @BeforeAll
    static void start() throws Exception {
        out = new ConsoleOutput(null);
        server = NeoForgeServer.start(Path.of("target/classes"), dir, true, true, out);
    }

    /** Stopping the server stops the core; the login gate then lets everyone in. */
    @AfterAll
    static void stopsWithTheServer() {
        // Runs once after every test, because stopping the shared server cannot be undone.
        server.stop();
        assertFalse(StaffCoreProvider.isAvailable());
        assertNull(server.getCommands().getDispatcher().getRoot().getChild("staffcore"));
        // A player with a fresh random UUID was never banned, so after the stop no refusal is
        // expected; getNow(null) reads the result only if the future has already completed.
        assertNull(LoginGate.check(new GameProfile(UUID.randomUUID(), "late"), new InetSocketAddress("127.0.0.1", 1)).getNow(null));
    }

    /**
     * Asks ConsoleOutput.await, with a limit of 15_000, for the first line at or after index from
     * that contains text, so a line printed after handle has returned is still found. On failure
     * the message lists only the lines since from.
     */
    static String await(int from, String text) {
        String line = out.await(from, l -> l.contains(text), 15_000);
        assertNotNull(line, "no output with \"" + text + "\" in " + out.lines().subList(from, out.lines().size()));
        return line;
    }

    @Test
    void startsAsTheStaffCoreMod() {
        // The cast to StaffCoreRuntime reaches the platform adapter the core was started with; it
        // throws ClassCastException if the provider holds another implementation.
        Platform platform = ((StaffCoreRuntime) StaffCoreProvider.get()).platformAdapter();
        assertEquals("NeoForge", platform.platformName());
        assertEquals("0.0.0-standin", platform.platformVersion());
        assertNotNull(server.getCommands().getDispatcher().getRoot().getChild("staffcore"));
    }

    @Test
    void permissionsComeFromTheActivePermissionHandler() {
        server.handle("join permuser");
        server.handle("perm permuser staffcore.command true");
        server.handle("perm permuser staffcore.command.help true");
        // Marked after the setup commands, so their output is never searched.
        int mark = out.mark();
        server.handle("as permuser staffcore");
        await(mark, "[permuser] StaffCore commands:");
        // Fixed nodes of the core's modules are gathered as well, so the permission mod is asked.
        server.handle("perm permuser staffcore.maintenance true");
        server.handle("as permuser maintenance status");
        await(mark, "[permuser] [StaffCore] Maintenance is off");

        // NeoForge's own handler is never asked: defaults and the operator level decide.
        PermissionAPI.initialize(new DefaultPermissionHandler(),
                NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).getNodes());
        // Re-marked because the help listing printed earlier would otherwise satisfy the await at
        // the end of the test at once. The handler swap lasts for the rest of the server's life,
        // so tests that run after this one also see the default handler.
        mark = out.mark();
        server.handle("as permuser staffcore");
        // The perm grants live in the permission mod, which is no longer consulted, so the player
        // without operator level is refused.
        await(mark, "[permuser] Unknown command: staffcore");
        server.handle("op permuser");
        server.handle("as permuser staffcore");
        await(mark, "[permuser] StaffCore commands:");
    }

    @Test
    void bannedPlayersAreRefusedAtLogin() {
        // The player has joined once and is offline when the ban is issued.
        server.handle("join outlaw");
        server.handle("quit outlaw");
        int mark = out.mark();
        server.handle("ban outlaw cheating");
        // Waiting for the confirmation keeps the next join from starting before the ban is in
        // place.
        await(mark, "banned outlaw");
        mark = out.mark();
        server.handle("join outlaw");
        await(mark, "[kick] outlaw: You are banned from this server");
        // No join announcement may follow the mark, so the refusal must happen at login. This
        // covers only the lines printed by the time the kick line was seen.
        assertTrue(out.lines().subList(mark, out.lines().size()).stream().noneMatch(l -> l.contains("outlaw joined")));
    }

    @Test
    void mutedChatIsCancelled() {
        server.handle("join quiet");
        int mark = out.mark();
        server.handle("mute quiet noise");
        // Same mark as the chat below: the mute output contains neither awaited text.
        await(mark, "muted quiet");
        server.handle("chat quiet hello");
        await(mark, "[quiet] [StaffCore] You are muted");
        // The muted notice alone is not enough; the broadcast line must also be absent, which
        // shows the chat itself was cancelled.
        assertTrue(out.lines().subList(mark, out.lines().size()).stream().noneMatch(l -> l.contains("<quiet> hello")));
    }
}
