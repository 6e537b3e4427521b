/*
 * Runs the built Velocity plug-in inside the proxy of StandInProxyProcess, with a fresh proxy per
 * test in its own temp directory. Each feature is checked through the lines the proxy prints, such
 * as joins, kicks, denials, messages to players and ping replies. Each test writes the config it
 * needs through start, issues proxy commands such as join, as, perm and ping, and awaits the
 * expected fragments in order. Two tests also inspect what the plug-in left behind: the results
 * collected by StandInCloud, or rows in its SQLite database after stop.
 */
package de.sysabex.staffcore.velocity;

import de.sysabex.staffcore.stub.cloud.StandInCloud;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Velocity plug-in jar on the stand-in proxy: one test per job it does there. */
class VelocityProxyIT {

    @TempDir
    Path directory;

    private StandInProxyProcess proxy;

    @AfterEach
    void kill() {
        if (this.proxy != null) {
            this.proxy.close();
        }
    }

    private static UUID offlineId(final String name) {
        // Builds the same name-based UUID the proxy gives each player, which lets assertions
        // predict stored player ids.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void startsAndShutsDown() throws Exception {
        this.proxy = StandInProxyProcess.start(this.directory);
        // The check relies on the enable line being printed before the ready line that start
        // already waited for.
        assertTrue(this.proxy.output().contains("StaffCore 1.0.0 enabled on Velocity stand-in 1.0.0"), this.proxy.output());

        // Exit code 0 means a normal shutdown, and the stopped line is then found in the output
        // collected so far.
        assertEquals(0, this.proxy.stop());
        this.proxy.await("[proxy] stopped");
        // A listener that threw (on start or on shutdown) is printed as failed.
        assertFalse(this.proxy.output().contains("failed"), this.proxy.output());
    }

    @Test
    void commandsHonourPermissionsAndTheirDefaults() throws Exception {
        this.proxy = StandInProxyProcess.start(this.directory);
        // Alice's join is not awaited, so the test relies on the proxy handling input lines in
        // order, putting Bob's joined line after hers.
        this.proxy.send("join Alice");
        this.proxy.run("join Bob", "[joined Bob]");

        // /report defaults to allowed, /kick to denied; the proxy hides denied commands.
        this.proxy.run("as Alice report Bob spamming", "[to Alice] [StaffCore] Thank you! Your report about Bob was sent");
        this.proxy.run("as Alice kick Bob", "[to Alice] Unknown command: kick");
        // A permission that is set wins over the default either way.
        this.proxy.send("perm Alice staffcore.report false");
        // Alice now has report set to false, so it is hidden from her although it defaults to
        // allowed.
        this.proxy.run("as Alice report Bob again", "[to Alice] Unknown command: report");
        this.proxy.send("perm Alice staffcore.kick true");
        this.proxy.run("as Alice kick Bob bye", "[kicked Bob]");
        // The console may do everything.
        this.proxy.run("kick Alice", "[kicked Alice]");
    }

    @Test
    void bansAndIpBansRefuseLogins() throws Exception {
        this.proxy = StandInProxyProcess.start(this.directory);
        this.proxy.run("join Alice 10.0.0.1", "[joined Alice]");

        // Banning an online player kicks at once, and the stored ban then refuses the next login.
        this.proxy.run("ban Alice cheating", "[kicked Alice] You are banned");
        this.proxy.run("join Alice 10.0.0.1", "[denied Alice] You are banned");
        this.proxy.run("banip 10.0.0.2 botting", "[console] [StaffCore] CONSOLE IP-banned 10.0.0.2");
        // Carol is a different name on the banned address, so only the IP ban can refuse her.
        this.proxy.run("join Carol 10.0.0.2", "[denied Carol] You are banned");
        // The reason comes on a line after the denial, so it is awaited separately.
        this.proxy.await("Reason: botting");
        // A different address gets in, which shows the IP ban covers only 10.0.0.2.
        this.proxy.run("join Dave 10.0.0.3", "[joined Dave]");
    }

    @Test
    void globalBansRefuseLogins() throws Exception {
        // Without a cloud link the stored list is enforced.
        this.proxy = StandInProxyProcess.start(this.directory, "data/cloud/global-bans.json",
            "{\"version\": 1, \"settings\": {\"cheating\": \"enforce\"}, \"bans\": [{\"uuid\": \"" + offlineId("Eve")
                + "\", \"name\": \"Eve\", \"category\": \"cheating\", \"case_id\": \"G7\"}]}");

        // The stored entry names Eve by her name-based UUID in an enforced category, so her login
        // is refused with the case id. Alice has no entry and joins.
        this.proxy.run("join Eve", "[denied Eve] You are banned from this network");
        this.proxy.await("(case #G7)");
        this.proxy.run("join Alice", "[joined Alice]");
    }

    @Test
    void webConsoleCapturesCommandOutput() throws Exception {
        // The cloud's own log goes to a stream that discards it, and LINK42 is the code the link
        // command below must use.
        try (StandInCloud cloud = new StandInCloud(0, "LINK42", new PrintStream(OutputStream.nullOutputStream()))) {
            // Only the maintenance command may be run through the web console.
            this.proxy = StandInProxyProcess.start(this.directory, "config/cloud.yml", "api-url: \"" + cloud.apiUrl()
                + "\"\nweb-console:\n  enabled: true\n  allowed-commands: [maintenance]\n");
            this.proxy.run("staffcore cloud link LINK42", "[console] [StaffCore] Linked with StaffCore Cloud");

            // The usage reply is sent while the command runs; replies sent later from async work
            // are not part of the captured result.
            final String id = cloud.input("console.execute {\"command\": \"maintenance help\"}").substring("queued ".length());
            final long end = System.currentTimeMillis() + 30_000L;
            // Polls every 100 ms for up to 30 s until the plug-in has delivered its result.
            while (!cloud.results().containsKey(id) && System.currentTimeMillis() < end) {
                Thread.sleep(100L);
            }
            assertTrue(cloud.results().containsKey(id), this.proxy.output());
            final Map<?, ?> result = (Map<?, ?>) cloud.results().get(id).get("result");
            // Captured true with one output line shows that the usage reply sent during the run
            // was collected.
            assertEquals(true, result.get("captured"));
            assertEquals(List.of("[StaffCore] Usage: /maintenance [on [duration] [reason] | off | status | add|remove <player> | list]"),
                result.get("output"));
        }
    }

    @Test
    void maintenanceKeepsPlayersOutAndChangesThePing() throws Exception {
        this.proxy = StandInProxyProcess.start(this.directory);
        // A baseline ping taken before maintenance, to compare with the one below.
        this.proxy.run("ping", "[ping] motd: A Velocity stand-in | version: Velocity stand-in (767)");

        this.proxy.run("maintenance on Upgrading", "[console] [StaffCore] Maintenance is on.");
        // Without LuckPerms the login cannot check the bypass permission, so the join check kicks.
        this.proxy.run("join Alice", "[kicked Alice] The server is under maintenance");
        // The whole ping line is returned so motd and version can be checked in one assertion.
        final String ping = this.proxy.run("ping", "[ping]");
        assertTrue(ping.contains("motd: Under maintenance / Upgrading | version: §cMaintenance (-1)"), ping);
    }

    @Test
    void reportRewardsRunConsoleCommands() throws Exception {
        // The reward command needs staffcore.kick, which the console source has.
        this.proxy = StandInProxyProcess.start(this.directory,
            "config/reports.yml", "reward:\n  enabled: true\n  commands: [\"kick <player> Thanks for the report\"]\n");
        this.proxy.send("join Alice");
        this.proxy.run("join Bob", "[joined Bob]");
        final String created = this.proxy.run("as Alice report Bob hacking", "Your report about Bob was sent");
        // The report id is whatever follows the last '#' in the confirmation line.
        final String id = created.substring(created.lastIndexOf('#') + 1);

        // Accepting the report from the console triggers the reward command.
        this.proxy.run("reports accept " + id, "[kicked Alice]");
        this.proxy.await("Thanks for the report");
    }

    @Test
    void staffChatToggleIsRefused() throws Exception {
        this.proxy = StandInProxyProcess.start(this.directory);
        this.proxy.run("join Alice", "[joined Alice]");
        // Not awaited, because the next run waits for a reply sent to Alice anyway.
        this.proxy.send("perm Alice staffcore.staffchat true");

        this.proxy.run("as Alice sc", "[to Alice] [StaffCore] Toggling is not supported here; write /sc followed by your message.");
        // A message after /sc is delivered, which shows only the bare toggle is refused.
        this.proxy.run("as Alice sc hello", "Alice: hello");
    }

    @Test
    void evidenceRequestsAreQueuedForTheBackend() throws Exception {
        // With mode proxy, a report leaves an evidence request in the database, which the rest of
        // the test reads.
        this.proxy = StandInProxyProcess.start(this.directory, "config.yml", "mode: proxy\n");
        this.proxy.send("join Alice");
        this.proxy.run("join Bob", "[joined Bob]");
        final String created = this.proxy.run("as Alice report Bob hacking", "Your report about Bob was sent");
        // The proxy is stopped before the database file is opened, so all its writes are finished.
        assertEquals(0, this.proxy.stop());

        // The plug-in stores its data in SQLite at plugins/staffcore/staffcore.db below the
        // proxy's directory.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + this.directory.resolve("plugins/staffcore/staffcore.db"));
             ResultSet row = db.createStatement().executeQuery("SELECT player_uuid, trigger_type, reference, actor FROM sc_evidence_requests")) {
            // Exactly one row must exist: Bob's UUID as the player, report as the trigger, the
            // report id as the reference and Alice as the actor.
            assertTrue(row.next());
            assertEquals(offlineId("Bob").toString(), row.getString(1));
            assertEquals("report", row.getString(2));
            assertEquals(created.substring(created.lastIndexOf('#') + 1), row.getString(3));
            assertEquals("Alice", row.getString(4));
            assertFalse(row.next());
        }
    }
}
