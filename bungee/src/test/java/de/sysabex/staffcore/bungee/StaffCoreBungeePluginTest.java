/*
 * Each test writes console lines such as join, ban, perm and as, then awaits the expected text in
 * the output that follows. Tests that switch maintenance on switch it off again in a finally
 * block, because the tests after them share the same proxy. The lifecycle tests each run their own
 * proxy in a fresh temporary folder and close it with try-with-resources.
 */
package de.sysabex.staffcore.bungee;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Runs the packaged plugin on the stand-in proxy. One proxy serves the job tests, each with its
 * own player names; start, stop and a failed start get a proxy of their own. Console command
 * execution with captured output is tested through the web console in CloudOnBungeeTest.
 */
class StaffCoreBungeePluginTest {

    @TempDir
    static Path shared;
    private static StandInProxyProcess proxy;

    @BeforeAll
    static void startProxy() throws Exception {
        proxy = new StandInProxyProcess(shared);
        proxy.await("Stand-in proxy ready (1 plugin(s))");
    }

    @AfterAll
    static void stopProxy() {
        proxy.close();
    }

    @Test
    void startsAndStops(@TempDir Path folder) throws Exception {
        try (var own = new StandInProxyProcess(folder)) {
            own.await("StaffCore 1.0.0 enabled on BungeeCord stand-in 1.21-R0.4");
            // An exit code of 0, a disable line and no SEVERE line together show a clean shutdown.
            assertEquals(0, own.stop());
            own.await("Disabled plugin StaffCore");
            assertFalse(own.printed("[SEVERE]"));
        }
    }

    @Test
    void failedStartLeavesNoCommandsOrListeners(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("plugins/StaffCore"));
        // The unclosed YAML flow sequence makes config.yml fail to parse, so the plugin's start
        // fails.
        Files.writeString(folder.resolve("plugins/StaffCore/config.yml"), "storage: [unclosed\n");
        try (var own = new StandInProxyProcess(folder)) {
            own.await("[SEVERE] [StaffCore] StaffCore could not start: Could not load config.yml");
            // If the failed start had left anything registered, the command would run or the join
            // could be blocked. Both lines check that nothing was left behind.
            own.run("staffcore", "join Nova");
            own.await("[CONSOLE] Unknown command: staffcore");
            own.await("Nova joined");
        }
    }

    @Test
    void runsCommandsFromConsoleAndPlayers() throws Exception {
        proxy.run("staffcore version");
        proxy.await("[CONSOLE] Platform: BungeeCord stand-in 1.21-R0.4");
        proxy.run("join Cora");
        proxy.await("Cora joined");
        // Bungee's own denial path, with StaffCore's message in place of the proxy's.
        proxy.run("as Cora staffcore");
        proxy.await("[Cora] [StaffCore] You do not have permission to do that.");
        // Both the base command permission and the version subcommand permission are granted
        // before retrying. The leading slash form is also expected to work.
        proxy.run("perm Cora staffcore.command", "perm Cora staffcore.command.version",
                "as Cora /staffcore version");
        proxy.await("[Cora] Platform: BungeeCord stand-in");
    }

    @Test
    void bansRefuseLogins() throws Exception {
        proxy.run("join Alice");
        proxy.await("Alice joined");
        // The ban kicks the player who is online. The second join then checks the refusal at
        // login.
        proxy.run("ban Alice cheating");
        proxy.await("Alice was disconnected: You are banned from this server");
        proxy.run("join Alice");
        proxy.await("Alice was refused: You are banned from this server");
    }

    @Test
    void ipBansRefuseLogins() throws Exception {
        proxy.run("banip 10.0.0.8 spam");
        proxy.await("IP-banned 10.0.0.8");
        // The two addresses differ only in the last octet, so only the exact banned IP is refused.
        proxy.run("join Carl 10.0.0.8");
        proxy.await("Carl was refused: You are banned from this server");
        proxy.run("join Dina 10.0.0.9");
        proxy.await("Dina joined");
    }

    @Test
    void maintenanceTurnsAwayPlayers() throws Exception {
        try {
            proxy.run("maintenance on");
            proxy.await("switched maintenance on");
            // Without LuckPerms there is no offline permission to check at login, so the
            // core lets the login through and its join check disconnects the player.
            proxy.run("join Dave");
            proxy.await("Dave was disconnected: The server is under maintenance");
        } finally {
            // This runs in finally, so a failing await cannot leave maintenance on for the other
            // tests.
            proxy.run("maintenance off");
            proxy.await("switched maintenance off");
        }
    }

    @Test
    void pingShowsTheMaintenanceMotd() throws Exception {
        proxy.run("ping");
        // The normal MOTD is checked first, so the later check shows that maintenance really
        // changed it.
        proxy.await("MOTD: A stand-in proxy");
        try {
            proxy.run("maintenance on");
            proxy.await("switched maintenance on");
            proxy.run("ping");
            proxy.await("MOTD: Under maintenance");
            proxy.await("Version: Maintenance");
        } finally {
            proxy.run("maintenance off");
            proxy.await("switched maintenance off");
        }
    }

    @Test
    void staffNoticesReachPlayersThroughAudiences() throws Exception {
        proxy.run("join Sam", "join Kim");
        proxy.await("Sam joined");
        proxy.await("Kim joined");
        // Only the player granted staffcore.notify.punishments receives the staff notice. The
        // warned player receives their own message.
        proxy.run("perm Sam staffcore.notify.punishments", "warn Kim too loud");
        proxy.await("[Kim] [StaffCore] You were warned: too loud");
        proxy.await("[Sam] [StaffCore] CONSOLE warned Kim: too loud");
    }
}
